package bratania.android.wls;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * A helper service for showing and canceling notifications.
 */
public class NotifService extends BaseWakeLockService {

    private static final String CLASS_NAME = NotifService.class.getName();

    public static final String ACTION_NOTIFY     = CLASS_NAME + ".NOTIFY";
    public static final String ACTION_CANCEL     = CLASS_NAME + ".CANCEL";
    public static final String ACTION_CANCEL_ALL = CLASS_NAME + ".CANCEL_ALL";

    /**
     * Extra with a {@link Notification} object to notify.
     * <p />
     * Used with action {@link #ACTION_NOTIFY}.
     */
    public static final String EXTRA_NOTIFICATION = CLASS_NAME + ".NOTIFICATION";

    /**
     * Extra with a {@code String} object to hold tag. If this object is not
     * provided or is empty, {@link NotificationManager#notify(int, Notification)}
     * will be used, otherwise,
     * {@link NotificationManager#notify(String, int, Notification)} will be
     * used.
     * <p />
     * Used with actions {@link #ACTION_NOTIFY} and {@link #ACTION_CANCEL}.
     */
    public static final String EXTRA_TAG = CLASS_NAME + ".TAG";

    /**
     * Extra with an {@code int} ID of the notification, 0 if not provided.
     * <p />
     * Used with actions {@link #ACTION_NOTIFY} and {@link #ACTION_CANCEL}.
     */
    public static final String EXTRA_ID = CLASS_NAME + ".ID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        // Both notify and cancel actions return START_NOT_STICKY; only other actions take the base
        // service's value.
        int returnValue = START_NOT_STICKY;

        if (ACTION_NOTIFY.equals(action)) {
            executeTask(new NotifyTask(intent, flags, startId));
        } else if (ACTION_CANCEL.equals(action) || ACTION_CANCEL_ALL.equals(action)) {
            executeTask(new CancelNotificationTask(intent, flags, startId));
        } else
            returnValue = super.onStartCommand(intent, flags, startId);

        return returnValue;
    }// onStartCommand()

    /**
     * Task for notifying a notification.
     */
    private class NotifyTask extends IntentTask {

        public NotifyTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                Notification n = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
                String tag = getIntent().getStringExtra(EXTRA_TAG);
                int id = getIntent().getIntExtra(EXTRA_ID, 0);

                NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // A null or empty tag selects the untagged call, so notify and cancel must use the
                // same tag for the same notification.
                if (TextUtils.isEmpty(tag))
                    mgr.notify(id, n);
                else
                    mgr.notify(tag, id, n);

                finishAndSendPendingIntents();

            } catch (Throwable t) {
                Log.e("WLS_AA65E7A2_12.0.0", t.getMessage(), t);
            }
        }// run()
    }// NotifyTask

    /**
     * Task for canceling a notification.
     */
    private class CancelNotificationTask extends IntentTask {

        /**
         * Hides the outer CLASS_NAME so log lines name this task.
         */
        private final String CLASS_NAME = CancelNotificationTask.class.getName();

        public CancelNotificationTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                String action = getIntent().getAction();
                if (ACTION_CANCEL.equals(action)) {
                    String tag = getIntent().getStringExtra(EXTRA_TAG);
                    // The ID defaults to 0, matching the default used by NotifyTask.
                    int id = getIntent().getIntExtra(EXTRA_ID, 0);

                    if (TextUtils.isEmpty(tag))
                        mgr.cancel(id);
                    else
                        mgr.cancel(tag, id);

                } else if (ACTION_CANCEL_ALL.equals(action)) {
                    mgr.cancelAll();

                } else {
                    Log.e("WLS_AA65E7A2_12.0.0", CLASS_NAME + "#run() >> "
                            + "unknown action: " + action);
                    // Returning here skips finishAndSendPendingIntents() for unknown actions.
                    return;
                }

                finishAndSendPendingIntents();

            } catch (Throwable t) {
                Log.e("WLS_AA65E7A2_12.0.0", t.getMessage(), t);
            }
        }// run()
    }// CancelNotificationTask

}
