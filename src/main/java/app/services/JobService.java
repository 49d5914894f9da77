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
import android.support.v4.b.aj;
import android.util.Log;

import app.activities.MainActivity;
import app.utils.AppPreferences;

import com.internetradio.Mali.R;

import bratania.android.wls.e;

import java.util.Date;

/**
 * A service for doing round jobs.
 */
@SuppressWarnings("WeakerAccess") public final class JobService extends e {

    private static final String TAG = JobService.class.getName();

    /**
     * This action is called by {@link app.receivers.CommonReceiver} on boot completed.
     */
    public static final String ACTION_UPDATE_APP_USE_REMINDER = TAG + ".UPDATE_APP_USE_REMINDER";


    public static final String ACTION_REMIND_USER_TO_USE_APP = TAG + ".REMIND_USER_TO_USE_APP";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();

        if (ACTION_UPDATE_APP_USE_REMINDER.equals(action)) {
            a(new WeeklyReminderTask(intent, flags, startId));
        } else if (ACTION_REMIND_USER_TO_USE_APP.equals(action)) {
            a(new AppUseReminderTask(intent, flags, startId));
        } else {
            return super.onStartCommand(intent, flags, startId);
        }

        return START_NOT_STICKY;
    }//onStartCommand()

    /**
     * This task is a weekly task.
     */
    private final class WeeklyReminderTask extends bratania.android.wls.a_2 {

        private final String TAG = getClass().getName();

        public WeeklyReminderTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                final long lastAppUse = AppPreferences.getLastAppUse(JobService.this.g());
                if (lastAppUse <= 0)
                    return;

                final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                /*
                 * Remind user the next week.
                 */
                final long alarmTime = lastAppUse + AlarmManager.INTERVAL_DAY * 7;
                Log.i("RUY_28DCAB52_5", TAG + " >> setting an alarm to remind user to use app at: " + new Date(alarmTime));
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY * 7,
                        AppUseReminderIntentBuilder.newRemindUserToUseApp(JobService.this.g()).
                                buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
            } catch (Throwable e) {
                Log.e("RUY_28DCAB52_5", e.getMessage(), e);
                return;
            }

            if (!e())
                d();
        }//run()

    }//WeeklyReminderTask

    private final class AppUseReminderTask extends bratania.android.wls.a_2 {

        private final String TAG = getClass().getName(), notificationTag = TAG;

        private final int extraFlags;

        public AppUseReminderTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);

            extraFlags = 0;
        }

        @Override
        public void run() {
            try {
                final Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                final MainActivity.MainActivityIntentBuilder intentBuilder =
                        new MainActivity.MainActivityIntentBuilder(JobService.this.g()).
                                prepare();
                final PendingIntent pendingIntent = intentBuilder.toPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                final String message = getString(R.string.ps__remind_user_to_use_app, getString(R.string.app_name));
                final aj.d builder =
                        new aj.d(JobService.this.g()).
                                c(message).
                                a((CharSequence) getString(R.string.app_name)).
                                b(message).
                                a(R.drawable.ic__stat__main).
                                a(logoBitmap).
                                a(System.currentTimeMillis()).
                                a("reminder").
                                b(2).
                                a(new long[]{0, 500}).
                                b(true).
                                a(pendingIntent);
                final Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (ringUri != null)
                    builder.a(ringUri);

                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationTag, 0, builder.a());
                logoBitmap.recycle();
            } catch (Throwable e) {
                Log.e("RUY_28DCAB52_5", e.getMessage(), e);
                return;
            }

            if (!e())
                d();
        }//run()

    }//AppUseReminderTask

    public static final class AppUseReminderIntentBuilder extends e.a_2 {

        /**
         * Do not extend the scope. {@link AppUseReminderIntentBuilder} is not designed for inheritance.
         */
        private AppUseReminderIntentBuilder(Context context, String action, Uri uri) {
            super(context, JobService.class, action, uri);
        }

        public static AppUseReminderIntentBuilder newUpdateAppUseReminder(Context context) {
            return new AppUseReminderIntentBuilder(context, ACTION_UPDATE_APP_USE_REMINDER, null);
        }

        public static AppUseReminderIntentBuilder newRemindUserToUseApp(Context context) {
            return new AppUseReminderIntentBuilder(context, ACTION_REMIND_USER_TO_USE_APP, null);
        }

    }
}
