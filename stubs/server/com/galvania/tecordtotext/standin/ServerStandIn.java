/*
 * Stand-in for the app's servers, which cannot be reached from here. One in-process HTTP server on 127.0.0.1; the JVM's
 * http.proxyHost/http.proxyPort point the app's plain-http addresses at it, and it answers by Host header and path:
 *   api.example/api.php            the app's backend: passport.* services over an in-memory store of users, codes and files
 *                                  (signature checked as HttpUtils makes it; a verification code is printed on the console,
 *                                  as an SMS would reach the user's phone)
 *   any host /ytkapplicaton/...    the ad configuration of AdService: a configuration with no ads
 *   *.bcebos.com                   the object store of HttpHelper.putObjectToBOS (PUT stores, GET serves back)
 *   aip.baidubce.com               the OAuth token and the file-transcription task service (Transcriber)
 *   api.fanyi.baidu.com            the translation service of BaiduApi: each line marked with the target language
 *   www.pay-host.example           the payment pages of PayUtils: they hand the order on to the pay app (alipays:// or
 *                                  weixin://), and payment never goes through
 * Nothing here makes anyone VIP; only a test's own code may (src/test: standin/PaidOrder).
 */
package com.galvania.tecordtotext.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ServerStandIn {
    static final String SIGN_KEY = "YOUR_SIGN_KEY";
    static final Map<String, String> BOS_KEYS = Collections.singletonMap("YOUR_BOS_ACCESS_KEY", "YOUR_BOS_SECRET_KEY");
    static final Map<String, String> FANYI_KEYS = Collections.singletonMap("YOUR_FANYI_APP_ID", "YOUR_FANYI_SECRET");

    static final Gson GSON = new Gson();
    private static final Random RANDOM = new Random();
    private static HttpServer server;
    private static int port;

    static final class User {
        int id;
        String mobile, password, openId, type;
        int vip;
        String vipexpiretime = "";
    }

    static final class CloudFile {
        int id, userId;
        String name, address, size, createTime;
    }

    static final Map<Integer, User> users = new LinkedHashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<Integer, CloudFile> files = new LinkedHashMap<>();
    static final Map<String, byte[]> objects = new HashMap<>();
    private static final Map<String, String> objectTypes = new HashMap<>();
    private static int nextUserId = 10001, nextFileId = 1;

    private ServerStandIn() {
    }

    public static synchronized int start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", ServerStandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "server-stand-in");
                t.setDaemon(true);
                return t;
            }));
            // the dispatcher thread takes the daemon flag of the thread that starts it
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            port = server.getAddress().getPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
        return port;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = uri.getHost() == null ? "" : uri.getHost();
            host = host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/ytkapplicaton/")) {
                send(ex, 200, "application/json", "{\"code\":200,\"msg\":\"OK\"}");
            } else if (host.equals("api.example") && path.equals("/api.php")) {
                Map<String, String> params = parseForm(uri.getRawQuery());
                if ("POST".equals(ex.getRequestMethod())) params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                String reply;
                synchronized (ServerStandIn.class) {
                    reply = backend(params, "POST".equals(ex.getRequestMethod()));
                }
                send(ex, 200, "application/json;charset=utf-8", reply);
            } else if (host.endsWith(".bcebos.com")) {
                objectStore(ex, host, path, body);
            } else if (host.equals("aip.baidubce.com")) {
                Map<String, String> params = parseForm(uri.getRawQuery());
                if (path.equals("/oauth/2.0/token")) {
                    if ("POST".equals(ex.getRequestMethod())) params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                    send(ex, 200, "application/json", Transcriber.token(params));
                } else if (path.startsWith("/rpc/2.0/aasr/v1/")) {
                    send(ex, 200, "application/json", Transcriber.task(path.substring("/rpc/2.0/aasr/v1/".length()),
                            params.get("access_token"), new String(body, StandardCharsets.UTF_8)));
                } else {
                    send(ex, 404, "text/plain", "Not Found");
                }
            } else if (host.equals("api.fanyi.baidu.com") && path.equals("/api/trans/vip/translate")) {
                Map<String, String> params = parseForm(uri.getRawQuery());
                if ("POST".equals(ex.getRequestMethod())) params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                send(ex, 200, "application/json;charset=utf-8", translate(params));
            } else if (host.equals("www.pay-host.example") && path.startsWith("/pay/")) {
                String trade = parseForm(uri.getRawQuery()).getOrDefault("trade", "");
                ex.getResponseHeaders().set("Location", (path.startsWith("/pay/wxh5/") ? "weixin://wap/pay?trade=" : "alipays://platformapi/startapp?trade=")
                        + URLEncoder.encode(trade, "UTF-8"));
                send(ex, 302, "text/html;charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>支付</title></head>"
                        + "<body><h3>支付未完成</h3><p>订单 " + trade.replaceAll("[<>&\"]", "") + " 未能完成支付，未扣款。</p></body></html>");
            } else {
                send(ex, 404, "text/plain", "Not Found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Internal Server Error");
        } finally {
            ex.close();
        }
    }

    // ---- api.example/api.php ----

    private static String backend(Map<String, String> p, boolean signed) {
        String service = p.remove("service");
        if (service == null) return refuse("缺少服务名");
        if (signed) {
            String timestamp = p.remove("timestamp"), nonce = p.remove("nonce"), signature = p.remove("signature");
            List<String> values = new ArrayList<>(p.values());
            Collections.sort(values);
            StringBuilder sb = new StringBuilder();
            for (String v : values) sb.append(v);
            if (timestamp == null || nonce == null || signature == null
                    || !md5(SIGN_KEY + timestamp + nonce + service + sb).equalsIgnoreCase(signature)) {
                return refuse("签名错误");
            }
        } else if (!service.equals("passport.queryFile") && !service.equals("passport.deleteFile")
                && !service.equals("passport.uploadFile")) {
            return refuse("签名错误");
        }
        String mobile = p.getOrDefault("mobile", "");
        switch (service) {
            case "passport.regcode": {
                if (!mobile.matches("1[3-9]\\d{9}")) return refuse("手机号码格式有误");
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                codes.put(mobile, code);
                System.out.println("[短信] " + mobile + " 验证码 " + code);
                return ok(null);
            }
            case "passport.checkcode":
                return codeOk(mobile, p.get("key")) ? ok(null) : refuse("验证码错误");
            case "passport.registerByMobile": {
                if (!mobile.matches("1[3-9]\\d{9}")) return refuse("手机号码格式有误");
                if (!codeOk(mobile, p.get("code"))) return refuse("验证码错误");
                if (byMobile(mobile) != null) return refuse("该手机号已注册");
                String password = p.getOrDefault("password", "");
                if (password.isEmpty()) return refuse("密码不能为空");
                codes.remove(mobile);
                User u = new User();
                u.id = nextUserId++;
                u.mobile = mobile;
                u.password = md5(password);
                users.put(u.id, u);
                return ok(userJson(u));
            }
            case "passport.setPassByFind": {
                User u = byMobile(mobile);
                if (u == null) return refuse("该手机号未注册");
                if (!codeOk(mobile, p.get("code"))) return refuse("验证码错误");
                String password = p.getOrDefault("password", "");
                if (password.isEmpty()) return refuse("密码不能为空");
                codes.remove(mobile);
                u.password = password.toLowerCase();
                return ok(null);
            }
            case "passport.loginMobile": {
                User u = byMobile(mobile);
                if (u == null) return refuse("该用户不存在");
                if (!u.password.equalsIgnoreCase(p.getOrDefault("password", ""))) return refuse("密码错误");
                return ok(userJson(u));
            }
            case "passport.loginThird": {
                String openId = p.getOrDefault("openId", ""), type = p.getOrDefault("type", "");
                if (openId.isEmpty() || type.isEmpty()) return refuse("参数错误");
                for (User u : users.values()) {
                    if (openId.equals(u.openId) && type.equals(u.type)) return ok(userJson(u));
                }
                User u = new User();
                u.id = nextUserId++;
                u.openId = openId;
                u.type = type;
                users.put(u.id, u);
                return ok(userJson(u));
            }
            case "passport.unregister": {
                User u = users.remove(toInt(p.get("id")));
                if (u == null) return refuse("用户不存在");
                files.values().removeIf(f -> f.userId == u.id);
                return ok(null);
            }
            case "passport.uploadFile": {
                User u = users.get(toInt(p.get("user_id")));
                if (u == null) return refuse("用户不存在");
                String name = p.getOrDefault("file_name", ""), address = p.getOrDefault("file_address", "");
                if (name.isEmpty() || address.isEmpty() || address.equals("null")) return refuse("文件信息不完整");
                CloudFile f = new CloudFile();
                f.id = nextFileId++;
                f.userId = u.id;
                f.name = name;
                f.address = address;
                f.size = p.getOrDefault("file_size", "0");
                f.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                files.put(f.id, f);
                JsonObject data = new JsonObject();
                data.addProperty("id", f.id);
                return ok(data);
            }
            case "passport.queryFile": {
                User u = users.get(toInt(p.get("user_id")));
                if (u == null) return refuse("用户不存在");
                List<Map<String, Object>> list = new ArrayList<>();
                for (CloudFile f : files.values()) {
                    if (f.userId != u.id) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", f.id);
                    m.put("file_name", f.name);
                    m.put("file_address", f.address);
                    m.put("file_size", f.size.matches("\\d{1,18}") ? (Object) Long.parseLong(f.size) : f.size);
                    m.put("create_time", f.createTime);
                    list.add(m);
                }
                JsonObject data = new JsonObject();
                data.add("list", GSON.toJsonTree(list));
                return ok(data);
            }
            case "passport.deleteFile": {
                int n = 0;
                for (String id : p.getOrDefault("ids", "").split(",")) {
                    if (files.remove(toInt(id.trim())) != null) n++;
                }
                return n > 0 ? ok(null) : refuse("文件不存在");
            }
            default:
                return refuse("服务不存在");
        }
    }

    private static boolean codeOk(String mobile, String code) {
        return code != null && code.equals(codes.get(mobile));
    }

    private static User byMobile(String mobile) {
        for (User u : users.values()) if (mobile.equals(u.mobile)) return u;
        return null;
    }

    private static JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("mobile", u.mobile == null ? "" : u.mobile);
        o.addProperty("vip", u.vip);
        o.addProperty("vipexpiretime", u.vipexpiretime);
        return o;
    }

    private static String ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("msg", "OK");
        if (data != null) o.add("data", data);
        return GSON.toJson(o);
    }

    private static String refuse(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("msg", msg);
        return GSON.toJson(o);
    }

    // ---- object store ----

    private static void objectStore(HttpExchange ex, String host, String path, byte[] body) throws IOException {
        String key = host + path;
        if ("PUT".equals(ex.getRequestMethod())) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!bosAuthorized(ex, auth, "PUT", path)) {
                send(ex, 403, "application/json", "{\"code\":\"SignatureDoesNotMatch\",\"message\":\"签名不匹配\"}");
                return;
            }
            synchronized (ServerStandIn.class) {
                objects.put(key, body);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                objectTypes.put(key, type == null ? "application/octet-stream" : type);
            }
            ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
            send(ex, 200, null, new byte[0]);
        } else if ("GET".equals(ex.getRequestMethod())) {
            byte[] data;
            String type;
            synchronized (ServerStandIn.class) {
                data = objects.get(key);
                type = objectTypes.get(key);
            }
            if (data == null) send(ex, 404, "application/json", "{\"code\":\"NoSuchKey\",\"message\":\"文件不存在\"}");
            else send(ex, 200, type, data);
        } else {
            send(ex, 405, "text/plain", "Method Not Allowed");
        }
    }

    // BOS request signing (bce-auth-v1): bce-auth-v1/{ak}/{timestamp}/{expiration}/{signedHeaders}/{signature}
    private static boolean bosAuthorized(HttpExchange ex, String auth, String method, String rawPath) {
        if (auth == null) return false;
        String[] a = auth.split("/");
        if (a.length != 6 || !a[0].equals("bce-auth-v1")) return false;
        String sk = BOS_KEYS.get(a[1]);
        if (sk == null) return false;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            long ts = f.parse(a[2]).getTime();
            if (System.currentTimeMillis() > ts + Long.parseLong(a[3]) * 1000L) return false;
            List<String> headers = new ArrayList<>();
            for (String h : a[4].split(";")) {
                String v = ex.getRequestHeaders().getFirst(h);
                headers.add(uriEncode(h.toLowerCase(), true) + ":" + uriEncode(v == null ? "" : v.trim(), true));
            }
            Collections.sort(headers);
            // The canonical query string line is left empty whatever the request carries, whereas
            // bce-auth-v1 signs the sorted, encoded query parameters in that line, so a signed PUT
            // that has a query string fails here.
            String canonical = method + "\n" + uriEncode(new URI(rawPath).getPath(), false) + "\n\n" + String.join("\n", headers);
            String signingKey = hmacSha256Hex(sk, a[0] + "/" + a[1] + "/" + a[2] + "/" + a[3]);
            return hmacSha256Hex(signingKey, canonical).equalsIgnoreCase(a[5]);
        } catch (Exception e) {
            return false;
        }
    }

    private static String uriEncode(String s, boolean slash) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_'
                    || c == '~' || (c == '/' && !slash)) sb.append(c);
            else sb.append(String.format("%%%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static String hmacSha256Hex(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte x : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static synchronized byte[] object(String url) {
        try {
            URI u = new URI(url);
            return objects.get(u.getHost().toLowerCase() + u.getRawPath());
        } catch (Exception e) {
            return null;
        }
    }

    // ---- translation ----

    private static String translate(Map<String, String> p) {
        String q = p.getOrDefault("q", ""), from = p.getOrDefault("from", ""), to = p.getOrDefault("to", "");
        String appid = p.getOrDefault("appid", ""), salt = p.getOrDefault("salt", ""), sign = p.getOrDefault("sign", "");
        if (q.isEmpty() || from.isEmpty() || to.isEmpty() || appid.isEmpty() || salt.isEmpty() || sign.isEmpty()) {
            return fanyiError("54000", "PARAM_FROM_TO_OR_Q_EMPTY");
        }
        String secret = FANYI_KEYS.get(appid);
        if (secret == null) return fanyiError("52003", "UNAUTHORIZED USER");
        if (!md5(appid + q + salt + secret).equalsIgnoreCase(sign)) return fanyiError("54001", "Invalid Sign");
        // Only these target codes pass; the real translation service accepts more languages than
        // this list, so a code refused here with 58001 may be valid there.
        if (!to.matches("zh|en|yue|wyw|jp|kor|fra|spa|th|ara|ru|pt|de|it|el|nl|pl|cht")) {
            return fanyiError("58001", "INVALID_TO_PARAM");
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (String line : q.split("\n")) {
            if (line.trim().isEmpty()) continue;
            Map<String, String> m = new LinkedHashMap<>();
            m.put("src", line);
            // dst is the source line tagged with the target code, e.g. "[en] 你好" for 你好 into en,
            // not a translation as the real service returns.
            m.put("dst", "[" + to + "] " + line);
            result.add(m);
        }
        Map<String, Object> o = new LinkedHashMap<>();
        // With from=auto the reply always names zh, where the real service reports the language it
        // detected.
        o.put("from", from.equals("auto") ? "zh" : from);
        o.put("to", to);
        o.put("trans_result", result);
        return GSON.toJson(o);
    }

    private static String fanyiError(String code, String msg) {
        return "{\"error_code\":\"" + code + "\",\"error_msg\":\"" + msg + "\"}";
    }

    // ---- helpers ----

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
                m.put(k, v);
            } catch (Exception ignored) {
            }
        }
        return m;
    }

    static JsonObject parseJson(String s) {
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
