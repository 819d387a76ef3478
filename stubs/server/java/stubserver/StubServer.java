package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stubserver.Data.*;

/**
 * Stand-in for the vehicle-tracking JSON web service the app talks to, written from the app's calls:
 * the main service under POST /kjpda/&lt;method&gt;, the traffic service under
 * POST /traffic/&lt;Method&gt;, address search GET /search?q= and reverse geocoding GET /reverse?lat=&amp;lon=.
 * Listens on 127.0.0.1 only. FCM pushes it would send are kept per device token (takePushes).
 */
public final class StubServer {
    interface H { void run(JsonObject q, JsonObject u, JsonObject d); }

    /** An answer with a VysledekOperace code other than 0, optionally with error lines (Chyby). */
    static final class Fail extends RuntimeException {
        final int code;
        final String[] chyby;

        Fail(int code, String... chyby) {
            super("status " + code, null, false, false);
            this.code = code;
            this.chyby = chyby;
        }
    }

    private static final Set<String> OPEN = Set.of("prihlasituzivatele", "demo", "heslozapomenute", "odhlasit");
    private final Map<String, H> main = new HashMap<>(), traffic = new HashMap<>();
    private final Data db;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json"));
        System.out.println("Stub server on http://127.0.0.1:" + s.getPort() + "/kjpda");
    }

    public static StubServer start(int port) throws IOException { return start(port, Paths.get("stubs/server/seed.json")); }

    public static StubServer start(int port, Path seed) throws IOException { return new StubServer(port, new Data(seed)); }

    private StubServer(int port, Data db) throws IOException {
        this.db = db;
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The push data messages kept for an FCM token since the last call, oldest first; the list is emptied. */
    public synchronized List<Map<String, String>> takePushes(String token) {
        List<Map<String, String>> r = db.pushes.remove(token);
        return r == null ? new ArrayList<>() : r;
    }

    /** The photos uploaded for a vehicle (nahrajfoto), oldest first. */
    public synchronized List<byte[]> photos(int vozidloId) { return db.photos.getOrDefault(vozidloId, List.of()); }

    /** A copy of the vehicle's stored state (driver, trip purpose, devices, trips). */
    public synchronized JsonObject vehicle(int id) { return db.vehicle(id).deepCopy(); }

    /** Ends every session, as an expired login would (the next call answers Status 1). */
    public synchronized void endSessions() { db.sessions.clear(); }

    private void handle(HttpExchange x) throws IOException {
        int code = 200;
        JsonElement out;
        try {
            String[] seg = x.getRequestURI().getPath().split("/");
            String svc = seg.length > 1 ? seg[1].toLowerCase(Locale.ROOT) : "", m = seg.length > 2 ? seg[seg.length - 1].trim() : "";
            Map<String, String> g = new HashMap<>();
            for (String p : Objects.toString(x.getRequestURI().getRawQuery(), "").split("&"))
                if (p.contains("=")) g.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8));
            String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JsonObject q = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            synchronized (this) {
                out = switch (svc) {
                    case "kjpda" -> call(m.toLowerCase(Locale.ROOT), q);
                    case "traffic" -> {
                        H h = traffic.get(m.toLowerCase(Locale.ROOT));
                        JsonObject d = new JsonObject();
                        if (h != null) h.run(q, null, d);
                        yield h == null ? null : wrap(d);
                    }
                    case "search" -> search(g.get("q"));
                    case "reverse" -> reverse(g.get("lat"), g.get("lon"));
                    default -> null;
                };
            }
            if (out == null) code = 404;
            System.out.println(x.getRequestMethod() + " " + x.getRequestURI().getPath().trim() + " -> " + (out == null ? "404" : G.toJson(out).replaceAll("^(.{160}).+", "$1...")));
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = null;
        }
        byte[] b = out == null ? new byte[0] : G.toJson(out).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    private static JsonObject wrap(JsonElement d) { return obj("d", d); }

    /** Main service: session check, envelope {"d":{Status, SessionID, payload}}, errors as Status. */
    private JsonObject call(String m, JsonObject q) {
        String sid = s(q, "session_id");
        JsonObject u = sid == null ? null : db.sessions.get(sid), d = new JsonObject();
        if (m.equals("log")) {
            if (u != null) {
                JsonObject e = put(q.deepCopy(), "uzivatel", s(u, "login"), "cas", now());
                e.remove("session_id");
                db.log.add(e);
            }
            return wrap(obj("Status", u == null ? 1 : 0));
        }
        if (m.equals("heslozmena")) {
            String h = s(q, "heslo");
            int r = u == null ? 1 : goodPassword(h, u) ? 0 : 8;
            if (r == 0) put(u, "heslo", h, "zmenitHeslo", false);
            return wrap(new JsonPrimitive(r));
        }
        H h = main.get(m);
        if (h == null) return null;
        if (u == null && !OPEN.contains(m)) return wrap(obj("Status", 1));
        put(d, "Status", 0, "SessionID", u == null ? "" : sid);
        try {
            h.run(q, u, d);
        } catch (RuntimeException e) {
            if (!(e instanceof Fail)) e.printStackTrace();
            Fail f = e instanceof Fail ? (Fail) e : new Fail(60);
            d = obj("Status", f.code, "SessionID", d.get("SessionID"));
            if (f.chyby.length > 0) put(d, "Chyby", f.chyby);
        }
        return wrap(d);
    }

    private void on(String m, H h) { main.put(m.toLowerCase(Locale.ROOT), h); }

    // ---- checks shared by the methods

    private JsonObject veh(JsonObject q, JsonObject u) {
        JsonObject v = db.vehicle(i(q, "vozidlo_id"));
        if (v == null || !owns(u, i(q, "vozidlo_id"))) throw new Fail(10);
        return v;
    }

    private JsonObject trip(JsonObject q, JsonObject u) {
        for (JsonObject v : l(a(db.root, "vozidla"))) {
            JsonObject t = find(a(v, "trasy"), "ID", s(q, "trasa_id"));
            if (t != null) {
                if (!owns(u, i(v, "ID")) || q.has("vozidlo_id") && i(q, "vozidlo_id") != i(v, "ID")) throw new Fail(20);
                return t;
            }
        }
        throw new Fail(22);
    }

    /** The alert with alert_id of one of the user's vehicles, of the given type (0 = any). */
    private JsonObject alert(JsonObject q, JsonObject u, int typ) {
        for (JsonObject v : l(a(db.root, "vozidla"))) {
            JsonObject x = find(a(v, "alerty"), "AlertID", s(q, "alert_id"));
            if (x != null && owns(u, i(v, "ID")) && (typ == 0 || i(x, "Typ") == typ)) return x;
        }
        throw new Fail(61);
    }

    /** A new alert of a type the vehicle offers and does not have yet (areas may repeat). */
    private JsonObject newAlert(JsonObject v, int typ) {
        if (!a(v, "typyAlertu").contains(new JsonPrimitive(typ))) throw new Fail(63);
        if (typ != 1 && l(a(v, "alerty")).stream().anyMatch(x -> i(x, "Typ") == typ)) throw new Fail(62);
        return obj("AlertID", db.nextId++, "Typ", typ, "vozidlo", i(v, "ID"));
    }

    private static JsonObject driver(Data db, String id) {
        JsonObject r = find(a(db.root, "ridici"), "ID", id);
        if (r == null) throw new Fail(23);
        return r;
    }

    private static String date(JsonObject q, String k) {
        try {
            return fmt(parse(s(q, k)));
        } catch (RuntimeException e) {
            throw new Fail(42);
        }
    }

    private static boolean goodPassword(String h, JsonObject u) {
        return h != null && h.length() >= 8 && !plain(h).contains(plain(s(u, "login")));
    }

    /** Items of the date range, newest first. */
    private static JsonArray range(JsonArray arr, String key, String od, String dd) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : l(arr)) if (s(o, key).compareTo(dd) <= 0 && s(o, key.equals("Vyjezd") ? "Prijezd" : key).compareTo(od) >= 0) r.add(o);
        r.sort((x, y) -> s(y, key).compareTo(s(x, key)));
        return pub(r);
    }

    private JsonObject position(JsonObject u, int id) {
        return owns(u, id) && db.vehicle(id) != null ? last(a(db.vehicle(id), "polohy")) : null;
    }

    /** Sets the user as the vehicle's driver and, with a purpose, the purpose and private flag of its running trip. */
    private void takeVehicle(JsonObject v, JsonObject u, String ucel, boolean soukroma) {
        JsonObject r = driver(db, s(u, "ridic"));
        v.addProperty("Ridic", s(r, "Hodnota"));
        for (JsonObject t : l(a(v, "trasy")))
            if (!b(t, "Ukoncena")) {
                put(t, "Ridic", s(r, "Hodnota"), "RidicID", s(r, "ID"), "IdentifikaceRidice", 100);
                if (ucel != null) {
                    t.addProperty("Ucel", ucel);
                    soukroma(t, soukroma);
                    put(last(a(v, "polohy")), "Soukroma", soukroma);
                }
            }
        if (ucel != null) put(v, "ucel", ucel, "soukroma", soukroma);
    }

    private void pushDevices(JsonObject u, JsonObject v, int status) {
        JsonArray devs = new JsonArray();
        for (JsonObject z : l(a(v, "zarizeni"))) devs.add(obj("id", z.get("Typ"), "enabled", b(z, "zapnuto") ? 1 : 0));
        db.push(u, "Type", "1", "Unit", s(v, "ID"), "Status", String.valueOf(status), "Devices", G.toJson(devs));
    }

    private static void area(JsonObject q, JsonObject x) {
        String n = s(q, "nazev", "").trim();
        int r = i(q, "polomer_oblasti");
        double la = f(q, "sirka_wgs"), lo = f(q, "delka_wgs");
        if (n.isEmpty() || r < 1 || r > 50000 || !(Math.abs(la) <= 90 && Math.abs(lo) <= 180)) throw new Fail(60);
        put(x, "Nazev", n, "NazevOblasti", n, "VjezdSledovat", b(q, "vjezd_sledovat"), "VyjezdSledovat", b(q, "vyjezd_sledovat"),
                "DelkaWGS", lo, "SirkaWGS", la, "PolomerOblasti", r, "Aktivni", b(q, "aktivni"));
    }

    private static void sos(JsonObject q, JsonObject x) {
        String t = s(q, "telefon", ""), n = s(q, "notifikace", "").trim();
        if (!t.matches("\\+[0-9]{6,14}") || n.isEmpty()) throw new Fail(60);
        put(x, "telefon", t, "notifikace", n);
    }

    private static JsonArray areas(JsonObject v) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject x : l(a(v, "alerty"))) if (i(x, "Typ") == 1) r.add(x);
        return pub(r);
    }

    private List<JsonObject> reports(JsonObject u) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject h : l(a(db.root, "hlaseni"))) if (sees(u, h)) r.add(h);
        r.sort((x, y) -> s(y, "Datum").compareTo(s(x, "Datum")));
        return r;
    }

    private List<JsonObject> colleagues(JsonObject u) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : l(a(db.root, "uzivatele"))) if (o != u && i(o, "InstanceID") == i(u, "InstanceID")) r.add(o);
        return r;
    }

    private void routes() {
        // ---- login and session
        on("prihlasituzivatele", (q, u, d) -> {
            JsonObject x = db.user(s(q, "jmeno"));
            int r = x == null ? 5 : !Objects.equals(s(x, "heslo"), s(q, "heslo")) ? 3 : b(x, "blokovan") ? 11
                    : b(x, "neaktivni") ? 2 : a(x, "vozidla").size() == 0 ? 24 : 0;
            d.addProperty("PrihlaseniVysledek", r);
            if (r != 0) return;
            String sid = UUID.randomUUID().toString(), token = s(q, "token", "");
            db.sessions.put(sid, x);
            for (JsonObject o : l(a(db.root, "uzivatele"))) if (token.equals(s(o, "token"))) o.remove("token");
            x.addProperty("token", token);
            put(d, "SessionID", sid, "Jmeno", s(x, "Jmeno"), "UzivatelId", s(x, "UzivatelId"), "ValidniHeslo", !b(x, "zmenitHeslo"));
        });
        on("demo", (q, u, d) -> {
            JsonObject x = db.user(s(db.root, "demo"));
            put(d, "Jmeno", s(x, "login"), "Heslo", s(x, "heslo"));
        });
        on("odhlasit", (q, u, d) -> {
            db.sessions.remove(s(q, "session_id", ""));
            d.addProperty("SessionID", "");
        });
        on("nastaveniuzivatele", (q, u, d) -> {
            put(d, "Jmeno", s(u, "Jmeno"), "Nastaveni", obj("limity_rychlosti", a(u, "limity"), "doba_necinosti_jednotky", a(u, "necinnost")),
                    "InstanceID", i(u, "InstanceID"), "UzivatelID", i(u, "UzivatelID"));
        });
        on("heslozapomenute", (q, u, d) -> {
            JsonObject x = db.user(s(q, "jmeno"));
            if (x == null || !a(x, "emaily").contains(new JsonPrimitive(s(q, "email", "").trim().toLowerCase(Locale.ROOT)))) throw new Fail(255);
            String h = "Tmp" + UUID.randomUUID().toString().substring(0, 8);
            put(x, "heslo", h, "zmenitHeslo", true);
            System.out.println("Temporary password for " + s(x, "login") + " sent to " + s(q, "email") + ": " + h);
        });
        on("ZmenaUzivatele", (q, u, d) -> {
            String nove = s(q, "heslo_nove"), login = s(q, "prihlasovaci_jmeno", "").trim();
            if (b(q, "zmena_heslo") && !Objects.equals(s(u, "heslo"), s(q, "heslo_puvodni"))) throw new Fail(8);
            if (b(q, "zmena_heslo") && !goodPassword(nove, u)) throw new Fail(7);
            if (b(q, "zmena_prihlasovaci_jmeno")) {
                if (!Objects.equals(s(u, "heslo"), s(q, "prihlasovaci_jmeno_heslo"))) throw new Fail(8);
                if (login.isEmpty() || db.user(login) != null && db.user(login) != u) throw new Fail(60);
            }
            JsonArray em = a(q, "emaily");
            if (b(q, "zmena_emaily")) for (JsonElement e : em) if (!e.getAsString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(44);
            if (b(q, "zmena_heslo")) u.addProperty("heslo", nove);
            if (b(q, "zmena_prihlasovaci_jmeno")) u.addProperty("login", login);
            if (b(q, "zmena_emaily")) u.add("emaily", JsonParser.parseString(em.toString().toLowerCase(Locale.ROOT)));
        });

        // ---- vehicles and positions
        on("seznamdostupnychjednotek", (q, u, d) -> {
            JsonArray r = new JsonArray();
            for (JsonElement id : a(u, "vozidla")) if (db.vehicle(id.getAsInt()) != null) r.add(pub(db.vehicle(id.getAsInt())));
            d.add("Vozidla", r);
        });
        on("vychozivozidloid", (q, u, d) -> d.addProperty("VozidloID", i(u, "vychozi")));
        on("ikona", (q, u, d) -> {
            String png = s(db.root.getAsJsonObject("ikony"), s(q, "ikona_id", ""));
            if (png == null) throw new Fail(60);
            JsonArray r = new JsonArray();
            for (byte x : Base64.getDecoder().decode(png)) r.add(x & 0xff);
            d.add("Data", r);
        });
        on("aktualnipozice", (q, u, d) -> d.add("Pozice", last(a(veh(q, u), "polohy"))));
        on("aktualnipozicevicevozidel", (q, u, d) -> {
            JsonArray r = new JsonArray();
            for (JsonElement id : a(q, "vozidla_id")) {
                JsonObject p = position(u, id.getAsInt());
                if (p != null) r.add(p);
            }
            d.add("Pozice", r);
        });
        on("nejblizsijednotkaokolibodu", (q, u, d) -> {
            double la = f(q, "sirka_wgs"), lo = f(q, "delka_wgs"), max = f(q, "max_vzdalenost"), best = Double.MAX_VALUE;
            String od = fmt(LocalDateTime.now().minusMinutes(i(q, "max_doba_minut")));
            JsonObject r = null;
            for (JsonElement id : a(q, "vozidla_id")) {
                JsonObject p = position(u, id.getAsInt());
                if (p == null || s(p, "Datum").compareTo(od) < 0) continue;
                double m = dist(la, lo, f(p, "WGS_Sirka"), f(p, "WGS_Delka"));
                if (m <= max && m < best) {
                    best = m;
                    r = p;
                }
            }
            d.add("Pozice", r);
        });
        on("stavtachometru", (q, u, d) -> {
            JsonObject v = veh(q, u);
            d.add("Stav", v.get(b(v, "MaTachometr") ? "Tachometr" : "Motohodiny"));
        });
        on("zarovnattachometr", (q, u, d) -> {
            JsonObject v = veh(q, u);
            double x = f(q, "stav_tachometru");
            if (!(x >= 0)) throw new Fail(60);
            v.addProperty(b(v, "MaTachometr") ? "Tachometr" : "Motohodiny", x);
        });
        on("stavnadrzev2", (q, u, d) -> {
            JsonObject v = veh(q, u);
            put(d, "NadrzPrimarni", v.get("NadrzPrimarni"), "NadrzSekundarni", v.get("NadrzSekundarni"));
        });
        on("stavnadrzeposlednitrasav2", (q, u, d) -> {
            JsonObject v = veh(q, u), t = null;
            JsonElement p = v.get("NadrzPrimarni");
            for (JsonObject x : l(a(v, "trasy"))) if (b(x, "Ukoncena") && (t == null || s(x, "Prijezd").compareTo(s(t, "Prijezd")) > 0)) t = x;
            JsonObject n = t == null ? null : last(a(t, "nadrz"));
            if (p.isJsonObject() && n != null) p = put(p.deepCopy().getAsJsonObject(), "Stav", n.get("Hodnota"));
            put(d, "NadrzPrimarni", p, "NadrzSekundarni", v.get("NadrzSekundarni"));
        });
        on("zarovnatnadrzv2", (q, u, d) -> {
            JsonElement t = veh(q, u).get(b(q, "primarni") ? "NadrzPrimarni" : "NadrzSekundarni");
            double x = f(q, "stav_nadrze");
            if (!t.isJsonObject() || !(x >= 0)) throw new Fail(60);
            t.getAsJsonObject().addProperty("Stav", x);
        });
        on("PriraditRidice", (q, u, d) -> takeVehicle(veh(q, u), u, null, false));
        on("PriraditRidiceUcelTypTrasy", (q, u, d) -> {
            JsonObject v = veh(q, u), c = find(a(db.root, "ucely"), "ID", s(q, "ucel_id"));
            if (c == null && i(q, "ucel_id") != 0) throw new Fail(60);
            takeVehicle(v, u, c == null ? "" : s(c, "Hodnota"), b(q, "soukroma_trasa"));
        });
        on("nahrajfoto", (q, u, d) -> {
            JsonObject v = veh(q, u);
            byte[] img;
            try {
                img = Base64.getDecoder().decode(s(q, "soubor_data", "").replaceAll("\\s", ""));
            } catch (IllegalArgumentException e) {
                throw new Fail(60, "Soubor není platný obrázek.");
            }
            if (img.length == 0) throw new Fail(60, "Soubor je prázdný.");
            db.photos.computeIfAbsent(i(v, "ID"), k -> new ArrayList<>()).add(img);
            a(v, "fotky").add(obj("nazev", s(q, "nazev", ""), "popis", s(q, "popis", ""), "bajtu", img.length));
        });

        // ---- trips
        on("trasy", (q, u, d) -> d.add("Trasy", range(a(veh(q, u), "trasy"), "Vyjezd", date(q, "datum_od"), date(q, "datum_do"))));
        on("poslednitrasa", (q, u, d) -> {
            JsonObject t = null;
            for (JsonObject x : l(a(veh(q, u), "trasy"))) if (t == null || s(x, "Vyjezd").compareTo(s(t, "Vyjezd")) > 0) t = x;
            JsonObject r = t == null ? null : pub(t);
            if (r != null) r.add("Polohy", a(t, "polohy"));
            d.add("Trasa", r);
        });
        on("bodytrasy", (q, u, d) -> d.add("Polohy", a(trip(q, u), "polohy")));
        on("seznambodu", (q, u, d) -> {
            JsonObject t = trip(q, u);
            put(d, "Polohy", a(t, "polohy"), "Otacky", a(t, "otacky"), "StavyNadrze", a(t, "nadrz"), "trasa_id", i(t, "ID"));
        });
        on("styljizdytrasy", (q, u, d) -> d.add("StylJizdy", a(trip(q, u), "styl")));
        on("zmenatrasy", (q, u, d) -> {
            veh(q, u);
            JsonObject t = trip(q, u);
            if (b(t, "zamek")) throw new Fail(11);
            if (s(q, "ridic_id") != null) {
                JsonObject r = driver(db, s(q, "ridic_id"));
                put(t, "RidicID", s(r, "ID"), "Ridic", s(r, "Hodnota"));
            }
            soukroma(t, b(q, "osobni"));
            if (s(q, "ucel") != null) t.addProperty("Ucel", s(q, "ucel"));
            put(t, "Poznamka", s(q, "poznamka", ""), "Zakazky", q.get("zakazky"));
        });

        // ---- expenses
        on("seznamvydaju", (q, u, d) -> { // oldest first: the app lists them by its row id, newest row on top
            JsonArray r = range(a(veh(q, u), "vydaje"), "Datum", date(q, "datum_od"), date(q, "datum_do")), o = new JsonArray();
            for (int k = r.size() - 1; k >= 0; k--) o.add(r.get(k));
            d.add("Vydaje", o);
        });
        on("vydajvychozihodnoty", (q, u, d) -> {
            JsonObject v = veh(q, u), x = db.root.getAsJsonObject("vychoziVydaj");
            JsonObject p = a(v, "paliva").size() == 0 ? null : find(a(db.root, "paliva"), "ID", a(v, "paliva").get(0).getAsString());
            put(d, "MenaID", x.get("MenaID"), "SazbaDPH", x.get("SazbaDPH"), "Nazev", p == null ? s(x, "Nazev") : s(x, "NazevPhm"),
                    "TypPalivaID", p == null ? 0 : i(p, "ID"), "TypPalivaNazev", p == null ? "" : s(p, "Hodnota"));
        });
        on("zapisvydaj2", (q, u, d) -> {
            JsonObject v = veh(q, u), e = q.has("vydaj_id") && i(q, "vydaj_id") != 0 ? find(a(v, "vydaje"), "ID", s(q, "vydaj_id")) : null;
            if (i(q, "vydaj_id") != 0 && e == null) throw new Fail(60, "Výdaj neexistuje.");
            if (e != null && b(e, "Zamek")) throw new Fail(11, "Výdaj je uzamčen.");
            if (s(q, "nazev", "").isBlank()) throw new Fail(60, "Chybí název výdaje.");
            String datum = date(q, "datum"), palivo = s(q, "palivo", "");
            double zaklad = f(q, "castka_zaklad"), dph = f(q, "castka_dph"), celkem = f(q, "castka_celkem"), sazba = f(q, "dph_sazba");
            boolean phm = b(q, "phm");
            JsonObject fuel = null;
            for (JsonObject p : l(a(db.root, "paliva"))) if (s(p, "Hodnota").equalsIgnoreCase(palivo)) fuel = p;
            if (find(a(db.root, "meny"), "ID", s(q, "mena")) == null) throw new Fail(40, "Neznámá měna " + s(q, "mena") + ".");
            if (!a(db.root, "sazbyDPH").contains(new JsonPrimitive(sazba))) throw new Fail(18); // the app's own code for a wrong VAT rate, shown as its wrongDPH text
            if (!(Math.abs(zaklad + dph - celkem) < 0.011)) throw new Fail(60, "Celková částka není součtem základu a DPH.");
            if (phm && fuel == null) throw new Fail(60, "Neznámé palivo " + palivo + ".");
            if (e == null) a(v, "vydaje").add(e = obj("ID", db.nextId++, "Zamek", false));
            JsonObject r = find(a(db.root, "ridici"), "ID", s(u, "ridic"));
            put(e, "Datum", datum, "Soukromy", b(q, "soukromy"), "Nazev", s(q, "nazev", ""), "Popis", s(q, "popis", ""), "Misto", s(q, "misto", ""),
                    "MenaID", s(q, "mena"), "SazbaDPH", sazba, "CastkaZaklad", zaklad, "CastkaDPH", dph, "CastkaCelkem", celkem,
                    "PocetLitru", phm ? f(q, "pocet_litru") : 0, "CenaLitr", phm ? f(q, "cena_litr") : 0, "TypPalivaID", phm ? i(fuel, "ID") : 0,
                    "TypPalivaNazev", phm ? s(fuel, "Hodnota") : "", "Ridic", r == null ? s(u, "Jmeno") : s(r, "Hodnota"),
                    "RidicID", r == null ? s(u, "UzivatelId") : s(r, "ID"), "ServisniUkonID", s(q, "servisni_ukon_id", ""), "Phm", phm);
        });

        // ---- code lists
        on("seznamridicu", (q, u, d) -> d.add("Nazvy", pub(l(a(db.root, "ridici")))));
        on("seznamucelutrasy", (q, u, d) -> d.add("Nazvy", pub(l(a(db.root, "ucely")))));
        on("seznammen", (q, u, d) -> d.add("Nazvy", pub(l(a(db.root, "meny")))));
        on("seznampaliv", (q, u, d) -> {
            JsonArray mine = a(veh(q, u), "paliva");
            List<JsonObject> r = new ArrayList<>();
            for (JsonObject p : l(a(db.root, "paliva"))) if (mine.contains(p.get("ID"))) r.add(p);
            d.add("Nazvy", pub(r));
        });
        on("seznamservisnichukonu", (q, u, d) -> {
            veh(q, u);
            d.add("Nazvy", pub(l(a(db.root, "ukony"))));
        });
        on("PridatUcel", (q, u, d) -> {
            String t = s(q, "ucel", "").trim();
            if (t.isEmpty()) throw new Fail(60);
            JsonObject c = null;
            for (JsonObject x : l(a(db.root, "ucely"))) if (s(x, "Hodnota").equalsIgnoreCase(t)) c = x;
            if (c == null) a(db.root, "ucely").add(c = obj("ID", db.nextId++, "Hodnota", t));
            d.add("UcelID", c.get("ID"));
        });

        // ---- external devices; results go out by push, "gprs":false in the seed = unit unreachable over GPRS
        on("vratexternizarizeni", (q, u, d) -> d.add("Zarizeni", pub(l(a(veh(q, u), "zarizeni")))));
        on("zjististavexternichzarizeni", (q, u, d) -> {
            JsonObject v = veh(q, u);
            if (a(v, "zarizeni").size() == 0) throw new Fail(33);
            pushDevices(u, v, b(q, "gprs") && !b(v, "gprs") ? 34 : 0);
        });
        on("nastavexternizarizeni", (q, u, d) -> {
            JsonObject v = veh(q, u), z = find(a(v, "zarizeni"), "Typ", s(q, "zarizeni"));
            if (a(v, "zarizeni").size() == 0) throw new Fail(33);
            if (z == null) throw new Fail(60);
            boolean down = b(q, "gprs") && !b(v, "gprs");
            if (!down) z.addProperty("zapnuto", b(q, "zapnuto"));
            // a command the unit did not get comes back as asked, so that it can be sent again
            if (down) db.push(u, "Type", "1", "Unit", s(v, "ID"), "Status", "34", "Devices", "[" + G.toJson(obj("id", z.get("Typ"), "enabled", b(q, "zapnuto") ? 1 : 0)) + "]");
            else pushDevices(u, v, 0);
        });

        // ---- alerts; vehicle Zamceno: 0 locked, 1 unlocked, null no lock alert
        on("vratalertzamekvozidla", (q, u, d) -> {
            JsonElement z = veh(q, u).get("Zamceno");
            d.add("Stav", z == null || z.isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(z.getAsInt() == 0));
        });
        on("nastavalertzamekvozidla", (q, u, d) -> {
            JsonObject v = veh(q, u);
            JsonElement z = v.get("Zamceno");
            if (z == null || z.isJsonNull()) throw new Fail(31);
            int nz = b(q, "zamceno") ? 0 : 1;
            if (z.getAsInt() == nz) return;
            v.addProperty("Zamceno", nz);
            db.report(v, 1, nz == 0 ? "Vozidlo uzamčeno" : "Vozidlo odemčeno",
                    "<b>" + s(v, "Nazev") + "</b> (" + s(v, "Spz") + ") " + (nz == 0 ? "uzamkl" : "odemkl") + " " + s(u, "Jmeno") + ".", s(u, "Jmeno"));
        });
        on("alertyseznam", (q, u, d) -> {
            JsonObject v = veh(q, u);
            if (a(v, "typyAlertu").size() == 0) throw new Fail(30);
            JsonArray other = new JsonArray();
            for (JsonElement t : a(v, "typyAlertu")) {
                if (t.getAsInt() == 1) continue;
                JsonObject x = obj("Typ", t, "Aktivni", false, "AlertID", 0);
                for (JsonObject y : l(a(v, "alerty"))) if (i(y, "Typ") == t.getAsInt()) x = pub(y);
                other.add(x);
            }
            put(d, "AlertyOblasti", areas(v), "AlertyOstatni", other);
        });
        on("AlertSledovaniOblastiDostupny", (q, u, d) -> d.addProperty("Stav", a(veh(q, u), "typyAlertu").contains(new JsonPrimitive(1))));
        on("AlertAktivitaEditovat", (q, u, d) -> alert(q, u, 0).addProperty("Aktivni", b(q, "aktivni")));
        on("alertostatnivytvorit", (q, u, d) -> {
            JsonObject v = veh(q, u);
            int typ = i(q, "typ");
            if (typ == 1 || typ == 6 || typ == 103) throw new Fail(43);
            JsonObject x = newAlert(v, typ);
            x.addProperty("Aktivni", b(q, "aktivni"));
            a(v, "alerty").add(x);
            d.add("AlertID", x.get("AlertID"));
        });
        on("alertprekrocenirychlostivytvorit", (q, u, d) -> {
            JsonObject v = veh(q, u), x = newAlert(v, 6);
            if (!(f(q, "rychlost_limit") > 0)) throw new Fail(60);
            a(v, "alerty").add(put(x, "Aktivni", b(q, "aktivni"), "RychlostLimit", Math.round(f(q, "rychlost_limit"))));
        });
        on("AlertPrekroceniRychlostiLimitEditovat", (q, u, d) -> {
            JsonObject x = alert(q, u, 6);
            if (!(f(q, "rychlost_limit") > 0)) throw new Fail(60);
            x.addProperty("RychlostLimit", Math.round(f(q, "rychlost_limit")));
        });
        on("AlertSOSTlacitkoDetail", (q, u, d) -> {
            JsonObject x = alert(q, u, 103);
            put(d, "telefon", s(x, "telefon", ""), "notifikace", s(x, "notifikace", ""));
        });
        on("alertsostlacitkovytvorit", (q, u, d) -> {
            JsonObject v = veh(q, u), x = newAlert(v, 103);
            sos(q, x);
            a(v, "alerty").add(put(x, "Aktivni", b(q, "aktivni")));
        });
        on("AlertSOSTlacitkoEditovat", (q, u, d) -> sos(q, alert(q, u, 103)));
        on("AlertSledovaniOblastiSeznam", (q, u, d) -> d.add("Alerty", areas(veh(q, u))));
        on("AlertSledovaniOblastiVytvorit", (q, u, d) -> {
            JsonObject v = veh(q, u), x = newAlert(v, 1);
            area(q, x);
            a(v, "alerty").add(x);
        });
        on("AlertSledovaniOblastiEditovat", (q, u, d) -> area(q, alert(q, u, 1)));
        on("AlertSledovaniOblastiSmazat", (q, u, d) -> {
            JsonObject x = alert(q, u, 1);
            a(db.vehicle(i(x, "vozidlo")), "alerty").remove(x);
        });

        // ---- reports
        on("overpristuphlaseni", (q, u, d) -> d.addProperty("PanelHlaseni", b(u, "panel")));
        on("hlaseniinicializace", (q, u, d) -> {
            u.addProperty("posun", i(q, "posun"));
            String[] k = "Alerty CT Chat Schvalovani ServisniIntervaly Autopujcovna UpozorneniAplikace Novinky NevygenerovaneReporty Upozorneni".split(" ");
            for (int j = 0; j < k.length; j++) d.addProperty("Pristup" + k[j], j < a(u, "pristup").size() && a(u, "pristup").get(j).getAsBoolean());
        });
        on("hlaseninacist", (q, u, d) -> {
            String to = q.has("datum") ? date(q, "datum") : now(), from = fmt(parse(to).minusDays(14));
            List<JsonObject> r = new ArrayList<>();
            for (JsonObject h : reports(u)) if (s(h, "Datum").compareTo(to) <= 0 && s(h, "Datum").compareTo(from) >= 0) r.add(h);
            d.add("Hlaseni", pub(r));
        });
        on("hlasenipocetneprectenychzprav", (q, u, d) ->
                d.addProperty("Stav", reports(u).stream().filter(h -> s(h, "Datum").compareTo(s(u, "precteno", "")) > 0).count()));
        on("hlaseniaktualizovatprectene", (q, u, d) -> u.addProperty("precteno", date(q, "datum_posledni_prectene_zpravy")));

        // ---- chat; a user's chat id is UzivatelID, "-1" = everyone
        on("chatseznamuzivatelu", (q, u, d) -> {
            JsonArray r = new JsonArray();
            for (JsonObject o : colleagues(u)) r.add(obj("ID", s(o, "UzivatelID"), "Jmeno", s(o, "Jmeno")));
            d.add("Uzivatele", r);
        });
        on("chatzpravy", (q, u, d) -> {
            String od = date(q, "datum"), me = s(u, "UzivatelID");
            JsonArray r = new JsonArray();
            for (JsonObject z : l(a(db.root, "zpravy"))) {
                JsonArray p = a(z, "Prijemci");
                if (s(z, "Datum").compareTo(od) >= 0 && (me.equals(s(z, "Odesilatel")) || p.contains(new JsonPrimitive(me)) || p.contains(new JsonPrimitive("-1"))))
                    r.add(pub(z));
            }
            d.add("Zpravy", r);
        });
        on("chatodeslat", (q, u, d) -> {
            String text = s(q, "text", "").trim();
            List<JsonObject> to = new ArrayList<>();
            JsonArray ids = new JsonArray();
            for (JsonObject o : colleagues(u))
                if (b(q, "vsem") || a(q, "prijemci").contains(new JsonPrimitive(s(o, "UzivatelID"))) || a(q, "prijemci").contains(o.get("UzivatelID"))) {
                    to.add(o);
                    ids.add(s(o, "UzivatelID"));
                }
            if (text.isEmpty() || to.isEmpty() || !b(q, "vsem") && to.size() != a(q, "prijemci").size()) throw new Fail(60);
            String t = fmt(LocalDateTime.now());
            JsonObject prev = last(a(db.root, "zpravy"));
            if (prev != null && t.compareTo(s(prev, "Datum")) <= 0) t = fmt(parse(s(prev, "Datum")).plusNanos(1_000_000));
            if (b(q, "vsem")) (ids = new JsonArray()).add("-1");
            a(db.root, "zpravy").add(obj("Odesilatel", s(u, "UzivatelID"), "Prijemci", ids, "Text", text, "Datum", t));
            for (JsonObject o : to) db.push(o, "Type", "4", "Title", s(u, "Jmeno"), "Description", text);
        });

        // ---- traffic service (no session); roads "silnice" with segments "useky"
        traffic.put("aktualnisituaceokoli", (q, u, d) -> d.add("Polozky", page(roads(near(q), false), q)));
        traffic.put("aktualnisituacehledat", (q, u, d) -> {
            List<JsonObject> r = new ArrayList<>();
            for (JsonObject k : l(a(db.root, "silnice"))) if (plain(s(k, "Nazev")).contains(plain(s(q, "Nazev", "")).trim())) r.add(k);
            d.add("Polozky", page(roads(r, false), q));
        });
        traffic.put("situaceoblibenedleids", (q, u, d) -> {
            List<JsonObject> r = new ArrayList<>();
            for (JsonElement id : a(q, "KomunikaceIDs")) {
                JsonObject k = find(a(db.root, "silnice"), "KomunikaceID", id.getAsString());
                if (k != null) r.add(k);
            }
            d.add("Polozky", page(roads(r, false), q));
        });
        traffic.put("situacekomunikaceuseky", (q, u, d) -> {
            JsonObject k = find(a(db.root, "silnice"), "KomunikaceID", s(q, "KomunikaceID"));
            d.add("Komunikace", roads(k == null ? List.of() : List.of(k), true));
        });
        traffic.put("aktualnisituaceokoliuseky", (q, u, d) -> d.add("Komunikace", roads(near(q), true)));
        traffic.put("situaceusekydefinice", (q, u, d) -> {
            JsonArray r = new JsonArray();
            for (JsonElement id : a(q, "UsekyID"))
                for (JsonObject k : l(a(db.root, "silnice"))) {
                    JsonObject x = find(a(k, "useky"), "UsekID", id.getAsString());
                    if (x == null) continue;
                    JsonArray body = new JsonArray();
                    for (JsonElement p : a(x, "body")) body.add(obj("sirka", p.getAsJsonArray().get(0), "delka", p.getAsJsonArray().get(1)));
                    r.add(obj("UsekID", x.get("UsekID"), "Body", body));
                }
            d.add("Useky", r);
        });
    }

    /** Roads passing within vzdalenost metres of [sirka, delka], nearest first. */
    private List<JsonObject> near(JsonObject q) {
        double la = f(q, "sirka"), lo = f(q, "delka"), max = q.has("vzdalenost") ? f(q, "vzdalenost") : 500;
        Map<JsonObject, Double> m = new HashMap<>();
        for (JsonObject k : l(a(db.root, "silnice")))
            for (JsonObject x : l(a(k, "useky"))) {
                JsonArray b = a(x, "body");
                for (int j = 0; j + 1 < b.size(); j++) {
                    JsonArray p = b.get(j).getAsJsonArray(), r = b.get(j + 1).getAsJsonArray();
                    double dd = dist(la, lo, p.get(0).getAsDouble(), p.get(1).getAsDouble(), r.get(0).getAsDouble(), r.get(1).getAsDouble());
                    if (dd <= max) m.merge(k, dd, Math::min);
                }
            }
        List<JsonObject> r = new ArrayList<>(m.keySet());
        r.sort(Comparator.comparing(m::get));
        return r;
    }

    private static JsonArray roads(List<JsonObject> ks, boolean useky) {
        JsonArray r = new JsonArray();
        for (JsonObject k : ks) {
            JsonObject o = pub(k);
            if (useky) o.add("Useky", pub(l(a(k, "useky"))));
            r.add(o);
        }
        return r;
    }

    private static JsonArray page(JsonArray all, JsonObject q) {
        int n = q.has("PolozekNaStranku") ? i(q, "PolozekNaStranku") : 30, from = i(q, "Stranka") * n;
        JsonArray r = new JsonArray();
        for (int j = from; j < Math.min(all.size(), from + n); j++) r.add(all.get(j));
        return r;
    }

    // ---- GET services of the position server: {"response":{"error":0, ...}}, -1 = bad argument

    private JsonObject search(String text) {
        boolean bad = text == null || text.isBlank();
        String[] words = plain(text).trim().split("[\\s,]+");
        JsonArray res = new JsonArray();
        for (JsonObject p : l(a(db.root, "mista"))) {
            String label = s(p, "street") + " " + s(p, "housenumber") + ", " + s(p, "city");
            if (!bad && Arrays.stream(words).allMatch(plain(label)::contains))
                res.add(obj("pos", obj("lat", p.get("lat"), "lon", p.get("lon")), "label", label));
        }
        return obj("response", obj("error", bad ? -1 : 0, "errormessage", bad ? "missing q" : "", "results", res));
    }

    private JsonObject reverse(String lat, String lon) {
        JsonArray items = new JsonArray();
        JsonObject best = null;
        try {
            double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
            best = l(a(db.root, "mista")).stream().min(Comparator.comparingDouble(p -> dist(la, lo, f(p, "lat"), f(p, "lon")))).orElse(null);
        } catch (RuntimeException e) {
            return obj("response", obj("error", -1, "resultitems", items));
        }
        if (best != null) items.add(obj("city", best.get("city"), "street", best.get("street"), "housenumber", best.get("housenumber")));
        return obj("response", obj("error", 0, "resultitems", items));
    }
}
