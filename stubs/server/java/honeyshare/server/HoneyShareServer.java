// Stand-in for the HoneyShare backend and the outside services the app calls (banner host, push host,
// Pushy's device API, OpenWeatherMap): one HTTP server on 127.0.0.1 that routes by path, whatever the host.
package honeyshare.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every request on one HTTP server. Each request's whole body is read, its host is taken
 * from X-Original-Host or else Host, and one trailing slash is dropped from its path. Then, while
 * holding the lock on the loaded State, it records the request line and dispatches on the path to
 * the backend calls, generated images and pages, push registration, the weather reply or the
 * device calls. Bodies are parsed leniently into a JSON object and queries into a map. start()
 * must run before port(), state() or stop() give anything useful, since it loads the State and
 * creates the server.
 */
public class HoneyShareServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String QR_PREFIX = "https://server.example/HoneyShare/m/collectStudent?referralCode=";

    private final File dataDir;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, String> qrCache = new HashMap<>();
    private final Map<String, byte[]> imageCache = new HashMap<>();
    private State state;
    private HttpServer server;
    private ExecutorService executor;

    /** Seed data from the system property honeyshare.server.data, else stubs/server/data (relative to the working directory). */
    public HoneyShareServer() {
        this(new File(System.getProperty("honeyshare.server.data", "stubs/server/data")));
    }

    public HoneyShareServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Loads the seed data and listens on a free port of 127.0.0.1; returns the port. */
    public int start() throws IOException {
        state = State.load(dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public State state() {
        return state;
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String host = ex.getRequestHeaders().getFirst("X-Original-Host");
            if (host == null) host = ex.getRequestHeaders().getFirst("Host");
            String path = ex.getRequestURI().getRawPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Reply r;
            try {
                synchronized (state) {
                    state.requests.add(ex.getRequestMethod() + " " + host + " " + path);
                    r = route(path, query(ex.getRequestURI().getRawQuery()), body);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = new Reply(500, null, new byte[0]);
            }
            if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.body.length == 0) {
                ex.sendResponseHeaders(r.status, -1);
            } else {
                ex.sendResponseHeaders(r.status, r.body.length);
                ex.getResponseBody().write(r.body);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(String path, Map<String, String> q, byte[] body) {
        if (path.startsWith("/HoneyShare/")) {
            String name = path.substring("/HoneyShare/".length());
            if (name.startsWith("img/") || name.startsWith("banner/")) return image(name.substring(name.indexOf('/') + 1));
            if (name.equals("getBanner")) return json(state.banners);
            if (name.equals("m/collectStudent")) return text(referral(q.get("referralCode"), q.get("userCode")) ? "1" : "-1");
            if (name.startsWith("m/") || name.equals("forgotPasswordPage")) return page(name, q);
            return api(name, parse(body));
        }
        if (path.equals("/tnc/tnc.html")) return page("tnc", q);
        if (path.equals("/hs/writeFile.php")) {
            JsonObject b = parse(body);
            String user = q.containsKey("user") ? q.get("user") : str(b, "userId");
            String token = q.containsKey("token") ? q.get("token") : str(b, "pushToken");
            if (user == null || token == null) return text("-1");
            state.pushRegistrations.put(user, token);
            return text("OK");
        }
        if (path.equals("/data/2.5/weather")) return weather(q);
        if (path.equals("/register") || path.startsWith("/devices/") || path.startsWith("/pushes/")) return pushy(path, parse(body));
        return new Reply(404, null, new byte[0]);
    }

    // ---------------------------------------------------------------- backend API

    private Reply api(String name, JsonObject b) {
        String token = str(b, "userToken");
        State.User u = state.byToken(token);
        switch (name) {
            case "loginMobile":
                return json(login(b));
            case "validateToken":
                return json(u == null ? obj("status", -1) : obj("status", 1, "isFirstTime", u.firstLoginPending ? "Y" : "N"));
            case "mobileGetProfileDetail":
            case "mobileGetProfile":
                return u == null ? empty() : json(profile(u));
            case "getWalletInfo":
                if (u == null) return empty();
                u.currency = currency(str(b, "currency"));
                return json(obj("currency", u.currency, "cashWallet", cash(u), "pointWallet", String.valueOf(u.pointWallet),
                        "taskWallet", String.valueOf(u.taskWallet)));
            case "mobileReferralForMobile": {
                State.User d = state.users.get(str(b, "userCode"));
                return d == null ? empty() : json(downlines(d));
            }
            case "getFavorites": {
                if (u == null) return empty();
                List<Object> list = new ArrayList<>();
                for (State.Category c : state.categories) {
                    list.add(obj("isActive", u.activeCategories.contains(c.code) ? "Y" : "N", "code", c.code));
                }
                return json(list);
            }
            case "updateFavorites":
                if (u == null) return empty();
                for (JsonElement e : array(b, "simpleAdsCategoryRestList")) {
                    JsonObject item = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                    String code = str(item, "code");
                    if (state.categories.stream().noneMatch(c -> c.code.equals(code))) continue;
                    u.activeCategories.remove(code);
                    if ("Y".equalsIgnoreCase(str(item, "isActive"))) u.activeCategories.add(code);
                }
                return text("1");
            case "getSOSNumber":
                return u == null ? empty() : json(obj("sosNumber1", u.sosNumbers[0], "sosNumber2", u.sosNumbers[1], "sosNumber3", u.sosNumbers[2],
                        "sosName1", u.sosNames[0], "sosName2", u.sosNames[1], "sosName3", u.sosNames[2], "userToken", token));
            case "updateSOSNumber":
                if (u == null) return empty();
                for (int i = 0; i < 3; i++) {
                    u.sosNumbers[i] = nz(str(b, "sosNumber" + (i + 1)));
                    u.sosNames[i] = nz(str(b, "sosName" + (i + 1)));
                }
                return text("1");
            case "changeProfile":
                if (u == null) return empty();
                changeProfile(u, b);
                return json(profile(u));
            case "mobileUpdateProfileImage":
                if (u == null || str(b, "profileImage") == null) return empty();
                u.photo = str(b, "profileImage");
                return json(profile(u));
            case "changePassword":
                return json(obj("userToken", changePassword(u, token, b)));
            case "getOTP":
                if (u == null) return json(obj("otp", ""));
                state.otps.put(u.userCode, state.random("0123456789", 6));
                state.otpExpiry.put(u.userCode, System.currentTimeMillis() + 5 * 60 * 1000);
                return json(obj("otp", state.otps.get(u.userCode)));
            case "mobileResetPassword": {
                String phone = str(b, "phoneNumber");
                state.lastResetPhone = phone;
                State.User x = state.user(phone);
                if (x == null || !phone.equals(x.phoneNumber)) return text("-1");
                state.resetCodes.put(phone, state.random("0123456789", 6));
                return text("1");
            }
            case "getNotice": {
                String lang = str(b, "lang");
                State.Notice n = state.notices.get(lang == null ? "en" : lang.toLowerCase(Locale.ROOT));
                if (n == null) n = state.notices.get("en");
                return json(n == null ? obj("notice", "", "showNotice", "N") : obj("notice", n.notice, "showNotice", n.showNotice));
            }
            case "mobileGetShareInfo":
                return u == null ? empty() : json(obj("sharingLimit", String.valueOf(state.sharingLimit),
                        "currentShare", String.valueOf(state.credits(u.userCode))));
            case "getAdsShareData": {
                State.Advert a = published(str(b, "adsId"));
                return u == null || a == null ? empty() : json(adShareData(u, a));
            }
            case "shareAds":
                return shareAds(u, b);
            case "successfulShare":
                return successfulShare(u, b);
            case "synchronizeAds":
                return u == null ? empty() : json(sync(u, b));
            case "getAdvert": {
                if (u == null) return empty();
                List<Object> list = new ArrayList<>();
                for (State.Advert a : eligible(u)) list.add(advertJson(a));
                return json(list);
            }
            case "reportAbuse": {
                int id = intOr(str(b, "adsId"), -1);
                String code = str(b, "UserCode");
                if (!state.adverts.containsKey(id) || !state.users.containsKey(code)) return text("-1");
                if (state.reports.stream().noneMatch(r -> r[0].equals(String.valueOf(id)) && r[1].equals(code))) {
                    state.reports.add(new String[]{String.valueOf(id), code});
                }
                return text("1");
            }
            case "hideAds": {
                int id = intOr(str(b, "adsId"), -1);
                if (u == null || !state.adverts.containsKey(id)) return empty();
                u.hiddenAds.add(id);
                return text("1");
            }
            case "updateReferral":
                return text(referral(str(b, "referralCode"), str(b, "userCode")) ? "1" : "-1");
            case "RegisterDevice":
                if (str(b, "userId") == null || str(b, "pushToken") == null) return text("-1");
                state.pushRegistrations.put(str(b, "userId"), str(b, "pushToken"));
                return text("1");
            default:
                return new Reply(404, null, new byte[0]);
        }
    }

    private Map<String, Object> login(JsonObject b) {
        String name = str(b, "username");
        String pass = str(b, "password");
        State.User u = null;
        if (name != null && !name.isEmpty() && pass != null && !pass.isEmpty()) {
            if (intOr(str(b, "platform"), 0) == 1) {
                u = facebookUser(name);
            } else {
                for (State.User x : state.users.values()) {
                    if ((name.equals(x.phoneNumber) || name.equals(x.emailAddress)) && pass.equals(x.password)) u = x;
                }
            }
        }
        if (u == null) return obj("userToken", "-1", "isFirstTime", "N");
        String first = u.firstLoginPending ? "Y" : "N";
        u.firstLoginPending = false;
        return obj("userToken", state.tokenFor(u.userCode), "isFirstTime", first);
    }

    /** A Facebook login cannot be checked here: the FB id names the account, made on its first login. */
    private State.User facebookUser(String fbId) {
        State.User u = state.user(fbId);
        if (u != null) return u;
        u = new State.User();
        u.id = state.users.values().stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        u.userCode = "HS" + (10000000 + u.id);
        u.user_id = "fb" + fbId;
        u.fbId = fbId;
        u.emailAddress = fbId;  // the account name must equal the profile's email or phone
        u.fullname = "Facebook User";
        u.displayName = u.fullname;
        u.country = "";
        u.interest = "";
        u.leftRightHand = "R";
        u.firstLoginPending = true;
        state.users.put(u.userCode, u);
        return u;
    }

    private Map<String, Object> profile(State.User u) {
        State.User up = state.users.get(u.referralCode);
        return obj("fullname", u.fullname, "phoneNumber", u.phoneNumber, "id", u.id, "interest", u.interest,
                "emailAddress", u.emailAddress, "user_id", u.user_id, "referralCode", nz(u.referralCode), "country", u.country,
                "leftRightHand", u.leftRightHand, "gender", u.gender, "dateOfBirth", u.dateOfBirth, "displayName", u.displayName,
                "userCode", u.userCode, "photo", u.photo, "qrcode", qr(QR_PREFIX + u.userCode),
                "referralQRCode", qr(QR_PREFIX + (up != null ? up.userCode : u.userCode)),
                "isIAA", u.isIAA, "isReferralIAA", up != null ? up.isIAA : "N", "aid", u.aid, "wallet", cash(u),
                "pointWallet", String.valueOf(u.pointWallet), "taskWallet", String.valueOf(u.taskWallet),
                "withdrawalLink", u.withdrawalLink, "userType", u.userType);
    }

    private String currency(String c) {
        String cur = c == null ? "usd" : c.trim().toLowerCase(Locale.ROOT);
        return state.rates.containsKey(cur) ? cur : "usd";
    }

    /** The cash wallet in the user's last currency. */
    private String cash(State.User u) {
        return String.format(Locale.ROOT, "%.2f", u.cash * state.rates.get(currency(u.currency)));
    }

    private Map<String, Object> downlines(State.User d) {
        Map<String, Object> m = obj("userCode", d.userCode, "fullName", d.fullname, "photo", d.photo);
        State.User up = state.users.get(d.referralCode);
        m.put("uplineUserCode", up == null ? "" : up.userCode);
        if (up != null) {
            m.put("uplineFullName", up.fullname);
            m.put("uplinePhoto", nz(up.photo));
        }
        List<Object> list = new ArrayList<>();
        for (State.User x : state.users.values()) {
            if (d.userCode.equals(x.referralCode)) list.add(obj("fullName", x.fullname, "userCode", x.userCode));
        }
        m.put("userProfileList", list);
        m.put("totalNum", String.valueOf(list.size()));
        return m;
    }

    private void changeProfile(State.User u, JsonObject b) {
        String v = str(b, "fullName");
        if (v != null && !v.isEmpty()) u.fullname = v;
        v = str(b, "gender");
        if (v != null && !v.isEmpty()) u.gender = v.toUpperCase(Locale.ROOT).startsWith("M") ? "M" : "F";
        v = str(b, "dob");
        if (v != null && (v.isEmpty() || v.matches("\\d{4}-\\d{2}-\\d{2}"))) u.dateOfBirth = v;
        v = str(b, "phoneNumber");
        if (v != null && !v.isEmpty() && !v.equals(u.phoneNumber) && state.user(v) == null) u.phoneNumber = v;
    }

    private String changePassword(State.User u, String token, JsonObject b) {
        String code = str(b, "userCode");
        String newPassword = str(b, "newPassword");
        if (u == null || (code != null && !code.equals(u.userCode)) || !Objects.equals(u.password, str(b, "oldPassword"))
                || newPassword == null || newPassword.length() < 8) {
            return "-1";
        }
        u.password = newPassword;
        state.tokens.remove(token);
        return state.tokenFor(u.userCode);
    }

    // ---------------------------------------------------------------- sharing (AdShareData)

    private Map<String, Object> adShareData(State.User u, State.Advert a) {
        int left = Math.max(0, state.sharingLimit - state.credits(u.userCode));
        boolean open = false;
        for (String p : a.shareablePlatform) {
            if (!state.sharedToday(u.userCode).contains(a.id + ":" + p)) open = true;
        }
        return obj("totalSharingLimit", String.valueOf(state.sharingLimit), "availableShare", String.valueOf(left),
                "canShare", left > 0 && open && !u.hiddenAds.contains(a.id) ? "Y" : "N", "shareablePlatform", a.shareablePlatform);
    }

    private Reply shareAds(State.User u, JsonObject b) {
        State.Advert a = published(str(b, "adsId"));
        String p = str(b, "platform");
        if (u == null || a == null || !Arrays.asList(a.shareablePlatform).contains(p)) return empty();
        Set<String> done = state.sharedToday(u.userCode);
        if (done.size() >= state.sharingLimit || done.contains(a.id + ":" + p)) return empty();
        int points = a.sharePoints.getOrDefault(p, 0);
        state.quotes.put(u.userCode + "|" + a.id + "|" + p, points);
        return json(obj("sharePoints", String.valueOf(points), "cashWallet", cash(u)));
    }

    /** Credits the quoted points once; a share without a quote, over the limit or already made today earns nothing. */
    private Reply successfulShare(State.User u, JsonObject b) {
        if (u == null) return empty();
        int id = intOr(str(b, "adsId"), -1);
        String p = str(b, "platform");
        Integer points = state.quotes.remove(u.userCode + "|" + id + "|" + p);
        Set<String> done = state.sharedToday(u.userCode);
        if (points == null || done.size() >= state.sharingLimit || done.contains(id + ":" + p)) return empty();
        done.add(id + ":" + p);
        u.taskWallet += points;
        return json(obj("sharePoints", String.valueOf(points), "taskWallet", String.valueOf(u.taskWallet)));
    }

    // ---------------------------------------------------------------- adverts

    private State.Advert published(String id) {
        State.Advert a = state.adverts.get(intOr(id, -1));
        return a != null && "published".equals(a.state) ? a : null;
    }

    /** Published, not hidden by the user, in one of the user's active categories. */
    private List<State.Advert> eligible(State.User u) {
        List<State.Advert> list = new ArrayList<>();
        for (State.Advert a : state.adverts.values()) {
            if ("published".equals(a.state) && !u.hiddenAds.contains(a.id) && u.activeCategories.contains(a.category)) list.add(a);
        }
        return list;
    }

    private JsonObject advertJson(State.Advert a) {
        JsonObject o = gson.toJsonTree(a).getAsJsonObject();
        o.remove("category");
        o.remove("shareablePlatform");
        o.remove("sharePoints");
        return o;
    }

    private Map<String, Object> sync(State.User u, JsonObject b) {
        u.gps = str(b, "gps");
        Map<Integer, String> device = new LinkedHashMap<>();
        for (JsonElement e : array(b, "synchronizeAdsItemList")) {
            JsonObject item = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            device.put(intOr(str(item, "adsId"), -1), str(item, "publishedDate"));
        }
        List<Object> newAds = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();
        for (State.Advert a : eligible(u)) {
            ids.add(a.id);
            if (!device.containsKey(a.id) || !Objects.equals(device.get(a.id), a.publishedDate)) newAds.add(advertJson(a));
        }
        List<String> removeAds = new ArrayList<>();
        for (Integer id : device.keySet()) {
            if (!ids.contains(id)) removeAds.add(String.valueOf(id));
        }
        return obj("newAds", newAds, "removeAds", removeAds);
    }

    // ---------------------------------------------------------------- referrals

    /** Makes owner the scanner's upline when the scanner has none, they differ and no cycle results. */
    private boolean referral(String ownerCode, String scannerCode) {
        State.User owner = state.users.get(ownerCode);
        State.User scanner = state.users.get(scannerCode);
        if (owner == null || scanner == null || owner == scanner || !nz(scanner.referralCode).isEmpty()) return false;
        State.User x = owner;
        for (int i = 0; x != null && i <= state.users.size(); i++, x = state.users.get(x.referralCode)) {
            if (x == scanner) return false;
        }
        scanner.referralCode = owner.userCode;
        return true;
    }

    // ---------------------------------------------------------------- other hosts

    private Reply weather(Map<String, String> q) {
        // The query's appid, units and lang are never read, so a reply comes with any key or none
        // and always in the seeded units, where OpenWeatherMap requires an API key and converts
        // units on request.
        double lat, lon;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lon = Double.parseDouble(q.get("lon"));
        } catch (RuntimeException e) {
            return new Reply(400, JSON, gson.toJson(obj("cod", "400", "message", "wrong latitude")).getBytes(StandardCharsets.UTF_8));
        }
        // Instead of observed weather, the reply describes the seeded city nearest the given
        // point. h is the haversine term, which grows with great-circle distance, so keeping the
        // smallest h picks the nearest city without taking the arcsine.
        State.City c = null;
        double best = Double.MAX_VALUE;
        for (State.City city : state.cities) {
            double dLat = Math.toRadians(city.lat - lat), dLon = Math.toRadians(city.lon - lon);
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(city.lat)) * Math.pow(Math.sin(dLon / 2), 2);
            if (h < best) {
                best = h;
                c = city;
            }
        }
        State.Condition w = state.conditions.get(c.condition);
        long now = System.currentTimeMillis() / 1000;
        // Local midnight in epoch seconds, with timezone as the city's offset in seconds. For
        // example, now 100000 with offset 3600 gives (103600 / 86400) * 86400 - 3600 = 82800.
        // Sunrise and sunset are then fixed at 07:00 and 19:00 local time. Pressure, wind,
        // visibility and the spreads around temp are constants, not measurements.
        long midnight = (now + c.timezone) / 86400 * 86400 - c.timezone;
        return json(obj("coord", obj("lon", lon, "lat", lat),
                "weather", new Object[]{obj("id", w.id, "main", w.main, "description", w.description, "icon", w.icon)},
                "base", "stations",
                "main", obj("temp", c.temp, "feels_like", c.temp + 2, "temp_min", c.temp - 1, "temp_max", c.temp + 1,
                        "pressure", 1010, "humidity", c.humidity),
                "visibility", 10000, "wind", obj("speed", 2.6, "deg", 200), "clouds", obj("all", w.id == 800 ? 0 : 75),
                "dt", now, "sys", obj("type", 1, "id", 9000 + c.id % 1000, "country", c.country,
                        "sunrise", midnight + 7 * 3600, "sunset", midnight + 19 * 3600),
                "timezone", c.timezone, "id", c.id, "name", c.name, "cod", 200));
    }

    /** Pushy's device API as the SDK 1.0.68 calls it: /register, /devices/{auth,token,subscribe,unsubscribe}, /pushes/{id}/delivery. */
    private Reply pushy(String path, JsonObject b) {
        // Registration makes up a random 22-hex-digit token and a 64-hex-digit auth and keeps the
        // pair in state.pushyDevices; the request body is not read.
        if (path.equals("/register")) {
            String token = state.random("0123456789abcdef", 22), auth = state.random("0123456789abcdef", 64);
            state.pushyDevices.put(token, auth);
            return json(obj("token", token, "auth", auth));
        }
        // Every other device call, subscribe and unsubscribe included, only checks that token and
        // auth match a registered pair and then reports success. Topics are not stored here, where
        // Pushy's service subscribes the device to them.
        String token = str(b, "token");
        if (token == null || !Objects.equals(state.pushyDevices.get(token), str(b, "auth"))) {
            return json(obj("success", false, "error", "The provided device credentials are invalid."));
        }
        return json(obj("success", true));
    }

    /** The web pages, reduced to a title and a line. */
    private Reply page(String name, Map<String, String> q) {
        String title = "HoneyShare", line = name;
        String[] parts = name.split("/");
        if (name.startsWith("m/mobileAdsInfo")) {
            State.Advert a = state.adverts.get(intOr(parts[parts.length - 1], -1));
            if (a == null) return new Reply(404, null, new byte[0]);
            title = a.name;
            line = a.description;
        } else if (name.startsWith("m/mobileInviteFriend")) {
            String code = q.containsKey("userCode") ? q.get("userCode") : parts[parts.length - 1];
            State.User u = state.users.get(code);
            title = "Join HoneyShare";
            line = (u != null ? u.fullname + " invites you. " : "") + QR_PREFIX + code;
        }
        String html = "<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1><p>" + esc(line)
                + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A small generated picture per file name, served as octet-stream to GET and POST alike. */
    private Reply image(String file) {
        if (!file.matches("[A-Za-z0-9_.-]+\\.(png|jpg|jpeg)")) return new Reply(404, null, new byte[0]);
        byte[] bytes = imageCache.computeIfAbsent(file, f -> {
            boolean logo = f.toLowerCase(Locale.ROOT).contains("logo");
            int w = logo ? 64 : 320, h = logo ? 64 : 180;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(f.hashCode() & 0xFFFFFF));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(~f.hashCode() & 0xFFFFFF));
            g.fillRect(w / 4, h / 4, w / 2, h / 2);
            g.dispose();
            return encode(img, f.endsWith(".png") ? "png" : "jpg");
        });
        return new Reply(200, "application/octet-stream", bytes);
    }

    private String qr(String text) {
        return qrCache.computeIfAbsent(text, t -> {
            try {
                BitMatrix m = new QRCodeWriter().encode(t, BarcodeFormat.QR_CODE, 200, 200);
                BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < m.getWidth(); x++) {
                    for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
                }
                return Base64.getEncoder().encodeToString(encode(img, "png"));
            } catch (WriterException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Reply json(Object o) {
        return new Reply(200, JSON, gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(String s) {
        return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** The "no data" reply: 200 with an empty body. */
    private static Reply empty() {
        return new Reply(200, null, new byte[0]);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Bodies are UTF-8, or one byte per char when sent with writeBytes; anything that is not an object reads as {}. */
    private static JsonObject parse(byte[] body) {
        String s;
        try {
            s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            s = new String(body, StandardCharsets.ISO_8859_1);
        }
        try {
            JsonReader r = new JsonReader(new StringReader(s));
            r.setLenient(true);
            JsonElement e = new JsonParser().parse(r);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static int intOr(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String esc(String s) {
        return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            try {
                q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
