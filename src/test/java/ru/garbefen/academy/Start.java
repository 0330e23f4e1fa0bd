/*
 * Runs the app under Robolectric as a long-lived session and exposes it to a desktop browser. A
 * JDK HttpServer hands each request to the test thread through a queue. That thread runs the
 * queued tasks, advances the main looper by the real time that has passed, then plays out
 * Android's side effects: page changes, evaluated scripts, spoken text, GameService starts and
 * stops, and started activities such as pickers, settings and game launches. Every served page
 * gets an injected script. It maps AcademyNative.call to synchronous POSTs, reports touches and
 * keys, and polls for queued scripts.
 */
package ru.garbefen.academy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Start: a stand-in for the phone, not part of the app. It runs MainActivity under Robolectric and
 * stands in for the WebView's screen, serving the page on http://127.0.0.1:8080/ (-Dport=…) for a
 * browser, and for the parts of Android that the app asks for: the voice engine, the document
 * pickers (files in target/files/), usage-access settings, device-owner provisioning with a game
 * and a system app installed, the game's service and the usage events of the app in front.
 * Run with {@code mvn -B -q test -Dtest=Start}; it runs until stopped.
 */
public class Start extends AppCase {
    private static final String GAME = "com.example.race";
    /**
     * Synchronous XMLHttpRequests keep bridge calls blocking, as they are through the WebView's
     * interface. GENERATION is replaced with the current page generation, and a poll with an old
     * number makes the server send location.reload(). Polled text is run through indirect eval, so
     * it runs in global scope.
     */
    private static final String BRIDGE = """
            <script>
            (function () {
              function send(method, path, body) {
                var x = new XMLHttpRequest();
                x.open(method, path, false);
                x.send(body);
                return x.responseText;
              }
              window.AcademyNative = {call: function (command, request) {
                return send('POST', '/bridge?' + encodeURIComponent(command), request);
              }};
              addEventListener('pointerdown', function () { send('POST', '/input?touch'); }, true);
              addEventListener('keydown', function (e) { send('POST', '/input?' + encodeURIComponent(e.key)); }, true);
              setInterval(function () {
                fetch('/poll?GENERATION').then(function (r) { return r.text(); }).then(function (t) { (0, eval)(t); });
              }, 300);
            })();
            </script>
            """;
    /**
     * Filled by HttpServer threads and drained only by the test thread, where the activity and the
     * looper run.
     */
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    /**
     * Scripts the activity evaluated since the last poll; touched only on the test thread.
     */
    private final List<String> scripts = new ArrayList<>();
    private final File files = new File("target/files");
    private ServiceController<GameService> service;
    private String loaded;
    /**
     * Raised whenever the loaded URL changes, so tabs still showing the previous page reload.
     */
    private int generation;
    /**
     * Start id passed to each startCommand.
     */
    private int starts;

    private record Reply(int status, String type, byte[] body) {
    }

    @Test
    public void run() throws Exception {
        install(GAME, "Гонки", 0, ApplicationInfo.CATEGORY_GAME);
        install("com.android.clock", "Часы", ApplicationInfo.FLAG_SYSTEM, ApplicationInfo.CATEGORY_UNDEFINED);
        shadowOf(activity.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(activity, Control.class));
        usage(AppOpsManager.MODE_DEFAULT);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        // Both languages are made available and init is reported as successful, so the activity's
        // TextToSpeech instance comes up ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        activity.onWindowFocusChanged(true);
        files.mkdirs();

        int port = Integer.parseInt(System.getProperty("port", "8080"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
        System.out.println("Академия: http://127.0.0.1:" + port + "/");
        // Looper time follows real time: each pass advances it by the wall-clock time since the
        // previous pass, so the GameService tick fires about once per real second.
        long last = Clock.systemUTC().millis();
        while (true) {
            // The 20 ms wait limits how long a pass can block on HTTP work before time catches up.
            Runnable task = tasks.poll(20, TimeUnit.MILLISECONDS);
            if (task != null) task.run();
            long now = Clock.systemUTC().millis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            android();
        }
    }

    /** Runs on the server's thread: the answer is made on the main thread, where Android runs. */
    private void serve(HttpExchange exchange) throws IOException {
        // Bridge and activity calls must run on the test thread, so the HTTP thread queues the
        // work and blocks until its result is ready.
        FutureTask<Reply> work = new FutureTask<>(() -> answer(exchange));
        tasks.add(work);
        Reply reply;
        try {
            reply = work.get();
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", new byte[0]);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
        // A length of -1 tells HttpServer there is no body; otherwise the exact length is sent.
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        exchange.getResponseBody().write(reply.body());
        exchange.close();
    }

    private Reply answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        // The query carries the command name or the input key. With no query, String.valueOf turns
        // null into text instead of failing.
        String query = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), UTF_8);
        switch (path) {
            case "/bridge":
                String request = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
                return new Reply(200, "application/json", bridge.call(query, request).getBytes(UTF_8));
            case "/input":
                long now = SystemClock.uptimeMillis();
                if (query.equals("touch")) {
                    // A touch arrives as a single ACTION_DOWN at 0,0; the position is not passed
                    // on.
                    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
                } else {
                    // Every key is sent as KEYCODE_UNKNOWN; only Escape also becomes a back press.
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
                    if (query.equals("Escape")) activity.onBackPressed();
                }
                return new Reply(200, "text/plain", new byte[0]);
            case "/poll":
                // A poll from an older generation gets a reload added after whatever scripts are
                // waiting.
                if (!query.equals(String.valueOf(generation))) scripts.add("location.reload()");
                String run = String.join(";\n", scripts);
                // Each script is handed out once, so with several tabs open only the first one to
                // poll receives it.
                scripts.clear();
                return new Reply(200, "application/javascript", run.getBytes(UTF_8));
            default:
                WebResourceResponse page = shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(),
                        request("https://" + Uri.parse(loaded).getHost() + path));
                byte[] body = page.getData().readAllBytes();
                if ("text/html".equals(page.getMimeType())) {
                    body = new String(body, UTF_8).replaceFirst("<head>",
                            "<head>" + BRIDGE.replace("GENERATION", String.valueOf(generation))).getBytes(UTF_8);
                }
                // Status codes below 100 are not valid HTTP, so they are sent as 200.
                return new Reply(page.getStatusCode() < 100 ? 200 : page.getStatusCode(), page.getMimeType(), body);
        }
    }

    /** Plays the parts of Android that the app has asked for since the last look. */
    private void android() throws Exception {
        String url = shadowOf(web()).getLastLoadedUrl();
        if (url != loaded) {
            loaded = url;
            // A new page means a new generation, and scripts meant for the old page are dropped.
            generation++;
            scripts.clear();
        }
        String script = shadowOf(web()).getLastEvaluatedJavascript();
        if (script != null) {
            scripts.add(script);
            // The shadow keeps only the last script, so it is cleared after each read to tell a
            // new script from one already queued.
            ReflectionHelpers.setField(shadowOf(web()), "lastEvaluatedJavascript", null);
        }
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        if (voice.getLastSpokenText() != null) {
            System.out.println("Голос " + voice.getCurrentLanguage() + ": " + voice.getLastSpokenText());
            voice.clearLastSpokenText();
        }
        // The service is destroyed when the app stops it or it stops itself. onDestroy then
        // suspends the games again.
        if (shadowOf(activity.getApplication()).getNextStoppedService() != null
                || service != null && shadowOf(service.get()).isStoppedBySelf()) {
            if (service != null) service.destroy();
            service = null;
        }
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        if (start != null) {
            // A running service gets later starts as further startCommand calls instead of being
            // rebuilt.
            if (service == null) service = Robolectric.buildService(GameService.class, start).create();
            service.withIntent(start).startCommand(0, ++starts);
        }
        Intent next;
        // Every activity started since the last pass is played out, in order.
        while ((next = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            open(next);
        }
    }

    private void open(Intent intent) throws IOException {
        String action = String.valueOf(intent.getAction());
        // A fresh content Uri for each request keeps registered streams from clashing.
        Uri uri = Uri.parse("content://start/" + System.nanoTime());
        if (action.equals(Intent.ACTION_CREATE_DOCUMENT)) {
            File file = new File(files, intent.getStringExtra(Intent.EXTRA_TITLE));
            // The save goes to target/files under the title the app suggested, with no dialog
            // shown.
            shadowOf(activity.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));
            System.out.println("Сохранено: " + file);
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(uri));
        } else if (action.equals(Intent.ACTION_OPEN_DOCUMENT)) {
            // Opening always takes the newest .academy file, and with none the pick is cancelled.
            File[] backups = files.listFiles((dir, name) -> name.endsWith(".academy"));
            if (backups == null || backups.length == 0) {
                shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
                return;
            }
            File newest = List.of(backups).stream().max(Comparator.comparingLong(File::lastModified)).get();
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(newest));
            System.out.println("Открыто: " + newest);
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(uri));
        } else if (action.equals(Settings.ACTION_USAGE_ACCESS_SETTINGS)) {
            usage(AppOpsManager.MODE_ALLOWED);
            System.out.println("Доступ к статистике использования выдан");
        } else if (intent.getComponent() != null) {
            String pkg = intent.getComponent().getPackageName();
            shadowOf(activity.getSystemService(UsageStatsManager.class))
                    .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
            System.out.println("На экране: " + pkg);
        }
    }
}
