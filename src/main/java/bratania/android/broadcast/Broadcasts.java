package bratania.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Application's broadcasts are managed here.
 * <p>
 * Receivers registered with {@link #registerReceiver} and broadcasts sent with {@link #sendInternalBroadcast} are
 * guarded by the permission returned by {@link #getInternalBroadcastPermission(Context)}. Sent broadcasts are also limited
 * to the application's own package.
 * </p>
 */
public final class Broadcasts {

    /**
     * The release date.
     */
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2016, Calendar.DECEMBER, 23);

    /**
     * Uses the main looper by passing a null scheduler; the registration still requires the
     * internal broadcast permission from senders.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiver(context, receiver, filter, null);
    }

    /**
     * Registers a broadcast receiver, requiring the permission returned by
     * {@link #getInternalBroadcastPermission(Context)} from senders.
     *
     * @param context specifies the context.
     *
     * @param receiver specifies the receiver.
     *
     * @param filter specifies the filter to register.
     *
     * @param scheduler see {@link android.content.Context#registerReceiver(android.content.BroadcastReceiver,
     *                  android.content.IntentFilter, String, android.os.Handler)}.
     *
     * @return see {@link android.content.Context#registerReceiver(android.content.BroadcastReceiver,
     *         android.content.IntentFilter, String, android.os.Handler)}.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, Handler scheduler) {
        // Senders without the permission built from this package's name are not delivered to this
        // receiver, so only holders of that permission reach it.
        return context.registerReceiver(receiver, filter, getInternalBroadcastPermission(context), scheduler);
    }

    /**
     * Creates an intent filter.
     *
     * @param categories specifies the intent filter's categories, may be {@code null}.
     * @param actions    specifies the intent filter's actions.
     * @return the intent filter.
     */
    public static IntentFilter createIntentFilter(String[] categories, String... actions) {
        // Categories are added before actions; the order does not affect matching, and a null
        // categories array leaves the filter with no categories.
        IntentFilter filter = new IntentFilter();
        if (categories != null)
            for (String s : categories) filter.addCategory(s);

        // A null actions array throws here; an empty one gives a filter with no actions, which
        // matches no intent.
        for (String s : actions) filter.addAction(s);

        return filter;
    }

    /**
     * Gets the permission used for the application's internal broadcasts: the package name followed by a fixed
     * suffix.
     * 
     * @return the permission for application's broadcasts.
     */
    public static final String getInternalBroadcastPermission(Context context) {
        // The permission name is tied to the package name, so each application using this class
        // gets a distinct permission.
        return context.getPackageName() + ".GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
    }

    /**
     * Sends the broadcast to this application's package only, requiring the permission returned by
     * {@link #getInternalBroadcastPermission(Context)}. You should consider to use this instead of
     * {@link Context#sendBroadcast(Intent)}.
     *
     * @param context the context that sends.
     * @param intent  the intent.
     */
    public static void sendInternalBroadcast(Context context, Intent intent) {
        // setPackage mutates and returns the caller's intent, so the package restriction stays on
        // it after this call.
        context.sendBroadcast(intent.setPackage(context.getPackageName()), getInternalBroadcastPermission(context));
    }

    /**
     * Sends the broadcast inside the application, requiring the permission returned by
     * {@link #getInternalBroadcastPermission(Context)}, to the receivers of every process of the
     * application (registered with {@link #registerReceiver}).
     *
     * @param context the context that sends.
     * @param intent  the intent.
     */
    public static void sendIntentAwakeAllProcesses(Context context, Intent intent) {
        sendInternalBroadcast(context, intent);
    }
}
