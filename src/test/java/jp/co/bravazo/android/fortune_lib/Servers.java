package jp.co.bravazo.android.fortune_lib;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.co.bravazo.stub.ServerReplacement;

/** Starts the server replacement and talks to its test controls. */
public final class Servers {
    private Servers() {
    }

    public static void start() throws Exception {
        ServerReplacement.start();
    }

    /** Calls /stub/{command} on the replacement and gives back its "contents", or null. */
    public static Object control(String command) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost/stub/" + command).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).opt("contents");
        }
    }

    /** Whether the replacement has had a request to the path whose parameters match. */
    public static boolean sent(String path, Predicate<JSONObject> match) {
        try {
            JSONArray sent = (JSONArray) control("requests?path=" + path);
            for (int i = 0; i < sent.length(); i++) {
                if (match.test(sent.getJSONObject(i))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
