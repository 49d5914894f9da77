package bratania.android.wls;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Service to put a value in the clipboard of Android system.
 */
public class AmateurClipboardService extends BaseWakeLockService {

    private static final String CLASS_NAME = AmateurClipboardService.class.getName();

    /**
     * Action to copy a value to the clipboard.
     */
    public static final String ACTION_COPY_TO_CLIPBOARD = CLASS_NAME + ".COPY_TO_CLIPBOARD";

    /**
     * Extra to hold a clip label, a {@link CharSequence}.
     * <p/>
     * Used with action {@link #ACTION_COPY_TO_CLIPBOARD}.
     */
    public static final String EXTRA_LABEL = CLASS_NAME + ".LABEL";

    /**
     * Extra to hold a text to copy to clipboard, a {@link CharSequence}.
     * <p/>
     * Used with action {@link #ACTION_COPY_TO_CLIPBOARD}.
     */
    public static final String EXTRA_TEXT = CLASS_NAME + ".TEXT";

    /**
     * Extra to hold a {@link ClipData} to copy to clipboard (since
     * {@code Build.VERSION_CODES.HONEYCOMB}).
     * <p/>
     * Used with action {@link #ACTION_COPY_TO_CLIPBOARD}.
     */
    public static final String EXTRA_CLIP_DATA = CLASS_NAME + ".CLIP_DATA";

    /**
     * Extra to hold an {@link Uri} to copy to clipboard. If {@link #EXTRA_URI}
     * is set, {@link #EXTRA_TEXT} will be ignored.
     * <p/>
     * Used with action {@link #ACTION_COPY_TO_CLIPBOARD}.
     */
    public static final String EXTRA_URI = CLASS_NAME + ".URI";

    /**
     * Null intents and actions other than ACTION_COPY_TO_CLIPBOARD are left to the base service;
     * only the copy action is queued as a task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null)
            return super.onStartCommand(null, flags, startId);
        else if (ACTION_COPY_TO_CLIPBOARD.equals(intent.getAction())) {
            executeRunnable(new CopyToClipboardTask(intent));
            // START_NOT_STICKY means the service will not restart if it's
            // killed.
            return START_NOT_STICKY;
        } else
            return super.onStartCommand(intent, flags, startId);

    }// onStartCommand()

    protected class CopyToClipboardTask implements Runnable {

        private final Intent intent;

        public CopyToClipboardTask(Intent intent) {
            this.intent = intent;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            // From HONEYCOMB on, ClipData is used; older systems only have the text clipboard, so
            // EXTRA_CLIP_DATA is ignored there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Precedence is EXTRA_CLIP_DATA, then EXTRA_URI, then EXTRA_TEXT; if none is
                // present the clipboard is left unchanged but the intent is still finished.
                if (intent.hasExtra(EXTRA_CLIP_DATA)) {
                    clipboard.setPrimaryClip(intent.getParcelableExtra(EXTRA_CLIP_DATA));
                } else if (intent.hasExtra(EXTRA_URI)) {
                    // EXTRA_LABEL may be absent, in which case a null label is passed.
                    clipboard.setPrimaryClip(ClipData.newUri(getContentResolver(),
                            intent.getCharSequenceExtra(EXTRA_LABEL),
                            intent.getParcelableExtra(EXTRA_URI)));
                } else if (intent.hasExtra(EXTRA_TEXT))
                    clipboard.setPrimaryClip(ClipData.newPlainText(intent.getCharSequenceExtra(EXTRA_LABEL),
                            intent.getCharSequenceExtra(EXTRA_TEXT)));
            } else {
                android.text.ClipboardManager clipboard =
                        (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // On old systems a URI is copied as its string form, and it still wins over
                // EXTRA_TEXT.
                if (intent.hasExtra(EXTRA_URI))
                    clipboard.setText(intent.getParcelableExtra(EXTRA_URI).toString());
                else if (intent.hasExtra(EXTRA_TEXT)) {
                    clipboard.setText(intent.getCharSequenceExtra(EXTRA_TEXT));
                }
            }

            // Runs on every path, including when nothing was copied, so the intent is always
            // finished.
            finishIntent(intent);

        }// run()

    }// CopyToClipboardTask
}
