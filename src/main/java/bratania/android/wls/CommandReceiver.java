package bratania.android.wls;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Runs the given command (a {@link PendingIntent}) via the alarm manager. A
 * partial wake lock can be acquired before the command runs.
 * 
 * <h3>Alarm manager</h3>
 * <p>
 * Since API level 19, commands are scheduled with exact alarms.
 * </p>
 * <h3>Manifest</h3>
 * <p>
 * You must also add in your {@code AndroidManifest.xml} the following entries.
 * The wake lock is only acquired if the permission is granted.
 * <pre>
 * &lt;uses-permission android:name="android.permission.WAKE_LOCK" /&gt;
 * ...
 * &lt;receiver android:name="bratania.android.wls.CommandReceiver" &gt;
 * &lt;/receiver&gt;
 * </pre>
 * </p>
 */
public class CommandReceiver extends BroadcastReceiver {

    private static final String CLASS_NAME = CommandReceiver.class.getName();

    /** Base URI for command intents. */
    private static final Uri WAKE_URI = new Uri.Builder().authority(
            "wake-lock-service.4c470c59-48c7-4d3b-b9a5-726baad3e29e").appendPath(CLASS_NAME).build();

    private static final String ACTION_RUN_COMMAND = CLASS_NAME + ".RUN_COMMAND";

    private static final String EXTRA_COMMAND     = CLASS_NAME + ".COMMAND";
    private static final String EXTRA_WAKEUP_TIME = CLASS_NAME + ".WAKEUP_TIME";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (ACTION_RUN_COMMAND.equals(intent.getAction())) {

            // Read command.
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_COMMAND);

            // Acquire?
            if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                // A wake lock is only taken for a positive time; zero or negative values send the
                // command without one.
                long wakeupTime = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0);
                if (wakeupTime > 0) {
                    // The tag comes from the ID placed in the data URI by createPendingIntent(),
                    // so intents built any other way may have no such parameter.
                    String tag = intent.getData().getQueryParameter(EXTRA_COMMAND).trim();
                    Log.i("WLS_AA65E7A2_12.0.0", CLASS_NAME + "#onReceive() >> "
                            + "acquiring partial wake lock in " + wakeupTime
                            + "ms, for " + tag);
                    BaseWakeLockService.acquireWakeLock(context, tag, wakeupTime);
                }
            }

            // DO EXECUTE THE COMMAND
            try {
                // The wake lock, if taken, is acquired before sending so the device stays awake
                // while the command starts.
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e("WLS_AA65E7A2_12.0.0", e.getMessage(), e);
            }

        }
    }// onReceive()

    /**
     * Creates a new pending intent.
     * 
     * @param context
     *            a {@link Context}.
     * @param id
     *            an identify for the command.
     * @param wakeupTime
     *            amount of time to acquire a partial wake lock in milliseconds,
     *            for using the command. If wake up time is negative, the alarm
     *            won't wake up Android.
     * @param command
     *            the command itself.
     * @return {@code PendingIntent} object.
     */
    public static PendingIntent createPendingIntent(Context context,
            PendingIntent command, Object id,
            long wakeupTime) {
        // Request code is always 0, so intents are told apart only by their data URI, which embeds
        // the ID. Scheduling the same ID again replaces the extras of the earlier intent through
        // FLAG_UPDATE_CURRENT.
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(
                        ACTION_RUN_COMMAND,
                        WAKE_URI
                                .buildUpon()
                                .appendPath(ACTION_RUN_COMMAND)
                                .appendQueryParameter(EXTRA_COMMAND, id.toString())
                                .build(),
                        context,
                        CommandReceiver.class)
                        .putExtra(EXTRA_COMMAND, command)
                        .putExtra(EXTRA_WAKEUP_TIME, wakeupTime),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }// createPendingIntent()

    /**
     * Schedules a command into alarm manager.
     * 
     * @param context
     *            a {@link Context}.
     * @param id
     *            an identify for the command
     * @param triggerAt
     *            a millisecond time for invoking this command
     * @param wakeupTime
     *            amount of time to acquire a partial wake lock in milliseconds,
     *            for using the command. If wake up time is negative, the alarm
     *            won't wake up Android.
     * @param command
     *            the command itself.
     */
    public static void scheduleCommand(Context context, PendingIntent command, Object id,
            long triggerAt, long wakeupTime) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // From KITKAT, set() may be deferred by the system, so setExact() keeps the trigger time.
        // A negative wakeupTime selects RTC, which does not wake the device; zero or more selects
        // RTC_WAKEUP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(
                    wakeupTime < 0 ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    createPendingIntent(context, command, id, wakeupTime));
        else
            alarmManager
                    .set(wakeupTime < 0 ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP,
                            triggerAt,
                            createPendingIntent(context, command, id, wakeupTime));
    }// scheduleCommand()

}
