/*
 * Reads seed.json into one Gson tree, turning each "now-…" string into a timestamp and raising
 * nextId one above the highest numeric value under any key ending in "ID". It then walks the
 * vehicles, reports and roads to fill defaults and derived fields, expanding each trip's points
 * into evenly timed positions with summed haversine distance, top speed and paired style events.
 * The root tree and the session, push, photo and log maps are mutable state that the rest of the
 * server shares. The static helpers read and write keys, giving null, 0, NaN or false for a
 * missing or null key.
 */
package stubserver;

import com.google.gson.*;

import java.io.IOException;
import java.nio.file.*;
import java.text.Normalizer;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the vehicle-tracking service's data store, written from the app's calls: users, sessions, vehicles
 * with positions, trips, expenses, devices and alerts, code lists, reports, chat, traffic roads and places, all
 * loaded from seed.json. Upper-case keys go on the wire as they are, lower-case keys are the server's own state.
 * A seed string "now-2d3h15m" is a date that long before the start.
 */
final class Data {
    static final Gson G = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    final JsonObject root;
    final Map<String, JsonObject> sessions = new HashMap<>();
    final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    final Map<Integer, List<byte[]>> photos = new HashMap<>();
    final JsonArray log = new JsonArray();
    int nextId;

    Data(Path seed) throws IOException {
        root = walk(JsonParser.parseString(Files.readString(seed)), LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)).getAsJsonObject();
        nextId++;
        for (JsonObject v : l(a(root, "vozidla"))) {
            int id = i(v, "ID");
            for (JsonObject p : l(a(v, "polohy"))) {
                p.addProperty("VozidloID", id);
                def(p, "DatumGPSPlatna", s(p, "Datum"));
            }
            for (JsonObject t : l(a(v, "trasy"))) trip(id, t);
            for (JsonObject x : l(a(v, "alerty"))) x.addProperty("vozidlo", id);
            for (JsonObject e : l(a(v, "vydaje"))) {
                for (String k : "Popis Misto TypPalivaNazev ServisniUkonID".split(" ")) def(e, k, "");
                for (String k : "PocetLitru CenaLitr TypPalivaID".split(" ")) def(e, k, 0);
                for (String k : "Soukromy Zamek Phm".split(" ")) def(e, k, false);
                def(e, "Ridic", s(find(a(root, "ridici"), "ID", s(e, "RidicID")), "Hodnota"));
            }
        }
        for (JsonObject h : l(a(root, "hlaseni"))) {
            JsonObject v = vehicle(i(h, "VozidloID"));
            h.addProperty("NazevVozidla", v == null ? "" : s(v, "Nazev"));
            for (String k : "NadpisUrl Uzivatel PolohaX PolohaY".split(" ")) def(h, k, "");
            def(h, "Poloha", false);
            def(h, "Zvuk", 0);
        }
        for (JsonObject k : l(a(root, "silnice"))) {
            double sum = 0;
            int n = 0;
            for (JsonObject u : l(a(k, "useky")))
                for (String p : new String[]{"PropustnostPri", "PropustnostProti"})
                    if (f(u, p) >= 0) { sum += f(u, p); n++; }
            k.addProperty("Propustnost", n == 0 ? -1 : Math.round(sum / n * 100) / 100.0);
            k.addProperty("PocetUseku", a(k, "useky").size());
        }
    }

    /** Turns relative seed dates into dates and notes the highest number kept under a key ending in "ID". */
    private JsonElement walk(JsonElement e, LocalDateTime now) {
        if (e.isJsonArray()) {
            JsonArray arr = e.getAsJsonArray();
            for (int k = 0; k < arr.size(); k++) arr.set(k, walk(arr.get(k), now));
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                m.setValue(walk(m.getValue(), now));
                JsonElement v = m.getValue();
                if (m.getKey().endsWith("ID") && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber())
                    nextId = Math.max(nextId, v.getAsInt());
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().matches("now(-(\\d+[dhms])+)?")) {
            LocalDateTime t = now;
            Matcher m = Pattern.compile("(\\d+)([dhms])").matcher(e.getAsString());
            while (m.find())
                t = t.minus(Long.parseLong(m.group(1)), ChronoUnit.valueOf(Map.of("d", "DAYS", "h", "HOURS", "m", "MINUTES", "s", "SECONDS").get(m.group(2))));
            return new JsonPrimitive(fmt(t));
        }
        return e;
    }

    /** Expands a seed trip: points [lat, lon, speed, altitude] spread evenly from Vyjezd to Prijezd, series, style events. */
    private void trip(int vid, JsonObject t) {
        t.addProperty("vozidlo", vid);
        LocalDateTime a = parse(s(t, "Vyjezd")), z = parse(s(t, "Prijezd"));
        JsonArray body = a(t, "body"), pol = new JsonArray();
        int n = body.size(), max = 0;
        double km = 0;
        for (int k = 0; k < n; k++) {
            JsonArray p = body.get(k).getAsJsonArray();
            JsonObject g = obj("Cas", fmt(at(a, z, k, n)), "WGSSirka", p.get(0), "WGSDelka", p.get(1), "Rychlost", p.get(2).getAsInt(), "Vyska", p.get(3).getAsInt());
            if (k > 0) {
                JsonArray o = body.get(k - 1).getAsJsonArray();
                km += dist(o.get(0).getAsDouble(), o.get(1).getAsDouble(), p.get(0).getAsDouble(), p.get(1).getAsDouble()) / 1000;
            }
            max = Math.max(max, p.get(2).getAsInt());
            pol.add(g);
        }
        t.remove("body");
        t.add("polohy", pol);
        for (String k : new String[]{"otacky", "nadrz"}) {
            JsonArray src = a(t, k), out = new JsonArray();
            for (int j = 0; j < src.size(); j++) out.add(obj("Datum", fmt(at(a, z, j, src.size())), "Hodnota", src.get(j)));
            t.add(k, out);
        }
        JsonArray st = new JsonArray();
        for (JsonObject x : l(a(t, "styl"))) {
            JsonObject g = pol.get(i(x, "bod")).getAsJsonObject();
            for (int end = 0; end < 2; end++)
                st.add(obj("Cas", end == 0 ? s(g, "Cas") : fmt(parse(s(g, "Cas")).plusSeconds(i(x, "s"))), "Smer", x.get("Smer"), "Uhel", x.get("Uhel"),
                        "HodnotaMax", x.get("HodnotaMax"), "SirkaWGS", g.get("WGSSirka"), "DelkaWGS", g.get("WGSDelka"),
                        "NazevMista", s(x, "NazevMista", ""), "Pocatek", end == 0));
        }
        t.add("styl", st);
        JsonObject r = find(a(root, "ridici"), "ID", s(t, "RidicID"));
        put(t, "MaxRychlost", max, "km", km, "RidicID", r == null ? "" : s(r, "ID"), "Ridic", r == null ? "" : s(r, "Hodnota"));
        def(t, "IdentifikaceRidice", r == null ? 255 : 1);
        for (String k : "MistoVyjezdu MistoPrijezdu Ucel Poznamka".split(" ")) def(t, k, "");
        if (!t.has("Zakazky")) t.add("Zakazky", JsonNull.INSTANCE);
        def(t, "Ukoncena", true);
        soukroma(t, b(t, "Soukroma"));
    }

    static void soukroma(JsonObject t, boolean p) {
        double km = Math.round(t.get("km").getAsDouble() * 10) / 10.0;
        put(t, "Soukroma", p, "DelkaSoukroma", p ? km : 0.0, "DelkaFiremni", p ? 0.0 : km);
    }

    JsonObject user(String login) { return find(a(root, "uzivatele"), "login", login); }

    JsonObject vehicle(int id) { return find(a(root, "vozidla"), "ID", String.valueOf(id)); }

    static boolean owns(JsonObject u, int id) { return a(u, "vozidla").contains(new JsonPrimitive(id)); }

    /** Reports the user may see: of own vehicles or of none, of a type the user has access to (11 always). */
    static boolean sees(JsonObject u, JsonObject h) {
        int v = i(h, "VozidloID"), t = i(h, "Typ");
        JsonArray p = a(u, "pristup");
        return (v == 0 || owns(u, v)) && (t == 11 || t >= 1 && t <= p.size() && p.get(t - 1).getAsBoolean());
    }

    /** Keeps the data message that FCM would deliver to the user's device. */
    void push(JsonObject u, String... kv) {
        String token = s(u, "token");
        if (token == null || token.isEmpty()) return;
        Map<String, String> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put(kv[k], kv[k + 1]);
        pushes.computeIfAbsent(token, x -> new ArrayList<>()).add(m);
    }

    /** Adds a report about a vehicle at its last position and pushes it to everyone who sees it. */
    void report(JsonObject v, int typ, String nadpis, String popis, String kdo) {
        JsonObject p = last(a(v, "polohy")), h = obj("Typ", typ, "Nadpis", nadpis, "NadpisUrl", "", "Datum", now(), "Uzivatel", kdo,
                "Popis", popis, "Poloha", p != null, "PolohaX", p == null ? "" : s(p, "WGS_Delka"), "PolohaY", p == null ? "" : s(p, "WGS_Sirka"),
                "VozidloID", i(v, "ID"), "NazevVozidla", s(v, "Nazev"), "Zvuk", 1);
        a(root, "hlaseni").add(h);
        for (JsonObject u : l(a(root, "uzivatele")))
            if (sees(u, h)) push(u, "Type", "2", "Title", nadpis, "Description", popis);
    }

    // ---- dates: "yyyy-MM-dd HH:mm:ss.SSS" in this machine's zone; requests may use 'T' and leave out parts

    static String now() { return fmt(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)); }

    static String fmt(LocalDateTime t) { return t.format(F); }

    static LocalDateTime parse(String s) {
        String[] p = s.trim().replaceFirst("^\\D+", "").split("\\D+");
        int[] n = new int[7];
        for (int k = 0; k < Math.min(7, p.length); k++) n[k] = Integer.parseInt(k == 6 ? (p[k] + "00").substring(0, 3) : p[k]);
        return LocalDateTime.of(n[0], n[1], n[2], n[3], n[4], n[5], n[6] * 1_000_000);
    }

    private static LocalDateTime at(LocalDateTime a, LocalDateTime z, int k, int n) {
        return n < 2 ? a : a.plusNanos(Duration.between(a, z).toNanos() * k / (n - 1));
    }

    // ---- JSON helpers

    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String s(JsonObject o, String k, String def) { return s(o, k) == null ? def : s(o, k); }

    static int i(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static double f(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? Double.NaN : Double.parseDouble(e.getAsString().replace(',', '.'));
    }

    static boolean b(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** The array under k, created when missing. */
    static JsonArray a(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) o.add(k, e = new JsonArray());
        return e.getAsJsonArray();
    }

    static List<JsonObject> l(JsonArray arr) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : arr) r.add(e.getAsJsonObject());
        return r;
    }

    static JsonObject last(JsonArray arr) { return arr.size() == 0 ? null : arr.get(arr.size() - 1).getAsJsonObject(); }

    static JsonObject find(JsonArray arr, String k, String v) {
        for (JsonObject o : l(arr)) if (v != null && v.equals(s(o, k))) return o;
        return null;
    }

    /** Sets key/value pairs; values that are not JSON yet are converted. */
    static JsonObject put(JsonObject o, Object... kv) {
        for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], kv[k + 1] instanceof JsonElement ? (JsonElement) kv[k + 1] : G.toJsonTree(kv[k + 1]));
        return o;
    }

    static JsonObject obj(Object... kv) { return put(new JsonObject(), kv); }

    static void def(JsonObject o, String k, Object v) { if (!o.has(k)) o.add(k, G.toJsonTree(v)); }

    /** A copy with the wire keys only. */
    static JsonObject pub(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (Character.isUpperCase(e.getKey().charAt(0))) c.add(e.getKey(), e.getValue().deepCopy());
        return c;
    }

    static JsonArray pub(List<JsonObject> os) {
        JsonArray r = new JsonArray();
        for (JsonObject o : os) r.add(pub(o));
        return r;
    }

    static String plain(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    // ---- geometry in metres

    static double dist(double la1, double lo1, double la2, double lo2) {
        double h = Math.pow(Math.sin(Math.toRadians(la2 - la1) / 2), 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(Math.toRadians(lo2 - lo1) / 2), 2);
        return 12742000 * Math.asin(Math.sqrt(h));
    }

    /** Distance of a point from a line segment, flat near the point. */
    static double dist(double la, double lo, double la1, double lo1, double la2, double lo2) {
        double k = Math.cos(Math.toRadians(la)), x1 = (lo1 - lo) * k, y1 = la1 - la, dx = (lo2 - lo) * k - x1, dy = la2 - la - y1;
        double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, -(x1 * dx + y1 * dy) / (dx * dx + dy * dy)));
        return Math.hypot(x1 + t * dx, y1 + t * dy) * 111195;
    }
}
