/*
 * Keeps all app state as one JSON object saved in private SharedPreferences under "state". That
 * state holds child profiles, the active profile id, each profile's daily time ledger and goals, a
 * PBKDF2 hash of the parent PIN, a set of game packages and a managed flag. Every public method is
 * synchronized on the single instance, and mutating ones write the whole object back through
 * save(). setup() or auth() checks the PIN and returns a short-lived token that parent() later
 * validates. The token and the lockout counters live only in memory, so they reset when the
 * process restarts.
 */
package ru.garbefen.academy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store {
    /**
     * Created lazily by get() from the application context, so the singleton does not keep an
     * Activity alive.
     */
    private static Store instance;
    public final Context ctx;
    private final SharedPreferences prefs;
    /**
     * Every persisted value lives here under the keys profiles, active, zone, salt, pinHash, demo,
     * games and managed.
     */
    private JSONObject data;
    private String token = "";
    /**
     * Expiry on the SystemClock.elapsedRealtime() scale in milliseconds, so changing the wall
     * clock does not extend a session.
     */
    private long tokenUntil;
    private int fails;
    private long deniedUntil;

    private Store(Context context) {
        ctx = context;
        prefs = context.getSharedPreferences("academy_private", Context.MODE_PRIVATE);
        // Unparseable stored JSON falls back to an empty state and discards what was saved.
        try { data = new JSONObject(prefs.getString("state", "{}")); }
        catch (Exception ignored) { data = new JSONObject(); }
        // Guarantees a profiles array, so profile() and snapshot() can call length() without a
        // null check.
        if (!data.has("profiles")) put(data, "profiles", new JSONArray());
    }

    public static synchronized Store get(Context context) {
        if (instance == null) instance = new Store(context.getApplicationContext());
        return instance;
    }

    /**
     * Turns the checked JSONException into an unchecked one so callers need no try blocks.
     */
    static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    public synchronized void save() {
        // apply() writes asynchronously, and the whole state is serialized on every call.
        prefs.edit().putString("state", data.toString()).apply();
    }

    public synchronized String active() { return data.optString("active", ""); }

    /**
     * Linear scan for the active id, returning null when nothing matches, for example before any
     * profile exists.
     */
    public synchronized JSONObject profile() {
        JSONArray list = data.optJSONArray("profiles");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item.optString("id").equals(active())) return item;
        }
        return null;
    }

    public synchronized Ledger ledger() {
        JSONObject profile = profile();
        // Uses the zone stored at setup and the device default before that, so the day boundary
        // stays fixed if the device zone later changes; today is an epoch day number.
        long today = LocalDate.now(ZoneId.of(data.optString("zone", ZoneId.systemDefault().getId())))
                .toEpochDay();
        if (profile == null) return new Ledger(today);
        JSONObject raw = profile.optJSONObject("ledger");
        if (raw == null) raw = new JSONObject();
        // A profile without a ledger starts on today; stored counters are clamped to zero or more.
        Ledger ledger = new Ledger(raw.optLong("day", today));
        ledger.ru = Math.max(0, raw.optLong("ru"));
        ledger.en = Math.max(0, raw.optLong("en"));
        ledger.other = Math.max(0, raw.optLong("other"));
        ledger.spent = Math.max(0, raw.optLong("spent"));
        ledger.bonus = Math.max(0, raw.optLong("bonus"));
        // Goals default to 1,800,000 ms, which is 30 minutes, and live on the profile rather than
        // inside the ledger.
        ledger.ruGoal = profile.optLong("ruGoal", 1_800_000);
        ledger.enGoal = profile.optLong("enGoal", 1_800_000);
        // Persist when the ledger moved on to a new day
        if (ledger.roll(today)) storeLedger(ledger);
        return ledger;
    }

    /**
     * Writes the counters but not the goals; with no active profile it does nothing, so the change
     * is dropped.
     */
    private void storeLedger(Ledger ledger) {
        JSONObject profile = profile();
        if (profile == null) return;
        JSONObject raw = new JSONObject();
        put(raw, "day", ledger.day);
        put(raw, "ru", ledger.ru);
        put(raw, "en", ledger.en);
        put(raw, "other", ledger.other);
        put(raw, "spent", ledger.spent);
        put(raw, "bonus", ledger.bonus);
        put(profile, "ledger", raw);
        save();
    }

    public synchronized void credit(String subject, long delta) {
        Ledger ledger = ledger();
        ledger.credit(subject, delta);
        storeLedger(ledger);
    }

    /**
     * Returns whatever the ledger's spend() grants for the requested amount and persists the
     * updated counters.
     */
    public synchronized long charge(long requested) {
        Ledger ledger = ledger();
        long granted = ledger.spend(requested);
        storeLedger(ledger);
        return granted;
    }

    public synchronized boolean configured() { return data.has("pinHash"); }

    private String hash(String pin, byte[] salt) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // 120,000 iterations and a 256-bit key; the same PIN and salt always give the same Base64
        // string, which auth() relies on.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 120_000, 256);
        return Base64.getEncoder().encodeToString(factory.generateSecret(spec).getEncoded());
    }

    public synchronized String setup(String pin, String name, int grade) throws Exception {
        if (configured()) throw new Exception("Родительский код уже установлен");
        // Only 6 to 12 ASCII digits pass, so "12345" and "12a456" are both rejected.
        if (!pin.matches("[0-9]{6,12}")) throw new Exception("Нужно от 6 до 12 цифр");
        // The emptiness check uses the trimmed name, while the 30-character limit counts untrimmed
        // spaces.
        if (name.trim().isEmpty() || name.length() > 30 || grade < 1 || grade > 11) {
            throw new Exception("Укажите имя и класс");
        }
        byte[] salt = new byte[24];
        new SecureRandom().nextBytes(salt);
        put(data, "salt", Base64.getEncoder().encodeToString(salt));
        put(data, "pinHash", hash(pin, salt));
        put(data, "zone", ZoneId.systemDefault().getId());
        // A demo guest profile is converted in place, keeping its ledger, instead of adding a
        // second profile.
        if (data.optBoolean("demo") && profile() != null) {
            put(profile(), "name", name.trim());
            put(profile(), "grade", grade);
            put(data, "demo", false);
            save();
        } else {
            add(name, grade);
        }
        // Returns a fresh token so the parent is signed in immediately after setup.
        return grant();
    }

    public synchronized void demo() throws Exception {
        if (configured()) throw new Exception("Семейный профиль уже настроен");
        // Adds the guest profile only when no active profile exists, so repeated demo() calls do
        // not add more.
        if (profile() == null) add("Гость", 4);
        put(data, "demo", true);
        save();
    }

    // Issues a parent session token valid for ten minutes
    private String grant() {
        token = UUID.randomUUID().toString();
        tokenUntil = SystemClock.elapsedRealtime() + 10 * 60_000L;
        return token;
    }

    public synchronized String auth(String pin) throws Exception {
        long now = SystemClock.elapsedRealtime();
        // The lockout check runs before anything else, and attempts during the lock do not count
        // toward the limit.
        if (now < deniedUntil) throw new Exception("Подождите минуту перед новой попыткой");
        if (!configured()) throw new Exception("Сначала настройте родительский код");
        byte[] expected = Base64.getDecoder().decode(data.getString("pinHash"));
        byte[] actual = Base64.getDecoder().decode(hash(pin, Base64.getDecoder().decode(data.getString("salt"))));
        // Compares the decoded hash bytes with MessageDigest.isEqual rather than comparing the
        // strings.
        if (MessageDigest.isEqual(expected, actual)) {
            fails = 0;
            return grant();
        }
        // Five wrong codes lock input for a minute
        if (++fails >= 5) {
            deniedUntil = now + 60_000L;
            // Resetting the counter means that after the minute another five wrong codes are
            // needed to lock again.
            fails = 0;
        }
        throw new Exception("Неверный код");
    }

    public synchronized void parent(String value) throws Exception {
        // The isEmpty check stops an empty string from matching the cleared token after revoke();
        // a token is still valid at exactly tokenUntil.
        if (value.isEmpty() || !value.equals(token) || SystemClock.elapsedRealtime() > tokenUntil) {
            throw new Exception("Введите родительский код ещё раз");
        }
    }

    public synchronized void revoke() {
        token = "";
        tokenUntil = 0;
    }

    private void add(String name, int grade) throws Exception {
        if (name.trim().isEmpty() || name.length() > 30 || grade < 1 || grade > 11) {
            throw new Exception("Имя до 30 символов; класс от 1 до 11");
        }
        JSONArray profiles = data.getJSONArray("profiles");
        // At most 8 profiles, checked before the new one is built.
        if (profiles.length() >= 8) throw new Exception("Можно создать до 8 профилей");
        JSONObject child = new JSONObject();
        // The id is a random UUID with its dashes removed, leaving 32 hex characters.
        String id = UUID.randomUUID().toString().replace("-", "");
        put(child, "id", id);
        put(child, "name", name.trim());
        put(child, "grade", grade);
        profiles.put(child);
        // The first profile added becomes active automatically.
        if (active().isEmpty()) put(data, "active", id);
        save();
    }

    public synchronized void addProfile(String name, int grade) throws Exception { add(name, grade); }

    public synchronized void select(String id) throws Exception {
        JSONArray profiles = data.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            // Only an existing id can become active; an unknown id leaves the selection unchanged.
            if (profiles.getJSONObject(i).getString("id").equals(id)) {
                put(data, "active", id);
                save();
                return;
            }
        }
        throw new Exception("Профиль не найден");
    }

    public synchronized void settings(int ruMinutes, int enMinutes, int bonusMinutes) throws Exception {
        if (ruMinutes < 5 || ruMinutes > 120 || enMinutes < 5 || enMinutes > 120 ||
                bonusMinutes < 0 || bonusMinutes > 180) {
            throw new Exception("Цели 5–120 минут; подарок до 180 минут");
        }
        JSONObject profile = profile();
        // Minutes become milliseconds, so 45 is stored as 2,700,000; the goals are written through
        // the profile object, and storeLedger's save persists them.
        put(profile, "ruGoal", ruMinutes * 60_000L);
        put(profile, "enGoal", enMinutes * 60_000L);
        Ledger ledger = ledger();
        // The bonus adds to any existing bonus, so two calls with 30 minutes give 3,600,000 ms.
        ledger.bonus += bonusMinutes * 60_000L;
        storeLedger(ledger);
    }

    public synchronized Set<String> games() {
        JSONArray saved = data.optJSONArray("games");
        // Returns a new set each time; changing it has no effect until it is passed to games(Set).
        Set<String> result = new HashSet<>();
        if (saved == null) return result;
        for (int i = 0; i < saved.length(); i++) result.add(saved.optString(i));
        return result;
    }

    public synchronized void games(Set<String> packages) {
        // Replaces the whole saved list with the given packages.
        put(data, "games", new JSONArray(packages));
        save();
    }

    public synchronized boolean managed() { return data.optBoolean("managed"); }

    public synchronized void managed(boolean enabled) {
        put(data, "managed", enabled);
        save();
    }

    public synchronized JSONObject snapshot() {
        JSONObject result = new JSONObject();
        JSONArray profiles = new JSONArray();
        JSONArray all = data.optJSONArray("profiles");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i);
            // Copies only id, name and grade, so any other profile keys stay out of the snapshot.
            JSONObject safe = new JSONObject();
            put(safe, "id", item.optString("id"));
            put(safe, "name", item.optString("name"));
            put(safe, "grade", item.optInt("grade"));
            profiles.put(safe);
        }
        // Reports configured in demo mode too, even though no PIN hash exists yet.
        put(result, "configured", configured() || data.optBoolean("demo"));
        put(result, "demo", data.optBoolean("demo"));
        put(result, "profiles", profiles);
        put(result, "active", active());
        // Calling ledger() here may persist a day rollover as a side effect.
        Ledger ledger = ledger();
        put(result, "ru", ledger.ru);
        put(result, "en", ledger.en);
        put(result, "other", ledger.other);
        put(result, "ruGoal", ledger.ruGoal);
        put(result, "enGoal", ledger.enGoal);
        put(result, "balance", ledger.balance());
        put(result, "spent", ledger.spent);
        put(result, "unlocked", ledger.unlocked());
        put(result, "managed", managed());
        put(result, "games", new JSONArray(games()));
        return result;
    }
}
