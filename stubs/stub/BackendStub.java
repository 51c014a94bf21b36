/*
 * Serves the app's HTTP API from a local server on a random port and keeps devices, orders and
 * coupons in memory. route and markPaid are synchronized, so changes from the test thread and the
 * server thread do not interleave. Replies have status 200 when ok is true and 400 otherwise. An
 * order's price is the package price minus the first-order, referral and coupon cuts, never below
 * 1 cent. markPaid extends the device's expiry and gives the referrer a coupon.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 替身（stand-in）：应用后台服务器在本机 127.0.0.1 上的替身，只供测试和启动命令使用。
 * 只提供 PaymentActivity 和 LicenseManager 调用的接口，数据（套餐、优惠、下载地址、客服）来自
 * stubs/backend.json，答复按请求和自身状态算出。
 * 支付宝收款不在此重建：订单一直待支付，只有测试自己调用 markPaid（没有 HTTP 接口）才算付款。
 * 授权服务器的接口（/api/activate、/api/license）一律拒绝。
 */
public class BackendStub {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static class Coupon {
        int id, cents, days;
        long validUntil;
        boolean used;
    }

    private static class Device {
        boolean paid;
        long expiry;
        String activationCode = "";
        final List<Coupon> coupons = new ArrayList<>();
    }

    private static class Order {
        String device, referrer;
        JSONObject pkg;
        Coupon coupon;
        int cents;
        boolean paid;
        long expiry;
    }

    private final JSONObject data;
    private final JSONObject promo;
    private final HttpServer server;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1;

    public BackendStub(JSONObject data) throws IOException {
        this.data = data;
        this.promo = data.optJSONObject("promo");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                JSONObject resp;
                try {
                    resp = route(ex);
                } catch (Exception e) {
                    resp = error("请求格式错误");
                }
                byte[] out = resp.toString().getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(resp.optBoolean("ok") ? 200 : 400, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
    }

    /** 读数据文件，默认 stubs/backend.json */
    public static JSONObject loadData(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** 只给测试调用：把订单记为已付款（替代支付宝的收款通知） */
    public synchronized void markPaid(String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null || o.paid) return;
        o.paid = true;
        Device d = devices.get(o.device);
        long now = System.currentTimeMillis();
        d.expiry = Math.max(now, d.expiry) + o.pkg.optInt("days") * DAY_MS;
        o.expiry = d.expiry;
        if (d.activationCode.isEmpty()) d.activationCode = randomCode(12);
        d.paid = true;
        if (o.coupon != null) o.coupon.used = true;
        if (o.referrer != null) {
            Coupon c = new Coupon();
            c.id = nextId++;
            c.cents = promo.optInt("referrer_coupon_cents");
            c.days = promo.optInt("eligible_min_days");
            c.validUntil = now + 30 * DAY_MS;
            devices.get(o.referrer).coupons.add(c);
        }
    }

    private synchronized JSONObject route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JSONObject body = "POST".equals(ex.getRequestMethod()) ? new JSONObject(new String(ex.getRequestBody().readAllBytes(), "UTF-8")) : new JSONObject();
        switch (path) {
            case "/api/register": return register(body.optString("device_code"));
            case "/api/packages": return packages(q.get("device_code"));
            case "/api/order/create": return createOrder(body);
            case "/api/order/query": return queryOrder(q.get("order_no"), q.get("device_code"));
            case "/api/activate": return error("激活码无效或已被使用");
            case "/api/license": return error("授权服务暂不可用");
            default: return error("接口不存在");
        }
    }

    private JSONObject register(String deviceCode) throws Exception {
        if (deviceCode.isEmpty()) return error("设备码为空");
        if (!devices.containsKey(deviceCode)) devices.put(deviceCode, new Device());
        return new JSONObject().put("ok", true);
    }

    private JSONObject packages(String deviceCode) throws Exception {
        Device d = devices.get(deviceCode);
        if (d == null) return error("设备未注册");
        JSONArray coupons = new JSONArray();
        for (Coupon c : d.coupons) {
            if (c.used || c.validUntil < System.currentTimeMillis()) continue;
            coupons.put(new JSONObject().put("id", c.id).put("amount_cents", c.cents)
                    .put("eligible_days", c.days).put("valid_until", format("yyyy-MM-dd", c.validUntil)));
        }
        return new JSONObject().put("ok", true)
                .put("packages", data.optJSONArray("packages"))
                .put("first_order", !d.paid)
                .put("promo", promo)
                .put("download_url", data.optString("download_url"))
                .put("contact", data.optString("contact"))
                .put("coupons", coupons);
    }

    // 金额规则与支付页确认框一致
    private JSONObject createOrder(JSONObject body) throws Exception {
        String dc = body.optString("device_code");
        Device d = devices.get(dc);
        if (d == null) return error("设备未注册");
        JSONObject pkg = null;
        JSONArray pkgs = data.optJSONArray("packages");
        for (int i = 0; i < pkgs.length(); i++) {
            if (pkgs.getJSONObject(i).optInt("id") == body.optInt("package_id", -1)) pkg = pkgs.getJSONObject(i);
        }
        if (pkg == null) return error("套餐不存在");
        Order o = new Order();
        o.device = dc;
        o.pkg = pkg;
        int days = pkg.optInt("days");
        int min = promo.optInt("eligible_min_days");
        boolean firstCut = (min <= 0 || days >= min) && !d.paid;
        int cut = 0;
        if (firstCut && promo.optBoolean("first_enabled")) cut += promo.optInt("first_cents");
        String ref = body.optString("referral_code");
        if (firstCut && promo.optBoolean("referral_enabled") && !ref.equals(dc) && devices.containsKey(ref)) {
            cut += promo.optInt("referral_cents");
            o.referrer = ref;
        }
        for (Coupon c : d.coupons) {
            if (c.id == body.optInt("coupon_id", -1) && !c.used && c.validUntil >= System.currentTimeMillis()
                    && (c.days == 0 || c.days == days)) {
                cut += c.cents;
                o.coupon = c;
            }
        }
        o.cents = Math.max(1, pkg.optInt("price_cents") - cut);
        String no = format("yyyyMMddHHmmss", System.currentTimeMillis()) + (nextId++);
        orders.put(no, o);
        String amount = String.format(Locale.US, "%.2f", o.cents / 100.0);
        return new JSONObject().put("ok", true).put("order_no", no)
                .put("h5_url", baseUrl() + "/pay?order_no=" + no)
                .put("order_str", "out_trade_no=" + no + "&total_amount=" + amount
                        + "&subject=" + URLEncoder.encode(pkg.optString("name"), "UTF-8"));
    }

    private JSONObject queryOrder(String orderNo, String deviceCode) throws Exception {
        Order o = orders.get(orderNo);
        if (o == null || !o.device.equals(deviceCode)) return error("订单不存在");
        if (!o.paid) return new JSONObject().put("ok", true).put("status", "pending");
        return new JSONObject().put("ok", true).put("status", "paid")
                .put("license_expiry", format("yyyy-MM-dd HH:mm:ss", o.expiry))
                .put("days", o.pkg.optInt("days"))
                .put("activation_code", devices.get(o.device).activationCode);
    }

    private String randomCode(int len) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static JSONObject error(String msg) {
        try {
            return new JSONObject().put("ok", false).put("error", msg);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String format(String pattern, long ms) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms));
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return q;
    }
}
