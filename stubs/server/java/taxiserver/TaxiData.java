/*
 * Stand-in for the real taxi dispatch server (which dispatches cars to drivers and can't be had
 * here): the stand-in's state (clients, organisations, tariffs, streets, cars, cards, orders),
 * seeded from taxiserver/data.txt on the class path, and the street geometry it answers with.
 */
package taxiserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Houses here lie evenly along one straight segment per street rather than on real street
 * geometry. With first 1, last 101 and house 51, housePoint gives t = 0.5, the segment's midpoint.
 * When first equals last, every house sits at the first end.
 */
final class TaxiData {

    static final class Org {
        String uuid, login, password, name, fio;
    }

    static final class Client {
        String uuid, phone, f = "", i = "", email = "", comment = "", bonus = "0", orgUuid = "", token = "";
    }

    static final class PayType {
        String sysName, name;
        boolean orgOnly;
    }

    static final class Equip {
        String id, name;
        double money;
    }

    static final class Tariff {
        String uuid, name, comment;
        double base, perKm, minPrice;
        final List<PayType> pays = new ArrayList<>();
        final List<Equip> equips = new ArrayList<>();
    }

    /** A street as a straight line from house first to house last. */
    static final class Street {
        String name;
        double lat1, lon1, lat2, lon2;
        int first, last;

        double[] housePoint(int house) {
            double t = last == first ? 0 : (house - first) / (double) (last - first);
            return new double[]{lat1 + t * (lat2 - lat1), lon1 + t * (lon2 - lon1)};
        }
    }

    static final class Car {
        String uuid, driver, phone, model, colour, plate;
        double lat, lon;
        boolean busy;
    }

    static final class Card {
        String uuid, client, type, txt;
    }

    static final class Addr {
        String country = "", city = "", street = "", house = "", porch = "", comment = "";
        double lat, lon;

        String text() {
            return house.isEmpty() ? street : street + ", " + house;
        }
    }

    static final class Order {
        String uuid, num, localId = "", client, status = "Published", booking = "", tariff, typePay = "cash", cardId = "";
        String otherName = "", otherPhone = "", feedback = "", rating = "";
        Addr from = new Addr(), to = new Addr();
        List<String> equips = new ArrayList<>();
        double money, km;
        int minutes, wait = -1;
        boolean beforeClose, confirmed;
        Car car;
    }

    String town = "", country = "", countryCode = "", region = "";
    final List<Org> orgs = new ArrayList<>();
    final List<Client> clients = new ArrayList<>();
    final List<Tariff> tariffs = new ArrayList<>();
    final List<Street> streets = new ArrayList<>();
    final List<Car> cars = new ArrayList<>();
    final List<Card> cards = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    /** Completed trips from the data file, turned into orders once streets and cars are known. */
    private final List<String[]> doneLines = new ArrayList<>();

    static TaxiData load() throws IOException {
        TaxiData d = new TaxiData();
        try (InputStream in = TaxiData.class.getResourceAsStream("/taxiserver/data.txt")) {
            if (in == null) throw new IOException("taxiserver/data.txt is not on the class path");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                d.add(line.split("\\|", -1));
            }
        }
        for (String[] f : d.doneLines) d.addDone(f);
        return d;
    }

    private void add(String[] f) {
        switch (f[0]) {
            case "town":
                town = f[1]; region = f[2]; country = f[3]; countryCode = f[4];
                break;
            case "org": {
                Org o = new Org();
                o.uuid = f[1]; o.login = f[2]; o.password = f[3]; o.name = f[4]; o.fio = f[5];
                orgs.add(o);
                break;
            }
            case "client": {
                Client c = new Client();
                c.uuid = f[1]; c.phone = f[2]; c.f = f[3]; c.i = f[4]; c.email = f[5]; c.comment = f[6];
                c.bonus = f[7]; c.orgUuid = f[8];
                clients.add(c);
                break;
            }
            case "tariff": {
                Tariff t = new Tariff();
                t.uuid = f[1]; t.name = f[2]; t.comment = f[3];
                t.base = Double.parseDouble(f[4]); t.perKm = Double.parseDouble(f[5]); t.minPrice = Double.parseDouble(f[6]);
                tariffs.add(t);
                break;
            }
            case "pay": {
                PayType p = new PayType();
                p.sysName = f[2]; p.name = f[3]; p.orgOnly = f.length > 4 && f[4].equals("org");
                tariff(f[1]).pays.add(p);
                break;
            }
            case "equip": {
                Equip e = new Equip();
                e.id = f[2]; e.name = f[3]; e.money = Double.parseDouble(f[4]);
                tariff(f[1]).equips.add(e);
                break;
            }
            case "street": {
                Street s = new Street();
                s.name = f[1];
                s.lat1 = Double.parseDouble(f[2]); s.lon1 = Double.parseDouble(f[3]);
                s.lat2 = Double.parseDouble(f[4]); s.lon2 = Double.parseDouble(f[5]);
                s.first = Integer.parseInt(f[6]); s.last = Integer.parseInt(f[7]);
                streets.add(s);
                break;
            }
            case "car": {
                Car c = new Car();
                c.uuid = f[1]; c.driver = f[2]; c.phone = f[3]; c.model = f[4]; c.colour = f[5]; c.plate = f[6];
                c.lat = Double.parseDouble(f[7]); c.lon = Double.parseDouble(f[8]);
                cars.add(c);
                break;
            }
            case "card": {
                Card c = new Card();
                c.client = f[1]; c.uuid = f[2]; c.type = f[3]; c.txt = f[4];
                cards.add(c);
                break;
            }
            case "done":
                doneLines.add(f);
                break;
            default:
                throw new IllegalArgumentException("taxiserver/data.txt: unknown line " + String.join("|", f));
        }
    }

    /** done|order uuid|num|client|from street|house|to street|house|tariff|pay|car|booking|rating */
    private void addDone(String[] f) {
        Order o = new Order();
        o.uuid = f[1]; o.num = f[2]; o.client = f[3];
        o.from = address(f[4], f[5]);
        o.to = address(f[6], f[7]);
        o.tariff = f[8]; o.typePay = f[9]; o.car = car(f[10]); o.booking = f[11]; o.rating = f[12];
        o.status = "Completed";
        price(o);
        orders.add(o);
    }

    /** Works out km (by road, taken as 1.3 times the straight line), minutes at 30 km/h and money. */
    void price(Order o) {
        Tariff t = tariff(o.tariff);
        // Distance and time follow a fixed rule rather than a route. A straight 10 km becomes 13
        // km, and round(13 × 2) gives 26 minutes. A destination latitude of 0 counts as no
        // destination: 0 km, so the price is the larger of the tariff's minimum and base.
        o.km = o.to.lat == 0 ? 0 : 1.3 * km(o.from.lat, o.from.lon, o.to.lat, o.to.lon);
        o.minutes = (int) Math.round(o.km * 2);
        double money = Math.max(t.minPrice, t.base + t.perKm * o.km);
        for (Equip e : t.equips) if (o.equips.contains(e.id)) money += e.money;
        o.money = Math.round(money);
    }

    Tariff tariff(String uuid) {
        for (Tariff t : tariffs) if (t.uuid.equals(uuid)) return t;
        return tariffs.get(0);
    }

    Car car(String uuid) {
        for (Car c : cars) if (c.uuid.equals(uuid)) return c;
        return null;
    }

    Client client(String uuid) {
        if (uuid == null || uuid.isEmpty()) return null;
        for (Client c : clients) if (c.uuid.equals(uuid)) return c;
        return null;
    }

    Client clientByPhone(String phone) {
        for (Client c : clients) if (digits(c.phone).equals(digits(phone))) return c;
        return null;
    }

    Org org(String uuid) {
        for (Org o : orgs) if (o.uuid.equals(uuid)) return o;
        return null;
    }

    Order order(String uuid) {
        if (uuid == null) return null;
        for (Order o : orders) if (o.uuid.equals(uuid)) return o;
        return null;
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** The street whose name matches best: equal, then contained either way (case ignored). */
    Street street(String name) {
        if (name == null) return null;
        String n = name.trim().toLowerCase();
        if (n.isEmpty()) return null;
        for (Street s : streets) if (s.name.equalsIgnoreCase(n)) return s;
        for (Street s : streets) if (s.name.toLowerCase().contains(n) || n.contains(s.name.toLowerCase())) return s;
        return null;
    }

    /** A street and house as an address of the town, at the house's point (the street's middle without one). */
    Addr address(String streetName, String house) {
        Addr a = new Addr();
        Street s = street(streetName);
        a.country = country; a.city = town; a.street = s == null ? streetName : s.name; a.house = house;
        if (s != null) {
            int h = houseNumber(house);
            double[] p = h >= s.first && h <= s.last ? s.housePoint(h) : s.housePoint((s.first + s.last) / 2);
            a.lat = p[0]; a.lon = p[1];
        }
        return a;
    }

    /** The leading digits of a house number ("12а" is 12), or -1. */
    static int houseNumber(String house) {
        String d = house == null ? "" : house.trim().replaceAll("^([0-9]+).*$", "$1");
        return d.matches("[0-9]+") ? Integer.parseInt(d) : -1;
    }

    /** The street and house nearest a point: {street, house}. */
    Object[] nearestHouse(double lat, double lon) {
        Street best = null;
        double bestD = Double.MAX_VALUE, bestT = 0;
        double k = Math.cos(Math.toRadians(lat));
        for (Street s : streets) {
            double dx = (s.lon2 - s.lon1) * k, dy = s.lat2 - s.lat1;
            double px = (lon - s.lon1) * k, py = lat - s.lat1;
            double t = Math.max(0, Math.min(1, (px * dx + py * dy) / (dx * dx + dy * dy)));
            double ex = px - t * dx, ey = py - t * dy, d = ex * ex + ey * ey;
            if (d < bestD) {
                bestD = d; best = s; bestT = t;
            }
        }
        return new Object[]{best, (int) Math.round(best.first + bestT * (best.last - best.first))};
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
