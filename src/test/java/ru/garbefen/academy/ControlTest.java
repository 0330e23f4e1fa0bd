/*
 * Exercises the path from the parent's choice of games to their suspension and a timed play
 * session. installApps adds one game and one system app and gets a parent token. provision makes
 * Control the device owner and grants usage access. suspended asks DevicePolicyManager about the
 * game. The last test starts GameService from the intent the launch command produced, feeds it a
 * resumed event for the game, then advances the main looper to watch the balance fall and the game
 * get suspended again.
 */
package ru.garbefen.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** J8, J9, J10: the parent chooses games, Android's control suspends them, a game runs on earned time. */
public class ControlTest extends AppCase {
    private static final String GAME = "com.example.race";
    private String token;

    private void installApps() throws Exception {
        install(GAME, "Гонки", 0, ApplicationInfo.CATEGORY_GAME);
        // The FLAG_SYSTEM app must be left out of the apps list and rejected by setGames.
        install("com.android.clock", "Часы", ApplicationInfo.FLAG_SYSTEM, ApplicationInfo.CATEGORY_UNDEFINED);
        // Usage access starts off so the state test can see it granted later.
        usage(AppOpsManager.MODE_DEFAULT);
        token = token();
    }

    private void provision() {
        shadowOf(activity.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin());
        usage(AppOpsManager.MODE_ALLOWED);
    }

    private ComponentName admin() {
        return new ComponentName(activity, Control.class);
    }

    private boolean suspended() throws Exception {
        return activity.getSystemService(DevicePolicyManager.class).isPackageSuspended(admin(), GAME);
    }

    private JSONObject parent(String command, String fields) throws Exception {
        return call(command, "{token:'" + token + "'" + fields + "}");
    }

    @Test
    public void parentChoosesAmongInstalledAppsOnly() throws Exception {
        installApps();
        JSONArray apps = parent("apps", "").getJSONArray("apps");
        assertEquals(1, apps.length());
        assertEquals(GAME, apps.getJSONObject(0).getString("package"));
        assertTrue(apps.getJSONObject(0).getBoolean("game"));
        assertEquals("Системное приложение нельзя назначить игрой",
                parent("setGames", ",games:['" + GAME + "','com.android.clock']").getString("error"));
        // The rejected setGames saved nothing, not even its valid package.
        assertEquals(0, call("games", "{}").getJSONArray("games").length());
        assertTrue(parent("setGames", ",games:['" + GAME + "']").getBoolean("ok"));
        assertEquals("Гонки", call("games", "{}").getJSONArray("games").getJSONObject(0).getString("name"));
    }

    @Test
    public void deviceOwnerControlSuspendsAndReleasesGames() throws Exception {
        installApps();
        JSONObject state = call("state", "{}");
        assertFalse(state.getBoolean("owner") || state.getBoolean("usage") || state.getBoolean("managed"));
        parent("usageSettings", "");
        // The usageSettings command opens the system usage-access screen rather than granting
        // anything itself.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        provision();
        parent("setGames", ",games:['" + GAME + "']");
        assertTrue(parent("enable", "").getBoolean("ok"));
        state = call("state", "{}");
        assertTrue(state.getBoolean("owner") && state.getBoolean("usage") && state.getBoolean("managed"));
        assertTrue(suspended());
        parent("disable", "");
        assertFalse(suspended());
        assertFalse(call("state", "{}").getBoolean("managed"));
    }

    @Test
    public void gameRunsOnEarnedTimeAndClosesWhenItRunsOut() throws Exception {
        installApps();
        provision();
        parent("setGames", ",games:['" + GAME + "']");
        // Goals of 5 each are not met, so only the gift counts; the later checks imply it becomes
        // a balance of 60 000 ms.
        parent("settings", ",ru:5,en:5,gift:1");
        String launch = "{package:'" + GAME + "'}";
        // Launch is refused while managed is off, even though the app is already owner and has
        // usage access.
        assertEquals("Контроль Android пока не настроен. Доступно обучение.",
                call("launch", launch).getString("error"));
        parent("enable", "");
        assertTrue(call("launch", launch).getBoolean("ok"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<GameService> service =
                Robolectric.buildService(GameService.class, started).create().startCommand(0, 1);
        assertEquals(GAME, shadowOf(activity.getApplication()).getNextStartedActivity().getPackage());
        assertFalse(suspended());
        shadowOf(activity.getSystemService(UsageStatsManager.class))
                .addEvent(GAME, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Twenty ticks of 1000 ms each take 20 000 ms from 60 000.
        assertEquals(40_000, call("state", "{}").getLong("balance"));
        // Forty-one more seconds exceed the 40 000 ms left, so one tick gets a short grant and
        // ends the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals(0, call("state", "{}").getLong("balance"));
        assertTrue(suspended());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // With the balance at zero, the launch command refuses the game.
        assertEquals("Игра пока недоступна", call("launch", launch).getString("error"));
    }
}
