/*
 * A small working replacement for the servers the app talks to and that cannot be had here: the
 * fortune API server (R.string.server_host, over http and https), the static menu server
 * (static.app-server.example), the push registration server and the version-info server. It
 * keeps users, profiles, results, receipts and book read flags in memory for the life of the
 * process, serves the menus and books of the data files beside it (stubs/server), and computes
 * each divination from the profiles and the menu. It listens on 127.0.0.1:80 and 127.0.0.1:443
 * (root is needed for those ports) with the certificate the build makes.
 *
 * For tests: GET /stub/fail_next?path=P[&times=N] makes the next request (or N requests) to path P
 * fail: an API call answers a non-OK status, a menu file is not found;
 * GET /stub/menu_version?version=N changes the menu version it serves; GET /stub/requests?path=P
 * lists the parameters of the requests made to path P.
 */
package jp.co.bravazo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request passes through handle on the server threads, which merges the query and, for a
 * POST, the form body into one parameter map, logs it, and then fails it on purpose, renders an
 * HTML page or routes it to a JSON answer. All mutable state lives in this one instance. Each
 * request reads and writes that state inside a lock on the instance, so calls from the http and
 * https servers are handled one at a time. route answers the menu files, test controls and open
 * endpoints first; every other path needs a known user_id with its matching user_token. User ids,
 * new partner keys and result ids all draw on one shared counter.
 */
public final class ServerReplacement {
    /**
     * The profile fields copied from a request into a stored profile; any field the request lacks
     * is stored as an empty string.
     */
    private static final String[] PROFILE_KEYS = {"name", "birthday", "sex", "sei_kanji", "mei_kanji",
            "sei_kana", "mei_kana", "blood_type", "birth_time", "birth_place"};
    /**
     * Closing sentence of each divination item: divine picks one from a hash of the profile, the
     * item index and the menu id, modulo this length, so adding or removing a phrase changes the
     * text every profile gets.
     */
    private static final String[] PHRASES = {
            "新しい流れが静かに始まっています。焦らず一歩ずつ進みましょう。",
            "周りの人の言葉に大きなヒントが隠れています。",
            "思い切った行動が幸運を呼び込みます。",
            "今は力を蓄える時期。準備がのちに実を結びます。",
            "素直な気持ちを伝えることで道が開けます。",
            "直感が冴える時期です。心が動く方を選びましょう。",
            "小さな約束を守ることが大きな信頼につながります。",
            "意外な場所で嬉しい出会いがありそうです。",
            "過去の経験が今のあなたを支えてくれます。"};

    /** Where the app's settings s3_env and server_app_unique put the menus. */
    private static final String MENU_DIR = "/production/ipob00/menu/";

    /**
     * Set by start even when the ports were already bound; once it is non-null, later starts
     * return at once.
     */
    private static ServerReplacement running;

    /**
     * Users by their 24-hex-digit id, each holding its token and its self and partner profiles;
     * route answers with this same object, so it reflects every later change.
     */
    private final Map<String, JSONObject> users = new HashMap<>();
    /**
     * Results by id in insertion order; register_receipt changes has_permission on the stored
     * object, which histories and pages then read back.
     */
    private final Map<String, JSONObject> results = new LinkedHashMap<>();
    /**
     * Result ids per user_id, oldest first; get_histories walks it from the end.
     */
    private final Map<String, List<String>> histories = new HashMap<>();
    /**
     * Read marks in the form userId/menuCode, the same form bookStatus looks up.
     */
    private final Set<String> readFlags = new HashSet<>();
    /**
     * Forced failures still due per request path; handle counts each down and drops it after the
     * last.
     */
    private final Map<String, Integer> failNext = new HashMap<>();
    /**
     * Every request's parameters plus its path under _path, oldest first, for /stub/requests;
     * entries are never removed.
     */
    private final List<Map<String, String>> requests = new ArrayList<>();
    /**
     * Kept as read from the file; route serves a copy with menuVersion patched in.
     */
    private final JSONObject menus;
    private final JSONObject books;
    /**
     * Book entries publish relative to this start time in seconds, so publish_in_days 0 is
     * published from the start.
     */
    private final long booksBase = System.currentTimeMillis() / 1000;
    /**
     * Starts at the file's info.version; /stub/menu_version replaces it.
     */
    private int menuVersion;
    private int nextId = 1;

    /**
     * Both data files are read and parsed here, so a missing file or malformed JSON throws before
     * any port is opened.
     */
    private ServerReplacement(String dataDir) throws IOException, JSONException {
        menus = new JSONObject(read(dataDir + "/menus.json"));
        books = new JSONObject(read(dataDir + "/books.json")).getJSONObject("books");
        menuVersion = menus.getJSONObject("info").getInt("version");
    }

    /**
     * Starts the replacement once per JVM. A start that finds the ports already bound (another
     * Robolectric sandbox of the same JVM started it) leaves the running one in place.
     */
    public static synchronized void start() throws Exception {
        if (running != null) {
            return;
        }
        // The stub.dir system property overrides the data folder; a relative path resolves against
        // the working directory.
        ServerReplacement server = new ServerReplacement(System.getProperty("stub.dir", "stubs/server"));
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            // A missing or unreadable keystore throws here, and since that is not a BindException,
            // start fails and running stays null.
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer s : new HttpServer[] {http, https}) {
                // Both servers call handle on the same instance, so http and https share one
                // state.
                s.createContext("/", server::handle);
                s.start();
            }
        } catch (BindException alreadyRunning) {
            // another sandbox of this JVM serves the ports
        }
        // Set even after a BindException, so this JVM does not try to bind again.
        running = server;
    }

    private static SSLContext sslContext() throws Exception {
        // The same password opens the keystore and its key; both path and password can be
        // overridden by system properties.
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/cert/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        // Null trust managers and random source make the provider use its defaults.
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Answers 200 with the routed body, 404 when routing gives null, and 400 with the exception
     * text when parsing or routing throws.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String body;
        int code = 200;
        String type = "application/json; charset=UTF-8";
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                // Body parameters are put last, so they replace query parameters of the same name.
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            // One lock around logging, failure counting and routing keeps the maps and counters
            // consistent between server threads.
            synchronized (this) {
                Map<String, String> logged = new HashMap<>(params);
                logged.put("_path", path);
                // Logged before any forced failure, so a failed call still shows in
                // /stub/requests.
                requests.add(logged);
                // With times=2 set for a path, the first call takes 2 and puts back 1, the second
                // takes 1 and puts back nothing, the third is routed normally.
                Integer failing = failNext.remove(path);
                if (failing != null) {
                    if (failing > 1) {
                        failNext.put(path, failing - 1);
                    }
                    // A failing menu path gives null and so 404; any other failing path answers
                    // status NG with code 200.
                    body = path.startsWith(MENU_DIR) ? null : status("NG").toString();
                } else if (path.equals("/app/page.html")) {
                    type = "text/html; charset=UTF-8";
                    body = page(params);
                } else {
                    body = route(path, params);
                }
            }
            if (body == null) {
                code = 404;
                body = "not found";
            }
        } catch (Exception e) {
            code = 400;
            body = String.valueOf(e);
        }
        // The length sent is the UTF-8 byte count, which differs from the character count for the
        // Japanese texts.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Splits on & and then the first =; a pair without = gets an empty value, an empty pair is
     * skipped, a repeated name keeps its last value, and null gives an empty map. Example:
     * a=1&b&&a=2 gives {a=2, b=}.
     */
    private static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return map;
    }

    /**
     * Plus signs become spaces; a malformed percent escape throws IllegalArgumentException, which
     * handle turns into 400.
     */
    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    /**
     * Null contents leaves the key out, which Servers.control then reads as null.
     */
    private static String ok(Object contents) throws JSONException {
        JSONObject json = status("OK");
        if (contents != null) {
            json.put("contents", contents);
        }
        return json.toString();
    }

    /**
     * Checked in order: menu files, then test controls and open endpoints, then paths that need a
     * known user_id whose token equals user_token.
     */
    private String route(String path, Map<String, String> p) throws JSONException {
        if (path.equals(MENU_DIR + "menus_android.json")) {
            // Copied through a string so patching the version leaves menus itself unchanged.
            JSONObject served = new JSONObject(menus.toString());
            served.getJSONObject("info").put("version", menuVersion);
            return served.toString();
        }
        if (path.equals(MENU_DIR + "menu_version_android.json")) {
            return new JSONObject().put("version", menuVersion).toString();
        }
        switch (path) {
            case "/stub/fail_next":
                // A missing times means one failure; a times that is not a number throws and gives
                // 400.
                failNext.put(p.get("path"), Integer.parseInt(p.getOrDefault("times", "1")));
                return ok(null);
            case "/stub/requests": {
                JSONArray list = new JSONArray();
                for (Map<String, String> request : requests) {
                    // Only requests whose path equals the given one, query excluded, are listed,
                    // oldest first.
                    if (request.get("_path").equals(p.get("path"))) {
                        list.put(new JSONObject(request));
                    }
                }
                return ok(list);
            }
            case "/stub/menu_version":
                menuVersion = Integer.parseInt(p.get("version"));
                return ok(null);
            case "/user/register.html":
                return register(p);
            case "/user/track_event.html":
                // Answers OK for any registered user_id; this case is reached before the token
                // check below.
                return users.containsKey(p.get("user_id")) ? ok(null) : status("NG").toString();
            case "/app/options.html":
                return status("OK").put("e_msg", new JSONArray())
                        .put("contents", new JSONArray().put(new JSONObject()
                                .put("review_request_text", "いつもご利用ありがとうございます。よろしければレビューをお願いします。")))
                        .toString();
            case "/app/version_info.html":
                return new JSONObject().put("ResultData", new JSONObject()
                        .put("latest_version", "1.1.0").put("app_package", "jp.co.bravazo.android.ipob00")).toString();
            case "/push/register.html":
                // Answers the plain text OK rather than JSON; a missing device_id or status gives
                // null and so 404.
                return p.containsKey("device_id") && p.containsKey("status") ? "OK" : null;
            default:
                break;
        }
        JSONObject user = users.get(p.get("user_id"));
        if (user == null || !user.getString("token").equals(p.get("user_token"))) {
            // An unknown user or wrong token answers NG on /user/ and /fortune/ paths and 404 on
            // any other path.
            return path.startsWith("/user/") || path.startsWith("/fortune/") ? status("NG").toString() : null;
        }
        JSONObject profiles = user.getJSONObject("profile");
        switch (path) {
            case "/user/update_self_profile.html":
                profiles.put("self", profile(p, "self"));
                // The whole user object is returned, so the caller gets all profiles after the
                // change.
                return ok(user);
            case "/user/update_partner_profile.html": {
                JSONObject partners = profiles.getJSONObject("partners");
                // is_new=yes makes a fresh key from the shared counter, such as p3 when the
                // counter is 3; otherwise the given key must already exist, so an update never
                // creates a partner.
                String key = "yes".equals(p.get("is_new")) ? "p" + (nextId++) : p.get("key");
                if (!partners.has(key) && !"yes".equals(p.get("is_new"))) {
                    return status("NG").toString();
                }
                partners.put(key, profile(p, key));
                return ok(user);
            }
            case "/user/delete_partner_profile.html":
                // JSONObject.remove gives null for an absent key, so deleting an unknown partner
                // answers NG.
                return profiles.getJSONObject("partners").remove(p.get("key")) == null ? status("NG").toString() : ok(user);
            case "/user/update_device_token.html":
                user.put("device_token", p.get("device_token"));
                return ok(null);
            case "/user/book_status.html":
                // The stored id equals the user_id parameter here, since the user was found under
                // that key.
                return ok(bookStatus(user.getJSONObject("_id").getString("$id"), p.get("book_name")));
            case "/user/update_book_menu_read_status.html":
                // Any menu_code is accepted; book_status reports the flag only for codes listed in
                // the books file.
                readFlags.add(p.get("user_id") + "/" + p.get("menu_code"));
                return ok(null);
            case "/fortune/divine.html":
                return divine(user, p);
            case "/fortune/register_receipt.html": {
                JSONObject result = results.get(p.get("result_id"));
                // A receipt parameter that is not valid JSON throws here and gives 400.
                JSONObject receipt = new JSONObject(p.get("receipt"));
                if (result == null || receipt.optString("signature").isEmpty() || receipt.optString("receipt").isEmpty()) {
                    return status("NG").toString();
                }
                // Only has_permission changes, which page checks before showing the texts.
                result.put("has_permission", true);
                return ok(null);
            }
            case "/fortune/get_histories.html": {
                JSONArray array = new JSONArray();
                List<String> ids = histories.getOrDefault(p.get("user_id"), Collections.emptyList());
                // Starts skip entries back from the newest and walks to the oldest: with 5 results
                // and skip=2 it lists the third, second and first.
                for (int i = ids.size() - 1 - Integer.parseInt(p.getOrDefault("skip", "0")); i >= 0; i--) {
                    array.put(results.get(ids.get(i)));
                }
                return ok(array);
            }
            default:
                return null;
        }
    }

    /**
     * Only device_type android registers.
     */
    private String register(Map<String, String> p) throws JSONException {
        if (!"android".equals(p.get("device_type"))) {
            return status("NG").toString();
        }
        // The counter in 24 lowercase hex digits, so counter 1 gives 23 zeros followed by 1.
        String id = String.format("%024x", nextId++);
        // The token is a random UUID without dashes, and both profiles start empty, which divine
        // treats as no self profile yet.
        JSONObject user = new JSONObject()
                .put("_id", new JSONObject().put("$id", id))
                .put("token", UUID.randomUUID().toString().replace("-", ""))
                .put("profile", new JSONObject().put("self", new JSONObject()).put("partners", new JSONObject()));
        users.put(id, user);
        return ok(user);
    }

    private static JSONObject profile(Map<String, String> p, String key) throws JSONException {
        // The key is kept inside the profile, so a result that embeds the profile shows which one
        // it used.
        JSONObject profile = new JSONObject().put("key", key);
        for (String name : PROFILE_KEYS) {
            profile.put(name, p.getOrDefault(name, ""));
        }
        return profile;
    }

    /**
     * Linear search on _id; null when absent, which divine answers NG.
     */
    private JSONObject findMenu(String code) throws JSONException {
        JSONArray list = menus.getJSONArray("menus");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("_id").equals(code)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject findProfile(JSONObject user, String key) throws JSONException {
        JSONObject profiles = user.getJSONObject("profile");
        // Any key other than self is looked up among partners; optJSONObject gives null for an
        // unknown key.
        return "self".equals(key) ? profiles.getJSONObject("self") : profiles.getJSONObject("partners").optJSONObject(key);
    }

    /** The sum of the digits of the birth date, reduced to one digit (1..9), as numerology does. */
    private static int destinyNumber(JSONObject profile) {
        int sum = 0;
        for (char c : profile.optString("birthday").toCharArray()) {
            sum += Character.isDigit(c) ? c - '0' : 0;
        }
        // Example: 19900305 sums to 27, then 2+7 gives 9; a sum of 19 takes two rounds, 10 and
        // then 1.
        while (sum > 9) {
            sum = sum / 10 + sum % 10;
        }
        // A missing or digitless birthday sums to 0 and is raised to 1.
        return Math.max(sum, 1);
    }

    private String divine(JSONObject user, Map<String, String> p) throws JSONException {
        JSONObject menu = findMenu(p.get("menu_id"));
        JSONObject self = findProfile(user, p.get("i_profile_key"));
        JSONObject partner = p.containsKey("y_profile_key") ? findProfile(user, p.get("y_profile_key")) : null;
        // The empty self profile left by register counts as missing, and a two-person menu also
        // needs a partner key that resolves.
        if (menu == null || self == null || self.length() == 0 || (menu.getInt("people") == 2 && partner == null)) {
            return status("NG").toString();
        }
        int number = destinyNumber(self);
        // String hash codes are fixed by the language, so the same profile and menu always give
        // the same texts.
        int seed = number * 31 + self.optString("blood_type").hashCode() + self.optString("birth_place").hashCode();
        JSONObject items = new JSONObject();
        JSONArray menuItems = menu.getJSONArray("fortune_items");
        for (int i = 0; i < menuItems.length(); i++) {
            StringBuilder text = new StringBuilder(self.optString("name")).append("さんの運命数は").append(number).append("。");
            if (partner != null) {
                int other = destinyNumber(partner);
                // Loses 10 points per unit of difference between the two numbers and a further 0
                // to 6 from the seed; numbers 9 and 4 with a seed term of 3 give 100 - 50 - 3 =
                // 47.
                int match = 100 - Math.abs(number - other) * 10 - Math.floorMod(seed + other + i, 7);
                text.append(partner.optString("name")).append("さん(運命数").append(other).append(")との相性は")
                        .append(match).append("%。");
            }
            // floorMod keeps the index within the array even when the hash sum is negative.
            text.append(PHRASES[Math.floorMod(seed + i * 7 + menu.getString("_id").hashCode(), PHRASES.length)]);
            // Items are named item1, item2 and so on, the numbering that page's loop relies on.
            items.put("item" + (i + 1), new JSONObject().put("title", menuItems.getJSONObject(i).getString("title"))
                    .put("text", text.toString()).put("index", i + 1));
        }
        // The 0x100000 offset keeps result ids apart from user ids while the shared counter stays
        // below that value.
        String id = String.format("%024x", 0x100000 + nextId++);
        // A free menu (price 0) is readable at once; a paid one waits for register_receipt to set
        // has_permission.
        JSONObject result = new JSONObject()
                .put("_id", new JSONObject().put("$id", id))
                .put("menu_id", menu.getString("_id"))
                .put("i_profile", self)
                .put("has_permission", menu.getInt("price") == 0)
                .put("insert_date", new JSONObject().put("sec", System.currentTimeMillis() / 1000))
                .put("result", items);
        if (partner != null) {
            result.put("y_profile", partner);
        }
        // Stored by reference, so a receipt update reaches the same object that histories and
        // pages read.
        results.put(id, result);
        histories.computeIfAbsent(p.get("user_id"), k -> new ArrayList<>()).add(id);
        return ok(result);
    }

    /**
     * Lists every entry of the named book, or of all books when book_name is absent, keyed by menu
     * code; a code found in two books keeps the entry met last.
     */
    private JSONObject bookStatus(String userId, String bookName) throws JSONException {
        JSONObject contents = new JSONObject();
        long now = System.currentTimeMillis() / 1000;
        for (java.util.Iterator<String> it = books.keys(); it.hasNext(); ) {
            String name = it.next();
            if (bookName != null && !bookName.equals(name)) {
                continue;
            }
            JSONArray entries = books.getJSONArray(name);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // Days of 86400 seconds from booksBase: publish_in_days 2 gives booksBase +
                // 172800, published two days after the start.
                long publish = booksBase + entry.getLong("publish_in_days") * 86400;
                String code = entry.getString("menu_code");
                contents.put(code, new JSONObject()
                        .put("published", publish <= now)
                        .put("read", readFlags.contains(userId + "/" + code))
                        .put("publish_date", new JSONObject().put("sec", publish)));
            }
        }
        return contents;
    }

    /**
     * result_id wins over page; an unknown or absent page gives the top page with menu, book and
     * schedule links.
     */
    private String page(Map<String, String> p) throws JSONException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>");
        String resultId = p.get("result_id");
        String page = p.getOrDefault("page", "");
        if (resultId != null) {
            JSONObject result = results.get(resultId);
            JSONObject user = users.get(p.get("user_id"));
            // Same user and token check as route, but a failure shows a not-found message instead
            // of answering NG.
            if (result == null || user == null || !user.getString("token").equals(p.get("user_token"))) {
                html.append("<p>鑑定結果が見つかりません。</p>");
            } else if (!result.getBoolean("has_permission")) {
                html.append("<p>この鑑定結果はご購入後にご覧いただけます。</p>");
            } else {
                // page_code is inserted into the HTML unescaped.
                html.append("<h1>鑑定結果</h1><p>").append(p.getOrDefault("page_code", "result")).append("</p>");
                JSONObject items = result.getJSONObject("result");
                // Stops at the first missing itemN, so items must be numbered from 1 without gaps.
                for (int i = 1; items.has("item" + i); i++) {
                    JSONObject item = items.getJSONObject("item" + i);
                    html.append("<h2>").append(item.getString("title")).append("</h2><p>").append(item.getString("text")).append("</p>");
                }
            }
        } else if (page.equals("kiyaku")) {
            html.append("<h1>利用規約</h1><p>本アプリの占い結果は娯楽としてお楽しみください。</p>");
        } else if (page.equals("faq")) {
            html.append("<h1>よくある質問</h1><p>ご不明な点はお問い合わせください。</p>")
                    .append("<a href=\"native://send_inquiry?addr=support@localhost&app_name=%E5%8D%A0%E3%81%84\">お問い合わせ</a>");
        } else if (page.equals("augur")) {
            html.append("<h1>監修者紹介</h1><p>占術家。西洋占星術と数秘術を用いた鑑定を行う。</p>");
        } else {
            html.append("<h1>トップ</h1><ul>")
                    .append("<li><a href=\"native://open_menu_list\">メニュー一覧</a></li>");
            JSONArray list = menus.getJSONArray("menus");
            for (int i = 0; i < list.length(); i++) {
                JSONObject menu = list.getJSONObject(i);
                html.append("<li><a href=\"native://open_menu?menu_code=").append(menu.getString("_id"))
                        .append("&_tec=top&_tea=open_menu&_tel=").append(menu.getString("_id")).append("&_tev=1\">")
                        .append(menu.getString("introduction")).append("</a></li>");
            }
            for (java.util.Iterator<String> it = books.keys(); it.hasNext(); ) {
                String name = it.next();
                html.append("<li><a href=\"native://open_book?book_name=").append(name).append("\">").append(name).append("</a></li>");
            }
            html.append("<li><a href=\"native://open_book_menu_schedule\">配信予定</a></li>")
                    .append("<li><a href=\"native://open_result?menu_code=m_renai_free\">今日の恋愛運</a></li></ul>");
        }
        return html.append("</body></html>").toString();
    }
}
