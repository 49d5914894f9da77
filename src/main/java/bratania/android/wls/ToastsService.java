package bratania.android.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;
import bratania.android.intent.IntentBuilder;

/**
 * A helping service for toasting a message on the screen.
 * 
 */
public class ToastsService extends Service {

    private static final String CLASS_NAME = ToastsService.class.getName();

    public static final String ACTION_SHOW_TOAST = CLASS_NAME + ".SHOW_TOAST";

    /** Extra to hold a message, value of (CharSequence or int). */
    public static final String EXTRA_MESSAGE = CLASS_NAME + ".MESSAGE";

    /** Extra to hold a duration, value of (int). */
    public static final String EXTRA_DURATION = CLASS_NAME + ".DURATION";

    /**
     * Static, so one toast is shared by all callers; a new toast cancels the one still showing.
     */
    private static Toast lastToast;

    /**
     * Shows a long toast with a message. This shows the resource in a running
     * service.
     * 
     * @param context
     *            context to use.
     * @param resId
     *            the resource ID of the string resource to use. Can be
     *            formatted text.
     */
    public static void showLongToastInService(Context context, int resId) {
        // Routes through the service rather than showing directly, so the toast is shown from a
        // running service.
        new ToastIntentBuilder(context)
                .setMessage(resId)
                .setDuration(Toast.LENGTH_LONG)
                .start();
    }// showLongToastInService()

    /**
     * Shows a short toast with a message. This shows the resource in a running
     * service.
     * 
     * @param context
     *            context to use.
     * @param resId
     *            the resource ID of the string resource to use. Can be
     *            formatted text.
     */
    public static void showShortToastInService(Context context, int resId) {
        new ToastIntentBuilder(context)
                .setMessage(resId)
                .setDuration(Toast.LENGTH_SHORT)
                .start();
    }// showShortToastInService()

    /**
     * Shows a toast with a message.
     * 
     * @param context
     *            context to use.
     * @param resId
     *            the resource ID of the string resource to use. Can be
     *            formatted text.
     * @param isShort
     *            {@code true} for {@link Toast#LENGTH_SHORT}, {@code false} for
     *            {@link Toast#LENGTH_LONG}.
     */
    public static void showToastResource(Context context, int resId, boolean isShort) {
        // First we must load this string right now.
        showToast(context, context.getText(resId), isShort);
    }// showToastResource()

    /**
     * Shows a toast with a message.
     * 
     * @param context
     *            context to use.
     * @param message
     *            string to display.
     * @param isShort
     *            {@code true} for {@link Toast#LENGTH_SHORT}, {@code false} for
     *            {@link Toast#LENGTH_LONG}.
     */
    public static void showToast(Context context,
            CharSequence message,
            boolean isShort) {
        // Cancelling first keeps toasts from queuing behind each other.
        if (lastToast != null)
            lastToast.cancel();

        // Then create a toast view.
        Toast toast = Toast.makeText(context, message,
                isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.show();

        lastToast = toast;

    }// showToast()

    /**
     * Shows a short toast with the given string resource.
     */
    public static void showShortToast(Context context, int resId) {
        showToastResource(context, resId, true);
    }// showShortToast()

    /**
     * Shows a long toast with the given string resource.
     */
    public static void showLongToast(Context context, int resId) {
        showToastResource(context, resId, false);
    }// showLongToast()

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Pre-2.0 systems call onStart() instead of onStartCommand(), so both route to handleIntent().
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return START_NOT_STICKY;
    }

    protected void handleIntent(Intent intent) {
        // With no intent there is nothing to show, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return;
        }

        String action = intent.getAction();

        if (ACTION_SHOW_TOAST.equals(action)) {
            CharSequence message = null;
            // The message may be a string resource ID (an Integer, as ToastIntentBuilder stores
            // it) or a CharSequence; with no message, a null text is shown.
            if (intent.hasExtra(EXTRA_MESSAGE)) {
                Object messageExtra = intent.getExtras().get(EXTRA_MESSAGE);
                if (messageExtra instanceof Integer)
                    message = getString((Integer) messageExtra);
                else
                    message = (CharSequence) messageExtra;
            }
            // Any duration other than LENGTH_SHORT is shown as long.
            showToast(this, message, intent.getIntExtra(
                    EXTRA_DURATION,
                    Toast.LENGTH_SHORT) == Toast.LENGTH_SHORT);
            IntentBuilder.sendPostPendingIntents(intent);
        }
        // Reached for every action, so the service stops after each intent.
        stopSelf();
    }// handleIntent()

    /**
     * User-friendly Toast builder.
     */
    public static class ToastIntentBuilder extends BaseWakeLockService.WakeLockIntentBuilder {

        public ToastIntentBuilder(Context context) {
            super(context, ToastsService.class, ACTION_SHOW_TOAST, null);

            // Gives each built intent its own URI when used in a pending intent, so builders with
            // different extras stay distinct.
            setAutoBuildUriForPendingIntent(true);
        }

        /**
         * Sets text message to show. This value should be resource identifier
         * of a string resource; {@code 0} removes the message.
         * 
         * @param id
         *            the resource id of a string resource.
         * @return this builder.
         */
        public <T extends ToastIntentBuilder> T setMessage(int id) {
            // Stores the resource ID, not the text, so it is resolved in the service; 0 clears any
            // earlier message.
            if (id != 0)
                getIntent().putExtra(EXTRA_MESSAGE, id);
            else
                getIntent().removeExtra(EXTRA_MESSAGE);

            // Unchecked cast; the caller's inferred type must really be this builder's type.
            return (T) this;
        }// setMessage()

        /**
         * Sets duration for the toast. This value could be either
         * {@link Toast#LENGTH_LONG} or {@link Toast#LENGTH_SHORT}.
         * 
         * @param duration
         *            the duration.
         * @return this builder.
         */
        public <T extends ToastIntentBuilder> T setDuration(int duration) {
            getIntent().putExtra(EXTRA_DURATION, duration);
            return (T) this;
        }// setDuration()

    }// ToastIntentBuilder
}
