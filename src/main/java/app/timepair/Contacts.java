/*
 * Keeps the contact list in step with a remote service and exposes the cached copy. sync makes
 * sure a local bearer token exists and, if given an action, sends a connection request for a peer.
 * It then always posts the nickname and current zone, stores the returned connections in the
 * "contacts" preferences and refreshes the widgets. Every request goes through post, and
 * ContactSyncJob runs sync on NETWORK.
 */
package app.timepair;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class Contacts {
    private static final String API = "https://timepair-api.example";
    /**
     * Has a single thread, so tasks submitted here run one at a time, in submission order.
     */
    static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    /**
     * Returns the stored list, or an empty array when the stored text does not parse as JSON.
     */
    static JSONArray cached(Context context) {
        try { return new JSONArray(context.getSharedPreferences("contacts", Context.MODE_PRIVATE).getString("list", "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    static void sync(Context context, String action, String peer) throws Exception {
        SharedPreferences profile = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String install = profile.getString("installationId", "");
        String nickname = profile.getString("nickname", "").trim();
        // Both the installation id and a nonblank nickname are required, or nothing is sent.
        if (install.isEmpty() || nickname.isEmpty()) throw new IOException("Profile required");
        String token = profile.getString("token", null);
        if (token == null) {
            // The first sync creates the token from 32 random bytes, written as 64 lowercase hex
            // digits. commit is synchronous and a failed commit aborts, so a token is sent only
            // after it is stored.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder value = new StringBuilder(64);
            for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            token = value.toString();
            if (!profile.edit().putString("token", token).commit()) throw new IOException("Save failed");
        }
        JSONObject member = new JSONObject().put("nickname", nickname).put("zone", ZoneId.systemDefault().getId());
        SharedPreferences cache = context.getSharedPreferences("contacts", Context.MODE_PRIVATE);
        if (action != null) {
            // peer must parse as a UUID or this line throws. The canonical form is sent.
            String other = UUID.fromString(peer.trim()).toString();
            // An unregistered device syncs first, before the connection request is sent.
            if (!cache.getBoolean("registered", false)) post("/v1/sync", install, token, member);
            post("/v1/connection", install, token, new JSONObject().put("action", action).put("peer", other));
        }
        // This final sync always runs, so the cached list reflects any action just taken.
        // "registered" is set only after a successful response.
        JSONObject response = post("/v1/sync", install, token, member);
        cache.edit().putString("list", response.getJSONArray("connections").toString())
                .putBoolean("registered", true).putLong("lastSync", System.currentTimeMillis()).apply();
        ClockWidget.refresh(context);
    }

    private static JSONObject post(String path, String install, String token, JSONObject body) throws Exception {
        // The "timepair.api" system property, when set, replaces the base URL.
        String base = System.getProperty("timepair.api", API);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // Redirects are not followed, and any status other than 200 throws.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-TimePair-ID", install);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Sync request failed");
            // The whole body is parsed as one JSON object. The finally block disconnects even when
            // a step throws.
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
    }
}
