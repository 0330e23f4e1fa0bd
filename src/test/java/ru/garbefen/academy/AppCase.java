/*
 * Base for the Robolectric tests and for the Start runner. Before each test it clears Store's
 * singleton by reflection, builds and sets up MainActivity, and fetches the Bridge object the
 * activity registered on its WebView under the name AcademyNative. Helpers then send JSON request
 * strings to that bridge. Others install launchable apps into the shadow package manager and
 * switch the usage-stats app op. request builds proxy WebResourceRequest objects for the page's
 * client.
 */
package ru.garbefen.academy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Process;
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
import org.robolectric.shadows.ShadowPackageManager;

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
        // Without clearing the static instance, a Store built in an earlier test could be handed
        // to this one along with its data.
        Field instance = Store.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("AcademyNative");
    }

    protected WebView web() {
        // Assumes the WebView is the first child of the activity's content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected JSONObject call(String command, String request) throws Exception {
        // bridge.call answers with a JSON string. The requests use the lenient syntax org.json
        // accepts, such as unquoted keys and single quotes.
        return new JSONObject(bridge.call(command, request));
    }

    /** Sets the family up with code 123456 and returns the parent token. */
    protected String token() throws Exception {
        return call("setup", "{pin:'123456',name:'Маша',grade:3}").getString("token");
    }

    /** Installs an app with a launcher activity, labelled with its name. */
    protected void install(String pkg, String label, int flags, int category) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.category = category;
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // A launcher activity is registered so that a launch-intent lookup for the package finds
        // something to start.
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    /** Grants usage access (MODE_ALLOWED) or takes it back. */
    protected void usage(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    protected static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so only getUrl is expected to be
        // called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(AppCase.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}
