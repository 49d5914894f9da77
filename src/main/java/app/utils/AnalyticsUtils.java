/*
 * Lazily creates one Google Analytics tracker, kept in a static atomic reference, and sends screen
 * views through it; trackScreen does nothing when no tracker can be made.
 */
package app.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.internetradio.Mali.R;

import java.util.concurrent.atomic.AtomicReference;

public final class AnalyticsUtils {

    private static final AtomicReference<Tracker> tracker = new AtomicReference<>();

    public static Tracker getTracker(Context context) {
        Tracker t = tracker.get();
        if (t == null) {
            // A disabled flag returns null without caching, so each call checks the resource again
            // until a tracker exists.
            if (!context.getResources().getBoolean(R.bool.google_analytics__enabled)) return null;

            final String trackingId = context.getString(R.string.google_analytics__tracking_id);
            if (!TextUtils.isEmpty(trackingId)) {
                t = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(trackingId);
                // If another thread stored a tracker first, that one wins and the tracker just
                // created is dropped, so all callers share a single instance.
                if (!tracker.compareAndSet(null, t)) t = tracker.get();
            } else
                t = null;
        }
        return t;
    }// getTracker()

    /**
     * Tracks a screen.
     *
     * @see Tracker#setScreenName(String)
     */
    public static void trackScreen(Context context, String screenName) {
        final Tracker t = getTracker(context);
        if (t != null) {
            t.setScreenName(screenName);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }// trackScreen()

}// END OF CLASS
