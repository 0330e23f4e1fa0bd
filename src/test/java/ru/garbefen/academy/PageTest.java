/*
 * Checks the WebView setup. After setup the activity loads a host built from the active profile
 * id, and its client serves the bundled page with the bridge call for that host. Another host, or
 * a path with dot segments, gets 403, and the back key hands control to the page's academyHome
 * function.
 */
package ru.garbefen.academy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;

/** J1: the app opens the active profile's page from its assets and serves nothing else. */
public class PageTest extends AppCase {
    @Test
    public void servesTheProfilePageOnlyAndBackGoesHome() throws Exception {
        token();
        String host = "p" + Store.get(activity).active() + ".academy.local";
        assertEquals("https://" + host + "/", shadowOf(web()).getLastLoadedUrl());
        WebViewClient client = shadowOf(web()).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web(), request("https://" + host + "/"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), UTF_8).contains("AcademyNative.call"));
        // p.academy.local has no profile id, so it does not match the active host.
        assertEquals(403, client.shouldInterceptRequest(web(),
                request("https://p.academy.local/")).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(web(),
                request("https://" + host + "/../index.html")).getStatusCode());
        activity.onBackPressed();
        // Back does not close the activity here; it asks the page to go home.
        assertEquals("window.academyHome&&window.academyHome()",
                shadowOf(web()).getLastEvaluatedJavascript());
    }
}
