// Stand-in for the CRM server (crm.vendor.example) the app talks to: same paths and reply shapes as ApiService, data in memory from seed.json.
package crmserver;

import com.alibaba.fastjson.*;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

/**
 * Every reply is {"code":200,"msg":..,"company":payload}; a refused request is HTTP 200 with
 * code 400 and a Chinese msg; an unknown token is HTTP 401. check_version_android answers
 * {"code":200,"data":{is_update,download}} instead. Requests are handled one at a time under the
 * monitor of {@link #data}: tests that change data while the server runs should lock it too.
 */
public class CrmServer {
    private static final String CHECK_VERSION = "/Crm/Login/check_version_android";
    private static final String APK_PATH = "/download/crm.apk";

    /** The live data: a fresh parse of seed.json per instance. */
    public final JSONObject data;
    /** tel -> last SMS code sent and not yet used up. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** token -> username, filled by loginPost. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The setInfo ("forgot account") submissions, oldest first. */
    public final List<JSONObject> accountRequests = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Endpoint> routes = new HashMap<>();

    private interface Endpoint {
        Object handle(Map<String, String> form);
    }

    /** Refuses a request: the reply carries this code and msg (401 also sets the HTTP status). */
    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Refused(int code, String msg) { super(msg); this.code = code; }
    }

    private CrmServer(int port) throws IOException {
        data = seed();
        routes.put("/Crm/Login/loginPost", this::login);
        routes.put("/Crm/Login/setPushid", f -> { user(f).put("push_id", param(f, "push_id")); return obj(); });
        routes.put("/Crm/Home/center", this::center);
        routes.put("/Crm/Home/homeMenu", f -> { gardenId(user(f), f); return data.getJSONArray("homeMenu"); });
        routes.put("/Crm/Home/bottomMenu", f -> { gardenId(user(f), f); return obj("rootPages", data.getJSONArray("rootPages")); });
        routes.put("/Crm/Home/getPark", f -> obj("garden", gardensOf(user(f))));
        routes.put("/Crm/Message/messageList", this::messageList);
        routes.put("/Crm/Message/messageCount", this::messageCount);
        routes.put("/Crm/Message/setRead", this::setRead);
        routes.put("/Crm/Message/setAllRead", this::setAllRead);
        routes.put("/Crm/Home/todaySynchro", f -> { gardenId(user(f), f); return data.getJSONArray("schedules"); });
        routes.put("/Crm/Home/synchroStatus", this::synchroStatus);
        routes.put("/Crm/Login/sms_send", this::smsSend);
        routes.put("/Crm/Login/forget", f -> { checkCode(f); return obj(); });
        routes.put("/Crm/Login/passwordPost", this::passwordPost);
        routes.put("/Crm/Login/setInfo", this::setInfo);
        routes.put(CHECK_VERSION, null); // JSON body and its own envelope, see dispatch
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(pool);
    }

    /** Binds 127.0.0.1 (port 0 = any free port), starts serving and returns the running server. */
    public static CrmServer start(int port) {
        try {
            CrmServer s = new CrmServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("crm-server could not start on port " + port, e);
        }
    }

    private static JSONObject seed() throws IOException {
        return JSON.parseObject(new String(readAll(CrmServer.class.getResourceAsStream("/seed.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /** Back to the seed's data, with no codes, tokens or requests kept. */
    public void reset() throws IOException {
        synchronized (data) {
            data.clear();
            data.putAll(seed());
        }
        smsCodes.clear();
        tokens.clear();
        accountRequests.clear();
    }

    /** The base URL for Retrofit, e.g. "http://127.0.0.1:39421/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        CrmServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.url());
    }

    // ---- HTTP plumbing ----

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (APK_PATH.equals(path) && "GET".equals(ex.getRequestMethod())) {
                send(ex, 200, "application/vnd.android.package-archive",
                        "PK\u0003\u0004 placeholder apk from crm-server".getBytes(StandardCharsets.ISO_8859_1));
            } else if (!routes.containsKey(path)) {
                send(ex, 404, "application/json;charset=utf-8", bytes("{\"code\":404,\"msg\":\"not found\"}"));
            } else {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                JSONObject reply = obj("code", 200, "msg", "成功");
                int status = 200;
                String text;
                synchronized (data) {
                    try {
                        if (CHECK_VERSION.equals(path)) reply.put("data", checkVersion(body));
                        else reply.put("company", routes.get(path).handle(parseForm(body)));
                    } catch (Refused r) {
                        reply = obj("code", r.code, "msg", r.getMessage());
                        if (r.code == 401) status = 401;
                    }
                    text = JSON.toJSONString(reply, SerializerFeature.DisableCircularReferenceDetect);
                }
                send(ex, status, "application/json;charset=utf-8", bytes(text));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json;charset=utf-8", bytes("{\"code\":500,\"msg\":\"服务器错误\"}"));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) throw new IOException("seed.json is not on the classpath");
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // ---- data helpers ----

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static String param(Map<String, String> f, String name) {
        String v = f.get(name);
        return v == null ? "" : v;
    }

    private static int intParam(Map<String, String> f, String name, int dflt) {
        return f.containsKey(name) ? Integer.parseInt(f.get(name).trim()) : dflt;
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (value.equals(o.getString(key))) return o;
        }
        return null;
    }

    private JSONObject account(String username) {
        return find(data.getJSONArray("accounts"), "username", username);
    }

    /** The account behind the form's token; an unknown (or missing) token is HTTP 401. */
    private JSONObject user(Map<String, String> f) {
        String username = tokens.get(param(f, "token"));
        JSONObject a = username == null ? null : account(username);
        if (a == null) throw new Refused(401, "登录已失效，请重新登录");
        return a;
    }

    /** The form's garden_id, which must be one of the account's gardens. */
    private String gardenId(JSONObject account, Map<String, String> f) {
        String id = param(f, "garden_id");
        if (!account.getJSONArray("gardens").contains(id)) throw new Refused(400, "园区不存在");
        return id;
    }

    private JSONArray gardensOf(JSONObject account) {
        JSONArray out = new JSONArray();
        for (Object id : account.getJSONArray("gardens")) {
            JSONObject g = find(data.getJSONArray("gardens"), "garden_id", String.valueOf(id));
            if (g != null) out.add(g);
        }
        return out;
    }

    private JSONArray messages(String gardenId) {
        JSONArray list = data.getJSONObject("messages").getJSONArray(gardenId);
        return list == null ? new JSONArray() : list;
    }

    // ---- endpoints ----

    private Object login(Map<String, String> f) {
        JSONObject a = account(param(f, "username"));
        if (a == null || !a.getString("password").equals(param(f, "password"))) throw new Refused(400, "账号或密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a.getString("username"));
        return obj("token", token, "username", a.getString("username"), "name", a.getString("name"),
                "phone", a.getString("phone"), "sex", a.getString("sex"), "garden", gardensOf(a));
    }

    private Object center(Map<String, String> f) {
        JSONObject a = user(f);
        JSONObject g = find(data.getJSONArray("gardens"), "garden_id", gardenId(a, f));
        JSONObject member = obj("name", a.getString("name"), "phone", a.getString("phone"), "sex", a.getString("sex"));
        String head = a.getString("head_img");
        if (head != null && !head.isEmpty()) member.put("head_img", head);
        return obj("member_info", member, "garden", obj("name", g == null ? "" : g.getString("garden_name")));
    }

    /** Pages count from 1 (page 0 is also the first page); past the end the slice is empty. */
    private Object messageList(Map<String, String> f) {
        JSONArray list = messages(gardenId(user(f), f));
        int page = Math.max(intParam(f, "page", 1), 1), limit = intParam(f, "limit", 10);
        int from = (int) Math.min((long) (page - 1) * limit, list.size()), to = (int) Math.min((long) from + limit, list.size());
        return obj("data", new JSONArray(new ArrayList<>(list.subList(from, to))));
    }

    private Object messageCount(Map<String, String> f) {
        int count = 0;
        for (Object m : messages(gardenId(user(f), f))) if ("1".equals(((JSONObject) m).getString("is_read"))) count++;
        return obj("count", count);
    }

    private Object setRead(Map<String, String> f) {
        JSONObject m = find(messages(gardenId(user(f), f)), "id", param(f, "id"));
        if (m == null) throw new Refused(400, "消息不存在");
        m.put("is_read", "2");
        return obj();
    }

    private Object setAllRead(Map<String, String> f) {
        for (Object m : messages(gardenId(user(f), f))) ((JSONObject) m).put("is_read", "2");
        return obj();
    }

    private Object synchroStatus(Map<String, String> f) {
        gardenId(user(f), f);
        JSONObject s = find(data.getJSONArray("schedules"), "id", param(f, "s_id"));
        if (s == null) throw new Refused(400, "日程不存在");
        s.put("synced", true);
        return obj();
    }

    private Object smsSend(Map<String, String> f) {
        JSONObject a = account(param(f, "username"));
        String tel = param(f, "tel");
        if (a == null || !tel.equals(a.getString("phone"))) throw new Refused(400, "账号与手机号不匹配");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(tel, code);
        System.out.println("[crm-server] SMS to " + tel + ": 您的验证码是 " + code);
        return obj();
    }

    /** The account named by username, if tel is its phone and code is the one last sent there. */
    private JSONObject checkCode(Map<String, String> f) {
        JSONObject a = account(param(f, "username"));
        String tel = param(f, "tel"), sent = smsCodes.get(tel);
        if (a == null || !tel.equals(a.getString("phone")) || sent == null || !sent.equals(param(f, "code"))) {
            throw new Refused(400, "验证码错误");
        }
        return a;
    }

    private Object passwordPost(Map<String, String> f) {
        JSONObject a = checkCode(f);
        String pw = param(f, "password"), again = param(f, "new_password");
        if (!pw.equals(again)) throw new Refused(400, "两次密码不一致");
        a.put("password", pw);
        smsCodes.remove(param(f, "tel"));
        return obj();
    }

    private Object setInfo(Map<String, String> f) {
        JSONObject r = obj("garden_name", param(f, "garden_name"), "tel", param(f, "tel"),
                "name", param(f, "name"), "remark", param(f, "remark"));
        accountRequests.add(r);
        System.out.println("[crm-server] account request: " + r.toJSONString());
        return obj();
    }

    private JSONObject checkVersion(String body) {
        JSONObject req = JSON.parseObject(body);
        boolean newer = compareVersions(data.getString("latest_version"), req == null ? null : req.getString("version")) > 0;
        return obj("is_update", newer ? 1 : 0, "download", newer ? url() + APK_PATH.substring(1) : "");
    }

    /** Compares dotted versions part by part as numbers ("1.10" > "1.9"); missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.trim().split("\\."), y = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
