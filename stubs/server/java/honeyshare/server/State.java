// Stand-in for the HoneyShare backend's data store: the in-memory state of the replacement server
// (users, tokens, wallets, adverts, shares, reports...), loaded from the seed files in stubs/server/data.
package honeyshare.server;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class State {

    public static class User {
        public int id;
        public String userCode;
        public String user_id;
        public String password;
        public String fbId;
        public String phoneNumber = "";
        public String emailAddress = "";
        public String fullname;
        public String displayName;
        public String gender = "M";
        public String dateOfBirth = "";
        public String country;
        public String interest;
        public String leftRightHand;
        public String photo = "";
        public String isIAA = "N";
        public String aid;
        public String userType = "NORMAL";
        public String withdrawalLink;
        public String referralCode = "";            // the upline's userCode, "" when none
        public double cash;                          // cash wallet in usd (the rate table's base)
        public int pointWallet;                      // merchant points
        public int taskWallet;                       // share points
        public String currency = "usd";              // last currency asked for
        public boolean firstLoginPending;
        public List<String> activeCategories = new ArrayList<>();
        public String[] sosNames = {"", "", ""};
        public String[] sosNumbers = {"", "", ""};
        public Set<Integer> hiddenAds = new TreeSet<>();
        public String gps;                           // the position sent with the last adverts sync
    }

    /** The AdvertInfo fields the app reads, plus the server's category, platforms and points per platform. */
    public static class Advert {
        public int id;
        public String name, address, emailAddress, phoneNumbers, contactPersonName, businessHours, gps, slogan,
                description, shortDescription, companyLogoFile, productLogoFile, backgroundImage, backgroundImageURL,
                productImage, imageString, adsType, state, website, viewed;
        public long created;
        public String publishedDate, facebookURL, productInfoURL, buyNowURL, giftLink, pdfLink, reportLink,
                wechatURL, keywords, deleted;
        public String category;
        public String[] shareablePlatform = new String[0];
        public Map<String, Integer> sharePoints = new HashMap<>();
    }

    public static class Category { public String code, name; }
    public static class Notice { public String showNotice, notice; }
    public static class Condition { public int id; public String main, description, icon; }
    public static class City {
        public int id, timezone, humidity;
        public String name, country, condition;
        public double lat, lon, temp;
    }

    private static class Config {
        List<Category> categories;
        Map<String, Double> rates;
        int sharingLimit;
        List<String> banners;
        Map<String, Notice> notices;
    }

    private static class WeatherTable {
        Map<String, Condition> conditions;
        List<City> cities;
    }

    // Seeded data.
    public final Map<String, User> users = new LinkedHashMap<>();        // by userCode
    public final Map<Integer, Advert> adverts = new TreeMap<>();
    public final List<Category> categories = new ArrayList<>();
    public final Map<String, Double> rates = new LinkedHashMap<>();
    public final List<String> banners = new ArrayList<>();
    public final Map<String, Notice> notices = new LinkedHashMap<>();
    public final Map<String, Condition> conditions = new LinkedHashMap<>();
    public final List<City> cities = new ArrayList<>();
    public int sharingLimit;

    // Run-time data.
    public final Map<String, String> tokens = new HashMap<>();           // token -> userCode
    public final Map<String, Set<String>> shared = new HashMap<>();      // userCode|day -> "adsId:platform" credited
    public final Map<String, Integer> quotes = new HashMap<>();          // userCode|adsId|platform -> points
    public final List<String[]> reports = new ArrayList<>();             // {adsId, userCode}
    public final Map<String, String> pushRegistrations = new LinkedHashMap<>(); // account name -> push token
    public final Map<String, String> pushyDevices = new HashMap<>();     // pushy token -> auth
    public final Map<String, String> otps = new HashMap<>();             // userCode -> otp
    public final Map<String, Long> otpExpiry = new HashMap<>();          // userCode -> expiry millis
    public final Map<String, String> resetCodes = new LinkedHashMap<>(); // phone -> reset code
    public String lastResetPhone;
    public final List<String> requests = new ArrayList<>();              // "METHOD host path", in order
    public String day;                                                   // null: today's date

    private final SecureRandom random = new SecureRandom();

    static State load(File dir) throws IOException {
        Gson gson = new Gson();
        State s = new State();
        for (User u : gson.fromJson(read(dir, "users.json"), User[].class)) {
            s.users.put(u.userCode, u);
        }
        for (Advert a : gson.fromJson(read(dir, "adverts.json"), Advert[].class)) {
            s.adverts.put(a.id, a);
        }
        Config c = gson.fromJson(read(dir, "config.json"), Config.class);
        s.categories.addAll(c.categories);
        s.rates.putAll(c.rates);
        s.sharingLimit = c.sharingLimit;
        s.banners.addAll(c.banners);
        s.notices.putAll(c.notices);
        WeatherTable w = gson.fromJson(read(dir, "weather.json"), WeatherTable.class);
        s.conditions.putAll(w.conditions);
        s.cities.addAll(w.cities);
        return s;
    }

    private static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** The user whose userCode, email, phone or FB id is this, or null. */
    public synchronized User user(String key) {
        if (key == null || key.isEmpty()) return null;
        if (users.containsKey(key)) return users.get(key);
        for (User u : users.values()) {
            if (key.equals(u.emailAddress) || key.equals(u.phoneNumber) || key.equals(u.fbId)) return u;
        }
        return null;
    }

    /** The user a token belongs to, or null. */
    public synchronized User byToken(String token) {
        return token == null ? null : users.get(tokens.get(token));
    }

    /** Issues a new token for the user: [A-Za-z0-9] only. */
    public synchronized String tokenFor(String userCode) {
        String token = random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 32);
        tokens.put(token, userCode);
        return token;
    }

    public synchronized void setWallet(String userCode, double cashUsd, int pointWallet, int taskWallet) {
        User u = users.get(userCode);
        u.cash = cashUsd;
        u.pointWallet = pointWallet;
        u.taskWallet = taskWallet;
    }

    /** The (adsId:platform) pairs credited to the user today. */
    public synchronized Set<String> sharedToday(String userCode) {
        return shared.computeIfAbsent(userCode + "|" + today(), k -> new HashSet<>());
    }

    /** The number of shares credited to the user today. */
    public synchronized int credits(String userCode) {
        return sharedToday(userCode).size();
    }

    public synchronized List<String[]> reports() {
        return reports;
    }

    public synchronized String lastResetPhone() {
        return lastResetPhone;
    }

    /** The user's current one-time password, or null when none or expired. */
    public synchronized String otp(String userCode) {
        Long until = otpExpiry.get(userCode);
        return until != null && until > System.currentTimeMillis() ? otps.get(userCode) : null;
    }

    String today() {
        return day != null ? day : LocalDate.now().toString();
    }

    String random(String alphabet, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }
}
