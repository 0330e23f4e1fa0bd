/*
 * Hosts a single-screen learning app inside a WebView and connects its pages to native features
 * through a JavaScript bridge object named AcademyNative. Page assets are served from the app's
 * assets under a per-profile https host, and requests to any other scheme or host are blocked. A
 * one-second tick credits study time to the chosen subject while the activity is resumed, focused
 * and touched within the last 90 seconds. Bridge commands run off the UI thread and hand UI work
 * to it through later, while file save and open pass through shared pending fields that
 * onActivityResult consumes and reports back to the page.
 */
package ru.garbefen.academy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView web;
    private Store store;
    private TextToSpeech tts;
    /**
     * Empty means no subject is being studied, so the tick credits nothing; volatile because the
     * bridge thread writes it and the main-thread tick reads it.
     */
    private volatile String subject = "";
    /**
     * Uptime in milliseconds of the last touch-down or key-down; the tick and the "state" reply
     * treat more than 90_000 ms (90 seconds) since then as idle.
     */
    private volatile long lastTouch;
    /**
     * Uptime of the previous tick; it is reset on resume and focus change so the next delta starts
     * from that moment, not from before the pause.
     */
    private long lastTick;
    private volatile boolean focused;
    private volatile boolean resumed;
    private volatile boolean voiceReady;
    /**
     * Per-profile host name set by load; volatile because the request interceptor reads it off the
     * main thread.
     */
    private volatile String host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs every second on the main looper; each run credits the actual elapsed milliseconds, so a
     * late tick after 1300 ms credits 1300, not 1000.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            long delta = now - lastTick;
            lastTick = now;
            if (resumed && focused
                    && now - lastTouch <= 90_000 && !subject.isEmpty()) {
                store.credit(subject, delta);
            }
            // Reposts itself unconditionally, so the loop keeps going until onDestroy removes all
            // callbacks.
            handler.postDelayed(this, 1000);
        }
    };

    public final class Bridge {
        @JavascriptInterface
        public String call(String command, String request) {
            try {
                JSONObject in = new JSONObject(request == null ? "{}" : request);
                JSONObject out = new JSONObject();
                switch (command) {
                    case "state": {
                        // Starts from the store snapshot and adds live device facts, so the page
                        // gets stored data and current control status in one reply.
                        out = store.snapshot();
                        Store.put(out, "native", true);
                        Store.put(out, "owner", Control.owner(MainActivity.this));
                        Store.put(out, "usage", Control.usage(MainActivity.this));
                        Store.put(out, "idle", SystemClock.elapsedRealtime() - lastTouch > 90_000);
                        Store.put(out, "android", Build.VERSION.RELEASE);
                        break;
                    }
                    case "demo": {
                        store.demo();
                        // Reloads on the UI thread so the page reopens under the host of the
                        // now-active profile.
                        later(MainActivity.this::load);
                        break;
                    }
                    case "setup": {
                        Store.put(out, "token", store.setup(
                                in.getString("pin"), in.getString("name"), in.getInt("grade")));
                        later(MainActivity.this::load);
                        break;
                    }
                    case "auth": {
                        Store.put(out, "token", store.auth(in.getString("pin")));
                        break;
                    }
                    case "learn": {
                        String value = in.optString("subject");
                        // Only "ru", "en", "other" or empty are accepted; empty stops crediting
                        // without picking a new subject.
                        if (!value.equals("ru") && !value.equals("en")
                                && !value.equals("other") && !value.isEmpty()) {
                            throw new Exception("Неизвестный предмет");
                        }
                        subject = value;
                        break;
                    }
                    case "speak": {
                        String message = in.optString("text");
                        // Texts over 2000 characters are rejected before any speech work.
                        if (message.length() > 2000) throw new Exception("Слишком длинный текст");
                        String language = in.optString("lang", "en");
                        if (!voiceReady) throw new Exception("Голос ещё загружается");
                        // "ru" maps to Russian (Russia) and every other value to British English;
                        // a negative availability code means the voice is missing or unsupported,
                        // so the error is sent back instead of speaking.
                        if (tts.isLanguageAvailable(language.equals("ru")
                                ? new Locale("ru", "RU") : Locale.UK) < 0) {
                            throw new Exception("Установите голос " + language + " в настройках Android");
                        }
                        later(() -> {
                            tts.setLanguage(language.equals("ru") ? new Locale("ru", "RU") : Locale.UK);
                            tts.setSpeechRate(0.8f);
                            // QUEUE_FLUSH drops anything still being spoken, so only the newest
                            // request is heard.
                            tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, "academy");
                        });
                        break;
                    }
                    case "apps": {
                        // store.parent is called with the page's token before each parent-only
                        // command; anything it throws ends in the ok false reply.
                        store.parent(in.optString("token"));
                        JSONArray apps = new JSONArray();
                        Intent query = new Intent(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_LAUNCHER);
                        // One package can have several launcher activities; the seen set keeps a
                        // single entry per package.
                        Set<String> seen = new HashSet<>();
                        for (ResolveInfo item : getPackageManager().queryIntentActivities(query, 0)) {
                            String pkg = item.activityInfo.packageName;
                            if (Control.eligible(MainActivity.this, pkg) && seen.add(pkg)) {
                                JSONObject app = new JSONObject();
                                Store.put(app, "package", pkg);
                                Store.put(app, "name", item.loadLabel(getPackageManager()).toString());
                                Store.put(app, "game", item.activityInfo.applicationInfo.category == ApplicationInfo.CATEGORY_GAME);
                                apps.put(app);
                            }
                        }
                        Store.put(out, "apps", apps);
                        break;
                    }
                    case "games": {
                        JSONArray apps = new JSONArray();
                        for (String pkg : store.games()) {
                            // Packages that can no longer be resolved, for example after removal,
                            // are skipped silently so one bad entry does not fail the whole list.
                            try {
                                JSONObject app = new JSONObject();
                                Store.put(app, "package", pkg);
                                Store.put(app, "name", getPackageManager().getApplicationLabel(
                                        getPackageManager().getApplicationInfo(pkg, 0)).toString());
                                apps.put(app);
                            } catch (Exception ignored) {
                            }
                        }
                        Store.put(out, "games", apps);
                        break;
                    }
                    case "parentCheck": {
                        store.parent(in.optString("token"));
                        break;
                    }
                    case "settings": {
                        store.parent(in.optString("token"));
                        store.settings(in.getInt("ru"), in.getInt("en"), in.optInt("gift"));
                        break;
                    }
                    case "addProfile": {
                        store.parent(in.optString("token"));
                        store.addProfile(in.getString("name"), in.getInt("grade"));
                        break;
                    }
                    case "select": {
                        store.parent(in.optString("token"));
                        // Close running games before switching profiles.
                        Control.closeGames(MainActivity.this);
                        later(() -> stopService(new Intent(MainActivity.this, GameService.class)));
                        store.select(in.getString("id"));
                        later(MainActivity.this::load);
                        break;
                    }
                    case "setGames": {
                        store.parent(in.optString("token"));
                        Set<String> games = new HashSet<>();
                        JSONArray list = in.getJSONArray("games");
                        // Every package is checked before anything changes, so one ineligible
                        // entry throws and leaves the stored game set untouched.
                        for (int i = 0; i < list.length(); i++) {
                            String pkg = list.getString(i);
                            if (!Control.eligible(MainActivity.this, pkg)) {
                                throw new Exception("Системное приложение нельзя назначить игрой");
                            }
                            games.add(pkg);
                        }
                        if (Control.owner(MainActivity.this)) {
                            // When the app is device owner, the previous game set is passed to
                            // Control.suspend with false before the new set replaces it.
                            Control.suspend(MainActivity.this, store.games(), false);
                        }
                        store.games(games);
                        Control.closeGames(MainActivity.this);
                        break;
                    }
                    case "saveFile": {
                        store.parent(in.optString("token"));
                        // Only one file picker may be open at a time; the pending fields hold a
                        // single request.
                        if (filePending) {
                            throw new Exception("Сначала завершите выбор файла");
                        }
                        String name = in.optString("name");
                        String type = in.optString("mime", "application/octet-stream");
                        String payload = in.optString("text");
                        // The limit is compared with the text's size in UTF-8, as restore reads it.
                        if (!name.matches("academy-(progress|report)-[0-9-]+\\.(academy|html)")
                                || payload.getBytes(StandardCharsets.UTF_8).length > MAX_FILE_BYTES) {
                            throw new Exception("Неподдерживаемый файл");
                        }
                        if (!type.equals("application/octet-stream") && !type.equals("text/html")) {
                            throw new Exception("Неподдерживаемый формат");
                        }
                        filePending = true;
                        // The host at request time is kept so a result arriving after a profile
                        // switch is discarded.
                        pendingHost = host;
                        pendingText = payload;
                        later(() -> {
                            try {
                                Intent file = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                        .addCategory(Intent.CATEGORY_OPENABLE)
                                        .setType(type)
                                        .putExtra(Intent.EXTRA_TITLE, name);
                                startActivityForResult(file, SAVE_DOCUMENT);
                            } catch (Exception e) {
                                // If no app can handle the picker, the pending state is cleared
                                // here so later saves are not blocked.
                                filePending = false;
                                pendingText = null;
                                Toast.makeText(MainActivity.this,
                                        "Не удалось открыть сохранение файла", Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                    }
                    case "openBackup": {
                        store.parent(in.optString("token"));
                        if (filePending) {
                            throw new Exception("Сначала завершите выбор файла");
                        }
                        filePending = true;
                        pendingHost = host;
                        later(() -> {
                            try {
                                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                        .addCategory(Intent.CATEGORY_OPENABLE)
                                        .setType("*/*"), OPEN_BACKUP);
                            } catch (Exception e) {
                                filePending = false;
                                Toast.makeText(MainActivity.this,
                                        "Не удалось открыть выбор файла", Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                    }
                    case "launch": {
                        String pkg = in.getString("package");
                        // Launch needs the store marked managed, device-owner status, usage
                        // access, a positive balance and a package in the game list; any missing
                        // check ends in an error reply.
                        if (!store.managed() || !Control.owner(MainActivity.this)) {
                            throw new Exception("Контроль Android пока не настроен. Доступно обучение.");
                        }
                        if (!Control.usage(MainActivity.this) || store.ledger().balance() <= 0
                                || !store.games().contains(pkg)) {
                            throw new Exception("Игра пока недоступна");
                        }
                        later(() -> {
                            // Runs on the UI thread just before the game service starts.
                            subject = ""; // prevent study time from overlapping a game
                            try {
                                startForegroundService(new Intent(MainActivity.this,
                                        GameService.class).putExtra("game", pkg));
                            } catch (Exception e) {
                                Control.closeGames(MainActivity.this);
                                Toast.makeText(MainActivity.this,
                                        "Не удалось запустить контроль игры", Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                    }
                    case "usageSettings": {
                        store.parent(in.optString("token"));
                        later(() -> startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)));
                        break;
                    }
                    case "enable": {
                        store.parent(in.optString("token"));
                        Control.enable(MainActivity.this);
                        break;
                    }
                    case "disable": {
                        store.parent(in.optString("token"));
                        Control.disable(MainActivity.this);
                        later(() -> stopService(new Intent(MainActivity.this, GameService.class)));
                        break;
                    }
                    default:
                        // store.parent runs first, so if it throws, the reply carries that error
                        // rather than the unknown-command text.
                        store.parent(in.optString("token"));
                        throw new Exception("Неизвестная команда");
                }
                Store.put(out, "ok", true);
                return out.toString();
            } catch (Exception e) {
                JSONObject out = new JSONObject();
                Store.put(out, "ok", false);
                // Exceptions without a message get a generic text so the page always receives a
                // non-null error.
                Store.put(out, "error", e.getMessage() == null
                        ? "Не удалось выполнить действие" : e.getMessage());
                return out.toString();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store is set before the bridge exists, so bridge calls never see it null.
        store = Store.get(this);
        getWindow().setStatusBarColor(Color.rgb(12, 28, 35));
        getWindow().setNavigationBarColor(Color.rgb(12, 28, 35));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(12, 28, 35));
        setContentView(web);
        // Pad the content by the system window insets.
        web.setOnApplyWindowInsetsListener((view, inset) -> {
            view.setPadding(inset.getSystemWindowInsetLeft(), inset.getSystemWindowInsetTop(),
                    inset.getSystemWindowInsetRight(), inset.getSystemWindowInsetBottom());
            return inset.consumeSystemWindowInsets();
        });
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        WebView.setWebContentsDebuggingEnabled(false);
        // The interface is added before load, so the first page already sees AcademyNative.
        web.addJavascriptInterface(new Bridge(), "AcademyNative");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!"https".equals(uri.getScheme()) || !Objects.equals(host, uri.getHost())) {
                    return denied();
                }
                String path = uri.getPath();
                if (path == null || path.contains("..")) return denied();
                if (path.equals("/")) path = "/index.html";
                try {
                    // The type is chosen from the extension; anything unlisted is sent as
                    // application/octet-stream.
                    String type = path.endsWith(".js") || path.endsWith(".mjs") ? "application/javascript"
                            : path.endsWith(".css") ? "text/css"
                            : path.endsWith(".html") ? "text/html"
                            : path.endsWith(".json") ? "application/json"
                            : path.endsWith(".svg") ? "image/svg+xml"
                            : path.endsWith(".webp") ? "image/webp"
                            : path.endsWith(".png") ? "image/png"
                            : "application/octet-stream";
                    return new WebResourceResponse(type, "UTF-8",
                            getAssets().open(path.substring(1)));
                } catch (IOException ignored) {
                    return denied();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels navigation, so links to any other host are ignored and
                // only the current profile host loads.
                return !Objects.equals(request.getUrl().getHost(), host);
            }
        });
        // Speech setup finishes later; until the callback reports success, "speak" replies that
        // the voice is still loading.
        tts = new TextToSpeech(this, status -> voiceReady = status == TextToSpeech.SUCCESS);
        load();
        // Both timestamps start at creation so the first tick credits about one second and the
        // user is not counted as idle.
        lastTouch = lastTick = SystemClock.elapsedRealtime();
        handler.post(tick);
    }

    /**
     * Status 403 with an empty body and no headers.
     */
    private WebResourceResponse denied() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Clears the subject and rebuilds the host from the active profile, for example active "3"
     * gives "p3.academy.local", so each profile's page storage is kept under its own origin.
     */
    private void load() {
        subject = "";
        host = "p" + store.active() + ".academy.local";
        web.loadUrl("https://" + host + "/");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the first finger down counts as activity; moves and lifts do not extend the idle
        // window.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouch = SystemClock.elapsedRealtime();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) lastTouch = SystemClock.elapsedRealtime();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus, for example to a dialog or the notification shade, stops crediting at the
        // next tick.
        focused = hasFocus;
        lastTick = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Resetting lastTick stops the time spent paused from being credited by the next tick.
        lastTick = lastTouch = SystemClock.elapsedRealtime();
        if (web != null) web.onResume();
    }

    @Override
    protected void onPause() {
        // Clearing the subject means the page must send "learn" again after returning before time
        // is credited.
        resumed = false;
        subject = "";
        if (tts != null) tts.stop();
        if (web != null) web.onPause();
        // store.revoke is called on every pause, before the superclass call.
        store.revoke();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending tick so it does not run on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        web.removeJavascriptInterface("AcademyNative");
        web.destroy();
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        subject = "";
        web.evaluateJavascript("window.academyHome&&window.academyHome()", null);
    }

    private static final int SAVE_DOCUMENT = 410;
    private static final int OPEN_BACKUP = 411;
    /**
     * 6 MiB, 6,291,456 bytes, shared by the save check and the open read loop.
     */
    private static final long MAX_FILE_BYTES = 6L * 1024L * 1024L;
    private String pendingHost;
    private String pendingText;
    private boolean filePending;

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Pending state is taken and cleared first, so a new pick is allowed even when this result
        // is then ignored.
        if (request != SAVE_DOCUMENT && request != OPEN_BACKUP) return;
        String expected = pendingHost;
        String payload = pendingText;
        pendingText = null;
        pendingHost = null;
        filePending = false;
        // If the profile changed while the picker was open, the result is dropped without touching
        // the new page.
        if (!Objects.equals(expected, host)) return;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            // A cancelled pick still answers the page so it is not left waiting.
            if (request == OPEN_BACKUP) fileResult(expected, "", "");
            return;
        }
        Uri uri = data.getData();
        // Only content URIs from the system document picker are accepted.
        if (!"content".equals(uri.getScheme())) {
            fileResult(expected, "", "Выберите документ через системный список файлов");
            return;
        }
        // File reads and writes run on their own thread to keep the UI thread free.
        new Thread(() -> {
            try {
                if (request == SAVE_DOCUMENT) {
                    if (payload == null) throw new IOException();
                    try (OutputStream output =
                            getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IOException();
                        output.write(payload.getBytes(StandardCharsets.UTF_8));
                    }
                    later(() -> Toast.makeText(this, "Файл сохранён", Toast.LENGTH_LONG).show());
                } else {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        if (input == null) throw new IOException();
                        byte[] chunk = new byte[8192];
                        int read;
                        while ((read = input.read(chunk)) != -1) {
                            // The check runs before each write, so reading stops as soon as a
                            // chunk would pass the limit, e.g. 6,290,000 bytes held plus 8192 read
                            // is over 6,291,456 and fails.
                            if (bytes.size() + read > MAX_FILE_BYTES) throw new IOException("size");
                            bytes.write(chunk, 0, read);
                        }
                    }
                    fileResult(expected, new String(bytes.toByteArray(), StandardCharsets.UTF_8), "");
                }
            } catch (Exception e) {
                if (request == OPEN_BACKUP) {
                    fileResult(expected, "", "Не удалось прочитать файл. Проверьте формат и размер до 6 МБ.");
                } else {
                    later(() -> Toast.makeText(this,
                            "Не удалось сохранить файл. Выберите другое место.", Toast.LENGTH_LONG).show());
                }
            }
        }, "academy-file").start();
    }

    /**
     * Builds the reply on the calling thread and hands it to academyFileOpened on the UI thread,
     * only while the activity is alive and still on the expected host.
     */
    private void fileResult(String expected, String text, String error) {
        JSONObject result = new JSONObject();
        Store.put(result, "text", text);
        Store.put(result, "error", error);
        later(() -> {
            if (!isDestroyed() && Objects.equals(host, expected)) {
                // The JSON object text is inserted as a script literal, so the page receives an
                // object, not a string.
                web.evaluateJavascript("window.academyFileOpened&&window.academyFileOpened("
                        + result.toString() + ")", null);
            }
        });
    }

    /**
     * runOnUiThread runs at once when already on the UI thread and otherwise posts to it.
     */
    private void later(Runnable work) {
        runOnUiThread(work);
    }
}
