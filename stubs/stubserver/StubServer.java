/*
 * Stand-in for the event-guide API and the polling SDK's server (tests, local runs): a small JDK
 * HTTP server answering from a data folder (guide.json, polling/...) read again on every request.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Splits each request path and routes it: three segments under polling go to survey and image
 * files, api/v3/user looks a user up by code or access_token, and api/v3/events/<oid>/... either
 * walks the authentication challenge steps or lists that event's attendees, as offset pages with a
 * Paging header or as numbered directory pages. Every route builds a Reply holding status, body
 * bytes and headers, which the handler writes out. Failures come back as a JSON object with an
 * error field, and exceptions thrown while answering become 400 or 500 replies.
 */
public class StubServer {

    private static final String JSON = "application/json; charset=utf-8";

    private final File dir;
    private final HttpServer server;
    private final String base;

    private StubServer(File dataDir, int port) throws IOException {
        dir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Reply r;
                try {
                    r = answer(ex);
                } catch (Exception e) {
                    // A bad date, number or JSON in the request is the client's fault; IOException is ours.
                    r = error(e instanceof JSONException || e instanceof RuntimeException ? 400 : 500, e.toString());
                }
                ex.getResponseHeaders().putAll(r.headers);
                ex.sendResponseHeaders(r.code, r.body.length > 0 ? r.body.length : -1);
                ex.getResponseBody().write(r.body);
                ex.close();
            }
        });
        server.start();
    }

    /** Serves dataDir on port (0: a free port). */
    public static StubServer start(File dataDir, int port) throws IOException {
        return new StubServer(dataDir, port);
    }

    public void stop() {
        server.stop(0);
    }

    /** args: dataDir port; runs until the process is killed. */
    public static void main(String[] args) throws IOException {
        System.out.println("serving " + start(new File(args[0]), Integer.parseInt(args[1])).base);
    }

    private Reply answer(HttpExchange ex) throws Exception {
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (p[0].equals("polling") && p.length == 3) {
            return polling(ex, p[1], p[2], q.get("rat"));
        }
        if (p.length < 3 || !p[0].equals("api") || !p[1].equals("v3")) {
            return error(404, "unknown path");
        }
        JSONObject guide = readJson("guide.json");
        JSONArray users = guide.getJSONArray("users");
        if (p.length == 3 && p[2].equals("user")) {
            return user(users, q);
        }
        JSONObject event = p.length > 4 && p[2].equals("events") ? find(guide.getJSONArray("events"), "oid", p[3]) : null;
        if (event == null) {
            return error(404, "unknown event");
        }
        if (p[4].equals("authentication") && p.length <= 6) {
            return challenge(ex, event, p.length == 6 ? p[5] : null, q);
        }
        boolean paged = p[4].equals("attendees") && p.length == 5;
        if (!paged && !(p[4].equals("attendee_directory") && (p.length == 5 || (p.length == 7 && p[5].equals("pages"))))) {
            return error(404, "unknown path");
        }
        String secret = q.get(paged ? "event_secret" : "secret");
        if (!event.getString("secret").equals(secret) || !knownToken(users, q.get("access_token"))
                || !knownToken(users, ex.getRequestHeaders().getFirst("Access-Token"))) {
            return error(401, "wrong secret or access token");
        }
        JSONArray all = guide.getJSONObject("attendees").has(p[3]) ? guide.getJSONObject("attendees").getJSONArray(p[3]) : new JSONArray();
        String since = q.get("since");
        List<JSONObject> list = attendees(all, since, !paged);
        int total = list.size();
        String url = base + "api/v3/events/" + p[3];
        if (paged) {
            int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
            int perPage = q.containsKey("per_page") ? Integer.parseInt(q.get("per_page")) : Integer.MAX_VALUE;
            if (offset < 0 || perPage < 1) {
                return error(400, "offset or per_page");
            }
            int end = (int) Math.min(total, (long) offset + perPage);
            JSONObject paging = new JSONObject().put("total", total);
            if (end < total) {
                paging.put("next", url + "/attendees?offset=" + end + "&per_page=" + perPage);
            }
            Reply r = json(new JSONObject().put("attendee_directory", slice(list, offset, end)));
            r.headers.put("Paging", Collections.singletonList(paging.toString()));
            return r;
        }
        int size = guide.getInt("directory_page_size");
        int pages = (total + size - 1) / size;
        int n = p.length == 7 ? Integer.parseInt(p[6]) : 1;
        if (n < 1 || n > Math.max(pages, 1)) {
            return error(404, "unknown page");
        }
        // Every page carries search_view: the client clears its saved mode on a page without one.
        JSONObject out = new JSONObject().put("attendees", slice(list, (n - 1) * size, Math.min(total, n * size)))
                .put("search_view", event.optString("search_view", "browse"));
        if (p.length == 5) {
            url += "/attendee_directory";
            String sinceParam = since == null ? "" : "&since=" + enc(since);
            String max = null;
            for (int i = 0; i < all.length(); i++) {
                String at = all.getJSONObject(i).getString("updated_at");
                max = max == null || Instant.parse(at).isAfter(Instant.parse(max)) ? at : max;
            }
            out.put("next_sync", url + "?secret=" + enc(secret) + (max == null ? sinceParam : "&since=" + enc(max)));
            JSONArray remaining = new JSONArray();
            for (int i = 2; i <= pages; i++) {
                remaining.put(url + "/pages/" + i + "?secret=" + enc(secret) + sinceParam);
            }
            out.put("remaining", remaining);
        }
        return json(out);
    }

    /** Attendees updated after since, sorted by oid; removed ones (as oid + removed) only if asked. */
    private static List<JSONObject> attendees(JSONArray all, String since, boolean withRemoved) throws JSONException {
        Instant after = since == null || since.isEmpty() ? null : Instant.parse(since);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            boolean removed = a.optBoolean("removed");
            if ((withRemoved || !removed) && (after == null || Instant.parse(a.getString("updated_at")).isAfter(after))) {
                list.add(removed ? new JSONObject().put("oid", a.getString("oid")).put("removed", true) : a);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("oid").compareTo(b.optString("oid"));
            }
        });
        return list;
    }

    /** The challenge sequence regcode -> names -> check-email; step null asks for the first one. */
    private Reply challenge(HttpExchange ex, JSONObject event, String step, Map<String, String> q) throws Exception {
        String oid = event.getString("oid");
        String regcode = event.getString("regcode");
        if (step == null) {
            return json(challenge(oid, "regcode", ""));
        }
        if (!step.equals("regcode") && !step.equals("names")) {
            return error(404, "unknown challenge");
        }
        Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
        JSONObject body = new JSONObject(in.hasNext() ? in.next() : "");
        if (!step.equals(body.getString("challenge_id"))) {
            throw new IllegalArgumentException("challenge_id is not " + step);
        }
        JSONObject answers = body.has("answers") ? body.getJSONObject("answers") : new JSONObject();
        if (!regcode.equals(step.equals("regcode") ? answers.optString("regcode") : q.get("regcode"))) {
            return json(challenge(oid, "regcode", "").put("error", "invalid regcode"));
        }
        if (step.equals("names") && !answers.optString("first_name").trim().isEmpty()
                && !answers.optString("last_name").trim().isEmpty()) {
            return json(challenge(oid, "check-email", ""));
        }
        return json(challenge(oid, "names", "?regcode=" + enc(regcode)));
    }

    private JSONObject challenge(String oid, String id, String query) throws JSONException {
        String url = base + "api/v3/events/" + oid + "/authentication/" + id + query;
        return new JSONObject().put("challenge", new JSONObject().put("id", id).put("url", url));
    }

    /** The user named by code or access_token, expiring expires_in seconds from now. */
    private static Reply user(JSONArray users, Map<String, String> q) throws JSONException {
        JSONObject u = q.containsKey("code") ? find(users, "code", q.get("code")) : find(users, "access_token", q.get("access_token"));
        if (u == null) {
            return error(401, "unknown code or access token");
        }
        JSONObject out = new JSONObject(u.toString());
        out.remove("code");
        // Instant.now: Robolectric fakes System.currentTimeMillis in classes it loads.
        out.put("expires_at", Instant.ofEpochSecond(Instant.now().getEpochSecond() + u.getLong("expires_in")).toString());
        out.remove("expires_in");
        return json(out);
    }

    private Reply polling(HttpExchange ex, String kind, String name, String rat) throws Exception {
        JSONObject rats = readJson("polling/rats.json");
        if (kind.equals("surveys")) {
            String path = "polling/surveys/" + name + ".json";
            if (!new File(dir, path).isFile()) {
                return error(404, "unknown survey");
            }
            if (rat == null || !rat.equals(rats.optString(name, null))) {
                return error(401, "wrong rat");
            }
            String text = new String(bytes(path), StandardCharsets.UTF_8).replace("${base}", base);
            Reply r = new Reply(200, text.getBytes(StandardCharsets.UTF_8), JSON);
            String etag = "\"" + String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(r.body))) + "\"";
            r.headers.put("ETag", Collections.singletonList(etag));
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                r.code = 304;
                r.body = new byte[0];
            }
            return r;
        }
        if (kind.equals("images")) {
            boolean known = false;
            for (Iterator<String> it = rats.keys(); it.hasNext(); ) {
                known |= rats.getString(it.next()).equals(rat);
            }
            if (!known) {
                return error(401, "unknown rat");
            }
            String path = "polling/images/" + name;
            return new File(dir, path).isFile() ? new Reply(200, bytes(path), "image/png") : error(404, "unknown image");
        }
        return error(404, "unknown path");
    }

    private static boolean knownToken(JSONArray users, String token) throws JSONException {
        return token == null || token.isEmpty() || find(users, "access_token", token) != null;
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (value != null && value.equals(array.getJSONObject(i).optString(key, null))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray slice(List<JSONObject> list, int from, int to) {
        JSONArray a = new JSONArray();
        for (int i = from; i < to; i++) {
            a.put(list.get(i));
        }
        return a;
    }

    private JSONObject readJson(String path) throws IOException, JSONException {
        return new JSONObject(new String(bytes(path), StandardCharsets.UTF_8));
    }

    private byte[] bytes(String path) throws IOException {
        return Files.readAllBytes(new File(dir, path).toPath());
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static Reply json(JSONObject body) {
        return new Reply(200, body.toString().getBytes(StandardCharsets.UTF_8), JSON);
    }

    private static Reply error(int code, String message) {
        return new Reply(code, ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8), JSON);
    }

    private static class Reply {
        int code;
        byte[] body;
        final Map<String, List<String>> headers = new HashMap<>();

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            headers.put("Content-Type", Collections.singletonList(type));
        }
    }
}
