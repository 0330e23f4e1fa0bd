package ru.garbefen.academy;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as Android would, with a fresh Store, and calls its Bridge as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected MainActivity.Bridge bridge;

    @Before
    public void start() throws Exception {
        Field instance = Store.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("AcademyNative");
    }

    protected WebView web() {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected JSONObject call(String command, String request) throws Exception {
        return new JSONObject(bridge.call(command, request));
    }

    /** Sets the family up with code 123456 and returns the parent token. */
    protected String token() throws Exception {
        return call("setup", "{pin:'123456',name:'Маша',grade:3}").getString("token");
    }

    protected static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(AppCase.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}
