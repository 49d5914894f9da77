/*
 * Refreshes radio-channel home-screen widgets when started with the update action and an array of
 * widget IDs. onStartCommand passes each such intent to an AppWidgetUpdateTask through the base
 * class's executeRunnable. The task binds to the player service and waits up to five seconds for
 * the connection. Its callback records which channel is playing and the stream title and state.
 * Then, for each ID, loadChannel fills the channel fields and updateWidget draws them, so the two
 * must run in that order. UpdaterIntentBuilder builds the starting intent with the IDs as an extra
 * and also in its data URI.
 */
package app.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppWidgetsSettings;

import com.internetradio.Mali.R;
import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.ids.ThemeUtils;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceCallback;
import bratania.android.wls.BaseWakeLockService;

import java.io.File;
import java.io.InputStream;

public class RadioChannelPlayerAppWidgetsUpdaterService extends BaseWakeLockService {

    /**
     * Fully qualified class name, used as the prefix for the action and extra names and as the
     * path of the builder's content URI.
     */
    private static final String CLASS_NAME = RadioChannelPlayerAppWidgetsUpdaterService.class.getName();

    /**
     * Required: an array of widget IDs.
     */
    public static final String ACTION_UPDATE_APP_WIDGETS = CLASS_NAME + ".UPDATE_APP_WIDGETS";
    /**
     * An array of widget IDs.
     *
     * @see #ACTION_UPDATE_APP_WIDGETS
     */
    public static final String EXTRA_APP_WIDGET_IDS = CLASS_NAME + ".APP_WIDGET_IDS";

    @Override
    protected boolean useWakeLock() {
        return false;
    }

    /**
     * A null intent and any action other than the update action go to the base class. For an
     * update the task is queued and START_NOT_STICKY is returned, so Android will not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;
        if (intent == null)
            result = super.onStartCommand(intent, flags, startId);
        else {
            String action = intent.getAction();
            if (ACTION_UPDATE_APP_WIDGETS.equals(action)) {
                executeRunnable(new AppWidgetUpdateTask(intent));
                result = START_NOT_STICKY;
            } else
                result = super.onStartCommand(intent, flags, startId);
        }//if
        return result;
    }//onStartCommand()

    /**
     * One object serves as both the service connection and the work, so the binder callbacks and
     * run() share its fields. The callback writes playingChannelId, radioTitle and radioState,
     * while loadChannel writes channelId, title, subTitle and logoUri before each widget is drawn.
     */
    private class AppWidgetUpdateTask implements ServiceConnection, Runnable {
        private IWakeLockService remoteService;

        private int playerState = BaseWakeLockService.STATE_IDLE;
        /**
         * -1 marks "no channel", both for the widget's configured channel and for the playing
         * channel.
         */
        private long channelId = -1;
        private long playingChannelId = -1;
        private CharSequence title;
        private CharSequence subTitle;
        private CharSequence radioTitle;
        private Radio.RadioState radioState;
        private Uri logoUri;

        private final Intent intent;
        private AppWidgetManager appWidgetManager;

        public AppWidgetUpdateTask(Intent intent) {
            this.intent = intent;
        }//constructor

        /**
         * Reads the channel chosen for this widget from the widget settings, then looks up its
         * first matching row. From that row it takes the display name, the region name resolved
         * from region_id, and a file Uri for the locally stored logo. An empty logo path leaves
         * logoUri null, so the default drawable is used.
         */
        private void loadChannel(int appWidgetId) {
            channelId = AppWidgetsSettings.getRadioChannelId(getAppContext(), appWidgetId);
            // The selection embeds channelId directly in the text and passes no selection
            // arguments.
            Cursor cursor = getContentResolver().query(ProviderUris.getContentUri(getAppContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannelsTable.class), null,
                    Strings.joinWithSpaces("channel_id", '=', channelId),//selection
                    null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    title = cursor.getString(cursor.getColumnIndex("display_name"));
                    subTitle = RadioChannelsProvider.getRegionName(getAppContext(),
                            cursor.getLong(cursor.getColumnIndex("region_id")));
                    String logoImageFile = cursor.getString(cursor.getColumnIndex("local_image_file"));
                    logoUri = TextUtils.isEmpty(logoImageFile) ? null : Uri.fromFile(new File(logoImageFile));
                } else {
                    // When no row matches, the widget's texts and logo are cleared so values from the
                    // previous widget in the loop do not carry over; the player's stream title stays.
                    title = subTitle = null;
                    logoUri = null;
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }//loadChannel()

        /**
         * getAppWidgetInfo returns null for an ID that is not bound to a widget, and such IDs are
         * skipped without drawing.
         */
        private void updateWidget(int appWidgetId) {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(getAppContext()).getAppWidgetInfo(appWidgetId);
            if (info == null)
                return;
            //else: continue

            Bitmap bmpLogo = null;
            // Every widget is rebuilt from the same 4x1 layout, and every view is set again each
            // time.
            RemoteViews remoteViews = new RemoteViews("com.internetradio.Mali", R.layout.app_widget__radio_channel_player__4x1);
            // If the logo cannot be opened or decoded, the Throwable is logged and the image view
            // keeps whatever the layout supplies.
            if (logoUri == null)
                remoteViews.setImageViewResource(R.id.image__logo, R.drawable.ic_tabletop_radio);
            else
                try {
                    InputStream is = getContentResolver().openInputStream(logoUri);
                    try {
                        bmpLogo = BitmapFactory.decodeStream(is);
                        remoteViews.setImageViewBitmap(R.id.image__logo, bmpLogo);
                    } finally {
                        is.close();
                    }
                } catch (Throwable t) {
                    Log.e("RUY_28DCAB52_5", t.getMessage(), t);
                }
            remoteViews.setTextViewText(R.id.text__title, title);
            remoteViews.setTextViewText(R.id.text__sub_title, subTitle);
            // The stream title shows only on the widget whose channel is playing. For example, a
            // widget on channel 7 shows it while channel 7 plays and gets null while channel 9
            // plays or nothing plays (-1).
            remoteViews.setTextViewText(R.id.text__radio_title, channelId == playingChannelId ? radioTitle : null);
            // Tapping the widget body opens MainActivity as a new task. The volume and play/pause
            // buttons below each get their own PendingIntent from their builders.
            remoteViews.setOnClickPendingIntent(R.id.root, new MainActivity.MainActivityIntentBuilder(getAppContext())
                    .newTaskFlags()
                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            //media volume buttons
            remoteViews.setOnClickPendingIntent(R.id.image__media_volume_up, MediaVolumeUpdaterService.MediaVolumeUpdateIntentBuilder.newVolumeUpBuilder(getAppContext())
                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            remoteViews.setOnClickPendingIntent(R.id.image__media_volume_down, MediaVolumeUpdaterService.MediaVolumeUpdateIntentBuilder.newVolumeDownBuilder(getAppContext())
                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            //play/pause button
            if (playingChannelId == channelId
                    && (radioState == Radio.RadioState.RADIO_STATE_PLAYING
                    || radioState == Radio.RadioState.RADIO_STATE_BUFFERING
                    || radioState == Radio.RadioState.RADIO_STATE_CONNECTING)) {
                // Pause is offered only when this widget's channel is playing and the radio is
                // playing, buffering or connecting. Any other case, including a null radioState,
                // offers play for this widget's channel.
                remoteViews.setOnClickPendingIntent(R.id.image__media_play_pause, RadioChannelPlayerService.PlayerServiceLauncher.forPause(getAppContext()).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                remoteViews.setImageViewResource(R.id.image__media_play_pause, R.drawable.ic__color_action__media_pause__white);
            } else {
                remoteViews.setOnClickPendingIntent(R.id.image__media_play_pause, RadioChannelPlayerService.PlayerServiceLauncher.forPlay(getAppContext(), channelId).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                remoteViews.setImageViewResource(R.id.image__media_play_pause, R.drawable.ic__color_action__media_play__white);
            }
            // selectableItemBackground is resolved from the theme to a resource ID. It is applied
            // to the three buttons through RemoteViews' reflective setInt call to
            // setBackgroundResource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                int background = ThemeUtils.getAttrResId(getAppContext(), android.R.attr.selectableItemBackground);
                for (int viewId : new int[]{
                        R.id.image__media_volume_up
                        , R.id.image__media_volume_down
                        , R.id.image__media_play_pause})
                    remoteViews.setInt(viewId, "setBackgroundResource", background);
            }
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            //recycle bmp here!!!
            if (bmpLogo != null)
                bmpLogo.recycle();
        }//updateWidget()

        /**
         * Receives player updates over the binder. Until a call arrives, the task's fields keep
         * their initial "not playing" values.
         */
        private final IWakeLockServiceCallback playerCallback = new IWakeLockServiceCallback.Stub() {

            private void applyPlayerExtras(Bundle bundle) {
                // Player extras count only while the stored state is busy and a bundle was
                // supplied. Otherwise the playing channel becomes -1 and the title and radio state
                // become null.
                boolean isPlaying = bundle != null && playerState == BaseWakeLockService.STATE_BUSY;
                playingChannelId = isPlaying ? bundle.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1L) : -1;
                radioTitle = isPlaying ? bundle.getCharSequence(RadioChannelPlayerService.EXTRA_RADIO_TITLE) : null;
                radioState = isPlaying ? (Radio.RadioState) bundle.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE) : null;
            }//applyPlayerExtras()

            @Override
            public void onStateChanged(int playerState) throws RemoteException {
                AppWidgetUpdateTask.this.playerState = playerState;
                switch (playerState) {
                    // On busy, the current player bundle is fetched synchronously from the remote
                    // service. Idle clears the channel and title but leaves radioState as it was.
                    // Other states change only playerState.
                    case BaseWakeLockService.STATE_BUSY -> applyPlayerExtras(remoteService.getBundleValue("PLAYER_STATE"));
                    case BaseWakeLockService.STATE_IDLE -> {
                        playingChannelId = -1L;
                        radioTitle = null;
                    }
                }//switch
            }

            @Override
            public void onMessage(Message msg) {
                switch (msg.what) {
                    // A message with what 0 carries the same extras in its data bundle.
                    case 0 -> applyPlayerExtras(msg.getData());
                }//switch
            }

        };//playerCallback

        //Begin: implements ServiceConnection
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // registerCallback is made inside the try because a RemoteException here is only
            // logged. The widgets are then drawn without player information.
            remoteService = IWakeLockService.Stub.asInterface(service);
            try {
                remoteService.registerCallback(playerCallback);
            } catch (RemoteException e) {
                Log.e("RUY_28DCAB52_5", e.getMessage(), e);
            }
        }//onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName name) {
            remoteService = null;
        }//onServiceDisconnected()
        //End: implements ServiceConnection

        //Begin: implements Runnable
        @Override
        public void run() {
            // BIND_AUTO_CREATE creates the player service if it is not already running.
            bindService(new Intent(getAppContext(), RadioChannelPlayerService.class), this, BIND_AUTO_CREATE);

            // Polls every 10 ms for the connection. After 5000 ms, or on interruption, it goes on
            // without a service, so every widget offers play.
            long start = System.currentTimeMillis();
            while (remoteService == null)
                try {
                    //we try to wait for a reasonable time until the service is connected
                    Thread.sleep(10);
                    if (System.currentTimeMillis() - start >= 5000)
                        break;
                } catch (InterruptedException e) {
                    Log.e("RUY_28DCAB52_5", e.getMessage(), e);
                    break;
                }//while

            try {
                // A missing ID array ends run() early, but the finally block still unbinds and
                // finishes the intent.
                int[] appWidgetIds = intent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS);
                if (appWidgetIds == null)
                    return;
                //else: continue

                appWidgetManager = AppWidgetManager.getInstance(getAppContext());
                for (int appWidgetId : appWidgetIds) {
                    loadChannel(appWidgetId);
                    updateWidget(appWidgetId);
                    // An interrupt stops the loop after the current widget. It also skips
                    // finishIntent below.
                    if (Thread.currentThread().isInterrupted())
                        break;
                }//for
            } finally {
                // Unbinding may throw when the bind never took effect; it is logged so the intent
                // is still finished. The callback goes first: unbinding does not unregister it.
                try {
                    if (remoteService != null)
                        remoteService.unregisterCallback(playerCallback);
                    unbindService(this);
                } catch (Throwable t) {
                    Log.e("RUY_28DCAB52_5", t.getMessage(), t);
                }

                // finishIntent is called only when the thread is not interrupted, so an
                // interrupted run returns without it.
                if (!Thread.currentThread().isInterrupted())
                    finishIntent(intent);
            }
        }//run()
        //End: implements Runnable

    }//AppWidgetUpdateTask

    /**
     * Builds the starting intent through the base class's wake-lock intent builder.
     */
    public static class UpdaterIntentBuilder extends BaseWakeLockService.WakeLockIntentBuilder {

        /**
         * Base URI whose authority is the app package and whose single path segment is the class
         * name.
         */
        private static final Uri CONTENT_URI = new Uri.Builder()
                .authority("com.internetradio.Mali")
                .appendPath(CLASS_NAME)
                .build();

        private UpdaterIntentBuilder(Context context, String action, Uri intentData) {
            super(context, RadioChannelPlayerAppWidgetsUpdaterService.class, action, intentData);
        }//constructor

        /**
         * The data URI appends the action and a query parameter derived from the IDs.
         * Intent.filterEquals compares data but not extras, so requests for different ID sets give
         * intents that differ in data.
         */
        public static UpdaterIntentBuilder create(Context context, int... appWidgetIds) {
            return new UpdaterIntentBuilder(context,
                    ACTION_UPDATE_APP_WIDGETS, CONTENT_URI.buildUpon()
                    .appendPath(ACTION_UPDATE_APP_WIDGETS)
                    .appendQueryParameter(EXTRA_APP_WIDGET_IDS,
                            Strings.joinWithChar(',', new Object[]{appWidgetIds}))
                    .build())
                    .setWidgetIds(appWidgetIds);
        }//create()

        /**
         * Stores the IDs under the extra that run() reads. The unchecked cast to T lets subclasses
         * keep chaining their own builder type.
         */
        public <T extends UpdaterIntentBuilder> T setWidgetIds(int... appWidgetIds) {
            getIntent().putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);
            return (T) this;
        }//setWidgetIds()

    }//UpdaterIntentBuilder

}//RadioChannelPlayerAppWidgetsUpdaterService
