package bratania.android.tfp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import bratania.android.wls.BaseWakeLockService;
import bratania.android.wls.IntentTask;

/**
 * A service which deletes the files listed with {@link Builder#addFiles(Collection)}, and the files of the group set
 * with {@link Builder#setFileId(String)} whose lifetime is over (see {@link TempFileProvider}), then finishes the
 * intent (its post pending intents are sent).
 */
public class TempFileCleanerService extends BaseWakeLockService {

    private static final String CLASS_NAME = TempFileCleanerService.class.getName();

    public static final String ACTION_CLEAN = CLASS_NAME + ".CLEAN";

    /**
     * Extra with the paths of the files to delete ({@code ArrayList<String>}).
     */
    public static final String EXTRA_FILES = CLASS_NAME + ".FILES";

    /**
     * Extra with the ID of the group (String) whose files are deleted once their lifetime is over.
     */
    public static final String EXTRA_FILE_ID = CLASS_NAME + ".FILE_ID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the clean action runs as a task. Any other intent, including a null one from a
        // restart, goes to the base class, which stops the service if no task runs.
        if (intent != null && ACTION_CLEAN.equals(intent.getAction())) {
            executeTask(new CleanTask(intent, flags, startId));
            // Not sticky, so a clean interrupted by the process being killed is not redelivered.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

    /**
     * Deletes the files of an intent.
     */
    private class CleanTask extends IntentTask {

        public CleanTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            try {
                // Listed paths are deleted whatever their expiry time. A missing extra deletes
                // nothing.
                final ArrayList<String> paths = getIntent().getStringArrayListExtra(EXTRA_FILES);
                if (paths != null)
                    for (String path : paths)
                        TempFileProvider.deleteFile(getAppContext(), new File(path));

                // The group clean runs after the listed deletions and removes only files whose
                // expiry time is not after now.
                final String groupId = getIntent().getStringExtra(EXTRA_FILE_ID);
                if (groupId != null)
                    TempFileProvider.deleteExpiredFiles(getAppContext(), groupId);

                // Reached only when both deletions return. A throw is logged, and the post pending
                // intents of this intent are not sent.
                finishIntent(getIntent());
            } catch (Throwable t) {
                Log.e("TempFileCleanerService", t.getMessage(), t);
            }
        }//run()

    }//CleanTask

    /**
     * Builds the intents of {@link TempFileCleanerService}.
     */
    public static class Builder extends BaseWakeLockService.WakeLockIntentBuilder {

        public static Builder of(Context context) {
            return new Builder(context);
        }//of()

        protected Builder(Context context) {
            // The data URI is built from the package name and this class name.
            super(context, TempFileCleanerService.class, ACTION_CLEAN,
                    new Uri.Builder().authority(context.getPackageName()).appendPath(CLASS_NAME).build());
        }//Builder()

        /**
         * Sets the ID of the group whose files are deleted once their lifetime is over.
         */
        public Builder setFileId(String id) {
            // A later call replaces the ID, so one intent cleans at most one group.
            getIntent().putExtra(EXTRA_FILE_ID, id);
            return this;
        }//setFileId()

        /**
         * Adds the paths of files to delete.
         */
        public Builder addFiles(Collection<String> paths) {
            // Each call appends to the list already in the intent, so addFiles can be called
            // several times. Duplicates are kept, and a null collection throws
            // NullPointerException from addAll.
            ArrayList<String> all = getIntent().getStringArrayListExtra(EXTRA_FILES);
            if (all == null)
                all = new ArrayList<String>();
            all.addAll(paths);
            getIntent().putStringArrayListExtra(EXTRA_FILES, all);
            return this;
        }//addFiles()

    }//Builder

}//TempFileCleanerService
