/*
 * Stand-in for the shop's server, which cannot be had here. A small in-memory replacement that the app
 * reaches through OKHttpUtils: each call posts form fields (multipart for uploadFile) to
 * <host>api/<call name> and gets {"status": int, "msg": String, "data": ...}; status 0 is success.
 * It starts from seed.json (next to this class on the class path), keeps every change in memory only,
 * prints SMS codes on the console in place of an SMS gateway, and serves uploaded and seeded files
 * under <host>files/<name>. Alipay, WeChat Pay and the combined account are outside billing services:
 * they never mark an order paid here.
 * In tests: ShopServer s = ShopServer.start(0); s.url(); s.codeFor(phone); s.stop().
 * By itself: java -cp <classes>:<android-all jar for org.json> shopserver.ShopServer [port] (default 8080).
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Every request is served under the instance lock, so the JSON state built from the seed, the
 * token, code and file maps and the id counter change one call at a time. handle sends paths under
 * files/ to the byte map, and paths under api/ through parse, which fills a field map from a
 * urlencoded or multipart body, then to call, whose switch picks the operation by the rest of the
 * path. Operations find the caller with user, which maps the token field to a uid, and refuse by
 * throwing Fail, whose status and message become the reply; any other exception gives HTTP 500
 * with status -1. Tokens live only in the map, filled at start from seeded users that carry one
 * and on each login or registration. Prices are kept in cents and written out as yuan strings, so
 * 1999 shows as 19.99, and an order's amount is recomputed from the current goods prices each time
 * it is shown or paid.
 */
public class ShopServer implements HttpHandler {

    private static final String PHONE_RULE = "1[3-9]\\d{9}";
    private static final String PASS_RULE = "(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,16}";
    private static final String[] STATUS_NAMES = {"", "待付款", "待发货", "待收货", "已收货"};

    private final HttpServer server;
    private final JSONObject data;                                // live state, built from seed.json
    private final Map<String, String> tokens = new HashMap<>();   // token -> uid
    private final Map<String, String> codes = new HashMap<>();    // phone -> last SMS code
    private final Map<String, byte[]> files = new HashMap<>();    // name -> content, served at files/name
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    /** A refused call: its status and message go back to the app. */
    private static class Fail extends Exception {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private ShopServer(int port) throws Exception {
        data = new JSONObject(new String(read(ShopServer.class.getResourceAsStream("seed.json")), StandardCharsets.UTF_8));
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.has("token")) {
                tokens.put(u.getString("token"), u.getString("uid"));
            }
        }
        // Seeded pictures are plain coloured squares; the version's file is the package to download.
        JSONObject images = data.getJSONObject("images");
        for (Iterator<String> it = images.keys(); it.hasNext(); ) {
            String name = it.next();
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(new Color(Integer.parseInt(images.getString(name), 16)));
            g.fillRect(0, 0, 96, 96);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            files.put(name, png.toByteArray());
        }
        JSONObject version = data.getJSONObject("version");
        byte[] apk = new byte[64 * 1024];
        byte[] text = ("stand-in package " + version.getString("version_name") + "\n").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < apk.length; i++) {
            apk[i] = text[i % text.length];
        }
        files.put(version.getString("file"), apk);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public static ShopServer start(int port) throws Exception {
        return new ShopServer(port);
    }

    /** "http://127.0.0.1:PORT/", the value to use as OKHttpUtils.getHost(). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last SMS code sent to the phone, or null. */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    /** The live state (users, goods, orders, ads, version) that the calls read and change. */
    public JSONObject state() {
        return data;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("shop server at " + s.url());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        synchronized (this) {
            String name = path.startsWith("/files/") ? path.substring(7) : null;
            if (name != null && files.containsKey(name)) {
                out = files.get(name);
                type = name.endsWith(".png") ? "image/png" : name.endsWith(".apk")
                        ? "application/vnd.android.package-archive" : "application/octet-stream";
            } else if (path.startsWith("/api/")) {
                String reply;
                try {
                    Map<String, String> f = new HashMap<>();
                    byte[] upload = parse(ex.getRequestHeaders().getFirst("Content-Type"), read(ex.getRequestBody()), f);
                    try {
                        Object result = call(path.substring(5), f, upload, base);
                        reply = new JSONObject().put("status", 0).put("msg", "成功").put("data", result).toString();
                    } catch (Fail e) {
                        reply = new JSONObject().put("status", e.status).put("msg", e.getMessage()).toString();
                    }
                } catch (Exception e) {
                    code = 500;
                    reply = "{\"status\":-1,\"msg\":" + JSONObject.quote("服务器错误: " + e) + "}";
                }
                out = reply.getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                type = "text/plain";
                out = "not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Object call(String name, Map<String, String> f, byte[] upload, String base) throws Exception {
        JSONObject u;
        switch (name) {
            case "sendCode": {
                String phone = text(f, "phone");
                if (!phone.matches(PHONE_RULE)) {
                    throw new Fail(1001, "请输入正确的手机号码");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                System.out.println("[SMS] " + phone + " 验证码 " + code + " (type " + f.get("type") + ")");
                return null;
            }
            case "login":
                u = find("account", text(f, "account"));
                if (u == null || !u.getString("password").equals(f.get("password"))) {
                    throw new Fail(3001, "账号或密码错误");
                }
                return loginData(u, f, base);
            case "vcodelogin":
                checkCode(f, "account");
                return loginData(registered(text(f, "account")), f, base);
            case "wxLogin": {
                // WeChat's sign-in is outside: the openid is "wx_" + the code WeChat gave the app.
                String openid = "wx_" + text(f, "code");
                u = find("openid", openid);
                return u != null ? loginData(u, f, base) : new JSONObject().put("openid", openid);
            }
            case "wxBind":
                checkCode(f, "phone");
                if (text(f, "openid").isEmpty()) {
                    throw new Fail(1001, "缺少微信openid");
                }
                u = registered(text(f, "phone"));
                u.put("openid", f.get("openid"));
                return loginData(u, f, base);
            case "register": {
                String phone = text(f, "phone");
                if (!phone.matches(PHONE_RULE)) {
                    throw new Fail(1001, "请输入正确的手机号码");
                }
                checkCode(f, "phone");
                if (find("account", phone) != null) {
                    throw new Fail(3003, "该手机号已注册");
                }
                checkPass(f);
                // A new account has no shop info yet (store 2) until regUpdateInfo or supplementInfo.
                u = new JSONObject().put("uid", String.valueOf(9000 + nextId++)).put("account", phone)
                        .put("password", f.get("password")).put("store", 2).put("check_status", "check_waiting")
                        .put("phone", phone).put("cart", new JSONArray());
                data.getJSONArray("users").put(u);
                return new JSONObject().put("token", newToken(u)).put("uid", u.getString("uid"));
            }
            case "updatePassword":
                checkCode(f, "phone");
                u = registered(text(f, "phone"));
                checkPass(f);
                u.put("password", f.get("password"));
                return null;
            case "userinfo":
            case "userinfocheck":
                return info(user(f), base);
            case "regUpdateInfo":
                u = user(f);
                for (String key : new String[]{"name", "company_name", "contact", "phone", "province", "city", "area",
                        "intro", "head_img_url", "license_img_url", "position"}) {
                    if (f.containsKey(key)) {
                        u.put(key, f.get(key));
                    }
                }
                u.put("store", 1);
                return null;
            case "supplementInfo":
                u = find("uid", text(f, "user_id"));
                if (u == null) {
                    throw new Fail(3002, "用户不存在");
                }
                for (String key : new String[]{"company_name", "contact", "phone", "province", "city", "area", "address"}) {
                    if (text(f, key).isEmpty()) {
                        throw new Fail(1001, "请填写完整的店铺信息");
                    }
                    u.put(key, f.get(key));
                }
                // Submitted for review.
                u.put("store", 1).put("check_status", "check_waiting");
                return null;
            case "uploadFile": {
                user(f);
                if (upload == null) {
                    throw new Fail(1001, "没有收到文件");
                }
                String fileName = text(f, "file_name");
                String saved = "up" + nextId++ + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "");
                files.put(saved, upload);
                return new JSONObject().put("file", new JSONObject().put("name", saved).put("small", base + "files/" + saved));
            }
            case "updateUserInfo":
                u = user(f);
                if (!text(f, "fid").isEmpty()) {
                    if (!files.containsKey(f.get("fid"))) {
                        throw new Fail(1001, "图片不存在");
                    }
                    u.put("head_img_url", "files/" + f.get("fid"));
                }
                if (!text(f, "name").isEmpty()) {
                    u.put("name", f.get("name"));
                }
                return null;
            case "updateEntityInfo":
                u = user(f);
                if (!text(f, "sales_entity_name").isEmpty()) {
                    u.put("company_name", f.get("sales_entity_name"));
                }
                if (!text(f, "address").isEmpty()) {
                    JSONObject a = new JSONObject(f.get("address"));
                    for (String key : new String[]{"province", "city", "area", "address"}) {
                        u.put(key, a.optString(key));
                    }
                }
                return null;
            case "setPushSet":
                user(f).put("push_set", new JSONObject(text(f, "push_set")));
                return null;
            case "getStartAd": {
                // A signed-in device reports its push channel, device token and whether it shows notifications.
                String uid = tokens.get(text(f, "token"));
                if (uid != null) {
                    find("uid", uid).put("push", f.get("push")).put("device_token", f.get("device_token"))
                            .put("push_enable", f.get("push_enable"));
                }
                JSONObject ad = data.optJSONObject("start_ad");
                return ad == null ? null : new JSONObject().put("img_url", abs(base, ad.optString("img_url")))
                        .put("h5_url", abs(base, ad.optString("h5_url"))).put("delay_time", ad.optInt("delay_time"));
            }
            case "getMainPageAds": {
                user(f);
                JSONArray ads = data.getJSONArray("main_page_ads");
                JSONArray list = new JSONArray();
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject ad = ads.getJSONObject(i);
                    list.put(copy(ad, "name", "type", "brand_id").put("img_url", abs(base, ad.optString("img_url")))
                            .put("url", abs(base, ad.optString("url"))));
                }
                return list;
            }
            case "updateVersion": {
                JSONObject v = data.getJSONObject("version");
                return copy(v, "version_lastest", "version_stable", "version_require", "version_name", "description")
                        .put("url", base + "files/" + v.getString("file"));
            }
            case "getShoppingList":
                return cartList(user(f), f);
            case "addGoods":
            case "updateGoods": {
                u = user(f);
                JSONObject goods = goods(text(f, "item_type"), text(f, "item_id"));
                int number = Integer.parseInt(text(f, "item_number"));
                if ("addGoods".equals(name) && number <= 0) {
                    throw new Fail(1001, "商品数量错误");
                }
                JSONArray cart = u.getJSONArray("cart");
                JSONObject line = null;
                for (int i = 0; i < cart.length(); i++) {
                    if (same(cart.getJSONObject(i), goods)) {
                        line = cart.getJSONObject(i);
                    }
                }
                if (line == null) {
                    line = copy(goods, "item_type", "item_id").put("item_number", 0);
                    cart.put(line);
                }
                line.put("item_number", "addGoods".equals(name) ? line.getInt("item_number") + number : number);
                if (line.getInt("item_number") <= 0) {
                    removeFromCart(cart, goods);
                }
                return null;
            }
            case "deleteGoods": {
                JSONArray cart = user(f).getJSONArray("cart");
                for (String item : text(f, "sales_entity_items").split(",")) {
                    String[] typeId = item.trim().split(":");
                    if (typeId.length != 2) {
                        throw new Fail(1001, "商品格式错误");
                    }
                    removeFromCart(cart, goods(typeId[0], typeId[1]));
                }
                return null;
            }
            case "orderList": {
                u = user(f);
                int index = Integer.parseInt(text(f, "index"));
                JSONArray orders = data.getJSONArray("orders");
                JSONArray list = new JSONArray();
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject o = orders.getJSONObject(i);
                    if (o.getString("uid").equals(u.getString("uid")) && (index == 0 || o.getInt("status") == index)) {
                        list.put(orderJson(o));
                    }
                }
                return list;
            }
            case "orderDetail":
                return orderJson(order(user(f), f));
            case "getAddress": {
                JSONObject a = user(f).optJSONObject("ship_address");
                JSONObject out = new JSONObject();
                for (String key : new String[]{"name", "phone", "province", "city", "area", "address"}) {
                    out.put(key, a == null ? "" : a.optString(key));
                }
                return out;
            }
            case "saveAddress": {
                u = user(f);
                JSONObject a = new JSONObject();
                for (String key : new String[]{"name", "phone", "province", "city", "area", "address"}) {
                    if (text(f, key).isEmpty()) {
                        throw new Fail(1001, "请填写完整的收货地址");
                    }
                    a.put(key, f.get(key));
                }
                u.put("ship_address", a);
                return null;
            }
            case "payInfo":
                return payInfo(user(f), unpaid(order(user(f), f)));
            case "balancePay":
            case "monthPay":
            case "creditPay":
            case "quotaPay":
            case "taiPay":
                pay(name, user(f), unpaid(order(user(f), f)));
                return null;
            case "buyAlipay": {
                JSONObject o = unpaid(order(user(f), f));
                JSONObject biz = new JSONObject().put("out_trade_no", o.getString("order_sn"))
                        .put("total_amount", yuan(payMoney(o))).put("subject", "订单" + o.getString("order_sn"));
                String orderString = "app_id=" + data.getJSONObject("alipay").getString("app_id")
                        + "&biz_content=" + URLEncoder.encode(biz.toString(), "UTF-8")
                        + "&charset=utf-8&method=alipay.trade.app.pay&timestamp=" + System.currentTimeMillis() / 1000;
                return new JSONObject().put("order_string", orderString);
            }
            case "buyWeixin": {
                JSONObject o = unpaid(order(user(f), f));
                JSONObject wx = data.getJSONObject("wxpay");
                JSONObject req = new JSONObject().put("appid", wx.getString("appid")).put("noncestr", hex(16))
                        .put("package", "Sign=WXPay").put("partnerid", wx.getString("partnerid"))
                        .put("prepayid", "wx" + o.getString("order_sn") + hex(4))
                        .put("timestamp", System.currentTimeMillis() / 1000);
                // WeChat's APP signing: the fields in name order, then the key, MD5 in upper case.
                String plain = "appid=" + req.get("appid") + "&noncestr=" + req.get("noncestr") + "&package=Sign=WXPay"
                        + "&partnerid=" + req.get("partnerid") + "&prepayid=" + req.get("prepayid")
                        + "&timestamp=" + req.get("timestamp") + "&key=" + wx.getString("key");
                StringBuilder sign = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8))) {
                    sign.append(String.format("%02X", b));
                }
                return req.put("sign", sign.toString());
            }
            case "umfPay":
                unpaid(order(user(f), f));
                throw new Fail(120009, "结合账户支付未开通，订单未支付");
            default:
                throw new Fail(404, "未知接口: " + name);
        }
    }

    // ---- accounts

    private String text(Map<String, String> f, String key) {
        String value = f.get(key);
        return value == null ? "" : value.trim();
    }

    private JSONObject find(String key, String value) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (!value.isEmpty() && value.equals(users.getJSONObject(i).optString(key))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject registered(String phone) throws Exception {
        JSONObject u = find("account", phone);
        if (u == null) {
            throw new Fail(3002, "该手机号未注册");
        }
        return u;
    }

    /** The account of the call's token. */
    private JSONObject user(Map<String, String> f) throws Exception {
        String uid = tokens.get(text(f, "token"));
        if (uid == null) {
            throw new Fail(1002, "登录已失效，请重新登录");
        }
        return find("uid", uid);
    }

    private void checkCode(Map<String, String> f, String phoneKey) throws Fail {
        String code = codes.get(text(f, phoneKey));
        if (code == null || !code.equals(text(f, "code"))) {
            throw new Fail(1003, "验证码错误");
        }
    }

    private void checkPass(Map<String, String> f) throws Fail {
        if (!text(f, "password").matches(PASS_RULE)) {
            throw new Fail(1001, "密码格式必须为6-16位的数字和字母组合");
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private String newToken(JSONObject u) throws Exception {
        String token = hex(16);
        tokens.put(token, u.getString("uid"));
        return token;
    }

    private JSONObject loginData(JSONObject u, Map<String, String> f, String base) throws Exception {
        if (u.optBoolean("disabled")) {
            throw new Fail(3015, "账号已被禁用");
        }
        if (f.containsKey("device_token")) {
            u.put("device_token", f.get("device_token"));
        }
        JSONObject userInfo = copy(u, "name", "company_name", "contact", "phone", "province", "city", "area", "intro", "position")
                .put("head_img_url", abs(base, u.optString("head_img_url")))
                .put("license_img_url", abs(base, u.optString("license_img_url")));
        return copy(u, "uid", "store", "name").put("token", newToken(u)).put("user_info", userInfo);
    }

    private JSONObject info(JSONObject u, String base) throws Exception {
        JSONObject service = data.getJSONObject("service");
        JSONObject out = copy(u, "check_status", "name", "push_set", "coupon_count", "coupon_new_count", "refund_num",
                "un_read_msg_num")
                .put("title", u.optString("company_name")).put("account", u.getString("account"))
                .put("img_url", abs(base, u.optString("head_img_url")))
                .put("address", copy(u, "province", "city", "area", "address"))
                .put("month_account", u.optInt("month_all")).put("quota_account", u.optInt("quota_all"))
                .put("bingtuan_call", service.optString("bingtuan_call")).put("service_call", service.optString("service_call"))
                .put("service_name", service.optString("service_name"))
                .put("unpay_num", count(u, 1)).put("unPending_num", count(u, 2)).put("undelivered_num", count(u, 3));
        if (u.has("ship_address")) {
            out.put("address_default", u.getJSONObject("ship_address"));
        }
        return out;
    }

    private int count(JSONObject u, int status) throws Exception {
        JSONArray orders = data.getJSONArray("orders");
        int n = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (o.getString("uid").equals(u.getString("uid")) && o.getInt("status") == status) {
                n++;
            }
        }
        return n;
    }

    // ---- goods and cart

    private JSONObject goods(String type, String id) throws Exception {
        JSONArray all = data.getJSONArray("goods");
        for (int i = 0; i < all.length(); i++) {
            JSONObject g = all.getJSONObject(i);
            if (String.valueOf(g.getInt("item_type")).equals(type.trim()) && String.valueOf(g.getInt("item_id")).equals(id.trim())) {
                return g;
            }
        }
        throw new Fail(2001, "商品不存在");
    }

    private boolean same(JSONObject a, JSONObject b) {
        return a.optInt("item_type") == b.optInt("item_type") && a.optInt("item_id") == b.optInt("item_id");
    }

    private void removeFromCart(JSONArray cart, JSONObject goods) throws Exception {
        for (int i = cart.length() - 1; i >= 0; i--) {
            if (same(cart.getJSONObject(i), goods)) {
                cart.remove(i);
            }
        }
    }

    /** The cart grouped by sales entity; sales_entity_id and item_type narrow it when given. */
    private JSONObject cartList(JSONObject u, Map<String, String> f) throws Exception {
        JSONArray entities = data.getJSONArray("sales_entities");
        JSONArray cart = u.getJSONArray("cart");
        JSONArray list = new JSONArray();
        for (int e = 0; e < entities.length(); e++) {
            JSONObject entity = entities.getJSONObject(e);
            if (f.containsKey("sales_entity_id") && !text(f, "sales_entity_id").equals(entity.getString("sales_entity_id"))) {
                continue;
            }
            JSONArray items = new JSONArray();
            for (int i = 0; i < cart.length(); i++) {
                JSONObject line = cart.getJSONObject(i);
                JSONObject g = goods(line.getString("item_type"), line.getString("item_id"));
                if (g.getString("sales_entity_id").equals(entity.getString("sales_entity_id"))
                        && (!f.containsKey("item_type") || text(f, "item_type").equals(g.getString("item_type")))) {
                    items.put(copy(line, "item_type", "item_id", "item_number").put("name", g.getString("name"))
                            .put("price", yuan(g.getInt("price"))));
                }
            }
            if (items.length() > 0) {
                list.put(copy(entity, "sales_entity_id", "sales_entity_name").put("items", items));
            }
        }
        return new JSONObject().put("sales_entity_list", list);
    }

    // ---- orders and payment (amounts in cents; yuan strings in order output)

    private String yuan(int cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    private int payMoney(JSONObject o) throws Exception {
        JSONArray lines = o.getJSONArray("goods");
        int sum = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            sum += goods(line.getString("item_type"), line.getString("item_id")).getInt("price") * line.getInt("number");
        }
        return sum;
    }

    private JSONObject orderJson(JSONObject o) throws Exception {
        JSONArray lines = o.getJSONArray("goods");
        JSONArray goods = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject g = goods(line.getString("item_type"), line.getString("item_id"));
            goods.put(new JSONObject().put("name", g.getString("name")).put("price", yuan(g.getInt("price")))
                    .put("number", line.getInt("number")));
        }
        return copy(o, "order_id", "type", "order_sn", "status").put("status_name", STATUS_NAMES[o.getInt("status")])
                .put("pay_money", yuan(payMoney(o))).put("goods", goods);
    }

    /** The account's order named by order_id (and order_type when sent). */
    private JSONObject order(JSONObject u, Map<String, String> f) throws Exception {
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (o.getString("order_id").equals(text(f, "order_id")) && o.getString("uid").equals(u.getString("uid"))
                    && (!f.containsKey("order_type") || text(f, "order_type").equals(o.getString("type")))) {
                return o;
            }
        }
        throw new Fail(120001, "订单不存在");
    }

    private JSONObject unpaid(JSONObject o) throws Exception {
        if (o.getInt("status") != 1) {
            throw new Fail(120006, "订单已支付");
        }
        return o;
    }

    private JSONObject payInfo(JSONObject u, JSONObject o) throws Exception {
        int pay = payMoney(o);
        int balance = u.optInt("balance");
        int month = u.optInt("month_all") - u.optInt("month_used");
        int quota = u.optInt("quota_all") - u.optInt("quota_used");
        return new JSONObject().put("order_pay", pay)
                .put("balance_usable", balance >= pay ? 1 : 0)
                .put("balance_info", String.format("预付款余额￥%s%s", yuan(balance), balance >= pay ? "" : "，余额不足"))
                .put("alipay_usable", 1).put("ali_info", "使用支付宝支付")
                .put("weixin_usable", 1).put("weixin_info", "使用微信支付")
                .put("month_all", u.optInt("month_all")).put("month_remaining", month)
                .put("month_usable", u.optInt("month_all") > 0 && month >= pay ? 1 : 0)
                .put("month_info", month >= pay ? "使用月结额度支付" : "月结额度不足")
                .put("credit_usable", u.optInt("credit"))
                .put("quota_all", u.optInt("quota_all")).put("quota_remaining", quota)
                .put("quota_usable", u.optInt("quota_all") > 0 && quota >= pay ? 1 : 0)
                .put("quota_info", quota >= pay ? "使用企业额度支付" : "企业额度不足")
                .put("umf_usable", u.optInt("umf")).put("umf_name", "结合账户支付").put("umf_info", "使用结合账户支付")
                .put("tai_usable", u.optInt("tai")).put("tai_info", "提交订单后在电脑端完成支付");
    }

    private void pay(String method, JSONObject u, JSONObject o) throws Exception {
        int pay = payMoney(o);
        switch (method) {
            case "balancePay":
                if (u.optInt("balance") < pay) {
                    throw new Fail(120002, "预付款余额不足");
                }
                u.put("balance", u.optInt("balance") - pay);
                break;
            case "monthPay":
                if (u.optInt("month_all") - u.optInt("month_used") < pay) {
                    throw new Fail(120002, "月结额度不足");
                }
                u.put("month_used", u.optInt("month_used") + pay);
                break;
            case "quotaPay":
                if (u.optInt("quota_all") - u.optInt("quota_used") < pay) {
                    throw new Fail(120002, "企业额度不足");
                }
                u.put("quota_used", u.optInt("quota_used") + pay);
                break;
            case "creditPay":
                if (u.optInt("credit") != 1) {
                    throw new Fail(120003, "未开通账期支付");
                }
                u.put("credit_used", u.optInt("credit_used") + pay);
                break;
            default:
                // taiPay: the order waits for payment on a PC, so it stays unpaid.
                if (u.optInt("tai") != 1) {
                    throw new Fail(120003, "未开通电脑端支付");
                }
                o.put("pay_method", "tai");
                return;
        }
        o.put("status", 2).put("pay_method", method);
    }

    // ---- plumbing

    private JSONObject copy(JSONObject from, String... keys) throws Exception {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            to.putOpt(key, from.opt(key));
        }
        return to;
    }

    /** Seed and stored paths are relative to the server; full URLs pass through. */
    private String abs(String base, String path) {
        return path.isEmpty() || path.startsWith("http") ? path : base + path;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static int indexOf(byte[] all, byte[] part, int from) {
        outer:
        for (int i = from; i <= all.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (all[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Puts the form fields in f and returns the uploaded file's bytes, if any (its name goes in file_name). */
    private static byte[] parse(String contentType, byte[] body, Map<String, String> f) throws Exception {
        if (contentType == null || !contentType.startsWith("multipart/")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return null;
        }
        byte[] delim = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        byte[] file = null;
        for (int at = indexOf(all, delim, 0), next; at >= 0; at = next) {
            int start = at + delim.length + 2;
            next = indexOf(all, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            String head = new String(all, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(all, headEnd + 4, next);
            String name = head.split("name=\"")[1].split("\"")[0];
            if (head.contains("filename=\"")) {
                file = content;
                f.put("file_name", head.split("filename=\"")[1].split("\"")[0]);
            } else {
                f.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
