// Stand-in for the app's server: one handler per request the app's client (loaders.Backend) makes, keyed by path
// ("api/<method>", the "rest/get-..." user lists, "threads/" for thread_url). Each returns the "data" payload.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import standin.World.Account;
import standin.World.Album;
import standin.World.Chat;
import standin.World.Comment;
import standin.World.Duel;
import standin.World.Event;
import standin.World.Note;
import standin.World.Photo;
import standin.World.Tx;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import static standin.World.fail;
import static standin.World.object;

/**
 * Api keeps no state of its own: routes builds one path-to-handler table over a World, and every
 * handler reads and changes that World's collections directly, so changes made by one request are
 * seen by the next request served from the same World.
 */
final class Api {
    /**
     * Whatever run returns becomes the reply's payload; an exception, such as the one built by
     * fail, ends the request instead of returning.
     */
    interface Handler {
        Object run(StandInServer.Req r) throws Exception;
    }

    /** Paths served without a session. */
    static final Set<String> OPEN = new HashSet<>(Arrays.asList("api/signIn", "api/signUp", "api/forgotPassword",
            "api/loginWithFacebook", "api/loginWithTwitter", "api/loginWithGoogle", "api/loginWithInstagramCode"));

    /**
     * Only static members; never instantiated.
     */
    private Api() {
    }

    /**
     * Pages are 1-based, and any page below 1 counts as page 1. Example: 45 items, page 3, size 20
     * gives from 40 and returns items 40 to 44; page 4 gives from 60, past the end, so an empty
     * list. The result is a fresh list, so callers may sort or reverse it without touching the
     * source.
     */
    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, page - 1) * size;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /**
     * Renders items in the collection's own iteration order; for HashMap values that is the map's
     * order, not insertion order.
     */
    static <T> JsonArray arr(Collection<T> items, Function<T, JsonElement> render) {
        JsonArray a = new JsonArray();
        for (T t : items) a.add(render.apply(t));
        return a;
    }

    /**
     * Keeps the matching items in iteration order in a new list, which later handlers reverse or
     * sort freely.
     */
    static <T> List<T> filter(Collection<T> items, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        for (T t : items) if (keep.test(t)) out.add(t);
        return out;
    }

    /**
     * Keeps only the first value of each form field, in field order, and needs every field to
     * carry at least one value, since get(0) on an empty list throws.
     */
    static Map<String, String> flat(StandInServer.Req r) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : r.fields.entrySet()) m.put(e.getKey(), e.getValue().get(0));
        return m;
    }

    /**
     * Helper lambdas shared by several handlers (signedIn, people, liked, model, chat, visible,
     * own, duelPhoto) are declared before the handlers that capture them.
     */
    static Map<String, Handler> routes(World w) {
        Map<String, Handler> m = new HashMap<>();
        // Read once when the table is built, so every paged handler below uses this value for the
        // life of the table.
        int pageSize = w.seedInt("pageSize");

        // ---- accounts and sessions ----
        Function<Account, JsonObject> signedIn = a -> object("token", w.session(a), "user", w.user(a, a),
                "categories", w.seed.getAsJsonArray("categories"));
        // An unknown e-mail, an account with no password hash and a wrong password all give the
        // same 401. The null checks come first, so passwordOk is never reached for a missing
        // account or hash.
        m.put("api/signIn", r -> {
            Account a = w.byEmail(r.field("username", ""));
            if (a == null || a.passHash == null || !w.passwordOk(a, r.field("password"))) {
                throw fail(401, "The e-mail or password is not correct.");
            }
            return signedIn.apply(a);
        });
        // The e-mail is typed twice as first and second; they are compared trimmed and ignoring
        // case, and the first spelling is the one passed to signUp.
        m.put("api/signUp", r -> {
            String email = r.field("first", "").trim();
            if (!email.equalsIgnoreCase(r.field("second", "").trim())) throw fail(400, "The e-mail addresses don't match.");
            return signedIn.apply(w.signUp(email, r.field("password"), r.field("first_name", "").trim(), r.field("last_name", "").trim()));
        });
        // The reset code is drawn from 0 to 999999 and padded to six digits, so 4217 is sent as
        // 004217.
        m.put("api/forgotPassword", r -> {
            Account a = w.byEmail(r.field("username", ""));
            if (a == null) throw fail(404, "No account uses that e-mail address.");
            String code = String.format("%06d", w.random.nextInt(1000000));
            Gateways.sendMail(a.email, "Your password reset code is " + code);
            return "We have sent you an e-mail to reset your password.";
        });
        // Each social login hands its provider name and token to identity, then signs that account
        // in exactly as a password login does.
        m.put("api/loginWithFacebook", r -> signedIn.apply(w.identity("facebook", r.field("fbAccessToken"))));
        m.put("api/loginWithTwitter", r -> signedIn.apply(w.identity("twitter", r.field("token"))));
        m.put("api/loginWithGoogle", r -> signedIn.apply(w.identity("google", r.field("googleToken"))));
        m.put("api/loginWithInstagramCode", r -> signedIn.apply(w.identity("instagram", r.field("code"))));
        // Overwrites any earlier token, so the most recent device to register is the one kept.
        m.put("api/sendFCMToken", r -> {
            r.me.fcmToken = r.field("fcmToken");
            return true;
        });

        // ---- users ----
        m.put("api/getUser", r -> object("user", w.user(r.me, w.account(r.field("userId")))));
        // A blank term returns an empty list rather than everyone. Otherwise it matches, ignoring
        // case, a substring of the full name or of the e-mail, skips system accounts and is not
        // paged.
        m.put("api/getUsers", r -> {
            String term = r.field("term", "").trim().toLowerCase();
            if (term.isEmpty()) return new JsonArray();
            return arr(filter(w.accounts.values(), a -> !a.system && (a.fullName().toLowerCase().contains(term)
                    || a.email != null && a.email.toLowerCase().contains(term))), a -> w.user(r.me, a));
        });
        // Maps ids to accounts in the given collection's order; an id with no account gives a null
        // entry.
        Function<Collection<Integer>, List<Account>> people = ids -> {
            List<Account> out = new ArrayList<>();
            for (int id : ids) out.add(w.accounts.get(id));
            return out;
        };
        // Friends are paged 20 at a time, not by the seed's pageSize.
        m.put("api/getFriends", r -> arr(page(people.apply(r.me.friends), r.intField("page", 1), 20), a -> w.user(r.me, a)));
        // Friend requests come first, then follow requests; the linked set keeps that order and
        // lists someone who sent both only once.
        m.put("rest/get-friend-requests", r -> {
            Set<Integer> ids = new java.util.LinkedHashSet<>(r.me.friendRequests);
            ids.addAll(r.me.followRequests);
            return arr(page(people.apply(ids), r.intField("page", 1), 20), a -> w.user(r.me, a));
        });
        // Followers are found by scanning every account for one whose following set holds my id.
        m.put("rest/get-followers", r -> arr(page(filter(w.accounts.values(), a -> a.following.contains(r.me.id)),
                r.intField("page", 1), 20), a -> w.user(r.me, a)));
        m.put("rest/get-following", r -> arr(page(people.apply(r.me.following), r.intField("page", 1), 20), a -> w.user(r.me, a)));
        // next_status is whatever follow returns for the new relationship.
        m.put("api/follow", r -> object("success", true, "next_status", w.follow(r.me, w.account(r.field("userId")))));
        m.put("api/connect", r -> {
            // Connects for "true" in any case or for "1"; any other value, including a missing
            // field, disconnects.
            w.connect(r.me, w.account(r.field("userId")), Boolean.parseBoolean(r.field("connect")) || "1".equals(r.field("connect")));
            return true;
        });
        // The reported user is looked up before the description is checked, so an unknown user id
        // is reported ahead of an empty description.
        m.put("api/reportUser", r -> {
            Account a = w.account(r.field("userId"));
            if (r.field("description", "").trim().isEmpty()) throw fail(400, "Please tell us what is wrong.");
            w.reports.add("user " + a.id + " by " + r.me.id + ": " + r.field("description"));
            return "Thank you. Your report has been sent and we will look into it.";
        });
        // Only the first name is required; the other fields default to empty, and gender is stored
        // as 1 only when exactly 1 is sent, otherwise 0.
        m.put("api/postEditProfile", r -> {
            if (r.field("firstName", "").trim().isEmpty()) throw fail(400, "Please enter your first name.");
            r.me.first = r.field("firstName").trim();
            r.me.last = r.field("lastName", "").trim();
            r.me.location = r.field("location", "").trim();
            r.me.gender = r.intField("gender", 0) == 1 ? 1 : 0;
            return true;
        });
        // The password is checked before the address, so a wrong password is reported even when
        // the new address is malformed.
        m.put("api/postEditEmail", r -> {
            if (!w.passwordOk(r.me, r.field("currentPassword"))) throw fail(401, "Your current password is not correct.");
            String email = r.field("newEmail", "").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "Please enter a valid e-mail address.");
            Account other = w.byEmail(email);
            // Re-entering the address the account already has passes, because the match is the
            // caller's own account.
            if (other != null && other != r.me) throw fail(409, "Email already exist.");
            r.me.email = email;
            return true;
        });
        m.put("api/postEditPassword", r -> {
            if (!w.passwordOk(r.me, r.field("currentPassword"))) throw fail(401, "Your current password is not correct.");
            // The length counts characters, so spaces count toward the six.
            if (r.field("newPassword", "").length() < 6) throw fail(400, "The password must have at least 6 characters.");
            w.setPassword(r.me, r.field("newPassword"));
            return true;
        });

        // ---- feed ----
        Handler feed = r -> {
            // One handler serves both paths: api/feedFor shows only the named user's own events,
            // while api/feed shows the caller's events and those of people they follow or are
            // friends with.
            Account who = r.path.equals("api/feedFor") ? w.account(r.field("userId")) : null;
            long before = 0;
            // The timestamp is a cursor: 0, missing or unparsable means the first page; otherwise
            // only events strictly older than it are shown.
            try {
                before = Long.parseLong(r.field("timestamp", "0").trim());
            } catch (NumberFormatException e) {
                // first page
            }
            List<Event> mine = new ArrayList<>();
            // Walks events from the end backward, so the result is newest first as long as events
            // are appended in time order, which the timestamp cursor also relies on.
            for (int i = w.events.size() - 1; i >= 0; i--) {
                Event e = w.events.get(i);
                boolean shown = who != null ? e.actor == who.id
                        : e.actor == r.me.id || r.me.following.contains(e.actor) || r.me.friends.contains(e.actor);
                // Hidden items are dropped, and events tied to a photo the caller can't see are
                // dropped too; events with no photo always pass the visibility test.
                if (shown && !r.me.hidden.contains(e.id) && (before == 0 || e.time < before)
                        && (e.photo == null || w.canSee(r.me, w.photos.get(e.photo)))) mine.add(e);
            }
            // Always takes the first page of the filtered list, because paging here is done by the
            // timestamp cursor, not by a page number.
            List<Event> items = page(mine, 1, pageSize);
            JsonObject f = object("feed", arr(items, e -> w.item(r.me, e)));
            // Extras go only on the first page of the caller's own feed: unclaimed rewards, the
            // featured contest and the current duel.
            if (who == null && before == 0) {
                JsonArray rewards = new JsonArray();
                for (JsonElement g : w.seed.getAsJsonArray("rewards")) {
                    if (!r.me.rewarded.contains(g.getAsJsonObject().get("id").getAsInt())) rewards.add(g);
                }
                f.add("gamification_notification", rewards);
                for (JsonElement c : w.seed.getAsJsonArray("contests")) {
                    // Adding under the same key replaces the earlier value, so if several seed
                    // contests are featured the last one wins.
                    if (c.getAsJsonObject().get("featured").getAsBoolean()) f.add("featured_contest", contest(w, c));
                }
                // Duels are settled first so the status test below sees up-to-date statuses.
                w.settleDuels();
                Duel top = null;
                // Picks the last open duel (status 1) in the duels map's iteration order.
                for (Duel d : w.duels.values()) if (d.status == 1) top = d;
                if (top != null) f.add("featured_duel", arr(List.of(top), d -> w.duel(r.me, d)));
            }
            // The next cursor is the time of the oldest item returned; an empty page returns the
            // incoming cursor, so a first page with nothing gives 0 again.
            return object("feed", f, "timestamp", items.isEmpty() ? before : items.get(items.size() - 1).time);
        };
        m.put("api/feed", feed);
        m.put("api/feedFor", feed);
        // Deleting only hides the item for this user; the event stays for everyone else. The "||
        // true" makes it return true even if the item was already hidden, and an id not found
        // gives 404.
        m.put("api/delete", r -> {
            int id = r.intField("feedItemId", -1);
            for (Event e : w.events) {
                if (e.id == id) return r.me.hidden.add(id) || true;
            }
            throw fail(404, "This item is not in your feed any more.");
        });

        // ---- respects, gifts, favourites, reports, comments ----
        Function<StandInServer.Req, Photo> liked = r -> {
            // Shared checks for respects and gifts: the target must be a photo, visible to the
            // caller and owned by someone else.
            if (!"photo".equals(r.field("likeClass"))) throw fail(400, "That can't be respected.");
            Photo p = w.photo(r.field("likeId"));
            if (!w.canSee(r.me, p)) throw fail(404, "This photo doesn't exist any more.");
            if (p.owner == r.me.id) throw fail(400, "Sorry you can't do that for your own photos");
            return p;
        };
        m.put("api/like", r -> {
            Photo p = liked.apply(r);
            // remove returns true when the caller had already respected the photo, so that case
            // becomes "unrespect"; otherwise the respect is added, an event is recorded and the
            // owner notified. Example: respects {7}, caller 7 gives "unrespect" and likeCount 0.
            boolean now = !p.respects.remove(r.me.id);
            if (now) {
                p.respects.add(r.me.id);
                w.event(r.me, "respect", p.id, null, null);
                w.notify(w.accounts.get(p.owner), r.me, 4, "respected your photo", "photo", String.valueOf(p.id), p.id);
            }
            return object("desc", now ? "respect" : "unrespect", "data", object("likeCount", p.respects.size()));
        });
        m.put("api/giftToken", r -> {
            Photo p = liked.apply(r);
            Account owner = w.accounts.get(p.owner);
            // The transfer runs first, so if it throws, the gift count, event and notice are left
            // unchanged.
            w.transfer(r.me, owner, 1, "Token gift", 1);
            p.silver++;
            w.event(r.me, "gift", p.id, null, null);
            w.notify(owner, r.me, 5, "gifted you a token for your photo", "photo", String.valueOf(p.id), p.id);
            // likeCount here is the gift count as a string, not the respect count that api/like
            // returns.
            return object("message", "You gifted a token to " + owner.fullName() + ".", "likeCount", String.valueOf(p.silver));
        });
        m.put("api/favorite", r -> {
            Photo p = w.photo(r.field("photoId"));
            if (!w.canSee(r.me, p)) throw fail(404, "This photo doesn't exist any more.");
            // Toggles the favourite: "0" when it was removed, "1" when it was added.
            if (p.favs.remove(r.me.id)) return "0";
            p.favs.add(r.me.id);
            return "1";
        });
        m.put("api/reportPhoto", r -> {
            Photo p = w.photo(r.field("photoId"));
            w.reports.add("photo " + p.id + " by " + r.me.id);
            return "Thank you. The photo has been reported and we will review it.";
        });
        // Checks modelName and modelId, then builds a key such as "photo:12"; only photos the
        // caller can see and existing duels take comments, and the id part is trimmed.
        Function<StandInServer.Req, String> model = r -> {
            String name = r.field("modelName", ""), id = r.field("modelId", "");
            if (name.equals("photo")) {
                if (!w.canSee(r.me, w.photo(id))) throw fail(404, "This photo doesn't exist any more.");
            } else if (name.equals("duel")) {
                w.duel(id);
            } else {
                throw fail(404, "Comments are not open here.");
            }
            return name + ":" + id.trim();
        };
        // Comments come newest first if they were appended in time order; class is the part of the
        // key before ':' and relation_id echoes the raw modelId.
        m.put("api/comments", r -> {
            String key = model.apply(r);
            List<Comment> list = filter(w.comments, c -> c.model.equals(key));
            java.util.Collections.reverse(list);
            return arr(list, c -> object("commented_by", w.user(r.me, w.accounts.get(c.user)), "time", World.fmt(c.time),
                    "text", c.text, "class", key.substring(0, key.indexOf(':')), "relation_id", r.field("modelId"), "post_id", c.id));
        });
        m.put("api/postComment", r -> {
            String key = model.apply(r), text = r.field("text", "");
            if (text.isEmpty()) throw fail(400, "Please type a comment first");
            // The item commented on is the feed item (its photo) or the duel that id names; a market page has none.
            int item = r.intField("id", -1);
            // Example: modelName photo with id 40 gives "photo:" plus the photo of feed item 40.
            // Any key that is not a photo key is rebuilt as a duel key.
            if (item > 0) key = key.startsWith("photo:") ? "photo:" + w.feedItem(item).photo : "duel:" + w.duel(String.valueOf(item)).id;
            String itemId = key.substring(key.indexOf(':') + 1);
            Comment c = new Comment();
            c.id = w.id();
            c.user = r.me.id;
            c.model = key;
            c.text = text;
            c.time = w.now();
            w.comments.add(c);
            // Photo comments notify the photo's owner; duel comments notify both duellists with no
            // photo attached, including the commenter if they are one of them.
            if (key.startsWith("photo:")) {
                Photo p = w.photo(itemId);
                w.notify(w.accounts.get(p.owner), r.me, 3, "commented on your photo", "photo", String.valueOf(p.id), p.id);
            } else {
                Duel d = w.duel(itemId);
                for (int id : new int[]{d.challenger, d.opponent}) {
                    w.notify(w.accounts.get(id), r.me, 3, "commented on your photo duel", "duel", String.valueOf(d.id), null);
                }
            }
            return true;
        });

        // ---- notifications and messages ----
        m.put("api/getNotifications", r -> {
            // Notes addressed to the caller, newest first if appended in time order.
            List<Note> mine = filter(w.notes, n -> n.to == r.me.id);
            java.util.Collections.reverse(mine);
            JsonArray out = arr(mine, n -> {
                Account from = w.accounts.get(n.from);
                JsonObject j = object("text", n.text, "full_text", from.fullName() + " " + n.text, "created_at", World.fmt(n.time),
                        "shown", n.shown ? "true" : "false", "subgroup", n.subgroup, "model_id", n.modelId,
                        "url", n.subgroup.equals("duel") ? r.base + "duels/" + n.modelId : "", "user", w.user(r.me, from),
                        "noice_type", object("idt", n.subgroup, "name", n.subgroup));
                if (n.photo != null) {
                    Photo p = w.photos.get(n.photo);
                    j.add("object", object("type", "photo", "is_public", w.isPublic(p), "photo_id", p.id, "model_id", p.id));
                }
                return j;
            });
            // Notes are marked shown only after they are rendered, so this reply still reports
            // them as unshown the first time they are fetched.
            for (Note n : mine) n.shown = true;
            return out;
        });
        // A chat counts as unread when the caller's read mark is below its message count; a chat
        // never opened counts as 0 read.
        Function<Account, Integer> unreadChats = me -> {
            int n = 0;
            for (Chat c : w.chats.values()) {
                if (c.people.contains(me.id) && c.read.getOrDefault(me.id, 0) < c.messages.size()) n++;
            }
            return n;
        };
        m.put("api/getNotificationsCount", r -> object("notificationsCount", object("messages_count", unreadChats.apply(r.me),
                "notifications_count", filter(w.notes, n -> n.to == r.me.id && !n.shown).size()), "duelsInfo", w.duelsInfo(r.me)));
        // Each message is an Object[] of sender id, body and time in milliseconds; threads are
        // sorted by the time of their last message, newest first, by negating it.
        m.put("api/getMessages", r -> {
            List<Chat> mine = filter(w.chats.values(), c -> c.people.contains(r.me.id));
            mine.sort(Comparator.comparingLong(c -> -(long) c.messages.get(c.messages.size() - 1)[2]));
            return arr(mine, c -> {
                Object[] last = c.messages.get(c.messages.size() - 1);
                List<String> names = new ArrayList<>();
                // other starts as the caller so a chat with no one else still has an account to
                // show. In a group chat, fullname joins all other names, while username, photo and
                // profile belong to the last other participant.
                Account other = r.me;
                for (int id : c.people) {
                    if (id != r.me.id) {
                        other = w.accounts.get(id);
                        names.add(other.fullName());
                    }
                }
                return object("message", last[1], "thread_id", c.id, "thread_url", r.base + "threads/" + c.id,
                        "created_at", World.fmt((long) last[2]), "fullname", String.join(", ", names),
                        "username", other.email != null ? other.email : "", "photo_url", w.url(other.photo),
                        "profile_url", r.base + "users/" + other.id, "current_user", (int) last[0] == r.me.id ? "1" : "0",
                        "is_read", c.read.getOrDefault(r.me.id, 0) >= c.messages.size() ? "1" : "0");
            });
        });
        Function<StandInServer.Req, Chat> chat = r -> {
            // The id comes from a "threads/<id>" path with its 8-character prefix dropped, or else
            // from threadId. A non-numeric id, an unknown chat or a chat the caller is not in all
            // give the same 404.
            String id = r.path.startsWith("threads/") ? r.path.substring(8) : r.field("threadId", "");
            Chat c = null;
            try {
                c = w.chats.get(Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                // falls through
            }
            if (c == null || !c.people.contains(r.me.id)) throw fail(404, "This conversation doesn't exist.");
            return c;
        };
        m.put("threads/", r -> {
            Chat c = chat.apply(r);
            // Opening a thread marks every message in it read for the caller.
            c.read.put(r.me.id, c.messages.size());
            return object("messages", arr(c.messages, x -> object("sender", w.user(r.me, w.accounts.get((int) x[0])), "body", x[1],
                    "created_at", World.fmt((long) x[2]))), "participants", arr(people.apply(c.people), a -> w.user(r.me, a)));
        });
        m.put("api/postMessage", r -> {
            Chat c = chat.apply(r);
            if (r.field("message", "").trim().isEmpty()) throw fail(400, "Please type a message first");
            // The caller's read mark is moved past their own new message, so it never counts as
            // unread for them.
            c.messages.add(new Object[]{r.me.id, r.field("message"), w.now()});
            c.read.put(r.me.id, c.messages.size());
            return true;
        });
        // Recipients arrive comma-separated; blank entries are skipped, and each recipient must
        // pass mayMessage before anything is written.
        m.put("api/postChat", r -> {
            Set<Integer> ids = new java.util.TreeSet<>();
            for (String s : r.field("recipients", "").split(",")) {
                if (s.trim().isEmpty()) continue;
                Account a = w.account(s);
                if (!w.mayMessage(r.me, a)) throw fail(403, a.fullName() + " doesn't accept messages from you.");
                ids.add(a.id);
            }
            if (ids.isEmpty()) throw fail(400, "Please choose who to send it to.");
            if (r.field("message", "").trim().isEmpty()) throw fail(400, "Please type a message first");
            // The sender is added only after the checks, so messaging oneself alone still fails
            // with "Please choose who to send it to."
            ids.add(r.me.id);
            Chat c = null;
            // Sorted sets compare by content, so an existing chat with exactly the same people is
            // reused whatever order they were stored in; if several match, the last one wins.
            // Example: caller 3 sending to "5, 9" gives {3,5,9} and matches a chat whose people
            // are 9, 3, 5.
            for (Chat x : w.chats.values()) if (new java.util.TreeSet<>(x.people).equals(ids)) c = x;
            if (c == null) {
                c = new Chat();
                c.id = w.id();
                c.people.addAll(ids);
                w.chats.put(c.id, c);
            }
            c.messages.add(new Object[]{r.me.id, r.field("message"), w.now()});
            c.read.put(r.me.id, c.messages.size());
            return true;
        });

        // ---- photos, market, albums ----
        m.put("api/images", r -> {
            // Only market photos, sorted by views descending when type is "viewed", otherwise
            // newest first.
            List<Photo> market = filter(w.photos.values(), p -> p.market);
            market.sort("viewed".equals(r.field("type")) ? Comparator.comparingInt((Photo p) -> -p.views)
                    : Comparator.comparingLong((Photo p) -> -p.created));
            return arr(page(market, r.intField("page", 1), pageSize), p -> w.photo(r.me, p));
        });
        m.put("api/searchImages", r -> {
            // userId matches an owner id exactly or a substring of the owner's name. The query
            // searches title, description, keywords and location joined with spaces, ignoring
            // case.
            String q = r.field("query", "").trim().toLowerCase(), user = r.field("userId", "").trim().toLowerCase();
            int cat = r.intField("categoryId", -1);
            List<Photo> found = filter(w.photos.values(), p -> {
                Account owner = w.accounts.get(p.owner);
                boolean byUser = user.isEmpty() || user.equals(String.valueOf(p.owner)) || owner.fullName().toLowerCase().contains(user);
                // Besides market photos, the caller also finds their own photos.
                boolean visible = p.market || p.owner == r.me.id;
                return visible && byUser && (cat < 0 || p.categories.contains(cat)) && (q.isEmpty()
                        || (p.title + " " + p.description + " " + p.keywords + " " + p.location).toLowerCase().contains(q));
            });
            java.util.Collections.reverse(found);
            return arr(page(found, r.intField("page", 1), pageSize), p -> w.photo(r.me, p));
        });
        m.put("api/galleries", r -> {
            Account who = w.account(r.field("userId"));
            String type = r.field("type", "");
            // "favourite" returns photos, not albums: those the user favourited that the caller
            // can see.
            if (type.equals("favourite")) {
                List<Photo> favs = filter(w.photos.values(), p -> p.favs.contains(who.id) && w.canSee(r.me, p));
                return arr(page(favs, r.intField("page", 1), pageSize), p -> w.photo(r.me, p));
            }
            // Any type other than "public" is treated as private and is served only to the albums'
            // owner.
            if (!type.equals("public") && who != r.me) throw fail(403, "These albums are private.");
            List<Album> list = filter(w.albums.values(), a -> a.owner == who.id && a.type.equals(type.equals("public") ? "public" : "private"));
            return arr(page(list, r.intField("page", 1), pageSize), a -> w.album(r.me, a));
        });
        m.put("api/createAlbum", r -> {
            if (r.field("title", "").trim().isEmpty()) throw fail(400, "Please enter a title");
            Album a = new Album();
            a.id = w.id();
            a.owner = r.me.id;
            a.title = r.field("title").trim();
            // An album is public only when type is exactly "public"; anything else makes it
            // private.
            a.type = "public".equals(r.field("type")) ? "public" : "private";
            a.created = w.now();
            w.albums.put(a.id, a);
            return w.album(r.me, a);
        });
        m.put("api/loadAlbum", r -> {
            Album a = w.album(r.me, r.field("albumId"));
            // The null check comes before the comparison, which unboxes album and would throw on
            // null. Album pages hold 8 photos, not pageSize.
            List<Photo> list = filter(w.photos.values(), p -> p.album != null && p.album == a.id);
            return arr(page(list, r.intField("page", 1), 8), p -> w.photo(r.me, p));
        });
        Function<StandInServer.Req, Photo> visible = r -> {
            Photo p = w.photo(r.field("photoId"));
            if (!w.canSee(r.me, p)) throw fail(404, "This photo doesn't exist any more.");
            return p;
        };
        // The view is counted before rendering, so the reply already includes it.
        m.put("api/image", r -> {
            Photo p = visible.apply(r);
            p.views++;
            return w.photo(r.me, p);
        });
        m.put("api/imageUrl", r -> object("big_photo_url", w.url(visible.apply(r).file)));
        // Checks ownership only, not visibility.
        Function<StandInServer.Req, Photo> own = r -> {
            Photo p = w.photo(r.field("photoId"));
            if (p.owner != r.me.id) throw fail(403, "Only the photo's owner can change it.");
            return p;
        };
        m.put("api/updateModelRelease", r -> {
            Photo p = own.apply(r);
            int id = r.intField("modelReleaseId", -1);
            // Model release ids run from 0 to 3.
            if (id < 0 || id > 3) throw fail(400, "Unknown model release.");
            p.modelRelease = id;
            return true;
        });
        m.put("api/postImage", r -> {
            int type = r.intField("imageType", -1);
            // Upload types 0, 1, 3 and 4 are accepted; any other value, 2 included, is rejected.
            if (type != 0 && type != 1 && type != 3 && type != 4) throw fail(400, "Unknown kind of upload.");
            if (r.image == null || r.image.length == 0) throw fail(400, "No image was sent.");
            w.upload(r.me, type, flat(r), r.image);
            return true;
        });
        m.put("api/updatedImage", r -> {
            Photo p = own.apply(r);
            // Public status is read before the photo is put on the market, so a feed event is
            // posted only the first time it is published, not on later edits.
            boolean was = w.isPublic(p);
            p.market = true;
            w.edit(r.me, p, flat(r));
            if (!was) w.event(r.me, "photo", p.id, null, null);
            return true;
        });
        m.put("api/downloadImage", r -> {
            Photo p = visible.apply(r);
            String[] sizes = {"Small", "Medium", "Large"};
            // Sizes 1, 2 and 3 map to Small, Medium and Large. The range is checked before sizes[i
            // - 1] is read, so the index never goes out of bounds.
            int i = r.intField("size", 0);
            // && binds tighter than ||, so an owner may fetch any size, while others only sizes
            // that carry a price.
            if (i < 1 || i > 3 || !p.prices.containsKey(sizes[i - 1]) && p.owner != r.me.id) throw fail(400, "Unknown size.");
            String key = p.id + ":" + sizes[i - 1];
            // Purchases are recorded per photo and size (photo 17 at size 2 gives "17:Medium"), so
            // buying again is free. A price of 0 is recorded without a transfer.
            if (p.owner != r.me.id && !r.me.purchases.contains(key)) {
                if (!p.market) throw fail(403, "This photo is not for sale.");
                int price = p.prices.get(sizes[i - 1]);
                if (price > 0) w.transfer(r.me, w.accounts.get(p.owner), price, "Photo purchase", 5);
                r.me.purchases.add(key);
            }
            return object("url", w.url(w.file(p, sizes[i - 1])));
        });
        m.put("api/getKeywordsFor", r -> {
            // The uploaded bytes are decoded and tagged through Gateways; nothing is stored.
            Gateways.Tags t = Gateways.tag(Gateways.decode(r.image));
            return object("keywords", t.keywords, "personSeen", t.person);
        });

        // ---- contests ----
        m.put("api/contests", r -> arr(list(w.seed.getAsJsonArray("contests")), c -> contest(w, c)));
        m.put("api/getChallenge", r -> contest(w, w.contest(r.field("slug", ""))));
        // Only contests for which open is true; api/contests lists every seed contest.
        m.put("api/getChallenges", r -> arr(filter(list(w.seed.getAsJsonArray("contests")), c -> w.open(c.getAsJsonObject())),
                c -> contest(w, c)));
        m.put("api/contestPhotos", r -> {
            int id = w.contest(r.field("slug", "")).get("id").getAsInt();
            List<Photo> entries = filter(w.photos.values(), p -> p.contests.contains(id));
            java.util.Collections.reverse(entries);
            // photoCount is the total number of entries, counted before paging.
            return object("photos", arr(page(entries, r.intField("page", 1), pageSize), p -> w.photo(r.me, p)), "photoCount", entries.size());
        });

        // ---- duels ----
        m.put("api/getDuelsFilters", r -> object("categories", w.seed.getAsJsonArray("categories"),
                "countries", arr(list(w.seed.getAsJsonArray("countries")), c -> object("id", c.getAsJsonObject().get("id"),
                        "name", c.getAsJsonObject().get("name")))));
        m.put("api/getDuels", r -> {
            w.settleDuels();
            // -1, or a missing field, means no filter. A duel matches a category if either photo
            // has it, and a country if either duellist is from it.
            int cat = r.intField("categoryId", -1), country = r.intField("countryId", -1);
            List<Duel> list = filter(w.duels.values(), d -> d.status == 1
                    && (cat < 0 || w.photos.get(d.challengerPhoto).categories.contains(cat) || w.photos.get(d.opponentPhoto).categories.contains(cat))
                    && (country < 0 || w.accounts.get(d.challenger).countryId == country || w.accounts.get(d.opponent).countryId == country));
            java.util.Collections.reverse(list);
            return object("duels", arr(page(list, r.intField("page", 1), pageSize), d -> w.duel(r.me, d)), "duelsInfo", w.duelsInfo(r.me));
        });
        m.put("api/getMyDuels", r -> {
            w.settleDuels();
            // Type 1 is the caller's open duels, type 0 requests waiting for the caller, and any
            // other type requests the caller sent. In this file a duel's status is 0 while
            // pending, 1 once accepted, 2 when declined and 3 when cancelled.
            int type = r.intField("type", 1), me = r.me.id;
            List<Duel> list = filter(w.duels.values(), d -> type == 1 ? d.status == 1 && (d.challenger == me || d.opponent == me)
                    : type == 0 ? d.status == 0 && d.opponent == me : d.status == 0 && d.challenger == me);
            java.util.Collections.reverse(list);
            return arr(page(list, r.intField("page", 1), pageSize), d -> w.duel(r.me, d));
        });
        m.put("api/getDuelsWon", r -> {
            w.settleDuels();
            // winner stays null until a duel has a result, so only decided duels are listed.
            return arr(page(filter(w.duels.values(), d -> d.winner != null && d.winner == r.me.id), r.intField("page", 1), pageSize),
                    d -> w.duel(r.me, d));
        });
        m.put("api/getDuelsLost", r -> {
            w.settleDuels();
            // Lost means decided, with the caller as a duellist but not the winner.
            return arr(page(filter(w.duels.values(), d -> d.winner != null && d.winner != r.me.id
                    && (d.challenger == r.me.id || d.opponent == r.me.id)), r.intField("page", 1), pageSize), d -> w.duel(r.me, d));
        });
        Function<Photo, JsonElement> duelPhoto = p -> object("photo_id", String.valueOf(p.id), "photo_title", p.title,
                "photo_thumb_url", w.url(p.file), "created_at", World.fmt(p.created),
                "photo_owner_fullName", w.accounts.get(p.owner).fullName());
        // Candidate photos for starting a duel: the caller's own public photos.
        m.put("api/getDuelsStartPhotos", r -> arr(page(filter(w.photos.values(), p -> p.owner == r.me.id && w.isPublic(p)),
                r.intField("page", 1), pageSize), duelPhoto));
        m.put("api/getDuelsChallengerPhotos", r -> {
            Photo mine = own.apply(r);
            List<Photo> list = filter(w.photos.values(), p -> p.owner != r.me.id && w.isPublic(p));
            // Other members' public photos that share a category with the chosen photo come first;
            // List.sort is stable, so each group keeps its earlier order.
            list.sort(Comparator.comparingInt(p -> p.categories.stream().anyMatch(mine.categories::contains) ? 0 : 1));
            return arr(page(list, r.intField("page", 1), pageSize), duelPhoto);
        });
        // Picks one random public photo of the caller's and one of someone else's; both lists must
        // be non-empty.
        m.put("api/getQuickDuelPhotos", r -> {
            List<Photo> mine = filter(w.photos.values(), p -> p.owner == r.me.id && w.isPublic(p));
            List<Photo> theirs = filter(w.photos.values(), p -> p.owner != r.me.id && w.isPublic(p));
            if (mine.isEmpty()) throw fail(400, "Share a public photo first to start a duel.");
            if (theirs.isEmpty()) throw fail(400, "There is nobody to duel with yet.");
            return object("challengerPhoto", duelPhoto.apply(mine.get(w.random.nextInt(mine.size()))),
                    "opponentPhoto", duelPhoto.apply(theirs.get(w.random.nextInt(theirs.size()))));
        });
        // All checks run before any tokens move, so a rejected request costs nothing. The stake
        // limits from the seed are inclusive, and the challenger's stake is paid to the team
        // account when the request is sent.
        m.put("api/sendDuelRequest", r -> {
            Photo a = w.photo(r.field("selectedPhotoId")), b = w.photo(r.field("opponentPhotoId"));
            int stake = r.intField("tokens", 0);
            if (a.owner != r.me.id) throw fail(403, "Choose one of your own photos.");
            if (b.owner == r.me.id || !w.isPublic(a) || !w.isPublic(b)) throw fail(400, "Choose another member's public photo.");
            JsonObject limits = w.seed.getAsJsonObject("duelStake");
            if (stake < limits.get("min").getAsInt() || stake > limits.get("max").getAsInt()) throw fail(400, "The stake is out of range.");
            w.transfer(r.me, w.team, stake, "Duel stake", 2);
            Duel d = new Duel();
            d.id = w.id();
            d.challenger = r.me.id;
            d.opponent = b.owner;
            d.challengerPhoto = a.id;
            d.opponentPhoto = b.id;
            d.price = stake;
            d.created = w.now();
            w.duels.put(d.id, d);
            w.notify(w.accounts.get(b.owner), r.me, 6, "challenged you to a photo duel", "duel", String.valueOf(d.id), null);
            return true;
        });
        m.put("api/getDuel", r -> w.duel(r.me, w.duel(r.field("duelId", ""))));
        // Checks run in order: duel open, caller not a duellist, caller has not voted, vote is 1
        // or 2. Duels are settled after every vote.
        m.put("api/voteDuel", r -> {
            Duel d = w.duel(r.field("duelId", ""));
            int v = r.intField("votedFor", 0);
            if (d.status != 1) throw fail(400, "This duel is not open for votes.");
            if (d.challenger == r.me.id || d.opponent == r.me.id) throw fail(400, "You can't vote in your own duel.");
            if (d.votes.containsKey(r.me.id)) throw fail(400, "You have already voted in this duel.");
            if (v != 1 && v != 2) throw fail(400, "Choose a photo to vote for.");
            d.votes.put(r.me.id, v);
            w.settleDuels();
            return true;
        });
        m.put("api/acceptDuel", r -> {
            Duel d = w.duel(r.field("duelId", ""));
            if (d.opponent != r.me.id || d.status != 0) throw fail(400, "This duel request is not open.");
            // The opponent pays the same stake on accepting. The duel then stays open for
            // duelHours hours: 24 hours gives validUntil 86,400,000 ms after acceptance, computed
            // in long.
            w.transfer(r.me, w.team, d.price, "Duel stake", 2);
            d.status = 1;
            d.accepted = w.now();
            d.validUntil = d.accepted + w.seedInt("duelHours") * 3600_000L;
            w.event(r.me, "duel", null, d.challenger, d.id);
            w.notify(w.accounts.get(d.challenger), r.me, 6, "accepted your photo duel", "duel", String.valueOf(d.id), null);
            return true;
        });
        m.put("api/declineDuel", r -> {
            Duel d = w.duel(r.field("duelId", ""));
            if (d.opponent != r.me.id || d.status != 0) throw fail(400, "This duel request is not open.");
            // Only the challenger is refunded, as the opponent has not paid anything before
            // accepting.
            d.status = 2;
            w.transfer(w.team, w.accounts.get(d.challenger), d.price, "Duel stake refund", 4);
            w.notify(w.accounts.get(d.challenger), r.me, 6, "declined your photo duel", "duel", String.valueOf(d.id), null);
            return true;
        });
        m.put("api/cancelDuel", r -> {
            Duel d = w.duel(r.field("duelId", ""));
            if (d.challenger != r.me.id || d.status != 0) throw fail(400, "This duel request can't be cancelled.");
            // Only a pending request can be cancelled, and only by its challenger, who gets the
            // stake back.
            d.status = 3;
            w.transfer(w.team, r.me, d.price, "Duel stake refund", 4);
            return true;
        });

        // ---- settings, verification, wallet, groups ----
        m.put("api/getNotificationSettings", r -> {
            // Settings are stored as a set of switched-off "mode:id" keys, so a setting is on
            // unless its key is present. Example: mode 1 with id "like" turned off stores
            // "1:like".
            int mode = r.intField("mode", 0);
            return arr(list(w.seed.getAsJsonArray("notificationSettings")), s -> {
                String id = s.getAsJsonObject().get("id").getAsString();
                return object("id", id, "name", s.getAsJsonObject().get("name"), "accepted", !r.me.settingsOff.contains(mode + ":" + id));
            });
        });
        m.put("api/saveNotificationSettings", r -> {
            int mode = r.intField("mode", 0);
            // A missing field parses as an empty array, so nothing changes. accepted "true" or "1"
            // switches a setting on; any other value switches it off.
            for (JsonElement e : new JsonParser().parse(r.field("settings", "[]")).getAsJsonArray()) {
                JsonObject s = e.getAsJsonObject();
                String key = mode + ":" + s.get("id").getAsString();
                String acc = s.get("accepted").getAsString();
                if (acc.equals("true") || acc.equals("1")) r.me.settingsOff.remove(key);
                else r.me.settingsOff.add(key);
            }
            return true;
        });
        m.put("api/getPrivacySetting", r -> object("savedSetting", r.me.privacy, "options", w.seed.getAsJsonArray("privacyOptions")));
        m.put("api/savePrivacySetting", r -> {
            int i = r.intField("selectedIndex", -1);
            // The index must fall within the seed's privacy options.
            if (i < 0 || i >= w.seed.getAsJsonArray("privacyOptions").size()) throw fail(400, "Please choose one of the settings.");
            r.me.privacy = i;
            return true;
        });
        m.put("api/checkVerification", r -> object("status", r.me.smsStatus, "code", r.me.countryCode));
        m.put("api/sendVerificationCode", r -> {
            // Spaces and dashes are removed from the phone number, which must then be 5 to 15
            // digits.
            String cc = r.field("countryCode", "").trim(), phone = r.field("phoneNumber", "").replaceAll("[\\s-]", "");
            if (!phone.matches("\\d{5,15}")) throw fail(400, "Please enter a valid phone number.");
            if (r.me.smsStatus == 1) throw fail(400, "Your phone is already verified.");
            r.me.countryCode = cc;
            r.me.phone = phone;
            for (JsonElement c : w.seed.getAsJsonArray("countries")) {
                JsonObject country = c.getAsJsonObject();
                // A country matches by code ignoring case, or by dial prefix ignoring "+", so
                // "+44" and "44" match alike. With no match, countryId keeps its old value; with
                // several, the last wins.
                if (cc.equalsIgnoreCase(country.get("code").getAsString())
                        || cc.replace("+", "").equals(country.get("dial").getAsString().replace("+", ""))) {
                    r.me.countryId = country.get("id").getAsInt();
                }
            }
            // A four-digit code padded with zeros; status 0 means a code is waiting to be checked.
            r.me.smsCode = String.format("%04d", w.random.nextInt(10000));
            r.me.smsStatus = 0;
            Gateways.sendSms(cc, phone, r.me.smsCode);
            return true;
        });
        m.put("api/verifyVerificationCode", r -> {
            if (r.me.smsStatus != 0) throw fail(400, "Please ask for a code first.");
            if (!r.field("code", "").trim().equals(r.me.smsCode)) throw fail(400, "The code is not correct.");
            r.me.smsStatus = 1;
            for (JsonElement g : w.seed.getAsJsonArray("rewards")) {
                JsonObject reward = g.getAsJsonObject();
                // rewarded.add returns false once the reward id is recorded, so the SMS reward is
                // paid at most once per account.
                if (reward.get("name").getAsString().contains("SMS verify") && r.me.rewarded.add(reward.get("id").getAsInt())) {
                    w.transfer(w.team, r.me, reward.get("tokenRewardAmount").getAsInt(), "Reward: SMS verify", 6);
                }
            }
            return true;
        });
        m.put("api/getTransactions", r -> {
            // Both ends are whole days: toDate becomes the midnight after that day, used as an
            // exclusive bound. With no toDate, the default plus one day is exactly Long.MAX_VALUE,
            // so nothing overflows.
            long from = day(r.field("fromDate"), 0), to = day(r.field("toDate"), Long.MAX_VALUE - 86_400_000L) + 86_400_000L;
            List<Tx> list = filter(w.txs, t -> (t.from == r.me.id || t.to == r.me.id) && t.time >= from && t.time < to);
            java.util.Collections.reverse(list);
            // Amounts are reported as silver; gold and bronze are always 0.
            return arr(list, t -> object("gold", 0, "silver", t.amount, "bronze", 0, "type_id", t.typeId, "type", t.type,
                    "created_at", World.fmt(t.time), "from_user", w.user(r.me, w.accounts.get(t.from)),
                    "to_user", w.user(r.me, w.accounts.get(t.to))));
        });
        m.put("api/getGroups", r -> arr(list(w.seed.getAsJsonArray("groups")), g -> {
            JsonObject j = g.getAsJsonObject().deepCopy();
            // members_count counts every non-system account, and admin is always false. The deep
            // copy keeps the seed unchanged.
            j.addProperty("members_count", filter(w.accounts.values(), a -> !a.system).size());
            j.addProperty("admin", false);
            return j;
        }));
        return m;
    }

    /**
     * Copies a JsonArray into a List so that filter and page can take it.
     */
    static List<JsonElement> list(JsonArray a) {
        List<JsonElement> out = new ArrayList<>();
        a.forEach(out::add);
        return out;
    }

    /** A seed contest as the app reads it, its picture URL made absolute. */
    static JsonObject contest(World w, JsonElement seed) {
        // The deep copy keeps the seed unchanged while "_file" and "colour" are removed; every
        // seed contest must have "_file", or getAsString is called on null.
        JsonObject c = seed.getAsJsonObject().deepCopy();
        c.add("excerptPhoto", object("url", w.url(c.remove("_file").getAsString())));
        c.remove("colour");
        // Counted over all photos each time a contest is rendered.
        c.addProperty("photoCount", filter(w.photos.values(), p -> p.contests.contains(c.get("id").getAsInt())).size());
        return c;
    }

    /** A date as the app sends it ("dd-MM-yyyy" after a pick); anything else means no bound. */
    static long day(String text, long dflt) {
        // Parsing is strict, so a day such as 32 is rejected instead of rolling into the next
        // month. Null text throws and is caught, giving the default; a parsed date is midnight in
        // the default time zone.
        try {
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
            f.setLenient(false);
            return f.parse(text.trim()).getTime();
        } catch (ParseException | RuntimeException e) {
            return dflt;
        }
    }
}
