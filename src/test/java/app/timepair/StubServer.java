/*
 * Keeps one node stub server per JVM for the tests, and rewrites the stored profile so a test can
 * act as several installations in turn.
 */
package app.timepair;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Starts stubs/server.js once and points timepair.api at it. */
final class StubServer {
    private static String address;

    static synchronized void start() throws Exception {
        if (address == null) {
            Process server = new ProcessBuilder("node", "stubs/server.js").start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // The first line the server prints is taken as its port; readLine blocks until that
            // line arrives.
            address = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        }
        // Set on every call, so a test that pointed timepair.api elsewhere is undone by the next
        // start.
        System.setProperty("timepair.api", address);
    }

    /** Makes the app that installation, as on its own device: its profile and an empty cache. */
    static void become(Context context, String id, String nickname, String token) {
        context.getSharedPreferences("profile", 0).edit().putString("installationId", id)
                .putString("nickname", nickname).putString("token", token).commit();
        context.getSharedPreferences("contacts", 0).edit().clear().commit();
    }
}
