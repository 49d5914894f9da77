/*
 * Runs one radio channel at a time as a foreground wake-lock service, driven by intents that play
 * a channel, pause it, resume the last channel or change a stop time. A play request cancels any
 * running PlayerTask and starts a new one through executeRunnable. The task loads the channel and
 * its ordered stream URLs from RadioChannelsProvider, then plays them one at a time through
 * MMSRadio, HTTPRadio or an ExoPlayer used on the service's Handler. Events from every engine pass
 * through radioStateChanged, which sends a state Bundle through sendMessage, refreshes widgets,
 * saves the last playing channel and moves to the next URL on error. The task thread sleeps until
 * it is interrupted or its stop time passes, then pauses or releases the engine and leaves the
 * foreground.
 */
package app.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import app.activities.MainActivity;
import app.appwidgets.RadioChannelPlayerAppWidgetProvider;
import app.providers.RadioChannelsProvider;
import app.receivers.NetworkConnectivityReceiver;
import app.utils.AppPreferences;
import app.utils.NetworkUtils;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.internetradio.Mali.R;
import com.brideria.radiostreams.core.radio.HTTPRadio;
import com.brideria.radiostreams.core.radio.IcyMetadata;
import com.brideria.radiostreams.core.radio.MMSRadio;
import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.wls.ToastsService;
import bratania.android.wls.BaseWakeLockService;
import bratania.android.wls.IntentTask;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.utils.Strings;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class RadioChannelPlayerService extends
		BaseWakeLockService {

	private static final String CLASS_NAME = RadioChannelPlayerService.class
			.getName();

	/** Action: Play a channel. */
	public static final String ACTION_PLAY_CHANNEL = CLASS_NAME
			+ ".PLAY_CHANNEL";
	/**
	 * Stops the current task and clears the saved last channel, so a later resume plays nothing.
	 */
	public static final String ACTION_PAUSE_CHANNEL = CLASS_NAME
			+ ".PAUSE_CHANNEL";
	/**
	 * Sets or clears the running task's stop time; a time already past clears it.
	 */
	public static final String ACTION_UPDATE_STOP_TIME = CLASS_NAME
			+ ".UPDATE_STOP_TIME";
	/**
	 * Replays the channel saved by the last task that reached the playing state.
	 */
	public static final String ACTION_RESUME_LAST_PLAYING_CHANNEL = CLASS_NAME
			+ ".RESUME_LAST_PLAYING_CHANNEL";

	/** (Required) Extra: The channel id. */
	public static final String EXTRA_CHANNEL_ID = CLASS_NAME + ".CHANNEL_ID";
	/**
	 * (Optional) Extra: Stop-time in time. {@code long} milliseconds since
	 * epoch time.
	 */
	public static final String EXTRA_STOP_TIME = CLASS_NAME + ".STOP_TIME";

	/** Extra: Send result state. */
	public static final String EXTRA_CHANNEL_DISPLAY_NAME = CLASS_NAME
			+ ".CHANNEL_DISPLAY_NAME";
	/**
	 * These keys, with EXTRA_CHANNEL_ID and EXTRA_STOP_TIME, name the entries of the state Bundle
	 * built by PlayerTask.toBundle.
	 */
	public static final String EXTRA_CHANNEL_REGION_NAME = CLASS_NAME
			+ ".CHANNEL_REGION_NAME";
	public static final String EXTRA_CHANNEL_LOCAL_IMAGE_LOGO = CLASS_NAME
			+ ".CHANNEL_LOCAL_IMAGE_LOGO";
	public static final String EXTRA_RADIO_TITLE = CLASS_NAME + ".RADIO_TITLE";
	public static final String EXTRA_RADIO_STATE = CLASS_NAME + ".RADIO_STATE";

	/**
	 * Future of the running PlayerTask; startPlayback starts another task only when this is null
	 * or done.
	 */
	private Future<?> pendingTask;
	/**
	 * Task whose snapshot answers PLAYER_STATE queries and whose intent holds the stop time; it is
	 * cleared together with pendingTask.
	 */
	private PlayerTask playerTask;
	/**
	 * Created by the first startPlayback on the thread that runs onStartCommand; every ExoPlayer
	 * call is posted to it, so the player is built and used on one looper.
	 */
	private Handler handler;

	/**
	 * A helper class to make playing service requests easier.
	 * 
	 */
	public static class PlayerServiceLauncher extends
			BaseWakeLockService.WakeLockIntentBuilder {

		/**
		 * The data URIs make each action's intent, and for play each channel's, differ under
		 * Intent.filterEquals, so PendingIntents built from them do not replace one another.
		 */
		private static final Uri BASE_URI = new Uri.Builder()
				.authority("com.internetradio.Mali").appendPath(CLASS_NAME).build();

		private PlayerServiceLauncher(Context context, String action, Uri data) {
			super(context, RadioChannelPlayerService.class, action, data);
		}

		public static PlayerServiceLauncher forPlay(Context context,
				long channelId) {
			return new PlayerServiceLauncher(context, ACTION_PLAY_CHANNEL,
					BASE_URI.buildUpon().appendPath(ACTION_PLAY_CHANNEL)
							.appendPath(Long.toString(channelId)).build())
					.withChannelId(channelId);
		}

		/**
		 * Carries no data URI and no extras; the service reads the channel from AppPreferences.
		 */
		public static PlayerServiceLauncher forResume(Context context) {
			return new PlayerServiceLauncher(context,
					ACTION_RESUME_LAST_PLAYING_CHANNEL, null);
		}

		public static PlayerServiceLauncher forPause(Context context) {
			return new PlayerServiceLauncher(context, ACTION_PAUSE_CHANNEL,
					BASE_URI.buildUpon().appendPath(ACTION_PAUSE_CHANNEL)
							.build());
		}

		public static PlayerServiceLauncher forStopTimeUpdate(Context context,
				long stopTime) {
			return new PlayerServiceLauncher(context, ACTION_UPDATE_STOP_TIME,
					BASE_URI.buildUpon().appendPath(ACTION_UPDATE_STOP_TIME)
							.build()).withStopTime(stopTime);
		}

		/**
		 * The unchecked cast lets a call chain keep the caller's launcher type; the method returns
		 * this.
		 */
		@SuppressWarnings("unchecked")
		public <T extends PlayerServiceLauncher> T withChannelId(long channelId) {
			getIntent().putExtra(EXTRA_CHANNEL_ID, channelId);
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public <T extends PlayerServiceLauncher> T withStopTime(long stopTime) {
			getIntent().putExtra(EXTRA_STOP_TIME, stopTime);
			return (T) this;
		}

	}// PlayerServiceLauncher

	/**
	 * Owns one channel's playback on a worker thread and is the listener for Radio engines;
	 * ExoPlayer events are fed into the same radioStateChanged.
	 */
	private class PlayerTask extends
			IntentTask implements
			Radio.RadioChangeListener {

		private final long channelId;

		private String channelName;
		private String regionName;
		private String logoFile;
		private String radioTitle;
		private Radio.RadioState radioState;

		private AppWidgetManager appWidgetManager;

		/**
		 * Launcher icon decoded once by getLogo and recycled when run ends.
		 */
		private Bitmap logoBitmap;
		
		/**
		 * At most one engine is in use: radio is null while an ExoPlayer plays an http stream.
		 */
		private Radio radio;
		/**
		 * Stream URLs not yet tried, in item_order; playNextStream removes each one as it takes
		 * it.
		 */
		private Map<String, String> streamUrls;
		private ExoPlayer exoPlayer;

		/**
		 * Limits the played-channel counter to one increment per task, however often the state
		 * returns to playing.
		 */
		private boolean playCounted = false;

		/** The thread that runs this task: an error ends the task through it, whichever thread reports it. */
		private Thread thread;

		public PlayerTask(Intent intent, long channelId) {
			super(intent);
			this.channelId = channelId;
		}

		/**
		 * By default the ExoPlayer builder ties a player to the looper of the thread that builds
		 * it, so the player is built on the handler's looper while this thread polls every 50 ms
		 * for the result.
		 */
		private void createExoPlayer(final String url, String type) {
			Log.d("RUY_28DCAB52_5", CLASS_NAME + " >> Making new ExoPlayer for: " + url + " | type=" + type);

			// done ends the wait whether the build succeeded or threw; success tells which of the
			// two happened.
			final AtomicBoolean success = new AtomicBoolean(false);
			final AtomicBoolean done = new AtomicBoolean(false);
			final Runnable setUp = new Runnable() {
				@Override
				public void run() {
					try {
						// 1. Create a default TrackSelector
						DefaultTrackSelector trackSelector = new DefaultTrackSelector(
								getAppContext());

						// 2. Create the player
						exoPlayer = new ExoPlayer.Builder(getAppContext()).setTrackSelector(
								trackSelector).setLoadControl(new DefaultLoadControl()).build();
						success.set(true);
					} catch (Throwable err) {
						Log.e("RUY_28DCAB52_5", err.getMessage(), err);
					} finally {
						done.set(true);
					}
				}
			};
			// A listener call comes on the handler's own thread, which cannot wait for its own queue.
			if (handler.getLooper() == Looper.myLooper())
				setUp.run();
			else
				handler.post(setUp);

			// An interrupt stops the wait early; done is then false and the method throws, and
			// playNextStream catches the exception.
			while (!done.get()) {
				try {
					Thread.sleep(50l);
				} catch (InterruptedException err) {
					Log.e("RUY_28DCAB52_5", err.getMessage(), err);
					break;
				}
			}

			if (!done.get() || !success.get())
				throw new RuntimeException("Failed to make new ExoPlayer for: "
						+ url);

			final Player.Listener listener = new Player.Listener() {
				@Override
				public void onIsLoadingChanged(boolean isLoading) {
					// A playing player loads on and off; only its playback state tells that it buffers.
					if (radioState != Radio.RadioState.RADIO_STATE_PLAYING)
						radioStateChanged(Radio.RadioState.RADIO_STATE_BUFFERING);
				}

				@Override
				public void onPlaybackStateChanged(int playbackState) {
					// Maps ExoPlayer states onto Radio states, with ENDED and IDLE both counted as
					// stopped.
					switch (playbackState) {
					case ExoPlayer.STATE_BUFFERING:
						radioStateChanged(Radio.RadioState.RADIO_STATE_BUFFERING);
						break;
					case ExoPlayer.STATE_ENDED:
					case ExoPlayer.STATE_IDLE:
						radioStateChanged(Radio.RadioState.RADIO_STATE_STOPPED);
						break;
					case ExoPlayer.STATE_READY:
						radioStateChanged(Radio.RadioState.RADIO_STATE_PLAYING);
						break;
					}
				}

				@Override
				public void onPlayerError(PlaybackException error) {
					radioStateChanged(Radio.RadioState.RADIO_STATE_ERROR);
				}

			};

			// The type argument is only logged; every URL goes through a progressive source whose
			// default extractors read the container from the data.
			String userAgent = Util.getUserAgent(getAppContext(),
					getString(R.string.app_name));
			DataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
					.setUserAgent(userAgent);
			// Produces DataSource instances through which media data is loaded.
			DefaultDataSource.Factory mediaDataSourceFactory = new DefaultDataSource.Factory(getAppContext(),
					dataSourceFactory);

			// This is the MediaSource representing the media to be played.
			final ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(
					mediaDataSourceFactory, new DefaultExtractorsFactory())
					.createMediaSource(MediaItem.fromUri(Uri.parse(url)));
			// Prepare the player with the source.
			final ExoPlayer player = exoPlayer;
			// Listener, source and prepare are posted so they run on the player's looper;
			// setPlayWhenReady(true) starts sound as soon as the player reaches READY.
			handler.post(new Runnable() {
				@Override
				public void run() {
					player.addListener(listener);
					player.setPlayWhenReady(true);
					player.setMediaSource(mediaSource);
					player.prepare();
				}
			});
		}

		/**
		 * Release is posted for the same looper reason; the caller does not wait for it, and an
		 * error from release is only logged.
		 */
		private void releaseExoPlayer(final ExoPlayer player) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						player.release();
					} catch (Throwable err) {
						Log.e("RUY_28DCAB52_5", err.getMessage(), err);
					}
				}
			});
		}

		/**
		 * Starts or refreshes the foreground notification with id 1, replacing the one already
		 * shown. Only the first call in run passes true, so title updates do not repeat the
		 * ticker.
		 */
		@SuppressLint("InlinedApi")
		private void showNotification(boolean showTicker) {
			final PendingIntent contentIntent = new MainActivity.MainActivityIntentBuilder(
					getAppContext()).setTab(2)
					.newTaskFlags().buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					getAppContext())
					.setContentIntent(contentIntent)
					.setContentTitle(channelName)
					.setContentText(radioTitle)
					.setAutoCancel(false)
					.setWhen(System.currentTimeMillis())
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic__stat__main)
					.setLargeIcon(getLogo());

			// The ticker prefers the stream title and falls back to the channel name; an empty
			// title, for example, shows the channel name.
			if (showTicker)
				builder.setTicker(TextUtils.isEmpty(radioTitle) ? channelName
						: radioTitle);
			// The stop action sends a pause intent, which cancels this task through stopPlayback.
			builder.addAction(
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic__action__power__dark
							: R.drawable.ic__action__power__light,
					getString(R.string.stop),
					PlayerServiceLauncher.forPause(getAppContext()).buildPendingIntent(0,
							PendingIntent.FLAG_UPDATE_CURRENT));

			startForeground(1, builder.build());
		}

		/**
		 * Hands every widget id of RadioChannelPlayerAppWidgetProvider to the updater service;
		 * appWidgetManager must be set first, and run does that before its first call.
		 */
		private void updateWidgets() {
			RadioChannelPlayerAppWidgetsUpdaterService.UpdaterIntentBuilder.create(
					getAppContext(), appWidgetManager.getAppWidgetIds(new ComponentName(
									getAppContext(),
									RadioChannelPlayerAppWidgetProvider.class))).start();
		}

		/** Loads channel and urls. */
		private boolean loadChannel() {
			// The first query reads at most one row for the channel's name, region and logo file;
			// a missing row returns false before any URL is read.
			Cursor c = getContentResolver().query(
					ProviderUris.getContentUri(getAppContext(),
							RadioChannelsProvider.class,
							RadioChannelsProvider.RadioChannelsTable.class).buildUpon()
							.appendQueryParameter(ProviderUris.QUERY_PARAM_LIMIT,
									Integer.toString(1)).build(),
					null,
					Strings.joinWithSpaces("channel_id",
							'=', channelId), null, null);
			try {
				if (c == null || !c.moveToFirst())
					return false;
				channelName = c.getString(c
						.getColumnIndex("display_name"));
				regionName = RadioChannelsProvider.getRegionName(getAppContext(),
						c.getLong(c.getColumnIndex("region_id")));
				logoFile = c
						.getString(c
								.getColumnIndex("local_image_file"));
			} finally {
				if (c != null)
					c.close();
			}

			// The second query reads URLs in item_order; if there are none, the channel is
			// reported down through RadioWebService and the load fails.
			c = getContentResolver().query(
					ProviderUris.getContentUri(getAppContext(),
							RadioChannelsProvider.class,
							RadioChannelsProvider.ChannelUrlsTable.class),
					new String[] { "url", "type" },
					Strings.joinWithSpaces("channel_id",
							'=', channelId), null, "item_order");
			try {
				if (c == null || !c.moveToFirst()) {
					RadioWebService.WebServiceLauncher.forChannel(getAppContext(), channelId).start();
					return false;
				}

				// LinkedHashMap keeps item_order. A repeated URL keeps its first position with the
				// last row's type, and empty URLs are skipped, so the map can end up empty while
				// the load still returns true.
				streamUrls = new LinkedHashMap<String, String>();

				do {
					String url = c
							.getString(c
									.getColumnIndex("url"));
					if (!TextUtils.isEmpty(url)) {
						String type = c.getString(c.getColumnIndex("type"));
						streamUrls
								.put(url, type);
					}
				} while (c.moveToNext());
			} finally {
				if (c != null)
					c.close();
			}

			return true;
		}

		/**
		 * Takes the first untried URL and starts it, using up one URL per call. With URLs A then
		 * B, run plays A; an error makes radioStateChanged call this again for B, and a second
		 * error finds none left and returns false.
		 */
		private boolean playNextStream() {
			Iterator<String> urls = streamUrls != null ? streamUrls.keySet()
					.iterator() : null;
			if (urls != null && urls.hasNext()) {
				try {
					// The saved last channel stays cleared until this stream reaches the playing
					// state.
					AppPreferences.setLastPlayingChannelId(getAppContext(), -1l);

					String url = urls.next();
					String type = streamUrls.get(url);
					streamUrls.remove(url);

					// mms URLs use MMSRadio; other URLs use ExoPlayer from Jelly Bean on and
					// HTTPRadio on older versions.
					if (url.startsWith("mms"))
						radio = new MMSRadio(new URI(url));
					else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							// radio stays null in the ExoPlayer branch; the check below and the
							// cleanup in run rely on that to pick the engine.
							radio = null;
							if (exoPlayer != null) {
								try {
									releaseExoPlayer(exoPlayer);
									exoPlayer = null;
								} catch (Throwable err) {
									Log.e("RUY_28DCAB52_5", err.getMessage(), err);
								}
							}
							createExoPlayer(url, type);
						} else
							radio = new HTTPRadio(new URI(url));
					}
					if (radio != null) {
						radio.setRadioChangeListener(this);
						radio.play();
					}
					return true;
				} catch (Throwable err) {
					// A failing URL shows a toast and returns false without trying the remaining
					// URLs in this call.
					Log.e("RUY_28DCAB52_5", err.getMessage(), err);

					ToastsService.showLongToastInService(
							getAppContext(), R.string.msg__channel_not_available);
				}
			}

			return false;
		}

		private Bitmap getLogo() {
			if (logoBitmap == null)
				logoBitmap = BitmapFactory.decodeResource(getResources(),
						R.mipmap.ic_launcher);
			return logoBitmap;
		}

		/**
		 * Snapshot of the task's fields; the stop time comes from the task intent and is 0 when
		 * none is set.
		 */
		public Bundle toBundle() {
			Bundle data = new Bundle();
			data.putCharSequence(EXTRA_CHANNEL_DISPLAY_NAME, channelName);
			data.putLong(EXTRA_CHANNEL_ID, channelId);
			data.putCharSequence(EXTRA_CHANNEL_REGION_NAME, regionName);
			data.putString(EXTRA_CHANNEL_LOCAL_IMAGE_LOGO, logoFile);
			data.putCharSequence(EXTRA_RADIO_TITLE, radioTitle);
			data.putSerializable(EXTRA_RADIO_STATE, radioState);
			data.putLong(EXTRA_STOP_TIME, getIntent().getLongExtra(EXTRA_STOP_TIME, 0l));
			return data;
		}

		/**
		 * Sends the snapshot as a Message with what 0 through the service's sendMessage.
		 */
		public void sendState() {
			Message msg = Message.obtain(null, 0);
			msg.setData(toBundle());
			RadioChannelPlayerService.this.sendMessage(msg);
		}

		@Override
		public void radioMetadataChanged(IcyMetadata icyMetaData) {
			// Acts only when the stream title changes, so repeated metadata does not rebuild the
			// notification.
			if (!TextUtils.equals(radioTitle, icyMetaData.radioTitle)) {
				radioTitle = icyMetaData.radioTitle;
				showNotification(false);
				sendState();
				updateWidgets();
			}
		}

		@Override
		public void radioStateChanged(Radio.RadioState radioState) {
			// Repeated states are ignored, so each transition sends state and updates widgets only
			// once.
			if (this.radioState != radioState) {
				this.radioState = radioState;
				sendState();
				updateWidgets();
				switch (this.radioState) {
				case RADIO_STATE_PLAYING:
					if (!playCounted) {
						// count is one less than the returned value. An ad is requested when count
						// is a non-negative multiple of 3, so returns of 1, 4 and 7 request one
						// while 2, 3 and 5 do not.
						int count = AppPreferences.incrementChannelPlayedCount(getAppContext()) - 1;
						playCounted = true;
						if (count >= 0
								&& count
										% 3 == 0)
							MainActivity.sendShowInterstitialAd(getAppContext());
					}
					AppPreferences.setLastPlayingChannelId(getAppContext(), channelId);
					// Enables NetworkConnectivityReceiver while a channel is saved for resume;
					// onDestroy disables it only when the saved id is -1.
					getPackageManager().setComponentEnabledSetting(
							new ComponentName(getAppContext(),
									NetworkConnectivityReceiver.class),
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);
					break;
				case RADIO_STATE_STOPPED:
					// The saved channel is cleared only while a network is present, so a stop
					// caused by lost connectivity keeps it for a later resume.
					if (NetworkUtils.isNetworkAvailable(getAppContext()))
						AppPreferences.setLastPlayingChannelId(getAppContext(), -1l);
					break;
				case RADIO_STATE_ERROR:
					if (NetworkUtils.isNetworkAvailable(getAppContext()))
						AppPreferences.setLastPlayingChannelId(getAppContext(), -1l);

					// Reports the channel down and tries the next URL; with none left it
					// interrupts the task thread, which ends the wait loop in run.
					RadioWebService.WebServiceLauncher.forChannel(getAppContext(), channelId).start();
					MainActivity.sendChannelDownReport(getAppContext(), null);

					if (!playNextStream())
						thread.interrupt();
					break;
				}
			}
		}

		@Override
		public void run() {
			// The thread is captured first so a callback can interrupt it; appWidgetManager is set
			// later but before the first updateWidgets.
			thread = Thread.currentThread();
			if (!loadChannel()) {
				// A failed load ends the task in the error state with no notification and no
				// stream.
				radioState = Radio.RadioState.RADIO_STATE_ERROR;
				sendState();
				return;
			}

			// Update last played timstamp
			{
				// Marks the channel's last_played time before playback starts, even if no stream
				// plays afterwards.
				ContentValues data = new ContentValues();
				data.put("last_played",
						System.currentTimeMillis());
				getContentResolver().update(
						ProviderUris.getContentUri(getAppContext(),
								RadioChannelsProvider.class,
								RadioChannelsProvider.RadioChannelsTable.class), data,
						Strings.joinWithSpaces("channel_id", '=',
								channelId), null);
			}

			appWidgetManager = AppWidgetManager
					.getInstance(getAppContext());

			try {
				showNotification(true);
				updateWidgets();

				// If no stream starts, the wait is skipped. Otherwise it sleeps in 100 ms steps
				// until an interrupt or the stop time, which is reread from the task intent on
				// each pass so ACTION_UPDATE_STOP_TIME takes effect. With no extra the limit is
				// Long.MAX_VALUE; a stop time 60 s ahead ends the wait after about 600 passes.
				if (playNextStream())
					while (!isInterrupted()
							&& getIntent().getLongExtra(EXTRA_STOP_TIME,
									Long.MAX_VALUE) > System.currentTimeMillis())
						try {
							Thread.sleep(100l);
						} catch (InterruptedException err) {
							Log.e("RUY_28DCAB52_5", err.getMessage(), err);
							break;
						}
				try {
					// A null radio means the ExoPlayer branch was used, so the player is released
					// instead of paused.
					if (radio != null)
						radio.pause();
					else
						releaseExoPlayer(exoPlayer);
				} catch (Throwable err) {
					Log.e("RUY_28DCAB52_5", err.getMessage(), err);
				}
			} finally {
				// State is set directly rather than through radioStateChanged, so no final state
				// message is sent; the notification is removed and the widgets are refreshed.
				radioState = Radio.RadioState.RADIO_STATE_STOPPED;
				stopForeground(true);
				updateWidgets();

				if (logoBitmap != null)
					logoBitmap.recycle();
			}
		}

	}// PlayerTask

	/**
	 * Starts a task only when none is running and creates the handler on first use; while an
	 * earlier task is still running, this call starts nothing.
	 */
	private synchronized void startPlayback(Intent intent, long channelId) {
		if (pendingTask == null || pendingTask.isDone()) {
			if (handler == null)
				handler = new Handler();
			playerTask = new PlayerTask(intent, channelId);
			pendingTask = executeRunnable(playerTask);
		}
	}

	private boolean handleIntent(Intent intent, int flags, int startId) {
		AppPreferences.onAppStarted(this);

		String action = intent.getAction();
		if (ACTION_PLAY_CHANNEL.equals(action)) {
			// A missing channel id (-1) is ignored, but the action still counts as handled.
			long channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1l);
			if (channelId != -1) {
				// The current task is stopped first so only one channel plays.
				stopPlayback();
				startPlayback(intent, channelId);
			}
			return true;
		} else if (ACTION_PAUSE_CHANNEL.equals(action)) {
			stopPlayback();
			return true;
		} else if (ACTION_UPDATE_STOP_TIME.equals(action)) {
			PlayerTask task = this.playerTask;
			if (task != null) {
				// A stop time now or later replaces the task's value; an earlier or missing one
				// (0) removes it, so the task plays until stopped. The new state is sent in both
				// cases.
				long stopTime = intent.getLongExtra(EXTRA_STOP_TIME, 0l);
				if (stopTime >= System.currentTimeMillis())
					task.getIntent().putExtra(EXTRA_STOP_TIME, stopTime);
				else
					task.getIntent().removeExtra(EXTRA_STOP_TIME);
				task.sendState();
			}
			return true;
		} else if (ACTION_RESUME_LAST_PLAYING_CHANNEL.equals(action)) {
			// Resuming sends a new play intent, so it takes the same stop-then-start path.
			long channelId = AppPreferences.getLastPlayingChannelId(this);
			if (channelId != -1)
				PlayerServiceLauncher.forPlay(this, channelId).start();
			return true;
		}

		// Unknown actions fall back to the base service handling in onStartCommand.
		return false;
	}

	/**
	 * Cancelling with interruption ends the task's wait, so run pauses or releases the engine; the
	 * references are cleared only once the future reports done. The saved channel is reset
	 * whenever a task existed.
	 */
	private synchronized void stopPlayback() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			if (pendingTask.isDone()) {
				pendingTask = null;
				playerTask = null;
			}
			AppPreferences.setLastPlayingChannelId(this, -1l);
		}
	}

	@Override
	protected Bundle getBundleValue(String stateKey) {
		// PLAYER_STATE returns the current task's snapshot, or null when no task exists.
		if ("PLAYER_STATE".equals(stateKey)) {
			PlayerTask task = playerTask;
			return task != null ? task.toBundle() : null;
		}
		return super.getBundleValue(stateKey);
	}

	@Override
	public void onDestroy() {
		stopPlayback();

		stopForeground(true);
		// The connectivity receiver is disabled only when no channel is saved for resume.
		if (AppPreferences.getLastPlayingChannelId(this) == -1l)
			getPackageManager().setComponentEnabledSetting(
					new ComponentName(this, NetworkConnectivityReceiver.class),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);

		AppPreferences.onAppStarted(this);

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled actions return START_NOT_STICKY, so a killed service is not restarted with a
		// null intent; null or unknown intents go to the base class.
		return intent == null ? super.onStartCommand(intent, flags, startId)
				: handleIntent(intent, flags, startId) ? START_NOT_STICKY
						: super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

		// Removing the app's task from recents stops playback through a pause intent.
		PlayerServiceLauncher.forPause(this).start();
	}
}
