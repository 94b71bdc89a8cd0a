// Stand-in for the outside services the app's server would call: an SMS gateway and a mail sender (both keep what they
// "sent" where a test can read it) and an image-tagging service (tags computed from the image's own pixels).
package standin;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Gateways {
    private static final Map<String, String> SMS = new ConcurrentHashMap<>();
    private static final Map<String, String> MAIL = new ConcurrentHashMap<>();

    private Gateways() {
    }

    static void sendSms(String countryCode, String phone, String code) {
        SMS.put(phone, code);
        SMS.put(countryCode + phone, code);
    }

    static String lastSmsCode(String phone) {
        return SMS.get(phone);
    }

    static void sendMail(String email, String text) {
        MAIL.put(email.toLowerCase(), text);
    }

    static String lastMail(String email) {
        return MAIL.get(email.toLowerCase());
    }

    static BufferedImage decode(byte[] bytes) throws IOException {
        BufferedImage img = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new StandInServer.Fail(400, "The image could not be read (PNG or JPEG expected).");
        return img;
    }

    /** Tags of an image: its main colour names, "bright" or "dark", and "person" when skin tones fill much of it. */
    static final class Tags {
        final String keywords;
        final boolean person;

        Tags(String keywords, boolean person) {
            this.keywords = keywords;
            this.person = person;
        }
    }

    static Tags tag(BufferedImage img) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        int step = Math.max(1, Math.max(img.getWidth(), img.getHeight()) / 128);
        long lum = 0;
        int n = 0, skin = 0;
        for (int y = 0; y < img.getHeight(); y += step) {
            for (int x = 0; x < img.getWidth(); x += step) {
                int rgb = img.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                lum += (299 * r + 587 * g + 114 * b) / 1000;
                n++;
                if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15 && Math.abs(r - g) > 15) skin++;
                counts.merge(colourName(r, g, b), 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((a, c) -> c.getValue() - a.getValue());
        List<String> tags = new ArrayList<>();
        for (Map.Entry<String, Integer> e : sorted) {
            if (tags.size() < 3 && e.getValue() * 100 >= n * 15) tags.add(e.getKey());
        }
        long avg = n == 0 ? 0 : lum / n;
        if (avg >= 170) tags.add("bright");
        else if (avg <= 85) tags.add("dark");
        boolean person = n > 0 && skin * 100 >= n * 30;
        if (person) tags.add("person");
        return new Tags(String.join(", ", tags), person);
    }

    private static String colourName(int r, int g, int b) {
        float[] hsb = java.awt.Color.RGBtoHSB(r, g, b, null);
        float h = hsb[0] * 360, s = hsb[1], v = hsb[2];
        if (v < 0.2f) return "black";
        if (s < 0.15f) return v > 0.85f ? "white" : "grey";
        if (h < 15 || h >= 345) return v < 0.5f ? "brown" : "red";
        if (h < 45) return v < 0.6f ? "brown" : "orange";
        if (h < 70) return "yellow";
        if (h < 160) return "green";
        if (h < 200) return "cyan";
        if (h < 260) return "blue";
        if (h < 300) return "purple";
        return "pink";
    }
}
