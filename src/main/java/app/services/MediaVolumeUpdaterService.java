/*
 * Raises or lowers the music stream volume by one step in response to two start actions, showing
 * the system volume panel. The adjustment runs through executeRunnable with the wake lock turned
 * off. MediaVolumeUpdateIntentBuilder creates the start intents, giving each action its own URI.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import bratania.android.wls.BaseWakeLockService;

public class MediaVolumeUpdaterService extends BaseWakeLockService {

    private static final String TAG = MediaVolumeUpdaterService.class.getName();

    public static final String ACTION_ADJUST_MEDIA_VOLUME_UP = TAG + ".ADJUST_MEDIA_VOLUME_UP";

    public static final String ACTION_ADJUST_MEDIA_VOLUME_DOWN = TAG + ".ADJUST_MEDIA_VOLUME_DOWN";

    @Override
    protected boolean useWakeLock() {
        return false;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        // action is final so the anonymous Runnable can read it later to choose ADJUST_RAISE or
        // ADJUST_LOWER.
        if (ACTION_ADJUST_MEDIA_VOLUME_UP.equals(action) || ACTION_ADJUST_MEDIA_VOLUME_DOWN.equals(action)) {
            executeRunnable(new Runnable() {
                @Override
                public void run() {
                    final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    // adjustStreamVolume moves STREAM_MUSIC one step, and FLAG_SHOW_UI makes the
                    // system show its volume panel.
                    audioManager
                            .adjustStreamVolume(
                                    AudioManager.STREAM_MUSIC,
                                    ACTION_ADJUST_MEDIA_VOLUME_UP.equals(action) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                                    AudioManager.FLAG_SHOW_UI);
                }
            });

            return START_NOT_STICKY;
        }

        // Null intents and any other action fall through to the base class.
        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

    public static class MediaVolumeUpdateIntentBuilder extends BaseWakeLockService.WakeLockIntentBuilder {

        /**
         * The base URI has an authority and one path segment equal to TAG, and no scheme. Each
         * factory appends its action as a second segment, so the up and down builders carry
         * different URIs.
         */
        private static final Uri BASE_URI = new Uri.Builder().authority("com.internetradio.Mali").appendPath(TAG).build();

        /**
         * Private, so intents come only from the two factory methods, each pairing its action with
         * the matching URI.
         */
        private MediaVolumeUpdateIntentBuilder(Context context, String action, Uri uri) {
            super(context, MediaVolumeUpdaterService.class, action, uri);
        }

        public static MediaVolumeUpdateIntentBuilder newVolumeUpBuilder(Context context) {
            return new MediaVolumeUpdateIntentBuilder(context, ACTION_ADJUST_MEDIA_VOLUME_UP,
                                                      BASE_URI.buildUpon().appendPath(ACTION_ADJUST_MEDIA_VOLUME_UP).build());
        }

        public static MediaVolumeUpdateIntentBuilder newVolumeDownBuilder(Context context) {
            return new MediaVolumeUpdateIntentBuilder(context, ACTION_ADJUST_MEDIA_VOLUME_DOWN,
                                                      BASE_URI.buildUpon().appendPath(ACTION_ADJUST_MEDIA_VOLUME_DOWN).build());
        }

    }
}
