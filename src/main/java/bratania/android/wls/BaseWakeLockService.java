package bratania.android.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import bratania.android.intent.IntentBuilder;
import bratania.android.intent.ServiceIntentBuilder;

/**
 * A service which runs its tasks in a thread pool, each task holding a partial wake lock (see
 * {@link #useWakeLock()}).
 * <p>
 * Subclasses override {@link #onStartCommand(Intent, int, int)}, run the intents they handle with
 * {@link #executeRunnable(Runnable)} or {@link #executeTask(IntentTask)}, and pass the others to
 * this class, which stops the service once no task runs.
 * </p>
 * <p>
 * Clients bind to the service and get an {@link IWakeLockService}: a registered
 * {@link IWakeLockServiceCallback} hears {@code -2} while any task runs and {@code -1} when none
 * runs (the current state at once when it registers), and every message of
 * {@link #sendMessage(Message)}.
 * </p>
 * <h3>Manifest</h3>
 * <p>
 * {@code <uses-permission android:name="android.permission.WAKE_LOCK" />}
 * </p>
 */
public abstract class BaseWakeLockService extends Service {

    private static final String CLASS_NAME = BaseWakeLockService.class.getName();

    /** State sent to callbacks while any task runs. */
    public static final int STATE_BUSY = -2;
    /** State sent to callbacks when no task runs. */
    public static final int STATE_IDLE = -1;

    /**
     * Acquires a partial wake lock for the given time.
     *
     * @param context a context.
     * @param tag     the wake lock's tag.
     * @param time    the time in milliseconds after which the wake lock is released.
     * @return the wake lock.
     */
    public static PowerManager.WakeLock acquireWakeLock(Context context, String tag, long time) {
        // Time-limited acquire: the lock goes after time ms even if release is never called.
        PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire(time);
        return wakeLock;
    }// acquireWakeLock()

    /**
     * A cached pool gives each task a thread at once, so tasks never queue behind each other.
     */
    private final ExecutorService                 executor  = Executors.newCachedThreadPool();
    /**
     * Copy-on-write, so notifyState and sendMessage can keep iterating while dead callbacks are
     * removed inside the loop.
     */
    private final List<IWakeLockServiceCallback> callbacks = new CopyOnWriteArrayList<IWakeLockServiceCallback>();
    /**
     * Main-looper handler, so stopIfIdle always runs on the main thread.
     */
    private final Handler                         handler   = new Handler(Looper.getMainLooper());
    /** Guards {@link #runningTasks} and {@link #wakeLock}, and keeps the states in order. */
    private final Object                          stateLock = new Object();
    /**
     * Tasks started and not yet ended. 0 means idle.
     */
    private int                                   runningTasks = 0;
    private PowerManager.WakeLock                 wakeLock;

    /** Stops the service when no task runs. Runs on the main thread, where tasks are started. */
    private final Runnable stopIfIdle = new Runnable() {

        @Override
        public void run() {
            boolean idle;
            synchronized (stateLock) {
                idle = runningTasks == 0;
            }
            // stopSelf is called outside stateLock.
            if (idle)
                stopSelf();
        }// run()

    };

    private final IWakeLockService.Stub binder = new IWakeLockService.Stub() {

        @Override
        public int getWakeLockCount() throws RemoteException {
            synchronized (stateLock) {
                // Reports 0 while wake locks are off, even with tasks running. Otherwise there is
                // one count per running task.
                return useWakeLock() ? runningTasks : 0;
            }
        }

        @Override
        public void registerCallback(IWakeLockServiceCallback callback) throws RemoteException {
            if (callback == null)
                return;
            synchronized (stateLock) {
                // Binders are compared, not proxies. A client registering twice arrives as two
                // proxies with one binder, and is added once.
                for (IWakeLockServiceCallback cb : callbacks)
                    if (cb.asBinder() == callback.asBinder())
                        return;
                // The add and the first state happen under stateLock, so no state change can be
                // sent between them.
                callbacks.add(callback);
                // The new callback hears the current state at once.
                callback.onStateChanged(runningTasks > 0 ? STATE_BUSY : STATE_IDLE);
            }
        }

        @Override
        public void unregisterCallback(IWakeLockServiceCallback callback) throws RemoteException {
            if (callback == null)
                return;
            // Removes every entry with that binder. Removing during the loop is allowed on a
            // copy-on-write list.
            for (IWakeLockServiceCallback cb : callbacks)
                if (cb.asBinder() == callback.asBinder())
                    callbacks.remove(cb);
        }

        @Override
        public boolean getBooleanValue(String key) throws RemoteException {
            return false;
        }

        @Override
        public float getFloatValue(String key) throws RemoteException {
            return 0;
        }

        @Override
        public double getDoubleValue(String key) throws RemoteException {
            return 0;
        }

        @Override
        public int getIntValue(String key) throws RemoteException {
            return 0;
        }

        @Override
        public long getLongValue(String key) throws RemoteException {
            return 0;
        }

        @Override
        public CharSequence getCharSequenceValue(String key) throws RemoteException {
            return null;
        }

        @Override
        public String getStringValue(String key) throws RemoteException {
            return null;
        }

        @Override
        public Bundle getBundleValue(String key) throws RemoteException {
            // Only the Bundle getter reaches the subclass. The other getters always return false,
            // 0 or null.
            return BaseWakeLockService.this.getBundleValue(key);
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }// onBind()

    /**
     * Handles the intents that subclasses do not: stops the service if no task runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Also handles a null intent after a restart.
        stopIfIdle.run();
        return START_NOT_STICKY;
    }// onStartCommand()

    @Override
    public void onDestroy() {
        // Interrupts the running tasks.
        executor.shutdownNow();
        super.onDestroy();
    }// onDestroy()

    /**
     * Gets the application context.
     */
    public Context getAppContext() {
        return getApplicationContext();
    }// getAppContext()

    /**
     * Runs the runnable in the thread pool. While it runs the service's state is {@code -2}.
     *
     * @return the future of the runnable, which can cancel it.
     */
    public Future<?> executeRunnable(final Runnable runnable) {
        // Claimed once, either by the run or by a cancel before the run, so the task ends once.
        final AtomicBoolean claimed = new AtomicBoolean(false);
        FutureTask<Void> future = new FutureTask<Void>(new Runnable() {

            @Override
            public void run() {
                // Loses only if done() already claimed it after a cancel, where onTaskEnded has
                // already run.
                if (!claimed.compareAndSet(false, true))
                    return;
                try {
                    runnable.run();
                } finally {
                    // In finally so the count and wake lock are released even when the runnable
                    // throws. FutureTask keeps the throw, so it shows only through the returned
                    // future.
                    onTaskEnded();
                }
            }// run()

        }, null) {

            @Override
            protected void done() {
                // A task cancelled before it started never runs.
                if (claimed.compareAndSet(false, true))
                    onTaskEnded();
            }// done()

        };

        // Counted before execute. A fast task could otherwise end first, drive the count below
        // zero and report idle before busy.
        onTaskStarted();
        executor.execute(future);
        return future;
    }// executeRunnable()

    /**
     * Same as {@link #executeRunnable(Runnable)}.
     */
    public Future<?> executeTask(IntentTask task) {
        return executeRunnable(task);
    }// executeTask()

    /**
     * Finishes an intent: sends its post pending intents (see
     * {@link IntentBuilder#sendPostPendingIntents(Intent)}), and lets the service stop once no
     * task runs.
     */
    public void finishIntent(Intent intent) {
        IntentBuilder.sendPostPendingIntents(intent);
        // Posted, not run. The calling task is still counted here, so the stop comes once a posted
        // check finds the count at 0.
        handler.post(stopIfIdle);
    }// finishIntent()

    /**
     * Sends the message to every registered callback.
     */
    protected void sendMessage(Message msg) {
        for (IWakeLockServiceCallback callback : callbacks)
            try {
                callback.onMessage(msg);
            } catch (RemoteException e) {
                Log.e("WLS_AA65E7A2_12.0.0", e.getMessage(), e);
                // A callback whose process died is dropped, so later sends skip it.
                callbacks.remove(callback);
            }
    }// sendMessage()

    /**
     * The service side of {@link IWakeLockService#getBundleValue(String)}.
     *
     * @return {@code null} by default.
     */
    protected Bundle getBundleValue(String key) {
        return null;
    }// getBundleValue()

    /**
     * Says whether the tasks hold a partial wake lock while they run.
     *
     * @return {@code true} by default.
     */
    protected boolean useWakeLock() {
        return true;
    }// useWakeLock()

    private void onTaskStarted() {
        synchronized (stateLock) {
            // One lock object acquired once per task. With PowerManager's default reference
            // counting it stays held until every task has released it.
            if (useWakeLock()) {
                if (wakeLock == null)
                    wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                wakeLock.acquire();
            }
            // Busy is sent only when the count goes from 0 to 1.
            if (++runningTasks == 1)
                notifyState(STATE_BUSY);
        }
    }// onTaskStarted()

    private void onTaskEnded() {
        synchronized (stateLock) {
            // A release on a lock that is not held would throw.
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
            if (--runningTasks == 0) {
                // Posted because this runs on a pool thread holding stateLock, and stopIfIdle must
                // run on the main thread.
                handler.post(stopIfIdle);
                notifyState(STATE_IDLE);
            }
        }
    }// onTaskEnded()

    /**
     * Callers hold stateLock, so callbacks hear states in the order the count changed.
     */
    private void notifyState(int state) {
        for (IWakeLockServiceCallback callback : callbacks)
            try {
                callback.onStateChanged(state);
            } catch (RemoteException e) {
                Log.e("WLS_AA65E7A2_12.0.0", CLASS_NAME + "#notifyState() >> " + e.getMessage(), e);
                callbacks.remove(callback);
            }
    }// notifyState()

    /**
     * Builds an intent for a service with an action and data.
     */
    public static class WakeLockIntentBuilder extends ServiceIntentBuilder {

        public WakeLockIntentBuilder(Context context, Class<? extends Service> serviceClass, String action, Uri data) {
            super(context, serviceClass);
            // Every intent gets the action and the per-service data URI.
            getIntent().setAction(action).setData(data);
        }// WakeLockIntentBuilder()

    }// WakeLockIntentBuilder
}
