package app.utils;

import android.content.Context;
import android.text.TextUtils;

import com.internetradio.Mali.R;

import java.util.concurrent.atomic.AtomicReference;

public final class AnalyticsUtils {

    private static final AtomicReference<com.google.android.gms.analytics.Tracker> tracker = new AtomicReference<>();

    /**
     * Returns null when analytics is disabled or the tracking ID is empty. A racing creator loses
     * compareAndSet and returns the stored tracker, so all callers share one instance.
     */
    public static com.google.android.gms.analytics.Tracker getTracker(Context context) {
        com.google.android.gms.analytics.Tracker t = tracker.get();
        if (t == null) {
            if (!context.getResources().getBoolean(R.bool.google_analytics__enabled)) return null;

            final String trackingId = context.getString(R.string.google_analytics__tracking_id);
            if (!TextUtils.isEmpty(trackingId)) {
                t = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(trackingId);
                if (!tracker.compareAndSet(null, t)) t = tracker.get();
            } else
                t = null;
        }
        return t;
    }// getTracker()

    /**
     * Tracks a screen.
     *
     * @see com.google.android.gms.analytics.Tracker#setScreenName(String)
     */
    public static void trackScreen(Context context, String screenName) {
        final com.google.android.gms.analytics.Tracker t = getTracker(context);
        if (t != null) {
            t.setScreenName(screenName);
            // The screen name set above applies to this hit and to later hits from the same
            // tracker.
            t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
    }// trackScreen()

}// END OF CLASS
