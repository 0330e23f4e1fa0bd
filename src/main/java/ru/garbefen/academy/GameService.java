/*
 * Lets one chosen game run while its play time is charged to the Store. onStartCommand reads the
 * game package from the intent, suspends every game, unsuspends this one, launches it and starts a
 * one-second tick on the main looper. Each tick measures the real time since the previous tick. It
 * charges that time only when usage events show the game as the last resumed app. A grant shorter
 * than the time asked for ends the session: games are suspended again, MainActivity is brought
 * forward and the service stops. onDestroy cancels the tick and suspends the games again.
 */
package ru.garbefen.academy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Collections;

/**
 * Runs one game on earned time: while the game is in front, each second is charged to the active
 * profile; when the balance is used up the games are closed and the app comes back.
 */
public class GameService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String game;
    /**
     * Wall-clock start of the session, used as the lower bound of the usage-event query in
     * foreground().
     */
    private long since;
    private long lastTick;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            // The charge is measured from lastTick rather than assumed to be 1000 ms, so a late
            // post is charged in full; a tick arriving 1300 ms after the last one charges 1300.
            long delta = now - lastTick;
            lastTick = now;
            // A return below delta means the balance could not cover this second, which ends the
            // session. Time while another app is in front is not charged at all.
            if (game.equals(foreground()) && Store.get(GameService.this).charge(delta) < delta) {
                Control.closeGames(GameService.this);
                startActivity(new Intent(GameService.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                stopSelf();
                return;
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("game", "Игра",
                NotificationManager.IMPORTANCE_LOW));
        Notification notice = new Notification.Builder(this, "game")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("Игра на заработанное время")
                .build();
        startForeground(1, notice);
        // The intent is read without a null check, so the service expects to be started with a
        // "game" extra.
        game = intent.getStringExtra("game");
        since = System.currentTimeMillis();
        // A game opened earlier is closed first, so only the game being charged stays open.
        Control.closeGames(this);
        Control.suspend(this, Collections.singleton(game), false);
        Intent open = getPackageManager().getLaunchIntentForPackage(game);
        if (open != null) startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // A repeated start replaces the pending tick rather than adding a second loop, which would
        // charge every second twice.
        handler.removeCallbacks(tick);
        lastTick = SystemClock.elapsedRealtime();
        handler.postDelayed(tick, 1000);
        return START_NOT_STICKY;
    }

    /**
     * The package of the last activity resumed since the game was started.
     */
    private String foreground() {
        UsageStatsManager usage = getSystemService(UsageStatsManager.class);
        // The end bound is one past now, so an event stamped at this very millisecond is still
        // returned.
        UsageEvents events = usage.queryEvents(since, System.currentTimeMillis() + 1);
        UsageEvents.Event event = new UsageEvents.Event();
        String last = null;
        while (events != null && events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) last = event.getPackageName();
        }
        return last;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        Control.closeGames(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
