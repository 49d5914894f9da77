package bratania.android.wls;

import android.content.Intent;
import bratania.android.intent.IntentBuilder;

/**
 * Base task for any task that needs an intent.
 * 
 */
public abstract class IntentTask extends BaseTask {

    private final Intent intent;
    private final int    startId;
    private final int    flags;

    /**
     * Shorter constructors default flags and startId to 0.
     */
    public IntentTask(Intent intent) {
        this(intent, 0);
    }

    public IntentTask(Intent intent, int flags) {
        this(intent, flags, 0);
    }

    public IntentTask(Intent intent, int flags, int startId) {
        this.intent = intent;
        this.startId = startId;
        this.flags = flags;
    }

    /** Returns the value of {@link #intent} */
    public final Intent getIntent() {
        return intent;
    }

    /**
     * Finishes this task by sending the post pending intents of
     * {@link #getIntent()} using
     * {@link IntentBuilder#sendPostPendingIntents(Intent)}.
     * 
     * @return the result of {@link IntentBuilder#sendPostPendingIntents(Intent)}.
     */
    protected boolean finishAndSendPendingIntents() {
        // Returns whatever IntentBuilder reports; callers here ignore it.
        return IntentBuilder.sendPostPendingIntents(getIntent());
    }
}
