/*
 * Tests the bridge commands for first setup, parent sessions and children's profiles. Each
 * parent-only command takes a token from setup or auth, and parentCheck asks whether that token is
 * still accepted. The lockout and session tests advance Robolectric's system clock rather than
 * waiting.
 */
package ru.garbefen.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/** J2, J3, J7: first setup, the parent's code and session, children's profiles. */
public class ParentTest extends AppCase {
    private boolean parentCheck(String token) throws Exception {
        return call("parentCheck", "{token:'" + token + "'}").getBoolean("ok");
    }

    @Test
    public void setupNeedsAGoodCodeNameAndGradeAndHappensOnce() throws Exception {
        // A five-digit code and grade 12 are both refused, and a refused setup leaves the app
        // unconfigured.
        assertFalse(call("setup", "{pin:'12345',name:'Маша',grade:3}").getBoolean("ok"));
        assertFalse(call("setup", "{pin:'123456',name:'Маша',grade:12}").getBoolean("ok"));
        assertFalse(call("state", "{}").getBoolean("configured"));
        assertTrue(parentCheck(token()));
        JSONObject state = call("state", "{}");
        assertTrue(state.getBoolean("configured"));
        assertEquals("Маша", state.getJSONArray("profiles").getJSONObject(0).getString("name"));
        assertEquals("Родительский код уже установлен",
                call("setup", "{pin:'654321',name:'Петя',grade:2}").getString("error"));
    }

    @Test
    public void setupAfterTheDemoRenamesTheGuest() throws Exception {
        // Demo mode already counts as configured, yet a real setup is still allowed and renames
        // its single profile instead of adding one.
        call("demo", "{}");
        JSONObject state = call("state", "{}");
        assertTrue(state.getBoolean("configured") && state.getBoolean("demo"));
        token();
        JSONArray profiles = call("state", "{}").getJSONArray("profiles");
        assertEquals(1, profiles.length());
        assertEquals("Маша", profiles.getJSONObject(0).getString("name"));
    }

    @Test
    public void wrongCodesLockAndSessionsEnd() throws Exception {
        token();
        String token = call("auth", "{pin:'123456'}").getString("token");
        assertTrue(parentCheck(token));
        // Five wrong codes in a row trigger the lockout; the sixth try is refused even with the
        // right code.
        for (int i = 0; i < 5; i++) {
            assertEquals("Неверный код", call("auth", "{pin:'000000'}").getString("error"));
        }
        assertEquals("Подождите минуту перед новой попыткой", call("auth", "{pin:'123456'}").getString("error"));
        // Sixty-one seconds passes the one-minute wait named in the error.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        token = call("auth", "{pin:'123456'}").getString("token");
        // Nine minutes after auth the token still works. Sixty-one seconds later, just over ten
        // minutes in all, it has expired.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        assertTrue(parentCheck(token));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertFalse(parentCheck(token));
        token = call("auth", "{pin:'123456'}").getString("token");
        // Pausing the activity also ends the parent session.
        controller.pause();
        assertFalse(parentCheck(token));
    }

    @Test
    public void parentAddsAndSwitchesProfiles() throws Exception {
        String token = token();
        // addProfile is refused without a token, and with grade 0.
        assertFalse(call("addProfile", "{name:'Петя',grade:5}").getBoolean("ok"));
        assertFalse(call("addProfile", "{token:'" + token + "',name:'Петя',grade:0}").getBoolean("ok"));
        // Seven more profiles join the one from setup, which reaches the limit of 8.
        for (int i = 2; i <= 8; i++) {
            assertTrue(call("addProfile", "{token:'" + token + "',name:'Ребёнок " + i + "',grade:5}").getBoolean("ok"));
        }
        assertEquals("Можно создать до 8 профилей",
                call("addProfile", "{token:'" + token + "',name:'Девятый',grade:5}").getString("error"));
        // Index 7 is the eighth profile, the last one added.
        String id = call("state", "{}").getJSONArray("profiles").getJSONObject(7).getString("id");
        // Switching profiles needs the parent token.
        assertFalse(call("select", "{id:'" + id + "'}").getBoolean("ok"));
        assertEquals("Профиль не найден", call("select", "{token:'" + token + "',id:'none'}").getString("error"));
        assertTrue(call("select", "{token:'" + token + "',id:'" + id + "'}").getBoolean("ok"));
        assertEquals(id, call("state", "{}").getString("active"));
        // Switching profiles reloads the page on the new profile's host.
        assertEquals("https://p" + id + ".academy.local/", shadowOf(web()).getLastLoadedUrl());
    }
}
