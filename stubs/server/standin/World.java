// Stand-in for the app's server: its state (in memory) and its rules: accounts, sessions, photos, albums, the feed,
// follows and friends, duels, tokens. Api.java maps requests onto it; rendering here gives the JSON the app reads.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class World {
    static final String TOO_FEW_TOKENS = "You don't have enough tokens for this.";

    final JsonObject seed;
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, Integer> identities = new HashMap<>();
    final Map<Integer, Photo> photos = new LinkedHashMap<>();
    final Map<Integer, Album> albums = new LinkedHashMap<>();
    final List<Event> events = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    final Map<Integer, Chat> chats = new LinkedHashMap<>();
    final List<Note> notes = new ArrayList<>();
    final Map<Integer, Duel> duels = new LinkedHashMap<>();
    final List<Tx> txs = new ArrayList<>();
    final List<String> reports = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final Account team;
    String base = "http://localhost:8089/";
    private int nextId = 1;
    private long lastTime;

    World(JsonObject seed) {
        this.seed = seed;
        JsonObject t = seed.getAsJsonObject("teamUser");
        team = newAccount(null, null, t.get("first_name").getAsString(), t.get("last_name").getAsString());
        team.system = true;
        for (JsonElement c : seed.getAsJsonArray("contests")) {
            JsonObject contest = c.getAsJsonObject();
            String name = "contest-" + contest.get("slug").getAsString() + ".png";
            files.put(name, solidPng(contest.get("colour").getAsString()));
            contest.addProperty("_file", name);
        }
    }

    // ---- models ----

    static final class Account {
        int id, gender, tokens, privacy, smsStatus = -1, countryId;
        String email, handle, passHash, salt, first, last, location = "", photo = "", cover = "", phone, countryCode = "";
        String smsCode, fcmToken;
        boolean system;
        long created;
        final Set<Integer> following = new LinkedHashSet<>(), followRequests = new LinkedHashSet<>();
        final Set<Integer> friends = new LinkedHashSet<>(), friendRequests = new LinkedHashSet<>();
        final Set<Integer> hidden = new LinkedHashSet<>(), rewarded = new LinkedHashSet<>();
        final Set<String> settingsOff = new LinkedHashSet<>(), purchases = new LinkedHashSet<>();

        String fullName() {
            return (first + " " + last).trim();
        }
    }

    static final class Photo {
        int id, owner, w, h, views, silver, modelRelease;
        Integer album;
        String title = "", description = "", keywords = "", location = "", file;
        boolean market;
        long created;
        final Set<Integer> respects = new LinkedHashSet<>(), favs = new LinkedHashSet<>();
        final List<Integer> categories = new ArrayList<>(), contests = new ArrayList<>();
        final Map<String, Integer> prices = new LinkedHashMap<>();
    }

    static final class Album {
        int id, owner;
        String title, type;
        long created;
    }

    /** Something a user did, shown in feeds: photo, respect, gift, follow, duel. */
    static final class Event {
        int id, actor;
        String type;
        Integer photo, user2, duel;
        long time;
    }

    static final class Comment {
        int id, user;
        String model, text;
        long time;
    }

    static final class Chat {
        int id;
        final Set<Integer> people = new LinkedHashSet<>();
        final List<Object[]> messages = new ArrayList<>(); // {sender id, text, time}
        final Map<Integer, Integer> read = new HashMap<>(); // user -> messages read
    }

    static final class Note {
        int id, to, from;
        String text, subgroup, modelId;
        Integer photo;
        long time;
        boolean shown;
    }

    static final class Duel {
        int id, challenger, opponent, challengerPhoto, opponentPhoto, price, status; // 0 pending 1 active 2 declined 3 cancelled 4 finished
        Integer winner;
        long created, accepted, validUntil;
        final Map<Integer, Integer> votes = new LinkedHashMap<>(); // voter -> 1 challenger / 2 opponent
    }

    static final class Tx {
        int from, to, amount, typeId;
        String type;
        long time;
    }

    // ---- basics ----

    int id() {
        return nextId++;
    }

    long now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    static StandInServer.Fail fail(int status, String text) {
        return new StandInServer.Fail(status, text);
    }

    static String fmt(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    String url(String file) {
        return file == null || file.isEmpty() ? "" : base + "files/" + file;
    }

    int seedInt(String key) {
        return seed.get(key).getAsInt();
    }

    Account account(int id) {
        Account a = accounts.get(id);
        if (a == null || a.system) throw fail(404, "No such user.");
        return a;
    }

    Account account(String id) {
        try {
            return account(Integer.parseInt(id.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            throw fail(404, "No such user.");
        }
    }

    /** An account by e-mail or id (test hooks). */
    Account find(String emailOrId) {
        for (Account a : accounts.values()) {
            if (emailOrId.equalsIgnoreCase(a.email) || emailOrId.equals(String.valueOf(a.id))) return a;
        }
        throw new IllegalArgumentException("No account " + emailOrId);
    }

    Photo photo(String id) {
        try {
            Photo p = photos.get(Integer.parseInt(id.trim()));
            if (p != null) return p;
        } catch (NumberFormatException | NullPointerException e) {
            // falls through
        }
        throw fail(404, "This photo doesn't exist any more.");
    }

    // ---- accounts and sessions ----

    Account newAccount(String email, String password, String first, String last) {
        Account a = new Account();
        a.id = id();
        a.email = email;
        a.first = first == null ? "" : first;
        a.last = last == null ? "" : last;
        a.created = now();
        if (password != null) setPassword(a, password);
        accounts.put(a.id, a);
        return a;
    }

    Account signUp(String email, String password, String first, String last) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "Please enter a valid e-mail address.");
        if (password == null || password.length() < 6) throw fail(400, "The password must have at least 6 characters.");
        if (byEmail(email) != null) throw fail(409, "Email already exist.");
        return newAccount(email.trim(), password, first, last);
    }

    Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email.trim())) return a;
        }
        return null;
    }

    void setPassword(Account a, String password) {
        a.salt = UUID.randomUUID().toString();
        a.passHash = hash(a.salt, password);
    }

    boolean passwordOk(Account a, String password) {
        if (a.passHash == null) return password == null || password.isEmpty();
        return password != null && a.passHash.equals(hash(a.salt, password));
    }

    static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String session(Account a) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, a.id);
        return token;
    }

    Account sessionUser(String token) {
        Integer id = token == null ? null : sessions.get(token);
        return id == null ? null : accounts.get(id);
    }

    /** A sign-in stand-in token "provider:identity" → its account, created at first sign-in. */
    Account identity(String provider, String token) {
        String prefix = provider + ":";
        if (token == null || !token.startsWith(prefix) || token.length() == prefix.length()) {
            throw fail(401, "The " + provider + " sign-in could not be confirmed.");
        }
        Integer id = identities.get(token);
        if (id != null) return accounts.get(id);
        String who = token.substring(prefix.length());
        boolean mail = who.contains("@");
        if (mail && byEmail(who) != null) throw fail(409, "Email already exist.");
        String name = mail ? who.substring(0, who.indexOf('@')) : who;
        Account a = newAccount(mail ? who : null, null, Character.toUpperCase(name.charAt(0)) + name.substring(1), "");
        a.handle = provider + "_" + name;
        identities.put(token, a.id);
        return a;
    }

    // ---- relations ----

    int following(Account v, Account t) {
        if (v == null || v.id == t.id) return 0;
        return v.following.contains(t.id) ? 1 : t.followRequests.contains(v.id) ? 2 : 0;
    }

    int nextStatus(Account v, Account t) {
        return following(v, t) != 0 ? 0 : t.privacy == 2 ? 2 : 1;
    }

    /** Toggles following; a private account (privacy 2) gets a request instead. Returns the new next_status. */
    int follow(Account v, Account t) {
        if (v.id == t.id) throw fail(400, "You can't follow yourself.");
        int state = following(v, t);
        if (state == 1) v.following.remove(t.id);
        else if (state == 2) t.followRequests.remove(v.id);
        else if (t.privacy == 2) {
            t.followRequests.add(v.id);
            notify(t, v, 1, "asked to follow you", "user", String.valueOf(v.id), null);
        } else {
            v.following.add(t.id);
            event(v, "follow", null, t.id, null);
            notify(t, v, 1, "started following you", "user", String.valueOf(v.id), null);
        }
        return nextStatus(v, t);
    }

    String connection(Account v, Account t) {
        if (v == null || v.id == t.id) return "";
        if (v.friends.contains(t.id)) return "Unfriend";
        if (t.friendRequests.contains(v.id)) return "Pending";
        if (v.friendRequests.contains(t.id)) return "Requested";
        return "Connect";
    }

    /** true: accept their request (and a follow request), or ask; false: ignore a request, withdraw one, or unfriend. */
    void connect(Account v, Account t, boolean yes) {
        if (v.id == t.id) throw fail(400, "You can't connect with yourself.");
        if (yes) {
            boolean asked = v.friendRequests.remove(t.id), askedFollow = v.followRequests.remove(t.id);
            if (askedFollow) {
                t.following.add(v.id);
                event(t, "follow", null, v.id, null);
            }
            if (asked) {
                t.friendRequests.remove(v.id);
                v.friends.add(t.id);
                t.friends.add(v.id);
                notify(t, v, 2, "accepted your friend request", "user", String.valueOf(v.id), null);
            } else if (!askedFollow && !v.friends.contains(t.id) && !t.friendRequests.contains(v.id)) {
                t.friendRequests.add(v.id);
                notify(t, v, 2, "sent you a friend request", "user", String.valueOf(v.id), null);
            }
        } else {
            v.friendRequests.remove(t.id);
            v.followRequests.remove(t.id);
            t.friendRequests.remove(v.id);
            v.friends.remove(t.id);
            t.friends.remove(v.id);
        }
    }

    boolean mayMessage(Account v, Account t) {
        if (v == null || v.id == t.id || t.system) return false;
        return t.privacy == 0 || t.privacy == 1 && t.friends.contains(v.id);
    }

    boolean canSee(Account v, Photo p) {
        return isPublic(p) || v != null && v.id == p.owner;
    }

    boolean isPublic(Photo p) {
        return p.market || !p.contests.isEmpty() || p.album != null && "public".equals(albums.get(p.album).type);
    }

    // ---- tokens ----

    void transfer(Account from, Account to, int amount, String type, int typeId) {
        if (!from.system) {
            if (from.tokens < amount) throw fail(402, TOO_FEW_TOKENS);
            from.tokens -= amount;
        }
        if (!to.system) to.tokens += amount;
        Tx t = new Tx();
        t.from = from.id;
        t.to = to.id;
        t.amount = amount;
        t.type = type;
        t.typeId = typeId;
        t.time = now();
        txs.add(t);
    }

    // ---- feed, notifications ----

    void event(Account actor, String type, Integer photo, Integer user2, Integer duel) {
        Event e = new Event();
        e.id = id();
        e.actor = actor.id;
        e.type = type;
        e.photo = photo;
        e.user2 = user2;
        e.duel = duel;
        e.time = now();
        events.add(e);
    }

    /** A notification, unless the receiver switched that kind off (app notification settings, mode 0). */
    void notify(Account to, Account from, int kind, String text, String subgroup, String modelId, Integer photo) {
        if (to.id == from.id || to.system || to.settingsOff.contains("0:" + kind)) return;
        Note n = new Note();
        n.id = id();
        n.to = to.id;
        n.from = from.id;
        n.text = text;
        n.subgroup = subgroup;
        n.modelId = modelId;
        n.photo = photo;
        n.time = now();
        notes.add(n);
    }

    // ---- photos ----

    /** Stores an upload: 0 profile photo, 1 cover, 3 market (or a contest entry), 4 album photo. */
    Photo upload(Account me, int type, Map<String, String> f, byte[] image) throws IOException {
        BufferedImage img = Gateways.decode(image);
        String name = id() + "-" + UUID.randomUUID().toString().substring(0, 8) + (image[0] == (byte) 0xff ? ".jpg" : ".png");
        files.put(name, image);
        if (type == 0 || type == 1) {
            if (type == 0) me.photo = name;
            else me.cover = name;
            return null;
        }
        Photo p = new Photo();
        p.id = id();
        p.owner = me.id;
        p.file = name;
        p.w = img.getWidth();
        p.h = img.getHeight();
        p.created = now();
        if (type == 4) {
            p.title = f.getOrDefault("ed_image_api_form[title]", "");
            p.album = album(me, f.get("id")).id;
        } else {
            p.market = true;
            edit(me, p, f);
        }
        photos.put(p.id, p);
        if (isPublic(p)) event(me, "photo", p.id, null, null);
        return p;
    }

    /**
     * The sizes a resolution allows, at the default prices, as the app's market upload offers them: Medium from 5,
     * Large from 10 megapixels.
     */
    Map<String, Integer> defaultOffer(int w, int h) {
        double megaPixels = w * (double) h / 1e6;
        JsonObject prices = seed.getAsJsonObject("defaultPrices");
        Map<String, Integer> offer = new LinkedHashMap<>();
        offer.put("Small", prices.get("Small").getAsInt());
        if (megaPixels >= 5) offer.put("Medium", prices.get("Medium").getAsInt());
        if (megaPixels >= 10) offer.put("Large", prices.get("Large").getAsInt());
        return offer;
    }

    /** Width and height of a size: the longer side at most the seed's "sizes" (0: the upload's), never enlarged. */
    int[] dims(Photo p, String size) {
        int max = seed.getAsJsonObject("sizes").get(size).getAsInt();
        double scale = max == 0 ? 1 : Math.min(1, max / (double) Math.max(p.w, p.h));
        return new int[]{(int) Math.round(p.w * scale), (int) Math.round(p.h * scale)};
    }

    /** The file served for a size: the upload, or a PNG scaled from it to the size's dims. */
    String file(Photo p, String size) throws IOException {
        int[] d = dims(p, size);
        if (d[0] == p.w && d[1] == p.h) return p.file;
        String name = p.file + "-" + size.toLowerCase() + ".png";
        if (!files.containsKey(name)) {
            BufferedImage scaled = new BufferedImage(d[0], d[1], BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(Gateways.decode(files.get(p.file)), 0, 0, d[0], d[1], null);
            g.dispose();
            files.put(name, png(scaled));
        }
        return name;
    }

    Album album(Account me, String id) {
        Album a = null;
        try {
            a = albums.get(Integer.parseInt(id.trim()));
        } catch (RuntimeException e) {
            // falls through
        }
        if (a == null || a.owner != me.id && !"public".equals(a.type)) throw fail(404, "This album doesn't exist.");
        return a;
    }

    /** The market listing fields (cp_gallerybundle_galleryitem[...]) of an upload or an update. */
    void edit(Account me, Photo p, Map<String, String> f) {
        String k = "cp_gallerybundle_galleryitem";
        if (f.containsKey(k + "[title]")) p.title = f.get(k + "[title]");
        if (f.containsKey(k + "[description]")) p.description = f.get(k + "[description]");
        if (f.containsKey(k + "[keywords]")) p.keywords = f.get(k + "[keywords]");
        if (f.containsKey(k + "[location]")) p.location = f.get(k + "[location]");
        try {
            p.modelRelease = Math.max(0, Math.min(3, Integer.parseInt(f.get(k + "[model_release_id]"))));
        } catch (RuntimeException e) {
            // keeps the old one
        }
        String album = f.get(k + "[gallery]");
        if (album != null && !album.isEmpty()) {
            Album a = album(me, album);
            if (a.owner != me.id) throw fail(403, "That album isn't yours.");
            p.album = a.id;
        }
        for (String size : seed.getAsJsonObject("defaultPrices").keySet()) {
            try {
                p.prices.put(size, Math.max(0, Integer.parseInt(f.get(k + "[price_" + size.toLowerCase() + "]").trim())));
            } catch (RuntimeException e) {
                // a size the seller didn't offer keeps its old price, or stays unsold
            }
        }
        List<Integer> cats = new ArrayList<>(), contests = new ArrayList<>();
        for (Map.Entry<String, String> e : f.entrySet()) {
            try {
                if (e.getKey().startsWith(k + "[categories]")) cats.add(Integer.parseInt(e.getValue().trim()));
                if (e.getKey().startsWith(k + "[contests]")) contests.add(Integer.parseInt(e.getValue().trim()));
            } catch (NumberFormatException ex) {
                throw fail(400, "Unknown category or challenge.");
            }
        }
        if (!cats.isEmpty()) {
            p.categories.clear();
            p.categories.addAll(cats);
        }
        for (int c : contests) {
            JsonObject contest = contest(String.valueOf(c));
            if (!open(contest)) throw fail(400, "The challenge \"" + contest.get("title").getAsString() + "\" is closed.");
            if (!p.contests.contains(c)) p.contests.add(c);
        }
    }

    JsonObject contest(String idOrSlug) {
        for (JsonElement e : seed.getAsJsonArray("contests")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("slug").getAsString().equals(idOrSlug) || c.get("id").getAsString().equals(idOrSlug)) return c;
        }
        throw fail(404, "This challenge doesn't exist.");
    }

    boolean open(JsonObject contest) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return contest.get("submissions_from").getAsString().compareTo(today) <= 0
                && contest.get("submissions_to").getAsString().compareTo(today) >= 0;
    }

    // ---- duels ----

    /** Ends active duels whose time is up or that have the seed's number of votes; the pot goes to the winner. */
    void settleDuels() {
        long t = System.currentTimeMillis();
        for (Duel d : duels.values()) {
            if (d.status != 1 || t < d.validUntil && d.votes.size() < seedInt("duelVotesToFinish")) continue;
            int one = 0, two = 0;
            for (int v : d.votes.values()) {
                if (v == 1) one++;
                else two++;
            }
            d.status = 4;
            Account a = accounts.get(d.challenger), b = accounts.get(d.opponent);
            if (one == two) {
                transfer(team, a, d.price, "Duel draw refund", 4);
                transfer(team, b, d.price, "Duel draw refund", 4);
            } else {
                Account w = one > two ? a : b;
                d.winner = w.id;
                transfer(team, w, 2 * d.price, "Duel won", 3);
                notify(w, one > two ? b : a, 6, "lost a photo duel against you", "duel", String.valueOf(d.id), null);
            }
        }
    }

    /** The feed item (event) with a photo that id names. */
    Event feedItem(int id) {
        for (Event e : events) if (e.id == id && e.photo != null) return e;
        throw fail(404, "This post doesn't exist any more.");
    }

    Duel duel(String id) {
        settleDuels();
        try {
            Duel d = duels.get(Integer.parseInt(id.trim()));
            if (d != null) return d;
        } catch (RuntimeException e) {
            // falls through
        }
        throw fail(404, "This duel doesn't exist.");
    }

    // ---- rendering ----

    static JsonObject object(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], json(kv[i + 1]));
        return j;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    JsonObject user(Account v, Account t) {
        boolean self = v != null && v.id == t.id;
        JsonObject country = country(t.countryId);
        double value = t.tokens / (double) seedInt("tokensPerDollar");
        return object("id", t.id, "username", t.email != null ? t.email : t.handle != null ? t.handle : "", "first_name", t.first,
                "last_name", t.last, "full_name", t.fullName(), "user_type", t.system ? "admin" : "user",
                "email", self && t.email != null ? t.email : "", "photo_url", url(t.photo), "cover_url", url(t.cover),
                "current_user", self ? "1" : "0", "connection_status", connection(v, t),
                "allow_send_message", mayMessage(v, t) ? "1" : "0", "address", t.location,
                "country_code", country == null ? t.countryCode : country.get("code").getAsString(),
                "country_name", country == null ? "" : country.get("name").getAsString(), "gender", t.gender,
                "tokens", t.tokens, "tokens_string", t.tokens + " tokens", "tokens_value", value,
                "tokens_value_string", String.format(java.util.Locale.US, "$%.2f", value),
                "following", following(v, t), "next_status", nextStatus(v, t));
    }

    JsonObject country(int id) {
        for (JsonElement e : seed.getAsJsonArray("countries")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    int commentCount(String model) {
        int n = 0;
        for (Comment c : comments) if (c.model.equals(model)) n++;
        return n;
    }

    JsonObject photo(Account v, Photo p) {
        Account owner = accounts.get(p.owner);
        String url = url(p.file);
        boolean mine = v != null && v.id == p.owner;
        JsonArray cats = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            if (p.categories.contains(e.getAsJsonObject().get("id").getAsInt())) cats.add(e);
        }
        JsonObject res = new JsonObject();
        Map<String, Integer> offered = p.prices.isEmpty() ? defaultOffer(p.w, p.h) : p.prices;
        for (Map.Entry<String, Integer> e : offered.entrySet()) {
            int[] d = dims(p, e.getKey());
            res.add(e.getKey(), object("price", String.valueOf(e.getValue()), "res", d[0] + "x" + d[1]));
        }
        List<String> contestNames = new ArrayList<>();
        for (int c : p.contests) contestNames.add(contest(String.valueOf(c)).get("title").getAsString());
        String release = seed.getAsJsonArray("modelReleases").get(p.modelRelease).getAsString();
        int ncomments = commentCount("photo:" + p.id);
        return object("photo_id", p.id, "photo_title", p.title, "photo_thumb_url", url, "created_at", fmt(p.created),
                "photo_owner_fullName", owner.fullName(), "photo_url", url, "photo_url1", url, "photo_url2", url,
                "big_photo_url", url, "single_photo_url", url, "photo_url2_width", p.w, "photo_url2_height", p.h,
                "file_id", p.file, "size", p.w + "x" + p.h, "description", p.description, "location", p.location,
                "keys", p.keywords, "respect", p.respects.size(), "respected_by_me", v != null && p.respects.contains(v.id) ? "1" : "0",
                "pinned_by_me", v != null && p.favs.contains(v.id) ? "1" : "0", "pins", p.favs.size(),
                "id_for_like", p.id, "like_class", "photo", "num_of_comments", ncomments, "comments", ncomments,
                "bronze", 0, "silver", p.silver, "gold", 0, "lucky_strike", 0, "id_del", p.id,
                "modelId", p.id, "modelName", "photo", "activity", "photo", "relationId", p.id, "subjectId", p.owner,
                "modelReleaseId", p.modelRelease, "modelReleaseString", release, "photoModelRelease", release,
                "photoLicense", seed.get("license").getAsString(), "public_photo", isPublic(p) ? "1" : "0",
                "is_public", isPublic(p) ? 1 : 0, "add_to_public_library", p.market ? 1 : 0, "sell_photo", mine && !p.market ? 1 : 0,
                "small", p.prices.get("Small"), "medium", p.prices.get("Medium"), "large", p.prices.get("Large"),
                "rating_count", "0", "rating_average", "0", "rating_did_user_voted", "0", "pending_approval", "0", "rejected", "0",
                "views", p.views, "contestsString", String.join(", ", contestNames),
                "post_owner", owner.fullName(), "user", user(v, owner), "created_by", user(v, owner), "categories", cats,
                "resolutions", res, "metadata", object("Size", p.w + " x " + p.h,
                        "MegaPixels", String.format(java.util.Locale.US, "%.1f", p.w * (double) p.h / 1e6)));
    }

    JsonObject album(Account v, Album a) {
        String cover = "";
        for (Photo p : photos.values()) if (a.id == (p.album == null ? -1 : p.album)) cover = url(p.file);
        return object("album_id", a.id, "created_at", fmt(a.created), "album_cover_photo_thumb_url", cover,
                "album_title", a.title, "album_type", a.type, "album_owner", user(v, accounts.get(a.owner)));
    }

    JsonObject item(Account v, Event e) {
        Account actor = accounts.get(e.actor);
        JsonObject j = e.photo != null ? photo(v, photos.get(e.photo)) : new JsonObject();
        String other = e.user2 != null ? accounts.get(e.user2).fullName()
                : e.photo != null ? accounts.get(photos.get(e.photo).owner).fullName() : "";
        String text;
        switch (e.type) {
            case "photo": text = "posted a new photo"; break;
            case "respect": text = "respected " + other + "'s photo"; break;
            case "gift": text = "gifted a token to " + other + "'s photo"; break;
            case "follow": text = "started following " + other; break;
            default: text = "started a photo duel with " + other;
        }
        j.add("user", user(v, actor));
        j.addProperty("type", e.type);
        j.addProperty("feed_item_id", e.id);
        j.addProperty("single_feed_page", base + "feed/" + e.id);
        j.addProperty("id_del", e.id);
        j.addProperty("time", fmt(e.time));
        j.addProperty("text", text);
        j.addProperty("full_text", actor.fullName() + " " + text);
        if (e.user2 != null) j.add("user2", user(v, accounts.get(e.user2)));
        if (e.duel != null) {
            JsonObject d = duel(v, duels.get(e.duel));
            j.add("duel", d);
            j.addProperty("base_type", "duel");
            for (String k : new String[]{"modelId", "modelName", "activity", "relationId", "subjectId", "num_of_comments"}) {
                j.add(k, d.get(k));
            }
        }
        return j;
    }

    JsonObject duel(Account v, Duel d) {
        Photo a = photos.get(d.challengerPhoto), b = photos.get(d.opponentPhoto);
        int one = 0, two = 0;
        for (int x : d.votes.values()) {
            if (x == 1) one++;
            else two++;
        }
        boolean part = v != null && (v.id == d.challenger || v.id == d.opponent);
        Integer voted = v == null ? null : d.votes.get(v.id);
        return object("id", d.id, "challengerId", d.challenger, "challenger", accounts.get(d.challenger).fullName(),
                "challengerPhoto", a.title, "challengerPhotoId", a.id, "challengerPhotoUrl", url(a.file),
                "challengerPhotoUrlBig", url(a.file), "challengerPhotoCount", one,
                "opponentId", d.opponent, "opponent", accounts.get(d.opponent).fullName(), "opponentPhoto", b.title,
                "opponentPhotoId", b.id, "opponentPhotoUrl", url(b.file), "opponentPhotoUrlBig", url(b.file), "opponentPhotoCount", two,
                "createdAt", fmt(d.created), "acceptedAt", d.accepted == 0 ? "" : fmt(d.accepted),
                "validUntil", d.validUntil == 0 ? "" : fmt(d.validUntil), "status", d.status, "price", d.price,
                "winnerId", d.winner == null ? "" : String.valueOf(d.winner),
                "isActive", d.status == 1 ? "1" : "0", "hasUserVoted", voted != null ? "1" : "0",
                "userVotedFor", voted == null ? 0 : voted, "isEnabledForVote", d.status == 1 && !part && voted == null ? "1" : "0",
                "isUserParticipate", part ? "1" : "0", "num_of_comments", commentCount("duel:" + d.id),
                "modelId", d.id, "modelName", "duel", "activity", "duel", "relationId", d.id, "subjectId", d.challenger,
                "share_url", base + "duels/" + d.id);
    }

    JsonObject duelsInfo(Account v) {
        settleDuels();
        Map<Integer, Integer> wins = new HashMap<>();
        int won = 0, lost = 0;
        for (Duel d : duels.values()) {
            if (d.winner == null) continue;
            wins.merge(d.winner, 1, Integer::sum);
            if (d.winner == v.id) won++;
            else if (d.challenger == v.id || d.opponent == v.id) lost++;
        }
        int rank = 1;
        for (int w : wins.values()) if (w > won) rank++;
        return object("won", String.valueOf(won), "lost", String.valueOf(lost), "rank", String.valueOf(rank),
                "coinsBalance", String.valueOf(v.tokens));
    }

    static byte[] solidPng(String hex) {
        try {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(java.awt.Color.decode(hex));
            g.fillRect(0, 0, 64, 64);
            return png(img);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] png(BufferedImage img) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
