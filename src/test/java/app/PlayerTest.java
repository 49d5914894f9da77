/*
 * Drives the app's real MainActivity and RadioChannelPlayerService under Robolectric, with the
 * RadioServer started in setUp serving the streams. setUp binds the service in-process and
 * registers a callback that writes into two shared fields: the ordered list of reported radio
 * states and the busy flag. Each test clicks list rows or sends PlayerServiceLauncher intents,
 * then waits through host.runUntil on conditions over those fields, the player's state bundle,
 * views, logs or the server's counters. tearDown pauses the player and waits for its task to end
 * before stopping the host, so a test never leaves a stream running.
 */
package app;

import static com.brideria.radiostreams.core.radio.Radio.RadioState.RADIO_STATE_BUFFERING;
import static com.brideria.radiostreams.core.radio.Radio.RadioState.RADIO_STATE_CONNECTING;
import static com.brideria.radiostreams.core.radio.Radio.RadioState.RADIO_STATE_ERROR;
import static com.brideria.radiostreams.core.radio.Radio.RadioState.RADIO_STATE_PLAYING;
import static com.brideria.radiostreams.core.radio.Radio.RadioState.RADIO_STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import app.activities.MainActivity;
import app.appwidgets.RadioChannelPlayerAppWidgetProvider;
import app.providers.RadioChannelsProvider;
import app.radio.RadioChannelFragment;
import app.radio.TimePickerFragment;
import app.services.RadioChannelPlayerAppWidgetsUpdaterService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelPlayerService.PlayerServiceLauncher;
import app.utils.AppPreferences;
import app.utils.AppWidgetsSettings;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.wls.BaseWakeLockService;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceCallback;

import com.brideria.radiostreams.core.radio.Radio;
import com.internetradio.Mali.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.RadioServer;

/**
 * Playing, the player controls and a stream that fails, then the player's state and
 * stop-time rules, through the real MainActivity and RadioChannelPlayerService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Shared environment; its app field is the context for every launcher intent, preference read
     * and content resolver call here.
     */
    private Host host;
    private MainActivity activity;
    /**
     * The running service instance, read through its shadow for the foreground notification and by
     * reflection for its callback list.
     */
    private RadioChannelPlayerService service;
    /**
     * The service's binder interface, obtained in setUp; used to register the callback and to read
     * the PLAYER_STATE bundle.
     */
    private IWakeLockService player;
    /** Every EXTRA_RADIO_STATE the player sent, in order. */
    private final List<Radio.RadioState> states = new CopyOnWriteArrayList<>();
    /** -2 while the player runs a task, -1 otherwise. */
    private volatile int busy;
    /**
     * The JVM default zone before setUp changed it, restored in tearDown because the default is
     * process-wide and would leak into later tests.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        // The server must be up before any channel list or stream is requested.
        RadioServer.start();
        host = new Host();
        // The picked stop times stay on one day: the local time is made about noon.
        zone = TimeZone.getDefault();
        // The offset is 12 minus the current UTC hour, so the local hour becomes 12; for example
        // at 15:40 UTC it gives -3 and "GMT-03:00", so local time is 12:40. The offset ranges from
        // +12 (UTC hour 0) to -11 (UTC hour 23), and "%+03d" writes the sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00",
                12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        service = host.service(RadioChannelPlayerService.class);
        // In the same process asInterface returns the local binder object itself, so calls through
        // player reach the service directly.
        player = IWakeLockService.Stub.asInterface(service.onBind(new Intent(host.app, RadioChannelPlayerService.class)));
        player.registerCallback(new IWakeLockServiceCallback.Stub() {
            @Override
            public void onStateChanged(int state) {
                // Receives the service's task state; the tests compare it with -2 and -1 as
                // described on the field.
                busy = state;
            }

            @Override
            public void onMessage(Message msg) {
                // Appends in arrival order, so the index of a state in the list tells the order in
                // which the player reported it.
                states.add((Radio.RadioState) msg.getData().getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE));
            }
        });
    }

    @After
    public void tearDown() {
        // The pause is sent while the host still runs, so the playing task can finish before
        // host.stop tears the environment down.
        PlayerServiceLauncher.forPause(host.app).start();
        // Waits up to 20 s for the task to end; the result is not asserted, so cleanup goes on
        // even if it times out.
        host.runUntil(() -> busy == -1, 20000);
        host.stop();
        TimeZone.setDefault(zone);
    }

    /** A channel click plays its first stream through ExoPlayer; an mms:// channel through MMSRadio. */
    @Test
    public void play() throws Exception {
        // Registers a 4x1 player widget with the shadow manager and provider info so widget
        // updates have a target.
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        int widgetId = shadowOf(widgets).createWidget(RadioChannelPlayerAppWidgetProvider.class,
                R.layout.app_widget__radio_channel_player__4x1);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(host.app, RadioChannelPlayerAppWidgetProvider.class);
        shadowOf(widgets).putWidgetInfo(widgetId, info);
        // Drops the service starts recorded so far, so later started-service checks see only what
        // the test itself caused.
        shadowOf(host.app).clearStartedServices();
        // Binds the widget to channel 102, the id channelSwitchAndInterstitialCount pairs with
        // "Bamako Live", which is why the widget title is later expected to read that name.
        AppWidgetsSettings.setRadioChannelId(host.app, widgetId, 102);

        startActivity();
        click("Bamako");
        click("Bamako Live");
        // from 0: any PLAYING the callback has recorded since setUp counts.
        waitFor(RADIO_STATE_PLAYING, 0);
        assertTrue(states.indexOf(RADIO_STATE_BUFFERING) < states.indexOf(RADIO_STATE_PLAYING));
        assertFalse(states.contains(RADIO_STATE_ERROR));

        // The fragment, the cover image and the widget fill in asynchronously, so each is awaited
        // with its own time limit rather than checked once.
        assertTrue(host.runUntil(() -> playerFragmentShows("Bamako Live"), 10000));
        ImageView cover = (ImageView) activity.findViewById(R.id.image__audio_visualization_cover);
        assertTrue(host.runUntil(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null, 20000));
        assertTrue(host.runUntil(() -> shadowOf(widgets).getViewFor(widgetId) != null
                && "Bamako Live".equals(String.valueOf(((TextView) shadowOf(widgets).getViewFor(widgetId)
                        .findViewById(R.id.text__title)).getText())), 10000));
        // The first play of a run shows one interstitial.
        assertTrue(host.runUntil(() -> interstitials() == 1, 5000));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bamako Live", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(host.app.getString(R.string.stop), notification.actions[0].title.toString());
        // Fires the notification's Stop action exactly as a tap would; the player must then end
        // its task and leave the foreground.
        notification.actions[0].actionIntent.send();
        assertTrue(host.runUntil(() -> busy == -1, 10000));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Back leaves the Bamako list so the Kayes row can be found and clicked.
        activity.onBackPressed();
        click("Kayes");
        // States before this index belong to the first channel; the exact sequence below is
        // checked from here on.
        int from = states.size();
        click("Kayes MMS Radio");
        waitFor(RADIO_STATE_PLAYING, from);
        assertEquals(RADIO_STATE_CONNECTING, states.get(from));
        assertEquals(RADIO_STATE_BUFFERING, states.get(from + 1));
        assertEquals(RADIO_STATE_PLAYING, states.get(from + 2));
        // The second play adds no interstitial; the count stays 1.
        assertEquals(1, interstitials());

        // The user's pause of the mms channel is no failure: no error, no report.
        int reports = RadioServer.REPORTED_RADIO_IDS.size();
        // Marks where states caused by the pause begin, so only those are checked for an error.
        int playing = states.size();
        PlayerServiceLauncher.forPause(host.app).start();
        assertTrue(host.runUntil(() -> busy == -1, 10000));
        assertFalse(states.subList(playing, states.size()).contains(RADIO_STATE_ERROR));
        assertEquals(reports, RadioServer.REPORTED_RADIO_IDS.size());
        // The widget updates are done: none of them is left a callback of the player.
        assertTrue(host.runUntil(() -> callbacks(RadioChannelPlayerAppWidgetsUpdaterService.class) == 0, 10000));
    }

    /** A re-created activity (the device turned) follows the player: a channel played then shows in its panel. */
    @Test
    public void playAfterRecreate() throws Exception {
        // Built through a controller, not startActivity, because the test needs recreate() to
        // simulate turning the device.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        click("Bamako");
        // Recreated after the group is opened but before the channel is clicked, so the new
        // activity must still show the Bamako list.
        activity = controller.recreate().get();
        click("Bamako Live");
        waitFor(RADIO_STATE_PLAYING, 0);
        assertTrue(host.runUntil(() -> playerFragmentShows("Bamako Live"), 10000));
        // Turned again while it plays: only the new activity's player panel is a callback of the player.
        activity = controller.recreate().get();
        assertTrue(host.runUntil(() -> playerFragmentShows("Bamako Live"), 10000));
        // Counts callbacks made by RadioChannelFragment or its inner classes; exactly one means
        // the panel of the replaced activity no longer listens.
        assertEquals(1, callbacks(RadioChannelFragment.class));
    }

    /** A stream played to its end: all loaded, it plays on without buffering until it stops. */
    @Test
    public void streamPlaysToItsEnd() throws Exception {
        startActivity();
        click("Bamako");
        click("Bamako Tone FM");
        waitFor(RADIO_STATE_PLAYING, 0);
        // The index of the first PLAYING; states after it are the playback until the stream ends.
        int playing = states.indexOf(RADIO_STATE_PLAYING);
        waitFor(RADIO_STATE_STOPPED, playing);
        // The list is the failure message, so a failing run shows the whole state sequence.
        assertFalse(states.toString(), states.subList(playing, states.size()).contains(RADIO_STATE_BUFFERING));
    }

    /** Play/pause, the volume bar, a stop time through the picker (a past one refused), then cleared. */
    @Test
    public void playerControls() throws Exception {
        startActivity();
        click("Bamako");
        click("Bamako Live");
        waitFor(RADIO_STATE_PLAYING, 0);
        assertTrue(host.runUntil(() -> playerFragmentShows("Bamako Live"), 10000));
        // The buttons, bar and labels below are all looked up in the fragment's own view.
        View view = playerFragment().getView();

        View playPause = view.findViewById(R.id.image__media_play_pause);
        // The first click pauses; busy returning to -1 shows the task ended before the second
        // click resumes it.
        playPause.performClick();
        assertTrue(host.runUntil(() -> busy == -1, 10000));
        int from = states.size();
        playPause.performClick();
        waitFor(RADIO_STATE_PLAYING, from);

        SeekBar volume = view.findViewById(R.id.seekbar__volume);
        AudioManager audio = (AudioManager) host.app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Calls the bar's listener as a user drag to 3 (fromUser true); the listener must set the
        // music stream volume to 3.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The reverse direction: a volume change made outside the bar must show up as its progress
        // within 2 s.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(host.runUntil(() -> volume.getProgress() == 5, 2000));

        View alarm = view.findViewById(R.id.image__stop_time);
        TextView stopTimeText = view.findViewById(R.id.text__stop_time);
        // The current time, cut to its minute by pickStopTime, is not in the future, so the app
        // must show the toast and keep no stop time.
        pickStopTime(alarm, System.currentTimeMillis());
        assertTrue(host.runUntil(() -> host.app.getString(R.string.msg__pick_a_time_in_future)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(0, stopTime());

        // Two minutes ahead, cut to the minute, is still at least 60 s ahead, e.g. now 12:00:30
        // picks 12:02:00; noon local time keeps it on the same day.
        long stopTime = pickStopTime(alarm, System.currentTimeMillis() + 120000);
        assertTrue(host.runUntil(() -> stopTime() == stopTime && stopTimeText.isShown(), 5000));
        // With a stop time set, a click on the same button clears it and hides the label.
        alarm.performClick();
        assertTrue(host.runUntil(() -> stopTime() == 0 && !stopTimeText.isShown(), 5000));
    }

    /**
     * The first stream of channel 103 is gone: it is reported, "channel not available" shows, the next plays;
     * the streams are tried in their order.
     */
    @Test
    public void failingStream() throws Exception {
        // Reports made before this test are skipped by taking a sublist from this size.
        int reports = RadioServer.REPORTED_RADIO_IDS.size();
        startActivity();
        click("Bamako");
        click("Niger Backup Radio");
        waitFor(RADIO_STATE_PLAYING, 0);
        assertTrue(states.contains(RADIO_STATE_ERROR));
        // The error comes first and a later PLAYING follows it: the failing stream was left for
        // the next one.
        assertTrue(states.indexOf(RADIO_STATE_ERROR) < states.lastIndexOf(RADIO_STATE_PLAYING));
        assertTrue(host.runUntil(() -> RadioServer.REPORTED_RADIO_IDS
                .subList(reports, RadioServer.REPORTED_RADIO_IDS.size()).contains(103L), 10000));
        String message = host.app.getString(R.string.msg__channel_not_available);
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message, true) != null, 5000));

        // The streams are tried in their order: with the working one first, nothing fails.
        setStreamUrl(103, 0, "http://api.example/streams/tone-660.wav");
        // Swaps the two URLs, so the working stream is now item 0 and is tried first.
        setStreamUrl(103, 1, "http://api.example/streams/gone.wav");
        // Pausing first ends the task of the earlier play, so the new play starts from idle.
        PlayerServiceLauncher.forPause(host.app).start();
        assertTrue(host.runUntil(() -> busy == -1, 10000));
        int from = states.size();
        PlayerServiceLauncher.forPlay(host.app, 103).start();
        waitFor(RADIO_STATE_PLAYING, from);
        assertFalse(states.subList(from, states.size()).contains(RADIO_STATE_ERROR));
    }

    /**
     * Stop-time rules of the service: a future time is kept, a past one clears it, playback ends at it;
     * a pause clears the last playing channel, so a resume starts nothing.
     */
    @Test
    public void stopTimeAndPauseRules() throws Exception {
        startActivity();
        click("Bamako");
        // Waits until the channel list shows the row, so the channels are listed before channel
        // 102 is played by id.
        find("Bamako Live", 20000);
        PlayerServiceLauncher.forPlay(host.app, 102).start();
        waitFor(RADIO_STATE_PLAYING, 0);
        long future = System.currentTimeMillis() + 60000;
        PlayerServiceLauncher.forStopTimeUpdate(host.app, future).start();
        assertTrue(host.runUntil(() -> stopTime() == future, 5000));
        // A time 1 ms in the past clears the stop time to 0 but leaves the player running.
        PlayerServiceLauncher.forStopTimeUpdate(host.app, System.currentTimeMillis() - 1).start();
        assertTrue(host.runUntil(() -> stopTime() == 0, 5000));
        // Busy stays -2: clearing the stop time does not end playback.
        assertEquals(-2, busy);

        // A stop time 1 s ahead: the task must end on its own and the state become STOPPED,
        // without any pause intent.
        PlayerServiceLauncher.forStopTimeUpdate(host.app, System.currentTimeMillis() + 1000).start();
        assertTrue(host.runUntil(() -> busy == -1, 10000));
        assertEquals(RADIO_STATE_STOPPED, state().getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE));
        assertTrue(shadowOf(service).isForegroundStopped());

        int from = states.size();
        PlayerServiceLauncher.forPlay(host.app, 102).start();
        waitFor(RADIO_STATE_PLAYING, from);
        // Playing stores the channel as the last one played.
        assertEquals(102, AppPreferences.getLastPlayingChannelId(host.app));
        PlayerServiceLauncher.forPause(host.app).start();
        assertTrue(host.runUntil(() -> busy == -1, 10000));
        // A pause resets the stored channel to -1, which is why the resume below finds nothing to
        // play.
        assertEquals(-1, AppPreferences.getLastPlayingChannelId(host.app));
        PlayerServiceLauncher.forResume(host.app).start();
        // Gives the service a second; busy still -1 afterwards means no task was started.
        host.run(1000);
        assertEquals(-1, busy);
    }

    /**
     * Another channel's click replaces the playing one, a click on the playing channel starts nothing,
     * and the interstitial comes on the 1st and 4th play.
     */
    @Test
    public void channelSwitchAndInterstitialCount() throws Exception {
        startActivity();
        click("Bamako");
        String[] plays = { "Bamako Tone FM", "Bamako Live", "Bamako Tone FM", "Bamako Live" };
        // The expected interstitial total after each play: 1, 1, 1, 2, so ads come on the 1st and
        // 4th play only.
        int[] ads = { 1, 1, 1, 2 };
        for (int i = 0; i < plays.length; i++) {
            int from = states.size();
            click(plays[i]);
            waitFor(RADIO_STATE_PLAYING, from);
            // 101 is "Bamako Tone FM" and 102 "Bamako Live"; the state bundle must name the
            // channel just clicked.
            long channelId = plays[i].equals("Bamako Live") ? 102 : 101;
            assertEquals(channelId, state().getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
            int expected = ads[i];
            assertTrue(host.runUntil(() -> interstitials() == expected, 5000));
        }
        // Lets the last play settle before the same channel is clicked again.
        host.run(500);
        // The fourth play left "Bamako Live" playing, so this click is on the channel already
        // playing.
        click("Bamako Live");
        for (Intent intent : shadowOf(host.app).getAllStartedServices())
            assertFalse(RadioChannelPlayerService.ACTION_PLAY_CHANNEL.equals(intent.getAction()));
        assertEquals(2, interstitials());
    }

    /**
     * An unreachable mms:// stream ends in RADIO_STATE_ERROR: the channel is reported and the task ends (an http
     * stream after it plays instead, and a pause ends that one); so does an http channel whose only stream fails
     * (ExoPlayer reports it on the main thread).
     */
    @Test
    public void unreachableStreams() throws Exception {
        startActivity();
        click("Kayes");
        find("Kayes MMS Radio", 20000);
        // The mms scheme makes the player take its mms path; the URL is meant to fail.
        setStreamUrl(202, 0, "mms://api.example/streams/gone.wav");
        int reports = RadioServer.REPORTED_RADIO_IDS.size();
        PlayerServiceLauncher.forPlay(host.app, 202).start();
        // Waits for both the error and the end of the task, up to 30 s, since an mms connection
        // attempt can take long to fail.
        assertTrue(host.runUntil(() -> states.contains(RADIO_STATE_ERROR) && busy == -1, 30000));
        // CONNECTING is the first state recorded in this test, and PLAYING never comes.
        assertEquals(RADIO_STATE_CONNECTING, states.get(0));
        assertFalse(states.contains(RADIO_STATE_PLAYING));
        assertTrue(host.runUntil(() -> RadioServer.REPORTED_RADIO_IDS
                .subList(reports, RadioServer.REPORTED_RADIO_IDS.size()).contains(202L), 10000));

        // With a working http stream next, that one plays, and a pause ends it.
        ContentValues next = new ContentValues();
        next.put("channel_id", 202);
        next.put("url", "http://api.example/streams/live-330.wav");
        next.put("type", "wav");
        // item_order 1 puts the new http stream after the failing mms stream at 0, so it is tried
        // second.
        next.put("item_order", 1);
        host.app.getContentResolver().insert(ProviderUris.getContentUri(host.app,
                RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrlsTable.class), next);
        // Index where the second play's states begin.
        int mms = states.size();
        // The server's LIVE_STREAMS count before this play; after the pause it must come back to
        // this value.
        int live = RadioServer.LIVE_STREAMS.get();
        PlayerServiceLauncher.forPlay(host.app, 202).start();
        waitFor(RADIO_STATE_PLAYING, mms);
        // Exactly one error: the mms stream fails once, then the http stream plays with no further
        // error.
        assertEquals(1, states.subList(mms, states.size()).stream().filter(s -> s == RADIO_STATE_ERROR).count());
        PlayerServiceLauncher.forPause(host.app).start();
        assertTrue(host.runUntil(() -> busy == -1 && RadioServer.LIVE_STREAMS.get() == live, 10000));

        // Channel 201's first stream is replaced with a failing http URL; the ExoPlayer path must
        // end the task in ERROR as well.
        setStreamUrl(201, 0, "http://api.example/streams/gone.wav");
        int from = states.size();
        PlayerServiceLauncher.forPlay(host.app, 201).start();
        assertTrue(host.runUntil(() -> states.subList(from, states.size()).contains(RADIO_STATE_ERROR) && busy == -1, 30000));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Builds, creates, starts and resumes a fresh activity and keeps it for the helpers, which
     * search its window.
     */
    private void startActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void setStreamUrl(long channelId, int itemOrder, String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        // Exactly one row must change, so a wrong channel id or item order fails the test at once.
        assertEquals(1, host.app.getContentResolver().update(ProviderUris.getContentUri(host.app, RadioChannelsProvider.class,
                RadioChannelsProvider.ChannelUrlsTable.class), values, "channel_id = " + channelId + " AND item_order = " + itemOrder, null));
    }

    /** The player's registered callbacks that the class (or one of its inner classes) made. */
    private int callbacks(Class<?> owner) {
        try {
            // The callback list is private to BaseWakeLockService, so it is read by reflection; a
            // missing field becomes an AssertionError.
            Field field = BaseWakeLockService.class.getDeclaredField("callbacks");
            field.setAccessible(true);
            // Matches class names starting with the owner's name plus "$", e.g.
            // RadioChannelFragment$1 for an anonymous callback inside it.
            return (int) ((List<?>) field.get(service)).stream()
                    .filter(callback -> callback.getClass().getName().startsWith(owner.getName() + "$")).count();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Only states at index from or later count, so a state recorded by an earlier play cannot
     * satisfy the wait; the limit is 30 s.
     */
    private void waitFor(Radio.RadioState state, int from) {
        assertTrue("no " + state + " in " + states, host.runUntil(
                () -> states.subList(from, states.size()).contains(state), 30000));
    }

    /**
     * The bundle the tests read for EXTRA_RADIO_STATE, EXTRA_STOP_TIME and EXTRA_CHANNEL_ID.
     */
    private Bundle state() throws Exception {
        return player.getBundleValue("PLAYER_STATE");
    }

    /**
     * Wraps the checked exception so the call can sit inside runUntil conditions; the tests treat
     * 0 as no stop time set.
     */
    private long stopTime() {
        try {
            return state().getLong(RadioChannelPlayerService.EXTRA_STOP_TIME);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts log entries of tag "Ads" whose message starts with "Interstitial", one per
     * interstitial.
     */
    private int interstitials() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads"))
            if (item.msg.startsWith("Interstitial")) count++;
        return count;
    }

    /**
     * Null until the activity has added the player fragment.
     */
    private RadioChannelFragment playerFragment() {
        return (RadioChannelFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment__player);
    }

    /** The player fragment shows the channel and a playing state (a live stream rebuffers: the host's clock runs ahead of it). */
    private boolean playerFragmentShows(String name) {
        // Null whenever the fragment or its view is not there yet, so polling can start before the
        // panel exists.
        View view = playerFragment() != null ? playerFragment().getView() : null;
        if (view == null) return false;
        // The status label must read the playing or buffering text and the name label must match
        // exactly.
        String status = String.valueOf(((TextView) view.findViewById(R.id.text__status)).getText());
        return name.equals(String.valueOf(((TextView) view.findViewById(R.id.text__radio_channel__display_name)).getText()))
                && (status.equals(host.app.getString(R.string.text__playing)) || status.equals(host.app.getString(R.string.text__buffering)));
    }

    /** Opens the time picker with the button, picks the hour and minute of the time, presses OK; gives the picked time. */
    private long pickStopTime(View button, long time) {
        // Clicking shows the picker dialog fragment; idling the main looper lets the fragment
        // transaction and dialog run before the lookup.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TimePickerFragment.class.getName());
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        TimePicker timePicker = findPicker(dialog.getWindow().getDecorView());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Hour and minute come from the default zone, the noon-shifted one set in setUp.
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker holds only hours and minutes, so seconds and milliseconds are zeroed:
        // 12:03:45.500 becomes 12:03:00.000, the value the service should store.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Depth-first search of the dialog's views; returns the first TimePicker found, or null if
     * there is none.
     */
    private static TimePicker findPicker(View view) {
        if (view instanceof TimePicker) return (TimePicker) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TimePicker found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the list row that shows the text, once it is listed. */
    private void click(String text) {
        // find only matches text inside a RecyclerView, so climbing parents always stops at the
        // row directly under the list.
        View view = find(text, 30000);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        view.performClick();
        // Idles the main looper so the click's work, such as a fragment change or a play request,
        // runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(String text, long timeoutMs) {
        // A one-element array lets the lambda store the view it found, since a captured local must
        // be effectively final.
        View[] found = new View[1];
        assertTrue("not shown: " + text, host.runUntil(
                () -> (found[0] = find(activity.getWindow().getDecorView(), text, false)) != null, timeoutMs));
        return found[0];
    }

    /** The shown TextView with that text, only inside a list unless anywhere is true. */
    private static View find(View view, String text, boolean anywhere) {
        // A hidden view and its whole subtree are skipped.
        if (!view.isShown()) return null;
        // Compares case-insensitively; without anywhere, a matching TextView outside any list is
        // ignored.
        if (anywhere && view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The flag turns true for every descendant of a RecyclerView, so list rows match
                // even when anywhere was false.
                View found = find(((ViewGroup) view).getChildAt(i), text, anywhere || view instanceof RecyclerView);
                if (found != null) return found;
            }
        return null;
    }
}
