package bratania.android.wls;

import bratania.android.ids.IdGenerator;

/**
 * Base for runnable tasks; each instance gets its own ID from IdGenerator when it is created.
 */
public abstract class BaseTask implements Runnable {

    /**
     * An ID to distinguish the task.
     */
    public final int                  taskId = IdGenerator.nextId();

    /**
     * Checks to see whether the current thread has been interrupted. The
     * interrupted state is not changed by this method.
     * 
     * @return true if the current thread has been interrupted; false otherwise.
     * @see {@link Thread#isInterrupted()}.
     */
    protected boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }// isInterrupted()

}
