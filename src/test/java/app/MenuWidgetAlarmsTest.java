/*
 * Robolectric tests for the toolbar menu and rate dialog, the player widget and its configure
 * activity, boot-scheduled alarms, the network coming back, and the updater service's handling of
 * failing answers. Each test works against the stub server and the Host created in setUp; data
 * comes from the updater service, started through its intent builders and awaited with
 * host.runUntil on provider row counts or on the service states collected by updaterStates.
 * Service starts made by the app are read back through nextStart, which drains Robolectric's
 * started-service queue, so every call consumes the intents it skips. Tests that start playback
 * end with stopPlayer.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.activities.MainActivity;
import app.appwidgets.RadioChannelPlayerAppWidgetConfigureActivity;
import app.appwidgets.RadioChannelPlayerAppWidgetProvider;
import app.providers.RadioChannelsProvider;
import app.services.MediaVolumeUpdaterService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppPreferences;
import app.utils.AppWidgetsSettings;

import com.internetradio.Mali.R;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.RadioServer;

/** The menu and rate dialog, the widget, boot, alarms and the network coming back, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MenuWidgetAlarmsTest {

    /**
     * The store page address that the share text must end with and that the rate item must open.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.internetradio.Mali";
    /**
     * One day in milliseconds, used for the daily alarm's interval and the reminder's seven-day
     * offset.
     */
    private static final long DAY = AlarmManager.INTERVAL_DAY;

    private Host host;

    @Before
    public void setUp() throws Exception {
        RadioServer.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The options menu, and the rate dialog on the 10th start (the 4th start's dialog and its rate button: LibraryTest). */
    @Test
    public void menuAndRateDialog() {
        // Nine counted starts before this one make it the tenth start, which shows the rate
        // dialog.
        for (int i = 0; i < 9; i++) AppPreferences.incrementStartCount(host.app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The refresh item is used next, so the wait also requires it enabled, not just the three
        // regions present.
        assertTrue(host.runUntil(() -> count(RadioChannelsProvider.RegionsTable.class, null) == 3
                && menu.findItem(R.id.action__refresh_database).isEnabled(), 30000));
        assertNotNull(rateDialog(activity));

        // The refresh item must start the updater with the all-regions action; nextStart skips any
        // other service intents queued before it.
        assertTrue(menu.performIdentifierAction(R.id.action__refresh_database, 0));
        assertEquals(RadioChannelsUpdaterService.ACTION_UPDATE_ALL_REGIONS, nextStart(RadioChannelsUpdaterService.class).getAction());

        assertTrue(menu.performIdentifierAction(R.id.action__share, 0));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));

        assertTrue(menu.performIdentifierAction(R.id.action__rate_us, 0));
        assertEquals(Uri.parse(STORE), shadowOf(activity).getNextStartedActivity().getData());

        assertTrue(menu.performIdentifierAction(R.id.action__contact_email, 0));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail is addressed to exactly the support address from the string resources.
        assertArrayEquals(new String[]{activity.getString(R.string.s__support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        controller.pause().stop().destroy();
    }

    /** Rate dialog rules: "later" does not rate; no dialog on the 5th start, nor on the 10th once rated. */
    @Test
    public void rateDialogStarts() {
        // Three counted starts make the next one the fourth, which shows the dialog; its neutral
        // "later" button must neither accept rating nor open anything.
        for (int i = 0; i < 3; i++) AppPreferences.incrementStartCount(host.app);
        AlertDialog dialog = rateDialog(start());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs whatever the click posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPreferences.isAcceptedToRateApp(host.app));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // This start is the fifth: no dialog. Four more increments make the next start the tenth,
        // where the stored acceptance suppresses it.
        assertNull(rateDialog(start()));
        for (int i = 0; i < 4; i++) AppPreferences.incrementStartCount(host.app);
        AppPreferences.setAcceptedToRateApp(host.app, true);
        assertNull(rateDialog(start()));
    }

    /** Placed, configured with a channel (the configure activity its XML names), the widget shows it; its buttons work. */
    @Test
    public void widget() throws Exception {
        // Loads the regions and region 1's channels so the configure activity has "Bamako Live" to
        // list.
        fillRegion1();
        AppWidgetManager manager = AppWidgetManager.getInstance(host.app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int id = placeWidget(widgets);
        host.startServices();

        // The configure component is the one placeWidget read from the widget's XML, carrying the
        // new widget id.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(manager.getAppWidgetInfo(id).configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<RadioChannelPlayerAppWidgetConfigureActivity> controller =
                Robolectric.buildActivity(RadioChannelPlayerAppWidgetConfigureActivity.class, configure).setup();
        View root = controller.get().getWindow().getDecorView();
        assertTrue(host.runUntil(() -> findText(root, "Bamako Live") != null, 10000));
        // Clicks the list row holding the text, not the text view itself.
        itemOf(findText(root, "Bamako Live")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing a channel finishes the activity with RESULT_OK and the same widget id in the
        // result.
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals(id, shadowOf(controller.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // the widget may be drawn more than once on the way (its first update from being placed), so its last state counts
        assertTrue(host.runUntil(() -> "Bamako Live".equals(text(widgets.getViewFor(id), R.id.text__title))
                && "Bamako".equals(text(widgets.getViewFor(id), R.id.text__sub_title)), 15000));
        assertEquals("Bamako", text(widgets.getViewFor(id), R.id.text__sub_title));

        // The music stream is set to 5, so the widget's volume-up button must reach 6 and
        // volume-down 5 again.
        AudioManager audio = host.service(MediaVolumeUpdaterService.class).getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        widgets.getViewFor(id).findViewById(R.id.image__media_volume_up).performClick();
        assertTrue(host.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6, 5000));
        widgets.getViewFor(id).findViewById(R.id.image__media_volume_down).performClick();
        assertTrue(host.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5, 5000));

        // The first play/pause click plays the configured channel 102 and shows the pause icon;
        // the second shows the play icon again and leaves -1 as the last playing channel.
        widgets.getViewFor(id).findViewById(R.id.image__media_play_pause).performClick();
        assertTrue(host.runUntil(() -> AppPreferences.getLastPlayingChannelId(host.app) == 102
                && icon(widgets.getViewFor(id)) == R.drawable.ic__color_action__media_pause__white, 30000));
        widgets.getViewFor(id).findViewById(R.id.image__media_play_pause).performClick();
        assertTrue(host.runUntil(() -> icon(widgets.getViewFor(id)) == R.drawable.ic__color_action__media_play__white, 15000));
        assertEquals(-1, AppPreferences.getLastPlayingChannelId(host.app));
    }

    /** Play/pause choice: only the widget of the playing channel offers pause; another one offers to play its own channel. */
    @Test
    public void widgetPlayPauseChoice() throws Exception {
        fillRegion1();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        // Two widgets: one set to the channel about to play (102), the other to 101.
        int playing = placeWidget(widgets), other = placeWidget(widgets);
        AppWidgetsSettings.setRadioChannelId(host.app, playing, 102);
        AppWidgetsSettings.setRadioChannelId(host.app, other, 101);
        // Starts playback of 102 directly through the launcher rather than through a widget.
        RadioChannelPlayerService.PlayerServiceLauncher.forPlay(host.app, 102).start();
        assertTrue(host.runUntil(() -> AppPreferences.getLastPlayingChannelId(host.app) == 102
                && icon(widgets.getViewFor(playing)) == R.drawable.ic__color_action__media_pause__white
                && "Bamako Tone FM".equals(text(widgets.getViewFor(other), R.id.text__title)), 30000));
        // The widget whose channel is not playing keeps the play icon.
        assertEquals(R.drawable.ic__color_action__media_play__white, icon(widgets.getViewFor(other)));

        // The other widget's button asks to play its own channel 101, while the playing widget's
        // button asks for a pause.
        widgets.getViewFor(other).findViewById(R.id.image__media_play_pause).performClick();
        Intent play = nextStart(RadioChannelPlayerService.class);
        assertEquals(RadioChannelPlayerService.ACTION_PLAY_CHANNEL, play.getAction());
        assertEquals(101, play.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1));
        widgets.getViewFor(playing).findViewById(R.id.image__media_play_pause).performClick();
        assertEquals(RadioChannelPlayerService.ACTION_PAUSE_CHANNEL, nextStart(RadioChannelPlayerService.class).getAction());
        stopPlayer();
    }

    /** Boot schedules the daily update (05:00) and the use reminder (a week after the last use); both alarms do their work. */
    @Test
    public void bootAndAlarms() throws Exception {
        // A last use one day ago puts the reminder at lastUse plus seven days, six days from now.
        long lastUse = System.currentTimeMillis() - DAY;
        AppPreferences.setLastAppUse(host.app, lastUse);
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        TimeZone zone = TimeZone.getDefault();
        // The default zone is restored in finally even if the wait fails; the alarms are scheduled
        // during the wait, while UTC is still the default.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // no daylight saving time: 05:00 on every day
        try {
            host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertTrue(host.runUntil(() -> alarms.getScheduledAlarms().size() == 2, 10000));
        } finally {
            TimeZone.setDefault(zone);
        }
        ShadowAlarmManager.ScheduledAlarm daily = null, reminder = null;
        // The daily alarm's PendingIntent is a broadcast and the reminder's is not; that is how
        // the two are told apart.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).isBroadcast()) daily = alarm;
            else reminder = alarm;
        assertNotNull(daily);
        assertNotNull(reminder);
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        at.setTimeInMillis(daily.getTriggerAtMs());
        assertEquals(5, at.get(Calendar.HOUR_OF_DAY));
        // The next 05:00 must lie within the coming day and repeat every DAY.
        assertTrue(daily.getTriggerAtMs() > System.currentTimeMillis() && daily.getTriggerAtMs() <= System.currentTimeMillis() + DAY);
        assertEquals(DAY, daily.getIntervalMs());
        assertEquals(lastUse + 7 * DAY, reminder.getTriggerAtMs());

        // Firing the daily alarm runs the update, which fills the three regions.
        daily.operation.send();
        assertTrue(host.runUntil(() -> count(RadioChannelsProvider.RegionsTable.class, null) == 3, 20000));

        // Firing the reminder must post a notification whose text is the reminder string formatted
        // with the app name.
        reminder.operation.send();
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        String text = host.app.getString(R.string.ps__remind_user_to_use_app, host.app.getString(R.string.app_name));
        assertTrue(host.runUntil(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))), 10000));
    }

    /** The network coming back resumes the channel that played when it went. */
    @Test
    public void networkBackResumesLastChannel() throws Exception {
        fillRegion1();
        RadioChannelPlayerService.PlayerServiceLauncher.forPlay(host.app, 102).start();
        assertTrue(host.runUntil(() -> AppPreferences.getLastPlayingChannelId(host.app) == 102, 30000));
        // The current networks and their infos are saved so the same networks can be added back
        // below.
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        Network[] networks = cm.getAllNetworks();
        NetworkInfo[] infos = new NetworkInfo[networks.length];
        for (int i = 0; i < networks.length; i++) infos[i] = cm.getNetworkInfo(networks[i]);
        // the network goes: nothing resumes; it comes back: the last channel plays again
        shadowOf(cm).clearAllNetworks();
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStart(RadioChannelPlayerService.class));

        for (int i = 0; i < networks.length; i++) shadowOf(cm).addNetwork(networks[i], infos[i]);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With the networks back, the app asks the player service to resume the last playing
        // channel.
        Intent resume = nextStart(RadioChannelPlayerService.class);
        assertEquals(RadioChannelPlayerService.ACTION_RESUME_LAST_PLAYING_CHANNEL, resume.getAction());
        // The resume intent is handed to the service's onStartCommand, which must answer by
        // starting itself with a play intent for channel 102.
        host.service(RadioChannelPlayerService.class).onStartCommand(resume, 0, 0);
        Intent play = nextStart(RadioChannelPlayerService.class);
        assertEquals(RadioChannelPlayerService.ACTION_PLAY_CHANNEL, play.getAction());
        assertEquals(102, play.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1));
        stopPlayer();
    }

    /**
     * The updaters' error answers (a wrong password: HTTP 401, an HTTP error, a body without "data"):
     * neither changes the database, the service reports -1 afterwards and still works.
     */
    @Test
    public void updaterErrorAnswers() throws Exception {
        // Collects the updater's reported states; -1 is the value read as idle.
        List<Integer> states = updaterStates();
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(host.app).start();
        // A first update with the working key fills three regions; their dump is the reference the
        // failing runs must leave untouched.
        assertTrue(host.runUntil(() -> count(RadioChannelsProvider.RegionsTable.class, null) == 3 && last(states) == -1, 20000));
        String regions = dump(RadioChannelsProvider.RegionsTable.class);

        // The static key array is filled with 'x' for a wrong key and restored in finally, so a
        // failed assertion cannot leave it broken for later tests.
        byte[] key = ApiCredentials.KEY_BYTES.clone();
        Arrays.fill(ApiCredentials.KEY_BYTES, (byte) 'x');
        try {
            updateAllAndRegion1(states);
        } finally {
            System.arraycopy(key, 0, ApiCredentials.KEY_BYTES, 0, key.length);
        }
        assertEquals(regions, dump(RadioChannelsProvider.RegionsTable.class));
        assertEquals(0, count(RadioChannelsProvider.RadioChannelsTable.class, null));

        // An HTTP error for the regions and a body without "data" for a region's channels.
        RadioServer.stop();
        HttpsServer failing = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        failing.setHttpsConfigurator(new HttpsConfigurator(RadioServer.sslContext()));
        failing.createContext("/", exchange -> {
            byte[] body = "{}".getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("regions") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            updateAllAndRegion1(states);
        } finally {
            failing.stop(0);
            // The stub server is started again in finally so the last check and later tests have
            // it.
            RadioServer.start();
        }
        assertEquals(regions, dump(RadioChannelsProvider.RegionsTable.class));
        assertEquals(0, count(RadioChannelsProvider.RadioChannelsTable.class, null));

        // Once the stub server is back, a region update still fills region 1's three channels.
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(host.app, 1).start();
        assertTrue(host.runUntil(() -> count(RadioChannelsProvider.RadioChannelsTable.class, "region_id = 1") == 3, 20000));
    }

    /** A region whose last channel (by name) has no logo still gets the other channels' logo files recorded. */
    @Test
    public void logosWhenLastChannelHasNone() throws Exception {
        // Subscribes before any update so no reported state is missed.
        List<Integer> states = updaterStates();
        fillRegion1();
        String withLogo = "region_id = 1 AND local_image_file IS NOT NULL";
        // Waits for all three region 1 channels to have a logo file and the updater to be idle.
        assertTrue(host.runUntil(() -> count(RadioChannelsProvider.RadioChannelsTable.class, withLogo) == 3 && last(states) == -1, 20000));
        Uri channels = ProviderUris.getContentUri(host.app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelsTable.class);
        ContentValues values = new ContentValues();
        // Clears every region 1 logo file, then gives only "Niger Backup Radio", the last by name,
        // an empty logo address; the update count of 1 confirms exactly one row changed.
        values.putNull("local_image_file");
        host.app.getContentResolver().update(channels, values, "region_id = 1", null);
        values.clear();
        values.put("logo_uri", "");
        assertEquals(1, host.app.getContentResolver().update(channels, values, "display_name = 'Niger Backup Radio'", null));

        // The logo download must record files for the other two channels even though the last one
        // has no logo.
        RadioChannelsUpdaterService.IntentBuilder.newLogosDownloader(host.app, 1).start();
        assertTrue(host.runUntil(() -> count(RadioChannelsProvider.RadioChannelsTable.class, withLogo) == 2, 20000));
    }

    // ---- helpers

    /**
     * Runs the all-regions and then the region-1 updater, each until the service is idle again: two
     * started at once could report idle between them and read as both done.
     */
    private void updateAllAndRegion1(List<Integer> states) {
        // Each start gets a cleared list and waits for at least two reported states ending in -1,
        // so an idle report alone does not end the wait.
        for (RadioChannelsUpdaterService.IntentBuilder update : Arrays.asList(
                RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(host.app),
                RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(host.app, 1))) {
            states.clear();
            update.start();
            assertTrue(host.runUntil(() -> states.size() >= 2 && last(states) == -1, 20000));
        }
    }

    private void fillRegion1() {
        // The regions must be present before region 1 is updated.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(host.app).start();
        assertTrue(host.runUntil(() -> count(RadioChannelsProvider.RegionsTable.class, null) == 3, 20000));
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(host.app, 1).start();
        assertTrue(host.runUntil(() -> count(RadioChannelsProvider.RadioChannelsTable.class, "region_id = 1") == 3, 20000));
    }

    /** A widget of the provider, bound as a launcher binds it (the host then knows its provider info). */
    private int placeWidget(ShadowAppWidgetManager widgets) throws Exception {
        // Creates the widget with the 4x1 layout, then binds provider info with the configure
        // activity named in the widget's XML, so getAppWidgetInfo returns it.
        int id = widgets.createWidget(RadioChannelPlayerAppWidgetProvider.class, R.layout.app_widget__radio_channel_player__4x1);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(host.app, RadioChannelPlayerAppWidgetProvider.class);
        info.configure = new ComponentName(host.app.getPackageName(), configureActivityOf(R.xml.app_widget__radio_channel_player__4x1));
        widgets.addBoundWidget(id, info);
        return id;
    }

    private void stopPlayer() {
        // Sends a pause and gives the service 1500 ms before the test ends.
        RadioChannelPlayerService.PlayerServiceLauncher.forPause(host.app).start();
        host.run(1500);
    }

    /** The next intent with an action the app sent to that service (binding intents have none). */
    private Intent nextStart(Class<?> service) {
        Intent intent;
        // Drains the started-service queue until it finds an intent with an action for that
        // service; skipped intents are lost, and null means none was queued.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null)
            if (intent.getAction() != null && intent.getComponent().getClassName().equals(service.getName()))
                return intent;
        return null;
    }

    private int count(Class<?> table, String selection) {
        try (Cursor cursor = host.app.getContentResolver().query(
                ProviderUris.getContentUri(host.app, RadioChannelsProvider.class, table), null, selection, null, null)) {
            // -1 when the provider returns no cursor.
            return cursor == null ? -1 : cursor.getCount();
        }
    }

    /**
     * Every row's column strings joined by commas, one row per line; two equal dumps mean the
     * table did not change.
     */
    private String dump(Class<?> table) {
        StringBuilder out = new StringBuilder();
        try (Cursor cursor = host.app.getContentResolver().query(
                ProviderUris.getContentUri(host.app, RadioChannelsProvider.class, table), null, null, null, null)) {
            while (cursor.moveToNext())
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    out.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "," : "\n");
        }
        return out.toString();
    }

    /** The states the updater service reports from now on. */
    private List<Integer> updaterStates() throws Exception {
        // A copy-on-write list, because the callback adds states while the test's waits read the
        // list.
        List<Integer> states = new CopyOnWriteArrayList<>();
        // Binds by calling onBind on the service instance from the host and wrapping the returned
        // binder.
        binder(RadioChannelsUpdaterService.class).registerCallback(new IWakeLockServiceCallback.Stub() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }

            @Override
            public void onMessage(Message msg) {
            }
        });
        return states;
    }

    private static int last(List<Integer> states) {
        // 0 when nothing has been reported yet, so a wait for -1 cannot pass on an empty list.
        return states.isEmpty() ? 0 : states.get(states.size() - 1);
    }

    private IWakeLockService binder(Class<? extends android.app.Service> service) {
        return IWakeLockService.Stub.asInterface(host.service(service).onBind(new Intent(host.app, service)));
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets a dialog posted during startup be shown before rateDialog
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AlertDialog rateDialog(MainActivity activity) {
        // The first attached DialogFragment whose dialog is showing, cast to AlertDialog; null
        // when none is showing.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing())
                return (AlertDialog) ((DialogFragment) fragment).getDialog();
        return null;
    }

    private String configureActivityOf(int xml) throws Exception {
        XmlResourceParser parser = host.app.getResources().getXml(xml);
        while (parser.next() != XmlResourceParser.START_TAG) ;
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
    }

    private static CharSequence text(View view, int id) {
        // null while the widget has no view yet, so waits on the title keep polling.
        return view == null ? null : String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    private static int icon(View widget) {
        // The resource id the play/pause drawable was created from, 0 when there is no widget or
        // no drawable.
        android.graphics.drawable.Drawable drawable = widget == null ? null : ((ImageView) widget.findViewById(R.id.image__media_play_pause)).getDrawable();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private static View findText(View view, String text) {
        // Depth-first search that returns the first text view whose text equals the given text, or
        // null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The list item (the child of the RecyclerView) that holds the view. */
    private static View itemOf(View view) {
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) view = (View) view.getParent();
        return view;
    }
}

