/*
 * Keeps a daily radio-channel refresh running. After boot it sets the repeating alarm again and
 * starts the app-use reminder scheduling. When the alarm's broadcast comes back to this receiver,
 * it takes a wake lock and starts an update of all regions on all available networks.
 * scheduleDailyUpdate builds the PendingIntent that sends ACTION_UPDATE_RADIO_CHANNELS to this
 * class.
 */
package app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.services.JobService;
import app.services.RadioChannelsUpdaterService;

import bratania.android.wls.BaseWakeLockService;

import java.util.Calendar;

import static android.content.Context.ALARM_SERVICE;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;
import static java.util.concurrent.TimeUnit.DAYS;

public class CommonReceiver extends BroadcastReceiver {

    private static final String TAG = CommonReceiver.class.getName();

    public static final String ACTION_UPDATE_RADIO_CHANNELS = TAG + ".UPDATE_RADIO_CHANNELS";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // AlarmManager alarms are cleared on reboot, so boot is where both schedules are set
        // again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            scheduleDailyUpdate(context);
            JobService.AppUseReminderIntentBuilder.newUpdateAppUseReminder(context).start();
        } else if (ACTION_UPDATE_RADIO_CHANNELS.equals(action)) {
            // The wake lock is taken in the receiver, before the updater service is started, with
            // TAG and 10000 ms passed in.
            BaseWakeLockService.acquireWakeLock(context, TAG, 10000L);
            RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context).setUpdateOnAllAvailableNetworks(true).start();
        }
    }//onReceive()

    /**
     * Calling this again replaces the earlier alarm rather than adding one, because
     * FLAG_CANCEL_CURRENT cancels the matching PendingIntent and setRepeating with an equal
     * PendingIntent replaces its alarm.
     */
    public static void scheduleDailyUpdate(Context context) {
        // Targets the next 05:00:00.000 local time. At 07:30 today's 05:00 has passed, so a day is
        // added for tomorrow's 05:00. At 04:59 today's 05:00 is kept. Exactly 05:00 counts as
        // passed because of the <= test.
        final Calendar calendar = Calendar.getInstance();
        for (int field : new int[]{MILLISECOND, SECOND, MINUTE}) {
            calendar.set(field, 0);
        }
        calendar.set(HOUR_OF_DAY, 5);

        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // One day is 86,400,000 ms, which fits in the int that Calendar.add takes.
            calendar.add(MILLISECOND, (int) DAYS.toMillis(1));
        }

        /*
         * Alarm interval is set as one day.
         */
        final PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context,
                                           0,
                                           new Intent(context, CommonReceiver.class).setAction(ACTION_UPDATE_RADIO_CHANNELS),
                                           PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) context.getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
                                                                              calendar.getTimeInMillis(),
                                                                              AlarmManager.INTERVAL_DAY,
                                                                              pendingIntent);
    }//scheduleDailyUpdate()

}
