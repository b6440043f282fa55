// Stand-in for the app's backend server, which can't be had here: its web pages (terms, emergency
// history, about, support, provider pages) as plain HTML, and placeholder images as solid PNGs.
package server;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import server.StubServer.Emergency;

final class Pages {

    /** The app puts raw JSON in the link, and hand-built JSON with a trailing comma for providers. */
    private static final JsonMapper LENIENT = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_TRAILING_COMMA, JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS)
            .build();
    private static final Map<String, byte[]> IMAGES = new HashMap<>();

    private final StubServer s;

    Pages(StubServer s) {
        this.s = s;
    }

    /** The request JSON from "request=..." in a raw query: %XX decoded, '+' kept, {} when unreadable. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> request(String rawQuery) {
        int at = rawQuery == null ? -1 : rawQuery.indexOf("request=");
        if (at < 0) return new HashMap<>();
        String raw = rawQuery.substring(at + 8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            boolean escape = c == '%' && i + 2 < raw.length() && raw.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}");
            bytes.write(escape ? Integer.parseInt(raw.substring(i + 1, i + 3), 16) : c);
            if (escape) i += 2;
        }
        try {
            return LENIENT.readValue(bytes.toString(StandardCharsets.UTF_8), Map.class);
        } catch (IOException e) {
            return new HashMap<>();
        }
    }

    /** The HTML of webview/<page>, or null for an unknown page. */
    String page(String page, Map<String, Object> q) {
        synchronized (s) {
            switch (page) {
                case "terms_and_conditions":
                    return html("Terms and conditions", "<p>Updated " + esc(settings().get("terms_updated_at")) + ".</p>"
                            + "<ol><li>The service passes your emergency and your location to the provider you choose.</li>"
                            + "<li>Your emergency contacts are told when you raise an emergency.</li>"
                            + "<li>Keep your details up to date so that help can reach you.</li></ol>");
                case "emergency_history":
                    return html("Emergency history", history(q));
                case "about_this_app":
                    return html("About this app", "<p>Version " + esc(q.get("app_version")) + " on "
                            + esc(q.get("os_platform")) + ".</p><p>Help at the press of a button.</p>");
                case "support":
                    return html("Support", "<p>Write to us and we will get back to you.</p>"
                            + (q.get("service_provider_id") == null ? "" : "<p>About: " + esc(providerName(q.get("service_provider_id"))) + "</p>"));
                default:
                    return page.startsWith("provider/") ? providerPage(page.substring(9), q) : null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> settings() {
        return (Map<String, Object>) s.api.catalogue.get("settings");
    }

    private String history(Map<String, Object> q) {
        StubServer.User u;
        try {
            u = s.api.auth(q, true);
        } catch (RuntimeException e) {
            return "<p>Please sign in to see your emergencies.</p>";
        }
        StringBuilder rows = new StringBuilder();
        for (Emergency e : s.emergencies) {
            if (e.userId != u.id) continue;
            rows.append("<tr><td>").append(esc(e.createdAt)).append("</td><td>").append(esc(e.eventType))
                    .append("</td><td>").append(e.clearedAt == null ? "Active" : "Cleared " + esc(e.clearedAt))
                    .append("</td><td>").append(e.breadcrumbs.size()).append("</td></tr>");
        }
        return rows.length() == 0 ? "<p>You have not raised any emergencies.</p>"
                : "<table><tr><th>Raised</th><th>Type</th><th>Status</th><th>Locations</th></tr>" + rows + "</table>";
    }

    @SuppressWarnings("unchecked")
    private String providerName(Object id) {
        for (List<Map<String, Object>> list : List.of((List<Map<String, Object>>) s.api.catalogue.get("sos_providers"), s.api.providers)) {
            for (Map<String, Object> p : list) {
                if (String.valueOf(p.get("id")).equals(String.valueOf(id))) return String.valueOf(p.get("name"));
            }
        }
        return "provider " + id;
    }

    private String providerPage(String id, Map<String, Object> q) {
        return html(providerName(id), "<p>You are at " + esc(q.get("latitude")) + ", " + esc(q.get("longitude"))
                + ".</p><p>Tell us what you need and we will help you.</p>"
                + "<p><a href=\"mysoscamera://localhost:" + StubServer.PORT + "/api/uploads?name=wound\">Send us a photo</a></p>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A solid square whose colour tells the state (the name's last part) apart. */
    static synchronized byte[] png(String name) {
        return IMAGES.computeIfAbsent(name, n -> {
            String state = n.substring(n.lastIndexOf('_') + 1);
            Color colour = state.equals("disabled") ? new Color(0x9E9E9E) : state.equals("active") ? new Color(0x2E7D32)
                    : state.equals("emergency") ? new Color(0xC62828) : state.equals("fnm") ? new Color(0x1565C0) : new Color(0xEF6C00);
            System.setProperty("java.awt.headless", "true");
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(colour);
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }
}
