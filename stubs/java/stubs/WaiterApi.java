/*
 * Stand-in for the restaurant's waiter API (https://waiter-api.example/api/native/waiter), which
 * can't be had here. It serves the calls that MainActivity makes, over HTTPS on 127.0.0.1:443,
 * from the state in stubs/waiter-api.json, which it holds in memory while it runs.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WaiterApi {
    private static final String BASE = "/api/native/waiter";
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("d MMM, h:mm a", Locale.ENGLISH).withZone(ZoneId.systemDefault());
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;
    private static WaiterApi api;

    private final long started = now();
    private final JSONObject restaurant;
    private final JSONArray waiters;
    private final JSONArray tables;
    private final JSONArray menu;
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> calls = new ArrayList<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private int nextOrderId = 1;

    private WaiterApi(JSONObject data) throws JSONException {
        restaurant = data.getJSONObject("restaurant");
        waiters = data.getJSONArray("waiters");
        tables = data.getJSONArray("tables");
        menu = data.getJSONArray("menu");
        for (int i = 0; i < tables.length(); i++) {
            tables.getJSONObject(i).put("expires_at", time(started + 900));
        }
        JSONArray o = data.getJSONArray("orders");
        for (int i = 0; i < o.length(); i++) {
            JSONObject order = o.getJSONObject(i);
            order.put("placed", started + order.getLong("placed"));
            order.put("ready_at", order.has("ready_at") ? started + order.getLong("ready_at") : order.getLong("placed"));
            nextOrderId = Math.max(nextOrderId, Integer.parseInt(order.getString("id")) + 1);
            orders.add(order);
        }
        JSONArray c = data.getJSONArray("calls");
        for (int i = 0; i < c.length(); i++) {
            JSONObject call = c.getJSONObject(i);
            call.put("at", started + call.getLong("at"));
            calls.add(call);
        }
    }

    /** Loads the data file afresh, and starts serving it on first use. */
    public static synchronized void start() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8);
        api = new WaiterApi(new JSONObject(data));
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE, WaiterApi::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (WaiterApi.class) {
                out = api.route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(BASE.length()),
                        exchange.getRequestURI().getRawQuery(), body, auth == null ? "" : auth.replaceFirst("^Bearer ", ""));
            }
        } catch (ApiError e) {
            status = e.status;
            out = message(e.getMessage());
        } catch (Exception e) {
            status = 400;
            out = message("Bad request: " + e.getMessage());
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject route(String method, String path, String query, JSONObject body, String token) throws Exception {
        if (method.equals("POST") && path.equals("/login")) {
            return login(body);
        }
        JSONObject waiter = sessions.get(token);
        if (waiter == null) {
            throw new ApiError(401, "Your session has expired. Please sign in again.");
        }
        String[] p = path.split("/");
        String route = method + " " + p[1] + (p.length > 3 ? "/" + p[3] : "");
        String id = p.length > 2 ? p[2] : "";
        switch (route) {
            case "GET tables": return tableList(waiter);
            case "POST tables/otp": return newOtp(table(id));
            case "POST tables/clear": return clear(table(id));
            case "GET tables/orders": return orderList(table(id), "captain");
            case "GET tables/customer-orders": return orderList(table(id), "customer");
            case "GET events": return events(Long.parseLong(query.replaceFirst("^since=", "")));
            case "POST calls/resolve": return resolve(id);
            case "GET ready-orders": return readyOrders();
            case "POST orders/served": return served(order(id));
            case "GET orders": return new JSONObject().put("order", full(order(id)));
            case "GET captain-order": return menuFor(tableByQr(id));
            case "POST captain-order/orders": return place(tableByQr(id), body);
            case "POST logout":
                sessions.remove(token);
                return new JSONObject();
            default: throw new ApiError(404, "Not found.");
        }
    }

    private JSONObject login(JSONObject body) throws Exception {
        String slug = body.optString("tenant_slug"), username = body.optString("username"), otp = body.optString("otp");
        for (int i = 0; i < waiters.length(); i++) {
            JSONObject w = waiters.getJSONObject(i);
            if (slug.equalsIgnoreCase(restaurant.getString("slug")) && w.getString("username").equalsIgnoreCase(username)
                    && w.getString("otp").equals(otp)) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, w);
                return new JSONObject().put("token", token).put("tenant", tenant(null))
                        .put("waiter", new JSONObject().put("name", w.getString("name")));
            }
        }
        throw new ApiError(401, "The restaurant code, username or OTP is not valid.");
    }

    private JSONObject tenant(JSONObject waiter) throws JSONException {
        JSONObject t = new JSONObject().put("slug", restaurant.getString("slug")).put("name", restaurant.getString("name"));
        return waiter == null ? t : t.put("waiter", waiter.getString("name"));
    }

    private JSONObject tableList(JSONObject waiter) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < tables.length(); i++) {
            list.put(tableJson(tables.getJSONObject(i)));
        }
        return new JSONObject().put("tenant", tenant(waiter)).put("restaurant", restaurant).put("tables", list);
    }

    /** The table as the app sees it: its state follows from its orders. */
    private JSONObject tableJson(JSONObject t) throws Exception {
        JSONObject out = new JSONObject(t.toString());
        out.remove("qr_token");
        out.remove("reserved");
        int customer = 0, captain = 0;
        boolean served = true, paid = true;
        for (JSONObject o : ordersOf(t)) {
            if (o.getString("source").equals("customer")) {
                customer++;
            } else {
                captain++;
            }
            served &= o.getString("status").equals("served");
            paid &= o.getString("payment_status").equals("paid");
        }
        boolean busy = customer + captain > 0;
        out.put("status", busy ? "occupied" : t.optBoolean("reserved") ? "reserved" : "available");
        return out.put("customer_qr_order_count", customer).put("captain_order_count", captain)
                .put("all_orders_served", busy && served).put("all_payments_paid", busy && paid)
                .put("can_clear_table", busy && served && paid);
    }

    private JSONObject newOtp(JSONObject t) throws JSONException {
        t.put("otp", String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000))).put("expires_at", time(now() + 900));
        return new JSONObject();
    }

    private JSONObject clear(JSONObject t) throws Exception {
        JSONObject state = tableJson(t);
        if (!state.getBoolean("can_clear_table")) {
            throw new ApiError(409, state.getInt("customer_qr_order_count") + state.getInt("captain_order_count") == 0
                    ? t.getString("name") + " has no orders to clear."
                    : "Every order on " + t.getString("name") + " must be served and paid before it is cleared.");
        }
        orders.removeAll(ordersOf(t));
        t.put("reserved", false);
        return message(t.getString("name") + " is clear and ready for the next guests.");
    }

    private JSONObject orderList(JSONObject t, String source) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject o : ordersOf(t)) {
            if (o.getString("source").equals(source)) {
                JSONObject order = full(o);
                if (source.equals("captain")) {
                    order.remove("items");
                }
                list.put(order);
            }
        }
        return new JSONObject().put("orders", list);
    }

    private JSONObject events(long since) throws Exception {
        JSONArray ready = new JSONArray(), pending = new JSONArray();
        int readyCount = 0;
        for (JSONObject o : orders) {
            if (isReady(o)) {
                readyCount++;
                if (o.getLong("ready_at") > since) {
                    ready.put(full(o));
                }
            }
        }
        for (JSONObject c : calls) {
            if (c.getLong("at") > since && c.getLong("at") <= now()) {
                JSONObject t = table(c.getString("table"));
                pending.put(new JSONObject().put("id", c.getString("id")).put("table", t.getString("name"))
                        .put("table_code", t.getString("code")).put("message", c.getString("message"))
                        .put("called_at", time(c.getLong("at"))));
            }
        }
        return new JSONObject().put("server_time", now()).put("ready_orders", ready).put("service_calls", pending)
                .put("ready_order_count", readyCount);
    }

    private JSONObject resolve(String id) throws Exception {
        for (JSONObject c : calls) {
            if (c.getString("id").equals(id) && c.getLong("at") <= now()) {
                calls.remove(c);
                return new JSONObject();
            }
        }
        throw new ApiError(404, "That service call is already resolved.");
    }

    private JSONObject readyOrders() throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject o : orders) {
            if (isReady(o)) {
                list.put(full(o));
            }
        }
        return new JSONObject().put("orders", list);
    }

    private JSONObject served(JSONObject o) throws Exception {
        if (!isReady(o)) {
            throw new ApiError(409, "Order INV-" + o.getString("id") + " is not ready to serve.");
        }
        o.put("status", "served");
        return new JSONObject();
    }

    private JSONObject menuFor(JSONObject t) throws Exception {
        return new JSONObject().put("table", tableJson(t)).put("items", menu).put("restaurant", restaurant);
    }

    private JSONObject place(JSONObject t, JSONObject body) throws Exception {
        JSONArray lines = body.optJSONArray("line_items");
        if (lines == null || lines.length() == 0) {
            throw new ApiError(422, "Add at least one item to the order.");
        }
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject item = menuItem(line.optString("id"));
            if (line.optInt("qty") < 1 || item == null
                    || line.optString("portion").equals("Half") && !item.has("half_price")) {
                throw new ApiError(422, "Line " + (i + 1) + " is not on the menu.");
            }
        }
        String name = body.optString("customer_name").trim();
        JSONObject order = new JSONObject().put("id", String.valueOf(nextOrderId++)).put("table", t.getString("id"))
                .put("source", "captain").put("customer", name.isEmpty() ? "Captain Order" : name)
                .put("phone", body.optString("customer_phone")).put("status", "ordered").put("payment_status", "pending")
                .put("placed", now()).put("ready_at", now()).put("items", lines);
        orders.add(order);
        return full(order);
    }

    /** An order with its lines priced from the menu and GST from the item's, table's or restaurant's rate. */
    private JSONObject full(JSONObject o) throws Exception {
        JSONObject t = table(o.getString("table"));
        JSONArray lines = o.getJSONArray("items"), items = new JSONArray();
        double subtotal = 0, gst = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i), item = menuItem(line.getString("id"));
            String portion = line.optString("portion", "Full");
            double price = portion.equals("Half") ? item.getDouble("half_price") : item.getDouble("price");
            int qty = line.getInt("qty");
            subtotal += price * qty;
            gst += price * qty * item.optDouble("gst_rate", t.optDouble("gst_rate", restaurant.optDouble("gst_rate", 0))) / 100;
            items.put(new JSONObject().put("name", item.getString("name")).put("portion", portion).put("qty", qty).put("price", price));
        }
        double half = round(gst / 2), percent = subtotal > 0 ? round(half * 100 / subtotal) : 0;
        return new JSONObject().put("id", o.getString("id")).put("invoice_no", "INV-" + o.getString("id"))
                .put("status", o.getString("status")).put("payment_status", o.getString("payment_status"))
                .put("customer", o.getString("customer")).put("created_at", time(o.getLong("placed")))
                .put("table", t.getString("name")).put("items", items).put("subtotal", subtotal)
                .put("cgst_percent", percent).put("sgst_percent", percent).put("cgst_amount", half).put("sgst_amount", half)
                .put("tax", 2 * half).put("total", round(subtotal + 2 * half));
    }

    private boolean isReady(JSONObject o) throws JSONException {
        return o.getString("status").equals("ready") && o.getLong("ready_at") <= now();
    }

    private List<JSONObject> ordersOf(JSONObject t) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : orders) {
            if (o.getString("table").equals(t.getString("id"))) {
                list.add(o);
            }
        }
        return list;
    }

    private JSONObject table(String id) throws Exception {
        return find(tables, "id", id, "That table was not found.");
    }

    private JSONObject tableByQr(String token) throws Exception {
        return find(tables, "qr_token", token, "This table QR is not active.");
    }

    private JSONObject order(String id) throws Exception {
        return find(new JSONArray(orders), "id", id, "That order was not found.");
    }

    private JSONObject menuItem(String id) throws JSONException {
        for (int i = 0; i < menu.length(); i++) {
            if (menu.getJSONObject(i).getString("id").equals(id)) {
                return menu.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray list, String key, String value, String missing) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        throw new ApiError(404, missing);
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String time(long epochSeconds) {
        return TIME.format(Instant.ofEpochSecond(epochSeconds));
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
