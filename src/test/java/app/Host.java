package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import bratania.android.wls.BaseWakeLockService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the Android system that Robolectric leaves out: it creates the services the app
 * binds, starts every intent the app sends to a service, and moves the main looper's clock while
 * background threads work.
 */
public final class Host {

    public final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keyed by class name, so a service gets one controller whether reached by bind or by a
     * started intent.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private int startId;

    public Host() {
        // The Facebook SDK binds this action; without the declaration it gets a null binder.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // A real system does not call onServiceDisconnected on unbindService.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Bound here so the app's bindService calls get these binders. This also creates both
        // services before any intent starts them.
        bind(RadioChannelsUpdaterService.class);
        bind(RadioChannelPlayerService.class);
    }

    /** The service of that class, created once. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    private void bind(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        // The binder comes from the instance's own onBind, so bound clients and startServices
        // reach the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service(serviceClass).onBind(intent));
    }

    /** Starts, on its service, every intent the app has sent to a service so far. */
    public void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // An intent without an explicit component names no class, so it is dropped.
            if (component == null) continue;
            try {
                Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
                service(serviceClass);
                // startId grows across calls, so each start gets a distinct ID.
                services.get(serviceClass.getName()).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Serves the services and moves the clock until the condition holds; false after the time-out. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            startServices();
            // Moves the main looper's clock 100 ms and runs due messages, such as posted
            // stopIfIdle. The sleep below gives pool threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // A last check, so a condition met during the final sleep still counts.
        return condition.getAsBoolean();
    }

    /**
     * Destroys the services, which interrupts their tasks, and waits until those tasks have ended: an
     * interrupted task may still take its last step (a query, a write), and it must take it in this test,
     * where it could otherwise reach the next test's content resolver with this test's database.
     */
    public void stop() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        long end = System.currentTimeMillis() + 10000;
        for (ServiceController<? extends Service> controller : services.values())
            while (!tasksEnded(controller.get()) && System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static boolean tasksEnded(Service service) {
        // Other services have no executor to wait for.
        if (!(service instanceof BaseWakeLockService)) return true;
        try {
            // Read by field name. Renaming executor in BaseWakeLockService makes this throw
            // IllegalStateException.
            Field executor = BaseWakeLockService.class.getDeclaredField("executor");
            executor.setAccessible(true);
            return ((ExecutorService) executor.get(service)).isTerminated();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves the services and moves the clock for the given real time. */
    public void run(long ms) {
        // The condition never holds, so this always runs the full time.
        runUntil(() -> false, ms);
    }
}
