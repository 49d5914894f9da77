package bratania.android.wls;

import android.content.Intent;
import android.util.Log;

/**
 * Service to execute an intent, which is an activity, service or broadcast.
 */
public class IntentExecutorService extends BaseWakeLockService {

    private static final String CLASS_NAME = IntentExecutorService.class.getName();

    public static final String ACTION_EXECUTE_INTENT = CLASS_NAME + ".EXECUTE_INTENT";

    /**
     * Extra with a {@link Intent} object.
     */
    public static final String EXTRA_TARGET_INTENT = CLASS_NAME + ".TARGET_INTENT";

    /**
     * Extra with an object of {@link IntentType}.
     */
    public static final String EXTRA_INTENT_TYPE = CLASS_NAME + ".INTENT_TYPE";

    /**
     * Extra to hold a signature (an ID to distinguish this intent). This value
     * can be whatever you want.<br />
     * <br />
     * Used with actions {@link #ACTION_EXECUTE_INTENT}.
     */
    public static final String EXTRA_SIGNATURE = CLASS_NAME + ".SIGNATURE";

    /**
     * Intent types.
     */
    public static enum IntentType {
        ACTIVITY, BROADCAST, SERVICE;
    }// IntentType

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is handed to the base service unchanged.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        int returnValue;

        if (ACTION_EXECUTE_INTENT.equals(intent.getAction())) {
            // The command is run as a task on the base service, not on the calling thread.
            executeTask(new ExecuteIntentTask(intent, flags, startId));
            // START_NOT_STICKY means the service will not restart if it's
            // killed.
            returnValue = START_NOT_STICKY;
        } else
            returnValue = super.onStartCommand(intent, flags, startId);

        return returnValue;
    }// onStartCommand()

    private class ExecuteIntentTask extends IntentTask {

        private final Intent       targetIntent;
        private final IntentType   intentType;

        public ExecuteIntentTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);

            targetIntent = intent.getParcelableExtra(EXTRA_TARGET_INTENT);
            // If EXTRA_INTENT_TYPE is missing this is null, and the switch in run() throws; the
            // catch below logs it and pending intents are not sent.
            intentType = (IntentType) intent.getSerializableExtra(EXTRA_INTENT_TYPE);
        }

        @Override
        public void run() {
            // Any failure, including a missing target intent, is only logged, and
            // finishAndSendPendingIntents() is then skipped.
            try {

                switch (intentType) {
                case ACTIVITY:
                    // Starting an activity from a service needs the flag
                    // FLAG_ACTIVITY_NEW_TASK.
                    startActivity(targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case SERVICE:
                    startService(targetIntent);
                    break;
                case BROADCAST:
                    sendBroadcast(targetIntent);
                    break;
                }// switch

                finishAndSendPendingIntents();
            } catch (Throwable e) {
                Log.e("WLS_AA65E7A2_12.0.0", e.getMessage(), e);
            }

        }// run()

    }// ExecuteIntentTask
}
