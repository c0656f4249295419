/*
 * Wraps Android broadcast registration and sending so that every broadcast stays inside the
 * calling app and is guarded by one permission name built from its package name. Each send method
 * pins the intent to the app's own package and passes that permission as the receiver permission.
 * registerReceiver passes the same name as the sender permission, so a receiver registered here
 * only accepts broadcasts from holders of it. Each String-action overload wraps the action in a
 * new Intent and delegates to its Intent overload. No state is kept, and the class cannot be
 * instantiated.
 */
package d.gi3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;

public final
class Gi3 {
    public static final String RELEASE_DATE = "April 2nd, 2020";
    public static final String LIB_NAME = "Gi3";
    public static final String LIB_VERSION_NAME = "0.1.0";
    public static final String UUID = "fe8ac018-d1fa-4683-98c9-02d777cd118b";
    public static final String TAG = "GI3_E97F0800_0.1.0";

    public static
    final
    String getInternalBroadcastPermission(Context context) {
        // The name is the package name plus a fixed suffix, so "com.example" gives "com.example."
        // followed by the suffix. Send and register sides call this same method, so their names
        // match only within one package.
        return context.getPackageName() + ".GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
    }

    public static
    Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, Handler scheduler) {
        // The permission here is the one a sender must hold for this receiver to get its
        // broadcast; a null scheduler runs onReceive on the main thread.
        return context.registerReceiver(receiver, filter, getInternalBroadcastPermission(context), scheduler);
    }
    public static
    Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Passing a null Handler keeps delivery on the main thread.
        return registerReceiver(context, receiver, filter, null);
    }

    public static
    IntentFilter newIntentFilter(String[] categories, String... actions) {
        IntentFilter filter = new IntentFilter();

        // A null categories array means a filter that only matches on action.
        if (categories != null)
            for (String category : categories)
                filter.addCategory(category);

        // Called with no actions, this builds a filter that has no actions.
        for (String action : actions)
            filter.addAction(action);

        return filter;
    }


    public static
    void sendBroadcast(Context context, Intent intent) {
        // setPackage changes the caller's Intent and returns it, limiting delivery to components
        // of this app; the permission argument also requires each receiver to hold the internal
        // permission.
        context.sendBroadcast(
            intent.
                setPackage   (context.getPackageName()),
                getInternalBroadcastPermission(context)
        );
    }
    public static
    void sendBroadcast(Context context, String action) {
        sendBroadcast(context, new Intent(action));
    }

    public static
    void sendBroadcastAsUser(Context context, Intent intent, UserHandle user) {
        // The same package pin and permission as sendBroadcast, delivered to the given user's
        // receivers.
        context.sendBroadcastAsUser(
            intent.
                setPackage   (context.getPackageName()),
                user,
                getInternalBroadcastPermission(context));
    }
    public static
    void sendBroadcastAsUser(Context context, String action, UserHandle user) {
        sendBroadcastAsUser(context, new Intent(action), user);
    }

    public static
    void sendOrderedBroadcast(Context context, Intent intent) {
        // Ordered delivery hands the intent to matching receivers one at a time by priority, and
        // each one can change or abort the result.
        context.sendOrderedBroadcast(
            intent.
                setPackage   (context.getPackageName()),
                getInternalBroadcastPermission(context)
        );
    }
    public static
    void sendOrderedBroadcast(Context context, String action) {
        sendOrderedBroadcast(context, new Intent(action));
    }

    public static
    void sendOrderedBroadcast(Context context, Intent intent, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        // resultReceiver runs after all other receivers and sees the final code, data and extras,
        // which start from initialCode, initialData and initialExtras.
        context.sendOrderedBroadcast(
            intent.
                setPackage   (context.getPackageName()),
                getInternalBroadcastPermission(context),
                resultReceiver,
                scheduler,
                initialCode, initialData, initialExtras);
    }
    public static
    void sendOrderedBroadcast(Context context, String action, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        sendOrderedBroadcast(context, new Intent(action), resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }


    public static
    void sendOrderedBroadcastAsUser(Context context, Intent intent, UserHandle user, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        // Combines per-user delivery with ordered delivery and a final result receiver.
        context.sendOrderedBroadcastAsUser(
            intent.
                setPackage   (context.getPackageName()),
                user,
                getInternalBroadcastPermission(context),
                resultReceiver,
                scheduler,
                initialCode, initialData, initialExtras);
    }
    public static
    void sendOrderedBroadcastAsUser(Context context, String action, UserHandle user, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        sendOrderedBroadcastAsUser(context, new Intent(action), user, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }


    /**
     * The private constructor keeps this static utility from being instantiated.
     */
    private
    Gi3() {}
}
