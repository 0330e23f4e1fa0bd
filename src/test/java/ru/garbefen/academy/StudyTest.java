/*
 * Robolectric tests that drive the app through call(name, json) and read the JSON it returns, to
 * check study-time crediting, daily goals and the gift turning into game balance, and reading
 * cards aloud. The activity, controller, call and token come from AppCase. Each test changes state
 * through calls, Store or lifecycle events, then reads it back through "state".
 */
package ru.garbefen.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

/** J4, J5, J6: study time is credited, cards are read aloud, goals and the gift give game time. */
public class StudyTest extends AppCase {
    /**
     * Runs the main looper's scheduled work for that many seconds, then returns the Russian total
     * from "state". The assertions show it is in milliseconds.
     */
    private long studied(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return call("state", "{}").getLong("ru");
    }

    private void touch() {
        // An ACTION_DOWN counts as user activity, so idleness starts over.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void studyIsCreditedWhileInFrontFocusedAndTouched() throws Exception {
        call("demo", "{}");
        activity.onWindowFocusChanged(true);
        // No subject is chosen yet, so this second earns no credit.
        studied(1);
        assertEquals("Неизвестный предмет", call("learn", "{subject:'art'}").getString("error"));
        call("learn", "{subject:'ru'}");
        touch();
        // 100 s pass after the touch, but only 90_000 is credited and the app then reports idle.
        assertEquals(90_000, studied(100));
        assertTrue(call("state", "{}").getBoolean("idle"));
        touch();
        activity.onWindowFocusChanged(false);
        // Focus is lost right after a touch, and no time is credited.
        assertEquals(90_000, studied(10));
        activity.onWindowFocusChanged(true);
        touch();
        // An empty subject ends study, so the next 10 s earn nothing.
        call("learn", "{subject:''}");
        assertEquals(90_000, studied(10));
        call("learn", "{subject:'ru'}");
        // Pausing the activity also stops crediting.
        controller.pause();
        assertEquals(90_000, studied(10));
        assertEquals(0, call("state", "{}").getLong("en"));
    }

    @Test
    public void goalsAndGiftGiveGameTimeForTheDay() throws Exception {
        String token = token();
        // These goals are rejected, so the settings stay unchanged.
        assertFalse(call("settings", "{token:'" + token + "',ru:4,en:30}").getBoolean("ok"));
        call("settings", "{token:'" + token + "',ru:5,en:10,gift:10}");
        Store store = Store.get(activity);
        store.credit("ru", 300_000);
        store.credit("other", 60_000);
        JSONObject state = call("state", "{}");
        assertEquals(600_000, state.getLong("enGoal"));
        assertFalse(state.getBoolean("unlocked"));
        // English is below its goal, so the balance is the 10-minute gift alone.
        assertEquals(600_000, state.getLong("balance"));
        store.credit("en", 600_000);
        state = call("state", "{}");
        assertTrue(state.getBoolean("unlocked"));
        // 300_000 + 60_000 + 600_000 studied, plus the 600_000 gift, gives 1_560_000.
        assertEquals(1_560_000, state.getLong("balance"));
        // The charge is capped at the balance.
        assertEquals(1_560_000, store.charge(2_000_000));
        assertEquals(0, call("state", "{}").getLong("balance"));
        JSONObject ledger = store.profile().getJSONObject("ledger");
        // Moving the ledger back a day acts like a new day: totals reset and the goals stay.
        ledger.put("day", ledger.getLong("day") - 1);
        state = call("state", "{}");
        assertEquals(0, state.getLong("ru") + state.getLong("spent"));
        assertEquals(300_000, state.getLong("ruGoal"));
    }

    @Test
    public void readsAloudInTheCardsLanguageOnceTheVoiceIsReady() throws Exception {
        assertEquals("Голос ещё загружается", call("speak", "{text:'cat',lang:'en'}").getString("error"));
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The voice is ready, but the ru-RU locale is not yet available.
        assertFalse(call("speak", "{text:'кот',lang:'ru'}").getBoolean("ok"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        assertEquals("Слишком длинный текст",
                call("speak", "{text:'" + "а".repeat(2001) + "',lang:'ru'}").getString("error"));
        assertTrue(call("speak", "{text:'кот',lang:'ru'}").getBoolean("ok"));
        assertEquals("кот", voice.getLastSpokenText());
        // The voice switched to the card's language before speaking.
        assertEquals(new Locale("ru", "RU"), voice.getCurrentLanguage());
    }
}
