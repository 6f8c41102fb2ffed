/*
 * Stand-in for the real taxi dispatch server (which dispatches cars to drivers and can't be had
 * here). It listens on loopback only and answers the commands the app sends to
 * siteApiUrl + "/api_m/COMMAND/" from its own small state, seeded from taxiserver/data.txt, in the
 * shapes the app's handlers read. A test or the start example (same JVM) drives it through the
 * control methods below; the same is offered over HTTP under /stub/. Run alone:
 *   java -cp <test-classes> taxiserver.TaxiServer 8080
 */
package taxiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import taxiserver.TaxiData.Addr;
import taxiserver.TaxiData.Card;
import taxiserver.TaxiData.Car;
import taxiserver.TaxiData.Client;
import taxiserver.TaxiData.Order;
import taxiserver.TaxiData.Street;
import taxiserver.TaxiData.Tariff;

import static taxiserver.Text.obj;

public final class TaxiServer {

    /** The order statuses, as the app's CarGoesToPassenger and OrderPoller know them. */
    public static final List<String> STATUSES = Arrays.asList("Published", "CarOnTheWayToPassenger",
            "CabWaitingForPassenger", "PassengerInCab", "Completed", "CanceledByUser", "CanceledByTaxistation", "Expired");
    private static final List<String> ACTIVE = STATUSES.subList(0, 4);

    private final HttpServer http;
    private final ExecutorService pool;
    private final TaxiData data;
    private final Random random = new Random();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();
    /** UUID_Tmp to {phone, name, pin} of a phone waiting for its PIN. */
    private final Map<String, String[]> pending = new HashMap<>();
    /** Phone digits to the last PIN "sent" there by SMS. */
    private final Map<String, String> pins = new HashMap<>();
    private String lastOrderUuid = "";
    private int nextNum = 2001;
    private String historyLacks = "";

    private TaxiServer(int port) throws IOException {
        data = TaxiData.load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "taxiserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    // ---- control API (stand-in only) ----

    /** Starts a server with fresh state on 127.0.0.1; port 0 takes any free port. */
    public static TaxiServer start(int port) throws IOException {
        TaxiServer s = new TaxiServer(port);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", what AppConfig.siteApiUrl is set to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The PIN last "sent by SMS" to this phone (any formatting), or null. It is the whole SMS text. */
    public synchronized String lastPin(String phone) {
        return pins.get(TaxiData.digits(phone));
    }

    /** The uuid of the last order AddNewOrder took, or "". */
    public synchronized String lastOrderUuid() {
        return lastOrderUuid;
    }

    /** The order's status, or null for an unknown order. */
    public synchronized String orderStatus(String orderUuid) {
        Order o = data.order(orderUuid);
        return o == null ? null : o.status;
    }

    /**
     * Moves an order as a dispatcher would: from CarOnTheWayToPassenger on it has the free car
     * nearest the pickup (driver, car, plate, colour, phone, position, wait minutes); the car
     * waits at the pickup, ends at the destination on Completed and is free again on Completed,
     * CanceledByUser, CanceledByTaxistation and Expired.
     */
    public synchronized void setOrderStatus(String orderUuid, String status) {
        Order o = data.order(orderUuid);
        if (o == null) throw new IllegalArgumentException("unknown order " + orderUuid);
        if (!STATUSES.contains(status)) throw new IllegalArgumentException("unknown status " + status);
        o.status = status;
        o.wait = -1;
        if (status.equals("Published")) {
            free(o);
            return;
        }
        if (STATUSES.indexOf(status) <= 4 && o.car == null) assignCar(o);
        if (status.equals("CarOnTheWayToPassenger"))
            o.wait = Math.max(2, (int) Math.round(TaxiData.km(o.car.lat, o.car.lon, o.from.lat, o.from.lon) * 2) + 1);
        if (status.equals("CabWaitingForPassenger") || status.equals("PassengerInCab")) {
            o.car.lat = o.from.lat;
            o.car.lon = o.from.lon;
        }
        if (status.equals("Completed") && o.to.lat != 0) {
            o.car.lat = o.to.lat;
            o.car.lon = o.to.lon;
        }
        if (!ACTIVE.contains(status)) free(o);
    }

    /** Sets ChkOrder's beforecloseorder (1: the trip is over and the order waits to be closed and paid). */
    public synchronized void setBeforeClose(String orderUuid, boolean on) {
        Order o = data.order(orderUuid);
        if (o == null) throw new IllegalArgumentException("unknown order " + orderUuid);
        o.beforeClose = on;
    }

    /** The commands received, in order (ChkOrder, FindNearStreet and GetPhotoDriver included). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The parameters (form and query) of the last request of a command, or null. */
    public synchronized Map<String, String> lastParams(String command) {
        Map<String, String> p = lastParams.get(command);
        return p == null ? null : new LinkedHashMap<>(p);
    }

    /** Leaves this field out of the last record of the history replies, as a server may ("" for none). */
    public synchronized void leaveOutOfHistory(String field) {
        historyLacks = field;
    }

    public synchronized void clearRequests() {
        requests.clear();
        lastParams.clear();
    }

    public static void main(String[] args) throws Exception {
        TaxiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in taxi server: " + s.baseUrl() + " (siteApiUrl; commands under /api_m/, control under /stub/)");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(Object v) {
        return new Reply(200, "application/json; charset=utf-8", Text.json(v).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> p = new LinkedHashMap<>();
            Text.parseForm(ex.getRequestURI().getRawQuery(), p);
            Text.parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api_m/")) {
                String command = path.substring(7).replace("/", "");
                synchronized (this) {
                    requests.add(command);
                    lastParams.put(command, p);
                    r = api(command, p);
                }
            } else if (path.startsWith("/stub/")) {
                r = stub(path.substring(6).replace("/", ""), p);
            } else {
                r = text(404, "not found");
            }
        } catch (RuntimeException e) {
            r = text(400, String.valueOf(e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private Reply stub(String what, Map<String, String> p) {
        String order = p.getOrDefault("order", "");
        if (order.isEmpty() || order.equals("last")) order = lastOrderUuid();
        switch (what) {
            case "pin":
                String pin = lastPin(p.getOrDefault("phone", ""));
                return pin == null ? text(404, "no pin for this phone") : text(200, pin);
            case "status":
                setOrderStatus(order, p.getOrDefault("status", ""));
                return text(200, "ok " + order + " " + orderStatus(order));
            case "beforeclose":
                setBeforeClose(order, !p.getOrDefault("on", "1").equals("0"));
                return text(200, "ok");
            case "requests":
                return text(200, String.join("\n", requests()));
            case "params":
                return json(lastParams(p.getOrDefault("command", "")));
            case "order":
                synchronized (this) {
                    Order o = data.order(order);
                    return o == null ? text(404, "no such order") : json(orderFields(o, ""));
                }
            case "pay":
                synchronized (this) {
                    Order o = data.order(order);
                    String html = "<html><body><h3>Оплата заказа №" + (o == null ? "?" : o.num) + "</h3><p>"
                            + (o == null ? "" : money(o.money) + " руб.") + " (стенд: платёж не проводится)</p></body></html>";
                    // This page shows only the order number and sum. No payment is made, and
                    // nothing on the order changes.
                    return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                }
            default:
                return text(404, "unknown stub call");
        }
    }

    // ---- the app's commands ----

    private static String arg(Map<String, String> p, int i) {
        String v = p.get("P" + i);
        return v == null || v.equals("null") ? "" : v;
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, Object> res(String result, String errTxt, Object... more) {
        Map<String, Object> m = obj("result", result, "err_txt", errTxt);
        m.putAll(obj(more));
        return m;
    }

    private Reply api(String command, Map<String, String> p) {
        Client client = data.client(p.get("UUID_Client"));
        switch (command) {
            case "ActivateClientPhone": {
                String phone = arg(p, 1);
                if (TaxiData.digits(phone).length() < 10)
                    return json(res("err_phone", "Неверный номер телефона", "UUID_Tmp", ""));
                String tmp = UUID.randomUUID().toString();
                // No SMS goes out here, even though the reply says one did. The zero-padded
                // four-digit PIN, 0000 to 9999, is only kept in pins, where lastPin and /stub/pin
                // read it back.
                String pin = String.format("%04d", random.nextInt(10000));
                pending.put(tmp, new String[]{phone, arg(p, 2), pin});
                pins.put(TaxiData.digits(phone), pin);
                return json(res("done", "Код отправлен в SMS на номер " + phone, "UUID_Tmp", tmp));
            }
            case "ActivateClientPIN": {
                String[] w = pending.get(p.getOrDefault("UUID_Tmp", ""));
                if (w == null || !w[2].equals(arg(p, 1).trim()))
                    return json(res("err_pin", "Неверный код", "uuid", ""));
                pending.remove(p.get("UUID_Tmp"));
                Client c = data.clientByPhone(w[0]);
                if (c == null) {
                    c = new Client();
                    c.uuid = UUID.randomUUID().toString();
                    c.phone = w[0];
                    c.i = w[1];
                    data.clients.add(c);
                }
                return json(res("done", "Телефон подтверждён", "uuid", c.uuid));
            }
            case "AuthOrgClient": {
                for (TaxiData.Org o : data.orgs) {
                    if (o.login.equals(arg(p, 1)) && o.password.equals(arg(p, 2))) {
                        if (client == null) {
                            client = new Client();
                            client.uuid = UUID.randomUUID().toString();
                            client.phone = "";
                            data.clients.add(client);
                        }
                        client.orgUuid = o.uuid;
                        return json(res("done", "Вы вошли как клиент организации " + o.name,
                                "fio", o.fio, "org_name", o.name, "uuid_org", o.uuid, "uuid", client.uuid));
                    }
                }
                return json(res("err", "Неверный логин или пароль", "fio", "", "org_name", "", "uuid_org", "", "uuid", ""));
            }
            case "ExitAuth":
                if (client != null) client.orgUuid = "";
                return json(res("done", "Вы вышли из организации", "fio", "", "org_name", "", "uuid_org", ""));
            case "GetMyInfoN1":
                return new Reply(200, "text/xml; charset=utf-8", myInfoXml(client).getBytes(StandardCharsets.UTF_8));
            case "GetMyInfo": {
                TaxiData.Org org = client == null ? null : data.org(client.orgUuid);
                Client c = client == null ? new Client() : client;
                return json(res(client == null ? "err_client_not_find" : "done", client == null ? "Клиент не найден" : "",
                        "uuid_org", org == null ? "" : org.uuid, "org_name", org == null ? "" : org.name,
                        "i", c.i, "f", c.f, "email", c.email, "phone", c.phone == null ? "" : c.phone,
                        "comment", c.comment, "bonus", c.bonus));
            }
            case "FindAdrN1":
                return json(findStreets(arg(p, 1)));
            case "AdrToGeoPoint": {
                Street s = data.street(arg(p, 3));
                if (s == null) return json(obj("results", new ArrayList<>(), "status", "ZERO_RESULTS"));
                int h = TaxiData.houseNumber(arg(p, 4));
                boolean house = h >= s.first && h <= s.last;
                double[] pt = s.housePoint(house ? h : (s.first + s.last) / 2);
                return json(geocode(s, house ? arg(p, 4).trim() : null, pt[0], pt[1]));
            }
            case "FindNearStreet": {
                String[] ll = p.getOrDefault("latlng", "").split(",");
                if (ll.length != 2) return json(obj("results", new ArrayList<>(), "status", "INVALID_REQUEST"));
                Object[] near = data.nearestHouse(num(ll[0]), num(ll[1]));
                Street s = (Street) near[0];
                double[] pt = s.housePoint((Integer) near[1]);
                // as a geocoder does: most specific first, the house, then its street
                List<Object> results = new ArrayList<>((List<?>) geocode(s, String.valueOf(near[1]), pt[0], pt[1]).get("results"));
                results.addAll((List<?>) geocode(s, null, pt[0], pt[1]).get("results"));
                return json(obj("results", results, "status", "OK"));
            }
            case "PreCalcOrder":
            case "AddNewOrder": {
                if (client == null)
                    return json(res("err_client_not_find", "Подтвердите номер телефона", "uuid", ""));
                Order o = readOrder(p);
                if (o.from.street.isEmpty() || o.from.lat == 0)
                    return json(res("err_param", "Укажите адрес подачи", "uuid", ""));
                data.price(o);
                if (command.equals("PreCalcOrder"))
                    return json(res("done", "", "uuid", "", "money_o", money(o.money), "time", "" + o.minutes,
                            "dist", String.format(Locale.US, "%.1f", o.km)));
                o.uuid = UUID.randomUUID().toString();
                o.num = "" + nextNum++;
                o.client = client.uuid;
                data.orders.add(o);
                lastOrderUuid = o.uuid;
                return json(res("done", "Заказ №" + o.num + " принят", "uuid", o.uuid));
            }
            case "ChkOrder": {
                Matcher m = Pattern.compile("<UUID>(.*?)</UUID>").matcher(p.getOrDefault("XMLOrder", ""));
                Order o = m.find() ? data.order(m.group(1)) : null;
                return json(o == null ? res("err_not_find", "Заказ не найден") : checkFields(o));
            }
            case "GetOrder": {
                Order o = data.order(arg(p, 1));
                return json(o == null ? res("err_not_find", "Заказ не найден") : orderFields(o, ""));
            }
            case "UpdateRequest": {
                Order o = data.order(arg(p, 2));
                if (o == null) return json(res("err_not_find", "Заказ не найден"));
                if (!arg(p, 1).equals("type_pay")) return json(res("err", "Это поле заказа не меняется"));
                o.typePay = arg(p, 3);
                o.cardId = arg(p, 4);
                return json(orderFields(o, "Способ оплаты изменён"));
            }
            case "ConfOrder": {
                Order o = data.order(arg(p, 1));
                if (o == null) return json(res("err_not_find", "Заказ не найден"));
                o.confirmed = true;
                return json(res("done", "Водитель знает, что вы выходите"));
            }
            case "CancelOrder": {
                Order o = data.order(arg(p, 1));
                if (o == null) return json(res("err_not_find", "Заказ не найден"));
                if (!ACTIVE.contains(o.status)) return json(res("err", "Заказ уже закрыт"));
                setOrderStatus(o.uuid, "CanceledByUser");
                return json(res("done", "Заказ отменён"));
            }
            case "FeedBackOrder": {
                Order o = data.order(arg(p, 1));
                if (o == null) return json(res("err_not_find", "Заказ не найден"));
                o.rating = arg(p, 2);
                o.feedback = arg(p, 3);
                return json(res("done", "Спасибо за оценку"));
            }
            case "GetHistoryOrdersN1": {
                List<Object> list = new ArrayList<>();
                for (int i = data.orders.size() - 1; i >= 0; i--) {
                    Order o = data.orders.get(i);
                    if (client != null && o.client.equals(client.uuid) && o.status.equals("Completed")) list.add(historyItem(o));
                }
                // Only the oldest completed order loses the field set by leaveOutOfHistory, since
                // it comes last in this newest-first list.
                if (!list.isEmpty()) ((Map<?, ?>) list.get(list.size() - 1)).remove(historyLacks);
                return json(list);
            }
            case "GetNearCar": {
                double lat = num(arg(p, 1)), lon = num(arg(p, 2));
                List<Object> list = new ArrayList<>();
                for (Car c : data.cars)
                    if (!c.busy && (lat == 0 || TaxiData.km(lat, lon, c.lat, c.lon) < 5))
                        list.add(obj("uuid", c.uuid, "lat", round(c.lat), "lon", round(c.lon)));
                return json(res("done", "", "list_car", list));
            }
            case "ListCreditCard": {
                if (client == null) return json(res("error_client", "Подтвердите номер телефона", "list_card", new ArrayList<>()));
                List<Object> list = new ArrayList<>();
                for (Card c : data.cards)
                    if (c.client.equals(client.uuid)) list.add(obj("uuid", c.uuid, "type", c.type, "txt_info", c.txt));
                return json(res("done", "", "list_card", list));
            }
            case "AddCreditCard": {
                if (client == null) return json(res("error_client", "Подтвердите номер телефона"));
                String n = TaxiData.digits(arg(p, 1));
                if (n.length() != 16 || arg(p, 2).isEmpty() || arg(p, 4).isEmpty())
                    return json(res("err", "Проверьте данные карты"));
                Card c = new Card();
                c.uuid = UUID.randomUUID().toString();
                c.client = client.uuid;
                // The card is checked only for 16 digits and non-empty P2 and P4, and nothing is
                // charged. The type is guessed from the leading digits, testing 220 before 2. Only
                // the last four digits are kept.
                c.type = n.startsWith("220") ? "МИР" : n.startsWith("4") ? "VISA" : n.startsWith("5") || n.startsWith("2") ? "MASTERCARD" : "Карта";
                c.txt = "**** **** **** " + n.substring(12);
                data.cards.add(c);
                return json(res("done", "Карта добавлена", "uuid", c.uuid));
            }
            case "DelCreditCard": {
                if (client == null) return json(res("error_client", "Подтвердите номер телефона"));
                String owner = client.uuid;
                boolean gone = data.cards.removeIf(c -> c.uuid.equals(arg(p, 1)) && c.client.equals(owner));
                return json(gone ? res("done", "Карта удалена") : res("err", "Карта не найдена"));
            }
            case "GetPhotoDriver":
                // The driver photo is a plain 96x96 square whose colour is set by the UUID's hash.
                // Each channel is its base plus at most 0x3f, so it never carries into the next
                // channel.
                return new Reply(200, "image/png", png(0x406080 + (p.getOrDefault("UUID", "").hashCode() & 0x3f3f3f)));
            case "UpdateToken":
                if (client != null) client.token = p.getOrDefault("Token", "");
                return json(res("done", ""));
            // DelivMsg ignores its arguments, and UpdateToken only stores the token. Both always
            // answer done.
            case "DelivMsg":
                return json(res("done", ""));
            default:
                return json(res("err", "unknown command"));
        }
    }

    /** The order the app sends as P1..P30 (MainActivity.sendOrderRequest). */
    private Order readOrder(Map<String, String> p) {
        Order o = new Order();
        o.booking = arg(p, 1);
        for (String id : arg(p, 6).split(";")) if (!id.isEmpty()) o.equips.add(id);
        o.from = addr(p, 8, 9, 10, 11, 12, 13, 14, 15);
        o.to = addr(p, 16, 17, 18, 19, 20, 21, 22, 24);
        o.localId = arg(p, 23);
        if (!arg(p, 25).isEmpty()) o.typePay = arg(p, 25);
        o.cardId = arg(p, 26);
        if (arg(p, 27).equals("0")) {
            o.otherName = arg(p, 28);
            o.otherPhone = arg(p, 29);
        }
        o.tariff = data.tariff(arg(p, 30)).uuid;
        return o;
    }

    private static Addr addr(Map<String, String> p, int country, int city, int street, int house, int porch, int lat, int lon, int comment) {
        Addr a = new Addr();
        a.country = arg(p, country); a.city = arg(p, city); a.street = arg(p, street); a.house = arg(p, house);
        a.porch = arg(p, porch); a.comment = arg(p, comment);
        a.lat = num(arg(p, lat)); a.lon = num(arg(p, lon));
        return a;
    }

    private String myInfoXml(Client c) {
        TaxiData.Org org = c == null ? null : data.org(c.orgUuid);
        String active = "";
        if (c != null)
            for (Order o : data.orders) if (o.client.equals(c.uuid) && ACTIVE.contains(o.status)) active = o.uuid;
        StringBuilder tariffs = new StringBuilder();
        for (Tariff t : data.tariffs) {
            StringBuilder pays = new StringBuilder(), equips = new StringBuilder();
            for (TaxiData.PayType pt : t.pays)
                if (!pt.orgOnly || org != null) pays.append(Text.el("type_pay", "", "name", pt.name, "sys_name", pt.sysName));
            for (TaxiData.Equip e : t.equips)
                equips.append(Text.el("equip", "", "id", e.id, "name", e.name, "money", money(e.money)));
            tariffs.append(Text.el("tariff", Text.textEl("comment", t.comment) + Text.el("type_pays", pays.toString())
                    + Text.el("equips", equips.toString()), "uuid", t.uuid, "name", t.name));
        }
        Client k = c == null ? new Client() : c;
        return Text.el("Response", Text.textEl("f", k.f) + Text.textEl("i", k.i) + Text.textEl("email", k.email)
                + Text.textEl("comment", k.comment) + Text.textEl("phone", k.phone) + Text.textEl("uuid_org", org == null ? "" : org.uuid)
                + Text.textEl("org_name", org == null ? "" : org.name) + Text.textEl("bonus", k.bonus)
                + Text.textEl("order_uuid", active) + Text.el("tariffs", tariffs.toString()), "Command", "GetMyInfo");
    }

    private List<Object> findStreets(String typed) {
        List<Object> list = new ArrayList<>();
        String home = "";
        List<String> words = new ArrayList<>();
        // Street search is a plain substring test. Every typed word must occur in the street name,
        // a token with a positive leading number is taken as the house, and at most 10 streets are
        // listed.
        for (String w : typed.toLowerCase().split("[\\s,]+")) {
            if (w.isEmpty()) continue;
            if (TaxiData.houseNumber(w) > 0) home = w;
            else words.add(w);
        }
        if (words.isEmpty()) return list;
        for (Street s : data.streets) {
            boolean all = true;
            for (String w : words) all &= s.name.toLowerCase().contains(w);
            if (!all || list.size() >= 10) continue;
            int h = TaxiData.houseNumber(home);
            boolean house = h >= s.first && h <= s.last;
            double[] pt = s.housePoint(house ? h : (s.first + s.last) / 2);
            list.add(obj("Street", s.name, "City", data.town, "FullName", s.name + ", " + data.town, "ObjectName", "",
                    "Home", house ? home : "", "lat", coord(pt[0]), "lon", coord(pt[1])));
        }
        return list;
    }

    /** A geocoder's reply: one street_address result (a route one without a house). */
    private Map<String, Object> geocode(Street s, String house, double lat, double lon) {
        List<Object> comps = new ArrayList<>();
        if (house != null) comps.add(obj("long_name", house, "short_name", house, "types", Arrays.asList("street_number")));
        comps.add(obj("long_name", s.name, "short_name", s.name, "types", Arrays.asList("route")));
        comps.add(obj("long_name", data.town, "short_name", data.town, "types", Arrays.asList("locality", "political")));
        comps.add(obj("long_name", data.region, "short_name", data.region, "types", Arrays.asList("administrative_area_level_1", "political")));
        comps.add(obj("long_name", data.country, "short_name", data.countryCode, "types", Arrays.asList("country", "political")));
        String text = s.name + (house == null ? "" : ", " + house) + ", " + data.town + ", " + data.region + ", " + data.country;
        Map<String, Object> result = obj("address_components", comps, "formatted_address", text,
                "geometry", obj("location", obj("lat", round(lat), "lng", round(lon)), "location_type", house == null ? "GEOMETRIC_CENTER" : "ROOFTOP"),
                "types", Arrays.asList(house == null ? "route" : "street_address"));
        return obj("results", Arrays.asList(result), "status", "OK");
    }

    /** GetOrder's and UpdateRequest's reply. */
    private Map<String, Object> orderFields(Order o, String errTxt) {
        List<String> equips = new ArrayList<>();
        for (TaxiData.Equip e : data.tariff(o.tariff).equips) if (o.equips.contains(e.id)) equips.add(e.name);
        return res("done", errTxt, "uuid", o.uuid, "num", o.num, "status", o.status, "booking_time", o.booking,
                "Source_FullName", full(o.from), "Source_ThoroughfareName", o.from.street, "Source_PremiseNumber", o.from.house,
                "Source_PorchNumber", o.from.porch, "Source_Comment", o.from.comment,
                "lat_start", coord(o.from.lat), "lon_start", coord(o.from.lon),
                "Destinations_FullName", full(o.to), "Destinations_ThoroughfareName", o.to.street,
                "Destinations_PremiseNumber", o.to.house, "Destinations_PorchNumber", o.to.porch, "Destinations_Comment", o.to.comment,
                "lat_stop", coord(o.to.lat), "lon_stop", coord(o.to.lon), "tariff", o.tariff, "type_pay", o.typePay,
                "equip_txt", String.join(", ", equips), "money", money(o.money), "phone_dial", o.car == null ? "" : o.car.phone);
    }

    /** ChkOrder's reply (OrderPoller): strings, but beforecloseorder int and beforemoney number. */
    private Map<String, Object> checkFields(Order o) {
        Car c = o.car;
        // urlwebmoney points at this server's own /stub/pay page. It is given only once a car is
        // assigned and the order is paid by card.
        return res("done", "", "status", o.status, "statuscomment", statusComment(o), "extra", money(o.money) + " руб.",
                "lat", c == null ? "" : coord(c.lat), "lon", c == null ? "" : coord(c.lon),
                "beforecloseorder", o.beforeClose ? 1 : 0, "beforemoney", o.money,
                "urlwebmoney", c != null && o.typePay.equals("card") ? baseUrl() + "/stub/pay?order=" + o.uuid : "",
                "puuid", c == null ? "" : c.uuid, "dci", o.feedback, "route", route(o), "numzakaz", o.num,
                "pname", c == null ? "" : c.driver, "tmodel", c == null ? "" : c.model + ", " + c.colour,
                "tmarka", c == null ? "" : c.plate, "phone_dial", c == null ? "" : c.phone,
                "dist", "" + Math.round(o.km), "time", "" + o.wait);
    }

    private Map<String, Object> historyItem(Order o) {
        Car c = o.car;
        String payName = o.typePay;
        for (TaxiData.PayType pt : data.tariff(o.tariff).pays) if (pt.sysName.equals(o.typePay)) payName = pt.name;
        String tp = o.booking;
        try {
            tp = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(o.booking));
        } catch (Exception e) {
            // kept as sent
        }
        return obj("tp", tp, "money", money(o.money) + " руб.", "os", o.rating, "typepay", payName,
                "start", o.from.text(), "stop", o.to.text(), "numzakaz", o.num, "dist", String.format(Locale.US, "%.1f км", o.km),
                "puuid", c == null ? "" : c.uuid, "pname", c == null ? "" : c.driver,
                "tmodel", c == null ? "" : c.model + ", " + c.colour, "tmarka", c == null ? "" : c.plate,
                "tuuid", o.tariff, "route", route(o), "dci", o.feedback);
    }

    private String statusComment(Order o) {
        Car c = o.car;
        String car = c == null ? "" : c.model + " " + c.colour + ", " + c.plate;
        switch (o.status) {
            case "Published": return "Ищем для вас машину";
            case "CarOnTheWayToPassenger": return "К вам едет " + car + ". Водитель " + c.driver;
            case "CabWaitingForPassenger": return "Вас ожидает " + car;
            case "PassengerInCab": return "Приятной поездки!";
            case "Completed": return "Поездка завершена. Стоимость " + money(o.money) + " руб.";
            case "CanceledByUser": return "Заказ отменён";
            case "CanceledByTaxistation": return "Заказ отменён диспетчером";
            default: return "Свободных машин не нашлось, заказ снят";
        }
    }

    private void assignCar(Order o) {
        Car best = null;
        // Free cars win over busy ones, and among equals the car nearer the pickup wins. When
        // every car is busy, the nearest busy one is still taken. With no cars, best stays null
        // and the next line throws.
        for (Car c : data.cars)
            if (best == null || (best.busy && !c.busy) || (best.busy == c.busy
                    && TaxiData.km(c.lat, c.lon, o.from.lat, o.from.lon) < TaxiData.km(best.lat, best.lon, o.from.lat, o.from.lon)))
                best = c;
        o.car = best;
        best.busy = true;
    }

    private void free(Order o) {
        if (o.car != null) o.car.busy = false;
        if (o.status.equals("Published")) o.car = null;
    }

    private static String full(Addr a) {
        if (a.street.isEmpty()) return "";
        return a.text() + (a.porch.isEmpty() ? "" : ", подъезд " + a.porch);
    }

    /** A static map's path: "|lat,lon|lat,lon". */
    private static String route(Order o) {
        if (o.to.lat == 0) return "";
        return "|" + coord(o.from.lat) + "," + coord(o.from.lon) + "|" + coord(o.to.lat) + "," + coord(o.to.lon);
    }

    private static String coord(double v) {
        return String.format(Locale.US, "%.6f", v);
    }

    private static double round(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    private static String money(double v) {
        return v == Math.rint(v) ? "" + (long) v : String.format(Locale.US, "%.2f", v);
    }

    /** A solid-colour 96x96 PNG, the driver's photo. */
    static byte[] png(int rgb) {
        int w = 96;
        byte[] raw = new byte[w * (1 + 3 * w)];
        for (int y = 0; y < w; y++)
            for (int x = 0; x < w; x++) {
                int i = y * (1 + 3 * w) + 1 + 3 * x;
                raw[i] = (byte) (rgb >> 16);
                raw[i + 1] = (byte) (rgb >> 8);
                raw[i + 2] = (byte) rgb;
            }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(raw);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).array());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
