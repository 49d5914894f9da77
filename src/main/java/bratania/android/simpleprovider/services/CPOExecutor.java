package bratania.android.simpleprovider.services;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import bratania.android.wls.BaseWakeLockService;
import bratania.android.wls.IntentTask;

/**
 * A service which applies a batch of {@link ContentProviderOperation ContentProviderOperations} to an authority, then
 * finishes the intent (its post pending intents are sent). Build its intents with {@link IntentBuilder}.
 */
public class CPOExecutor extends BaseWakeLockService {

    private static final String CLASS_NAME = CPOExecutor.class.getName();

    public static final String ACTION_EXECUTE = CLASS_NAME + ".EXECUTE";

    /**
     * Extra with the authority (String) to apply the operations to.
     */
    public static final String EXTRA_AUTHORITY = CLASS_NAME + ".AUTHORITY";

    /**
     * Extra with the operations ({@code ArrayList<ContentProviderOperation>}).
     */
    public static final String EXTRA_OPERATIONS = CLASS_NAME + ".OPERATIONS";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with other actions, and a null intent from a restart, go to the base service.
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            executeTask(new ExecuteTask(intent, flags, startId));
            // If the process is killed, this command is not restarted with its intent.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

    /**
     * Applies the operations of an intent.
     */
    private class ExecuteTask extends IntentTask {

        public ExecuteTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                final ArrayList<ContentProviderOperation> operations = getIntent().getParcelableArrayListExtra(EXTRA_OPERATIONS);
                // With no operations, nothing is applied, but the intent is still finished.
                if (operations != null && !operations.isEmpty())
                    getContentResolver().applyBatch(getIntent().getStringExtra(EXTRA_AUTHORITY), operations);

                // Reached only when the batch succeeds. On any error the intent is not finished,
                // so its post pending intents are not sent.
                finishIntent(getIntent());
            } catch (Throwable t) {
                Log.e("CPOExecutor", t.getMessage(), t);
            }
        }//run()

    }//ExecuteTask

    /**
     * Builds the intents of {@link CPOExecutor}.
     */
    public static class IntentBuilder extends BaseWakeLockService.WakeLockIntentBuilder {

        /**
         * Makes a builder.
         *
         * @param id        an ID which goes into the intent data, so that pending intents with different IDs are
         *                  told apart; can be {@code null}.
         * @param authority the authority to apply the operations to.
         */
        public static IntentBuilder newInstance(Context context, String id, String authority) {
            // Intents that differ only in extras count as equal for PendingIntent, so the id goes
            // into the data path. The same id gives the same data, and so matches an earlier
            // pending intent.
            final Uri.Builder data = new Uri.Builder().authority(context.getPackageName()).appendPath(CLASS_NAME);
            if (id != null)
                data.appendPath(id);
            return new IntentBuilder(context, data.build(), authority);
        }//newInstance()

        protected IntentBuilder(Context context, Uri data, String authority) {
            super(context, CPOExecutor.class, ACTION_EXECUTE, data);
            getIntent().putExtra(EXTRA_AUTHORITY, authority);
        }//IntentBuilder()

        /**
         * Adds an operation after the ones added before.
         */
        public IntentBuilder addOperation(ContentProviderOperation operation) {
            // putParcelableArrayListExtra needs an ArrayList, so the single operation is wrapped
            // in one.
            final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(operation);
            return addOperations(operations);
        }//addOperation()

        /**
         * Adds operations after the ones added before.
         */
        public IntentBuilder addOperations(ArrayList<ContentProviderOperation> operations) {
            // The list built so far is read back from the extras and rewritten, so operations run
            // in the order they were added.
            ArrayList<ContentProviderOperation> all = getIntent().getParcelableArrayListExtra(EXTRA_OPERATIONS);
            if (all == null)
                all = new ArrayList<ContentProviderOperation>();
            all.addAll(operations);
            getIntent().putParcelableArrayListExtra(EXTRA_OPERATIONS, all);
            return this;
        }//addOperations()

    }//IntentBuilder

}//CPOExecutor
