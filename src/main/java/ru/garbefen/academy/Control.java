/*
 * Gates games through Android's device-policy and app-ops services. owner and usage report whether
 * the app is device owner and has usage-stats access. eligible filters which packages may be
 * chosen. suspend switches suspension for a set of packages under this receiver's admin component.
 * closeGames, enable and disable tie these calls to the Store's managed flag and game set, so
 * games are suspended only while managed is on and the app is owner.
 */
package ru.garbefen.academy;

import android.app.AppOpsManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import java.util.Set;

/**
 * The app's device-admin receiver. As device owner ({@code dpm set-device-owner
 * ru.garbefen.academy/.Control}) it suspends the chosen games, which closes them and keeps them
 * shut outside game time.
 */
public class Control extends DeviceAdminReceiver {
    private static DevicePolicyManager policy(Context context) {
        return context.getSystemService(DevicePolicyManager.class);
    }

    public static boolean owner(Context context) {
        return policy(context).isDeviceOwnerApp(context.getPackageName());
    }

    public static boolean usage(Context context) {
        AppOpsManager ops = context.getSystemService(AppOpsManager.class);
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Installed, not this app and not a system app.
     */
    public static boolean eligible(Context context, String pkg) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
            // An uninstalled package throws from getApplicationInfo and is caught below as not
            // eligible. FLAG_UPDATED_SYSTEM_APP is tested as well, so a preinstalled app that has
            // been updated still counts as a system app.
            return !pkg.equals(context.getPackageName()) && (info.flags
                    & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static void suspend(Context context, Set<String> packages, boolean suspended) {
        policy(context).setPackagesSuspended(new ComponentName(context, Control.class),
                packages.toArray(new String[0]), suspended);
    }

    public static void closeGames(Context context) {
        Store store = Store.get(context);
        if (store.managed() && owner(context)) suspend(context, store.games(), true);
    }

    public static void enable(Context context) {
        // The flag is stored first because closeGames reads it back from the Store and suspends
        // nothing while it is off.
        Store.get(context).managed(true);
        closeGames(context);
    }

    public static void disable(Context context) {
        Store store = Store.get(context);
        store.managed(false);
        // Releasing does not depend on managed, which is already false by now, only on still being
        // device owner.
        if (owner(context)) suspend(context, store.games(), false);
    }
}
