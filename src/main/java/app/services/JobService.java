/*
 * Keeps a weekly reminder to use the app. One action schedules a repeating alarm a week after the
 * last recorded app use. That alarm's PendingIntent comes back with the second action, which posts
 * a notification that opens MainActivity. onStartCommand maps each action to an IntentTask run
 * through executeRunnable, and leaves null intents and other actions to the base class.
 * AppUseReminderIntentBuilder creates the intents for both actions, and CommonReceiver starts the
 * scheduling one after boot.
 */
package app.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.activities.MainActivity;
import app.utils.AppPreferences;

import com.internetradio.Mali.R;

import bratania.android.wls.BaseWakeLockService;
import bratania.android.wls.IntentTask;

import java.util.Date;

/**
 * A service for doing round jobs.
 */
@SuppressWarnings("WeakerAccess") public final class JobService extends BaseWakeLockService {

    private static final String TAG = JobService.class.getName();

    /**
     * This action is called by {@link app.receivers.CommonReceiver} on boot completed.
     */
    public static final String ACTION_UPDATE_APP_USE_REMINDER = TAG + ".UPDATE_APP_USE_REMINDER";


    public static final String ACTION_REMIND_USER_TO_USE_APP = TAG + ".REMIND_USER_TO_USE_APP";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action to dispatch, so the base class handles it.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();

        if (ACTION_UPDATE_APP_USE_REMINDER.equals(action)) {
            executeRunnable(new WeeklyReminderTask(intent, flags, startId));
        } else if (ACTION_REMIND_USER_TO_USE_APP.equals(action)) {
            executeRunnable(new AppUseReminderTask(intent, flags, startId));
        } else {
            return super.onStartCommand(intent, flags, startId);
        }

        // With START_NOT_STICKY, a killed service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }//onStartCommand()

    /**
     * This task is a weekly task.
     */
    private final class WeeklyReminderTask extends IntentTask {

        /**
         * This shadows the outer TAG with the inner class's own name and is used only in the log
         * message below.
         */
        private final String TAG = getClass().getName();

        public WeeklyReminderTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                final long lastAppUse = AppPreferences.getLastAppUse(JobService.this.getAppContext());
                // A stored value of 0 or less is treated as no recorded use, and then no reminder
                // is scheduled.
                if (lastAppUse <= 0)
                    return;

                final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                /*
                 * Remind user the next week.
                 */
                final long alarmTime = lastAppUse + AlarmManager.INTERVAL_DAY * 7;
                Log.i("RUY_28DCAB52_5", TAG + " >> setting an alarm to remind user to use app at: " + new Date(alarmTime));
                // If the last use was at time T, the first reminder fires at T + 604,800,000 ms
                // and then every 7 days. If that time has already passed, AlarmManager fires it at
                // once. Request code 0 with FLAG_CANCEL_CURRENT means each new schedule replaces
                // the previous alarm, so every boot moves the reminder to a week after the latest
                // use.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY * 7,
                        AppUseReminderIntentBuilder.newRemindUserToUseApp(JobService.this.getAppContext()).
                                buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
            } catch (Throwable e) {
                Log.e("RUY_28DCAB52_5", e.getMessage(), e);
                return;
            }

            // Pending intents are sent only when run gets here, which means no early return, no
            // exception and no interruption.
            if (!isInterrupted())
                finishAndSendPendingIntents();
        }//run()

    }//WeeklyReminderTask

    private final class AppUseReminderTask extends IntentTask {

        /**
         * notificationTag equals TAG because it is initialised after TAG in the same declaration.
         * Together with id 0, it makes each new reminder replace the one still showing.
         */
        private final String TAG = getClass().getName(), notificationTag = TAG;

        public AppUseReminderTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                final Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                final MainActivity.MainActivityIntentBuilder intentBuilder =
                        new MainActivity.MainActivityIntentBuilder(JobService.this.getAppContext()).
                                newTaskFlags();
                // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and updates its
                // extras instead of cancelling it.
                final PendingIntent pendingIntent = intentBuilder.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                // The app name fills the format argument of the reminder text, and the same text
                // serves as both ticker and content.
                final String message = getString(R.string.ps__remind_user_to_use_app, getString(R.string.app_name));
                // The vibration pattern {0, 500} starts at once and vibrates for 500 ms.
                // Auto-cancel removes the notification when it is tapped.
                final NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(JobService.this.getAppContext()).
                                setTicker(message).
                                setContentTitle(getString(R.string.app_name)).
                                setContentText(message).
                                setSmallIcon(R.drawable.ic__stat__main).
                                setLargeIcon(logoBitmap).
                                setWhen(System.currentTimeMillis()).
                                setCategory(NotificationCompat.CATEGORY_REMINDER).
                                setPriority(NotificationCompat.PRIORITY_MAX).
                                setVibrate(new long[]{0, 500}).
                                setAutoCancel(true).
                                setContentIntent(pendingIntent);
                final Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // A sound is set only when the platform reports a default notification sound.
                if (ringUri != null)
                    builder.setSound(ringUri);

                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationTag, 0, builder.build());
                // The decoded launcher bitmap is recycled once the notification has been posted.
                logoBitmap.recycle();
            } catch (Throwable e) {
                Log.e("RUY_28DCAB52_5", e.getMessage(), e);
                return;
            }

            if (!isInterrupted())
                finishAndSendPendingIntents();
        }//run()

    }//AppUseReminderTask

    /**
     * Builds start intents for JobService with one of its two actions and no URI. The private
     * constructor limits creation to the two factory methods below.
     */
    public static final class AppUseReminderIntentBuilder extends BaseWakeLockService.WakeLockIntentBuilder {

        /**
         * Do not extend the scope. {@link AppUseReminderIntentBuilder} is not designed for inheritance.
         */
        private AppUseReminderIntentBuilder(Context context, String action, Uri uri) {
            super(context, JobService.class, action, uri);
        }

        /**
         * Used by CommonReceiver after boot to run WeeklyReminderTask.
         */
        public static AppUseReminderIntentBuilder newUpdateAppUseReminder(Context context) {
            return new AppUseReminderIntentBuilder(context, ACTION_UPDATE_APP_USE_REMINDER, null);
        }

        /**
         * Its PendingIntent is what the weekly alarm fires, which leads to AppUseReminderTask.
         */
        public static AppUseReminderIntentBuilder newRemindUserToUseApp(Context context) {
            return new AppUseReminderIntentBuilder(context, ACTION_REMIND_USER_TO_USE_APP, null);
        }

    }
}
