/*
 * Shows one radio channel and its player controls, driven from two sides: a CursorLoader reads the
 * channel row by the id stored in the arguments, and a bound player service pushes play state
 * through a registered callback. Service callbacks are re-posted to the main thread, may switch
 * the shown channel and restart the loader, and then redraw the status widgets. Button clicks
 * either send commands to the player service, queue a provider update for the favorite flag, or
 * open a time picker whose reply comes back through the messenger. A separate handler polls the
 * music stream volume while the fragment is started and mirrors it into the seek bar.
 */
package app.radio;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.utils.TimeFormatUtils;

import com.internetradio.Mali.R;
import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.fad7.MessageHandler;
import bratania.android.fad7.FragmentCallbacks;
import bratania.android.fad7.utils.ViewFinder;
import bratania.android.ids.IdGenerator;
import bratania.android.ids.ThemeUtils;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.ProviderOperations;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wls.BaseWakeLockService;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceCallback;
import bratania.android.wls.ToastsService;

import java.io.File;

public class RadioChannelFragment extends BaseFragment
        implements ServiceConnection, LoaderManager.LoaderCallbacks<Cursor>, FragmentCallbacks<bratania.android.fad7.BaseFragment> {
    private static final String CLASS_NAME = RadioChannelFragment.class.getName();
    /**
     * Argument key holding the channel id; every read uses -1 as the "no channel" default, which
     * is also what the loader and the click handler fall back to.
     */
    public static final String EXTRA_CHANNEL_ID = CLASS_NAME + ".CHANNEL_ID";
    private static final String TAG = "RUY_28DCAB52_5";
    /**
     * Posts player state updates to the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Per-instance loader id; each loader callback compares against it and ignores loaders with
     * any other id.
     */
    private final int loaderId = IdGenerator.nextId();
    /**
     * Current state of player: {@code -2} while playing, {@code -1} otherwise.
     *
     * @see #playerCallback
     */
    private int playerState = BaseWakeLockService.STATE_IDLE;
    /**
     * The messenger to receive messages from {@link TimePickerFragment}.
     */
    private final Messenger messenger = new Messenger(new MessageHandler() {
        // Replies from the time picker arrive here. The chosen time is the picker's value 0,
        // treated as epoch milliseconds and compared to the current clock.
        @Override
        public void onFragmentMessage(bratania.android.fad7.BaseFragment fragment, int requestCode,
                                        Message msg) {
            super.onFragmentMessage(fragment, requestCode, msg);
            // 0: message from the dialog; -3: a time has been picked
            if (requestCode == 0) {
                switch (msg.what) {
                    case -3: {
                        final long now = System.currentTimeMillis();
                        final long scheduledTime = fragment.getValue(0);
                        // A time equal to or before now is rejected with a toast, so the service
                        // only ever receives a future stop time from this path.
                        if (scheduledTime <= now) {
                            ToastsService.showShortToast(getContext(),
                                    R.string.msg__pick_a_time_in_future);
                        } else
                            RadioChannelPlayerService.PlayerServiceLauncher.forStopTimeUpdate(getContext(), scheduledTime).start();
                        break;
                    }
                }
            }
        }
    });
    /**
     * Receives state pushes from the player service; both entry points ignore calls once the
     * fragment is removing, detached or hidden, so no views are touched after teardown begins.
     */
    private final IWakeLockServiceCallback playerCallback = new IWakeLockServiceCallback.Stub() {
        // Binder calls may come in off the main thread, so all view work is posted to the
        // main-thread handler; the bundle is captured as is and read later inside the runnable.
        private void handleState(final Bundle state) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The service reports which channel it is playing; -1 (also used for a null
                    // bundle) means it did not say, and the shown channel is kept.
                    final long channelId = state != null
                            ? state.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID)
                            : -1;
                    if (channelId != -1) {
                        // When the service plays a different channel, the argument is overwritten
                        // first so that onCreateLoader, called by restartLoader, queries the new
                        // id. Example: showing 5 while the service reports 8 stores 8 and reloads
                        // row 8.
                        if (getArguments().getLong(EXTRA_CHANNEL_ID, -1) != channelId) {
                            getArguments().putLong(EXTRA_CHANNEL_ID, channelId);
                            getLoaderManager().restartLoader(loaderId, null, RadioChannelFragment.this);
                        }
                    }
                    // Runs even when no channel id came, so play and stop-time widgets still
                    // follow the new state.
                    updateStatus(state);
                }//run()
            });
        }//handleState(final Bundle state)

        @Override
        public void onStateChanged(int state) throws RemoteException {
            if (isAdded() && !isRemoving() && isVisible() && !isDetached()) {
                // The state is stored before handleState so the posted updateStatus switches on
                // this value; the full bundle is then fetched from the service under the
                // "PLAYER_STATE" key.
                playerState = state;
                handleState(playerService.getBundleValue("PLAYER_STATE"));
            }//if (isAdded() && ...)
        }

        @Override
        public void onMessage(Message msg) {
            /*
             * If the fragment is destroyed or about to be, does nothing.
             */
            if (isAdded() && !isRemoving() && isVisible() && !isDetached())
                switch (msg.what) {
                    case 0:
                        // Message 0 carries the state bundle directly in its data, so no extra
                        // service call is made.
                        handleState(msg.getData());
                        break;
                }//switch (msg.what)
        }//onMessage(Message)
    };

    @Override
    public Messenger getMessenger(bratania.android.fad7.BaseFragment fragment) {
        return messenger;
    }

    /*
     * WIDGETS AND LISTENERS
     *
     */
    /**
     * Connection to the player service.
     */
    private IWakeLockService playerService;
    /**
     * Displays channel's thumbnail.
     */
    private ImageView thumbnailView;
    /**
     * Dispatches by view id; the channel id is read from the arguments on every click, so it
     * reflects any switch made by the player callback.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final long cid = getArguments().getLong(EXTRA_CHANNEL_ID, -1);
            switch (view.getId()) {
                case R.id.image__media_play_pause:
                    // Play/pause acts on the last state the service pushed: busy sends pause, idle
                    // sends play for the current channel, and any other state leaves the click
                    // without effect.
                    switch (playerState) {
                        case BaseWakeLockService.STATE_BUSY:
                            RadioChannelPlayerService.PlayerServiceLauncher.forPause(getContext()).start();
                            break;

                        case BaseWakeLockService.STATE_IDLE:
                            RadioChannelPlayerService.PlayerServiceLauncher.forPlay(getContext(), cid).start();
                            break;
                    }//switch (playerState)
                    break;

                case R.id.image__favorite: {
                    // Toggles the stored flag: a loaded row with favorite 1 yields 0, any other
                    // value yields 1, and with no row loaded the result is 1. The views are not
                    // changed here; they redraw when the loader delivers the updated row.
                    final int favorite = cursor != null && cursor.moveToFirst()
                            ? cursor.getInt(cursor.getColumnIndex("favorite")) == 1 ? 0 : 1
                            : 1;
                    final Uri uri = ProviderUris.getContentUri(
                            getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannelsTable.class);
                    // Builds an update on the channels table restricted by a channel_id selection
                    // built from the current id, and hands it to the executor service to run
                    // against the provider's authority.
                    final ContentProviderOperation cpo = ProviderOperations
                            .update(uri,
                                    Strings.joinWithSpaces("channel_id", '=', cid))
                            .withValue("favorite", favorite)
                            .build();
                    CPOExecutor.IntentBuilder.newInstance(getContext(), null, uri.getAuthority()).addOperation(cpo).start();
                }
                break;

                case R.id.image__stop_time: {
                    // The stop time is asked from the service at click time rather than cached; a
                    // missing service or a failing call is logged and treated as no stop time (0).
                    Bundle state = null;
                    try {
                        state = playerService != null
                                ? playerService.getBundleValue("PLAYER_STATE")
                                : null;
                    } catch (Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }//try catch
                    long stopTime = state != null
                            ? state.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0)
                            : 0;

                    // A stop time still in the future means one is active, so the click clears it
                    // by sending 0. Example: stop at now+10 min sends 0; stop time 0 or already
                    // passed opens the picker instead.
                    if (stopTime > System.currentTimeMillis()) {
                        RadioChannelPlayerService.PlayerServiceLauncher.forStopTimeUpdate(getContext(), 0)
                                .start();
                    } else {
                        // The picker gets this fragment as its callbacks, so its reply is routed
                        // to getMessenger and then the messenger's handler with request code 0.
                        new TimePickerFragment()
                                .setTitle(R.string.text__set_stop_time)
                                .setDefaultValue(0)
                                .setCallbacks(RadioChannelFragment.this)
                                .show(getFragmentManager());
                    }
                }//case stop_time:
                break;
            }//switch (view.getId())
        }
    };
    /**
     * Updates system volume when user changes progress.
     */
    private final SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the system volume; progress set by the polling handler
            // reports fromUser false and so does not feed back into the stream.
            if (fromUser) {
                if (audioManager == null)
                    audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }// if (fromUser)
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            /* does nothing */
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            /* does nothing */
        }

        // Fetched lazily from the seek bar's context on the first user change and reused
        // afterwards.
        private AudioManager audioManager;
    };

    /**
     * Shows the channel data of the first row of the cursor, closing the previous cursor.
     */
    private synchronized void bindCursor(Cursor cursor) {
        // Synchronized so that swapping and closing the held cursor happen as one step. The
        // previous cursor is closed before the new one is kept; a null or empty cursor leaves the
        // name, favorite tint and thumbnail as they were.
        File imageFile = null;
        if (this.cursor != null) {
            this.cursor.close();
        }
        this.cursor = cursor;
        if (cursor != null && cursor.moveToFirst()) {
            String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            int favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
            String imagePath = cursor.getString(cursor.getColumnIndex("local_image_file"));
            if (!TextUtils.isEmpty(imagePath)) {
                imageFile = new File(imagePath);
            }
            displayNameView.setText(displayName);
            // Only the value 1 tints the favorite button with the theme accent; any other value
            // clears the tint.
            if (favorite == 1) {
                favoriteButton.setColorFilter(accentColor);
            } else {
                favoriteButton.clearColorFilter();
            }
            // The thumbnail is shown only when the stored path names an existing regular file; an
            // empty path or a missing file hides the view and drops the old image.
            if (imageFile != null && imageFile.isFile()) {
                thumbnailView.setImageURI(Uri.fromFile(imageFile));
                thumbnailView.setVisibility(View.VISIBLE);
            } else {
                thumbnailView.setImageBitmap(null);
                thumbnailView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the player widgets from the current player state.
     */
    private void updateStatus(Bundle state) {
        // Switches on the field set by onStateChanged, not on the bundle; a state other than busy
        // or idle leaves every widget unchanged.
        switch (playerState) {
            case BaseWakeLockService.STATE_BUSY: {
                playPauseButton.setImageResource(R.drawable.ic__pause__white__24dp);
                long stopTime;
                // A stop time is honoured only while connecting, buffering or playing; stopped,
                // error, unknown or absent radio states force it to 0 so no countdown is
                // displayed.
                if (state != null) {
                    Radio.RadioState radioState = (Radio.RadioState) state.getSerializable(
                            RadioChannelPlayerService.EXTRA_RADIO_STATE);
                    if (radioState == null) {
                        statusView.setText(null);
                        stopTime = 0;
                    } else {
                        switch (radioState) {
                            case RADIO_STATE_STOPPED:
                                statusView.setText(R.string.stopped);
                                stopTime = 0;
                                break;
                            case RADIO_STATE_CONNECTING:
                                statusView.setText(R.string.text__connecting);
                                stopTime = state.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                                break;
                            case RADIO_STATE_BUFFERING:
                                statusView.setText(R.string.text__buffering);
                                stopTime = state.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                                break;
                            case RADIO_STATE_PLAYING:
                                statusView.setText(R.string.text__playing);
                                stopTime = state.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                                break;
                            case RADIO_STATE_ERROR:
                                statusView.setText(R.string.error);
                                stopTime = 0;
                                break;
                            default:
                                stopTime = 0;
                                break;
                        }
                    }
                } else {
                    statusView.setText(null);
                    stopTime = 0;
                }
                // The stop label and alarm-off icon appear only for a time still ahead of the
                // clock, which matches the click rule: alarm-off clears the stop, alarm-on opens
                // the picker.
                if (stopTime > System.currentTimeMillis()) {
                    stopTimeView.setText(getString(R.string.pmsg__stop_at, TimeFormatUtils.formatTime(stopTime)));
                    stopTimeView.setVisibility(View.VISIBLE);
                    stopTimeButton.setImageResource(R.drawable.ic__alarm_off__white__24dp);
                } else {
                    stopTimeView.setText(null);
                    stopTimeView.setVisibility(View.GONE);
                    stopTimeButton.setImageResource(R.drawable.ic__alarm_on__white__24dp);
                }
                stopTimeButton.setVisibility(View.VISIBLE);
                break;
            }
            // In idle state the stop-time button is hidden entirely, so a stop time can only be
            // set or cleared while the player is busy.
            case BaseWakeLockService.STATE_IDLE:
                statusView.setText(null);
                playPauseButton.setImageResource(R.drawable.ic__play__white__24dp);
                stopTimeView.setText(null);
                stopTimeView.setVisibility(View.GONE);
                stopTimeButton.setImageResource(R.drawable.ic__alarm_on__white__24dp);
                stopTimeButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection holds the channel id taken from the arguments at creation time, so a
        // changed id needs restartLoader to take effect.
        if (id == loaderId)
            return new CursorLoader(
                    getContext(),
                    ProviderUris.getContentUri(
                            getContext(),
                            RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannelsTable.class),
                    null,
                    Strings.joinWithSpaces(
                            "channel_id",
                            '=',
                            getArguments().getLong(EXTRA_CHANNEL_ID, -1)),
                    null,
                    null);
        // Any other id gets no loader.
        return null;
    }

    private ImageView playPauseButton;
    private ImageView favoriteButton;
    private ImageView stopTimeButton;
    private TextView displayNameView;
    private TextView statusView;
    private TextView stopTimeView;

    /**
     * Synchronize between {@link #volumeSeekBar} and system volume.
     */
    private VolumeSyncHandler volumeSyncHandler;
    /**
     * Shows and changes the system volume.
     */
    private SeekBar volumeSeekBar;
    /**
     * The channel cursor currently shown.
     */
    private Cursor cursor;
    /**
     * Color used to mark a favorite channel.
     */
    private int accentColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up the views; listeners, colours and the first status draw wait for
        // onViewCreated.
        View result = inflater.inflate(R.layout.fragment__radio_channel_player, container, false);

        thumbnailView = (ImageView) ViewFinder.findView(result, R.id.image__radio_channel_thumbnail);
        playPauseButton = (ImageView) ViewFinder.findView(result, R.id.image__media_play_pause);
        favoriteButton = (ImageView) ViewFinder.findView(result, R.id.image__favorite);
        stopTimeButton = (ImageView) ViewFinder.findView(result, R.id.image__stop_time);
        displayNameView = (TextView) ViewFinder.findView(result, R.id.text__radio_channel__display_name);
        statusView = (TextView) ViewFinder.findView(result, R.id.text__status);
        stopTimeView = (TextView) ViewFinder.findView(result, R.id.text__stop_time);
        volumeSeekBar = (SeekBar) ViewFinder.findView(result, R.id.seekbar__volume);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        volumeSeekBar.setOnSeekBarChangeListener(volumeChangeListener);

        // These two buttons are looked up again in the inflated view, while the stop-time button
        // uses the reference already kept; all three share one click listener.
        for (int id : new int[]{
                R.id.image__media_play_pause,
                R.id.image__favorite}) {
            view.findViewById(id).setOnClickListener(clickListener);
        }
        stopTimeButton.setOnClickListener(clickListener);

        // Reads the theme's accent colour, falling back to white, for tinting favorites in
        // bindCursor.
        accentColor = ThemeUtils.getAttrColor(getContext(), R.attr.colorAccent, Color.WHITE);

        // playerState still holds its initial idle value here, so this draws the play icon and
        // hides the stop-time widgets until the service reports.
        updateStatus(null);
    }

    @Override
    public void onStart() {
        // Restarts volume polling after a stop; harmless if already running because
        // startVolumeSync checks its flag.
        super.onStart();

        /*
         * Starts syncing volume.
         */
        if (volumeSyncHandler != null) volumeSyncHandler.startVolumeSync();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a channel id no loader is started; one is started later through restartLoader
        // when the service reports a channel.
        if (getArguments().getLong(EXTRA_CHANNEL_ID, -1) != -1)
            getLoaderManager().initLoader(loaderId, null, this);
        // BIND_AUTO_CREATE creates the service if needed; the callback is registered once
        // onServiceConnected runs.
        getContext().bindService(
                new Intent(getContext(), RadioChannelPlayerService.class),
                this,
                Context.BIND_AUTO_CREATE);

        // Any earlier handler is stopped before being replaced, since otherwise its self-posting
        // loop would keep running alongside the new one.
        if (volumeSyncHandler != null) volumeSyncHandler.stopVolumeSync();
        volumeSyncHandler = new VolumeSyncHandler(volumeSeekBar);
        volumeSyncHandler.startVolumeSync();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the held cursor is closed through bindCursor(null) and dropped, while the views
        // keep their last values.
        if (loader.getId() == loaderId)
            bindCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == loaderId)
            bindCursor(data);
    }

    /*
     * THIS IS WHERE THE SERVICE CONNECTION IS HANDLED.
     *
     *****************************************************************************/
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A failed registration means no state updates would ever arrive, so the error is shown
        // and dismiss() is called.
        playerService = IWakeLockService.Stub.asInterface(service);
        try {
            playerService.registerCallback(playerCallback);
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage(), e);
            ToastsService.showShortToastInService(getContext(),
                    R.string.msg__unknown_error_try_again);
            dismiss();
        }//try catch
    }//onServiceConnected(ComponentName, IBinder)

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The null check makes a second call harmless, which matters because onDestroy calls this
        // directly as well as the system on a lost connection.
        if (playerService != null) {
            try {
                playerService.unregisterCallback(playerCallback);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Cleared so that later stop-time clicks treat the service as absent instead of
            // calling a dead binder.
            playerService = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (volumeSyncHandler != null) volumeSyncHandler.startVolumeSync();
    }

    @Override
    public void onStop() {
        super.onStop();

        /*
         * Stops syncing volume.
         */
        if (volumeSyncHandler != null) volumeSyncHandler.stopVolumeSync();
    }

    /**
     * Polling stops and the callback is unregistered before unbinding (unbinding does not call
     * onServiceDisconnected), so that no more messages reach the views being torn down.
     * Unbind errors are only logged, since the service may never have connected.
     */
    @Override
    public void onDestroy() {
        // Polling is stopped here too, as onStop may not have left it stopped if start was called
        // in between.
        if (volumeSyncHandler != null) volumeSyncHandler.stopVolumeSync();
        onServiceDisconnected(null);

        try {
            // unbindService can throw if binding never completed, so any error is only logged and
            // super.onDestroy still runs.
            getContext().unbindService(this);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }//try catch

        super.onDestroy();
    }//onDestroy()

    /**
     * Polls the music stream every 250 ms through message 0 posted to itself while the flag is
     * set; the flag and the pending message together keep exactly one loop alive.
     */
    private class VolumeSyncHandler extends Handler {
        private final SeekBar seekBar;
        private boolean syncing = false;
        private AudioManager audioManager;

        public VolumeSyncHandler(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        public void startVolumeSync() {
            if (!syncing) {
                syncing = true;
                // hasMessages guards against queuing a second message when a loop message is still
                // pending, which would double the poll rate.
                if (!hasMessages(0)) sendEmptyMessage(0);
            }//if (!syncing)
        }

        public void stopVolumeSync() {
            if (syncing) {
                syncing = false;
                // Clearing the flag alone would stop the loop at the next message; removing the
                // pending message also stops it at once.
                removeMessages(0);
            }//if (syncing)
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Re-checks the flag because a message can be handled after stopVolumeSync if
                    // it was already being dispatched.
                    if (syncing) {
                        if (audioManager == null)
                            audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
                        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                        // The max is set before the progress so a progress above an older max is
                        // not clamped; the next poll is queued only while syncing stays true.
                        seekBar.setMax(maxVolume);
                        seekBar.setProgress(currentVolume);

                        /*
                         * Loop every 0.25 seconds.
                         */
                        sendEmptyMessageDelayed(0, 250);
                    }
                    break;
            }//switch (msg.what)
        }//handleMessage(Message)
    }//class VolumeSyncHandler
}
