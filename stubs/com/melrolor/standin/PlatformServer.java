// Stand-in for the SDK platform's server and the combined SDK's sign server: one HTTP server on
// 127.0.0.1 that answers each call from what it was sent, keeps accounts in memory, signs
// verifysign with the game's secret, checks order/report signs and answers WeChat's OAuth calls.
package com.melrolor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer implements HttpHandler {
    public volatile String qqAppId = "101", wxAppId = "wx1", wxAppSecret = "s1", installChannel = "";
    public final List<String> events = new CopyOnWriteArrayList<String>();   // "event=value"
    public final List<String> reports = new CopyOnWriteArrayList<String>();  // "submitData {...}", "createRole {...}"

    private final Map<String, String> secrets = new HashMap<String, String>();
    private final Map<String, User> users = new HashMap<String, User>();  // "a:"+account, "QQ:"+openId, "WX:"+unionId
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, WxUser> wxUsers = new HashMap<String, WxUser>();   // by nickname
    private final Map<String, WxUser> wxCodes = new HashMap<String, WxUser>();
    private final Map<String, WxUser> wxTokens = new HashMap<String, WxUser>();
    private final Random random = new Random();
    private JSONObject update;
    private int nextUserId = 10000, wxSeq;
    private HttpServer server;

    private static class User {
        String id, source, hash, nickname, head, unionid;
    }

    private static class WxUser {
        String openid, unionid, nickname;
    }

    public static PlatformServer start() {
        PlatformServer s = new PlatformServer();
        try {
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        s.server.createContext("/", s);
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addGame(String gameId, String secret) {
        secrets.put(gameId, secret);
    }

    public synchronized void setUpdate(String version, String content, int type, String downloadUrl) {
        try {
            update = new JSONObject().put("version", version).put("content", content)
                    .put("update_type", type).put("download_url", downloadUrl);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // The verification code last "sent" for the account
    public synchronized String codeFor(String account) {
        return codes.get(account);
    }

    public synchronized void serveFile(String name, byte[] bytes) {
        files.put(name, bytes);
    }

    // A one-time code for the WeChat user of that name, as the WeChat app hands the entry activity
    public synchronized String wxCode(String nickname) {
        WxUser u = wxUsers.get(nickname);
        if (u == null) {
            u = new WxUser();
            u.openid = "o" + ++wxSeq;
            u.unionid = "u" + wxSeq;
            u.nickname = nickname;
            wxUsers.put(nickname, u);
        }
        String code = "c" + ++wxSeq;
        wxCodes.put(code, u);
        return code;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            if (path.startsWith("/download/") && files.containsKey(path.substring(10))) {
                type = "application/vnd.android.package-archive";
                out = files.get(path.substring(10));
            } else if (path.equals("/api/combine_sdk/login.php")) {
                p.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
                out = bytes(signServer(p).toString());
            } else if (path.equals("/SdkPay/newPay") || path.equals("/sdk/service")) {
                type = "text/html; charset=utf-8";
                out = bytes(path.equals("/sdk/service") ? "<html><head><meta charset=\"utf-8\"><title>客服</title></head><body><p>游戏 "
                        + html(p.get("game_id")) + "，用户 " + html(p.get("user_id")) + "</p><p>客服在线 9:00-18:00</p></body></html>"
                        : payPage(p));
            } else if (path.equals("/sns/oauth2/access_token") || path.equals("/sns/userinfo")) {
                out = bytes(wx(path, p).toString());
            } else if (path.startsWith("/sdk/")) {
                out = bytes(platform(path.substring(5), p).toString());
            } else {
                status = 404;
                out = bytes("not found");
            }
        } catch (Exception e) {
            status = 500;
            out = bytes(String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private JSONObject platform(String call, Map<String, String> p) throws JSONException {
        String game = p.get("game_id"), secret = secrets.get(game);
        if (secret == null) {
            return reply("2", "游戏不存在", null);
        }
        String account = p.get("account"), code = p.get("code");
        if (call.equals("init")) {
            JSONObject config = new JSONObject().put("app_setting", new JSONObject().put("qq_appid", qqAppId)
                    .put("wx_appid", wxAppId).put("wx_appsecret", wxAppSecret));
            return ok(update == null ? config : config.put("update", update));
        } else if (call.equals("install")) {
            return ok(new JSONObject().put("channel_id", installChannel));
        } else if (call.equals("event")) {
            events.add(p.get("event") + "=" + p.get("value"));
            return ok(new JSONObject());
        } else if (call.equals("submitData") || call.equals("createRole")) {
            if (!sign(p, secret).equals(p.get("sign"))) {
                return reply("3", "签名错误", null);
            }
            reports.add(call + " " + new JSONObject(p));
            return ok(new JSONObject());
        } else if (call.equals("login") && ("QQ".equals(p.get("type")) || "WX".equals(p.get("type")))) {
            String t = p.get("type"), id = t.equals("QQ") ? p.get("open_id") : p.get("union_id");
            if (empty(id)) {
                return err("授权信息不全");
            }
            User u = users.get(t + ":" + id);
            boolean created = u == null;
            if (created) {
                u = newUser(t + ":" + id, t);
                u.unionid = t.equals("WX") ? id : null;
            }
            u.nickname = p.get("nickname");
            u.head = p.get("head_img_url");
            return ok(userData(game, u, created));
        } else if (call.equals("login")) {
            User u = users.get("a:" + account);
            if (u == null || !u.hash.equals(p.get("password"))) {
                return err("账号或密码错误");
            }
            return ok(userData(game, u, false));
        } else if (call.equals("register")) {
            if (users.containsKey("a:" + account)) {
                return err("账号已存在");
            }
            if (account.matches("\\d{11}")) {
                JSONObject bad = checkCode(account, code);
                if (bad != null) {
                    return bad;
                }
            }
            User u = newUser("a:" + account, "ANDROIDSDK");
            u.hash = p.get("password");
            u.nickname = account;
            return ok(userData(game, u, true));
        } else if (call.equals("password")) {
            User u = users.get("a:" + account);
            if (u == null) {
                return err("账号不存在");
            }
            JSONObject bad = checkCode(account, code);
            if (bad != null) {
                return bad;
            }
            u.hash = p.get("password");
            return ok(userData(game, u, false));
        }
        return err("未知接口");
    }

    private JSONObject wx(String path, Map<String, String> p) throws JSONException {
        if (path.equals("/sns/userinfo")) {
            // Access tokens here never expire, unlike WeChat's, which stop working after the
            // expires_in seconds given with them.
            WxUser u = wxTokens.get(p.get("access_token"));
            if (u == null || !u.openid.equals(p.get("openid"))) {
                return wxErr(40001, "invalid access_token");
            }
            // WeChat's userinfo answer also has city and a privilege array and gives sex as a
            // number; here sex is the string "0" and city is left out.
            return new JSONObject().put("openid", u.openid).put("unionid", u.unionid).put("nickname", u.nickname)
                    .put("sex", "0").put("country", "").put("province", "").put("headimgurl", "");
        }
        // grant_type is ignored here, whereas WeChat requires it to be authorization_code.
        if (!wxAppId.equals(p.get("appid"))) {
            return wxErr(40013, "invalid appid");
        }
        if (!wxAppSecret.equals(p.get("secret"))) {
            return wxErr(40125, "invalid appsecret");
        }
        // A code is used up here on its first exchange but never times out, while WeChat's OAuth
        // codes are also valid for only about five minutes.
        WxUser u = wxCodes.remove(p.get("code"));
        if (u == null) {
            return wxErr(40029, "invalid code");
        }
        String token = "t" + ++wxSeq;
        wxTokens.put(token, u);
        // WeChat's answer also carries a refresh_token; none is given here, so no token can be
        // renewed.
        return new JSONObject().put("access_token", token).put("expires_in", 7200).put("openid", u.openid)
                .put("unionid", u.unionid).put("scope", "snsapi_userinfo");
    }

    // No code: "send" one (res_code 10); a wrong code: an error; the right one: null (used up)
    private JSONObject checkCode(String account, String code) throws JSONException {
        if (empty(code)) {
            codes.put(account, String.valueOf(100000 + random.nextInt(900000)));
            return reply("10", "验证码已发送", null);
        }
        if (!code.equals(codes.get(account))) {
            return err("验证码错误");
        }
        codes.remove(account);
        return null;
    }

    private User newUser(String key, String source) {
        User u = new User();
        u.id = String.valueOf(++nextUserId);
        u.source = source;
        users.put(key, u);
        return u;
    }

    private JSONObject userData(String game, User u, boolean created) throws JSONException {
        String now = String.valueOf(System.currentTimeMillis() / 1000), secret = secrets.get(game);
        return new JSONObject().put("user_id", u.id).put("nickname", u.nickname).put("headimgurl", u.head)
                .put("game_url", url() + "/game?game_id=" + game + "&user_id=" + u.id)
                .put("source", u.source).put("is_register", created).put("unionid", u.unionid)
                .put("timestamp", now).put("sign", md5(u.id + now + secret))
                .put("verifytime", now).put("verifysign", md5(u.id + "|" + now + "|" + secret));
    }

    private JSONObject signServer(Map<String, String> p) throws JSONException {
        JSONObject param = new JSONObject(p.get("signparam"));
        String secret = secrets.containsKey(p.get("game_id")) ? secrets.get(p.get("game_id"))
                : secrets.get(param.optString("game_id"));
        if (secret == null) {
            return new JSONObject().put("err_msg", "游戏不存在");
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (Iterator<String> keys = param.keys(); keys.hasNext(); ) {
            String k = keys.next();
            fields.put(k, String.valueOf(param.get(k)));
        }
        return new JSONObject().put("sign", sign(fields, secret));
    }

    private String payPage(Map<String, String> p) throws Exception {
        String secret = secrets.get(p.get("game_id"));
        if (secret == null || !sign(p, secret).equals(p.get("sign"))) {
            return "<html><head><meta charset=\"utf-8\"><title>错误</title></head><body><p>签名错误</p></body></html>";
        }
        String trade = p.get("trade_id"), now = String.valueOf(System.currentTimeMillis() / 1000);
        String yuan = String.format("%.2f", Integer.parseInt(p.get("total_fee")) / 100.0);
        // Alipay's app-pay order string also carries sign_type and version and is signed with the
        // merchant's RSA or RSA2 private key; here it is an MD5 over the game secret.
        Map<String, String> ali = map("app_id", "ali" + p.get("game_id"), "method", "alipay.trade.app.pay",
                "charset", "utf-8", "timestamp", now, "notify_url", p.get("notify_url"),
                "biz_content", new JSONObject().put("out_trade_no", trade).put("total_amount", yuan)
                        .put("subject", p.get("body")).toString());
        ali.put("sign", sign(ali, secret));
        StringBuilder orderInfo = new StringBuilder();
        for (Map.Entry<String, String> e : ali.entrySet()) {
            orderInfo.append(orderInfo.length() > 0 ? "&" : "").append(e.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        Map<String, String> wx = map("appid", wxAppId, "partnerid", "mch" + p.get("game_id"), "prepayid", "wx" + trade,
                "noncestr", p.get("nonce_str"), "timestamp", now, "package", "Sign=WXPay");
        // WeChat Pay's app-pay sign is an MD5 made with the merchant's API key and given in upper
        // case; here it is lower-case hex made with the game secret.
        wx.put("sign", sign(wx, secret));
        JSONObject wxJson = new JSONObject(wx).put("order_id", trade);
        return "<html><head><meta charset=\"utf-8\"><title>支付</title><script>"
                + "function ali(){gzyx.alipay('" + js(orderInfo.toString()) + "');gzyx.result(-2);}"
                + "function wx(){gzyx.wxpay('" + js(wxJson.toString()) + "');gzyx.result(-2);}</script></head><body>"
                + "<p>" + html(p.get("body")) + "</p><p>" + yuan + " 元</p>"
                + "<button onclick=\"ali()\">支付宝支付</button><button onclick=\"wx()\">微信支付</button>"
                + "<a href=\"javascript:gzyx.result(-1)\">取消支付</a></body></html>";
    }

    // md5hex(k1=v1&...&key=SECRET), keys ascending, "sign" left out
    private static String sign(Map<String, String> fields, String secret) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(fields).entrySet()) {
            if (!e.getKey().equals("sign")) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        return md5(sb.append("key=").append(secret).toString());
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject reply(String code, String msg, JSONObject data) throws JSONException {
        return new JSONObject().put("res_code", code).put("err_msg", msg).put("data", data);
    }

    private static JSONObject wxErr(int code, String msg) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", msg);
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return reply("1", "", data);
    }

    private static JSONObject err(String msg) throws JSONException {
        return reply("0", msg, null);
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String js(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("</", "<\\/");
    }

    private static String html(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
