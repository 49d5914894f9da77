/*
 * Drives MainActivity under Robolectric against the stub radio server started in setUp, checking
 * the tab pager, volume keys, back handling, the downloaded region list, a region's channel list
 * with its search, and favorites toggled from the player. Each test builds the activity through
 * start, which sets controller and activity for the helpers and for tearDown. Lists are read
 * through texts, which returns an empty list until the recycler has laid out every adapter row, so
 * tests poll host.runUntil on list sizes instead of asserting right after an action. Tests that
 * call seed fill the provider before start, so the activity lists those rows.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.radio.ChannelsFragment;
import app.radio.RadioChannelFragment;
import app.radio.RadioChannelsFragment;
import app.radio.RecyclerFragment;
import app.services.RadioChannelPlayerService;
import app.utils.AppPreferences;
import app.widgets.SearchViewEx;

import bratania.android.simpleprovider.ProviderUris;

import com.internetradio.Mali.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.RadioServer;

/** The main screen: start, regions, a region's channels, search, favorites. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Created fresh in each setUp; gives the application context through host.app and the run and
     * runUntil waits every test relies on.
     */
    private Host host;
    /**
     * Set by start and replaced by each later start, so tearDown always destroys the latest
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The stub server the activity downloads regions and channels from in the tests that do
        // not seed the provider.
        RadioServer.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        // The null check covers a test that never started an activity.
        if (controller != null) controller.pause().stop().destroy();
        host.stop();
    }

    @Test
    public void startOpensTabsFromExtraWithVolumeKeysAndBack() {
        // The intent builder's tab extra of 1 opens the favorites tab, so the pager index and the
        // checked radio button must both say favorites.
        start(new MainActivity.MainActivityIntentBuilder(host.app).setTab(1).getIntent());
        assertTrue(find(R.id.toolbar).isShown());
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Channels", ((TextView) find(R.id.radio_button__channels)).getText().toString());
        assertEquals("Favorites", ((TextView) find(R.id.radio_button__favorites)).getText().toString());
        ViewPager pager = (ViewPager) find(R.id.pager);
        RadioGroup tabs = (RadioGroup) find(R.id.radio_group__tabs);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.id.radio_button__favorites, tabs.getCheckedRadioButtonId());
        assertNotNull(favoritesTab());

        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // With the music stream at 5, one volume-up key must give 6 and one volume-down 5 again;
        // dispatchKeyEvent returning true shows the activity consumed the keys itself.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Back on the favorites tab first returns to tab 0 without finishing; host.run(300) lets
        // the page switch settle before the checks.
        activity.onBackPressed();
        host.run(300);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.id.radio_button__channels, tabs.getCheckedRadioButtonId());
        assertFalse(activity.isFinishing());
        find(R.id.radio_button__favorites).performClick();
        host.run(300);
        assertEquals(1, pager.getCurrentItem());
        // Each tab shown is tracked as a screen view.
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(item -> item.msg.contains("Favorite Radio Channels")));
        // From favorites the first back goes to the channels tab and only the second finishes the
        // activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void regionsAreDownloadedWithCountsAndLastRegionReopensAtNextStart() {
        start(null);
        // The stub server answers three regions; their sub titles give the station count, with
        // "station" in the singular for a count of 1.
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 3, 30000));
        assertEquals(Arrays.asList("BAMAKO", "KAYES", "MOPTI"), titles(shownInChannelsTab()));
        assertEquals(Arrays.asList("3 stations", "2 stations", "1 station"), texts(shownInChannelsTab(), R.id.text__sub_title));
        // Opening KAYES records it as the last region, so the restart below opens straight into
        // its two channels with the toolbar titled "Kayes".
        click(shownInChannelsTab(), "KAYES");
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 2, 30000));

        // The activity is destroyed here and a new one started, so the last region has to come
        // from stored state rather than from the old activity.
        controller.pause().stop().destroy();
        start(null);
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 2, 30000));
        assertEquals(Arrays.asList("Kayes MMS Radio", "Kayes Tone FM"), titles(shownInChannelsTab()));
        assertEquals("Kayes", title());
    }

    @Test
    public void regionOpensItsDownloadedChannelsThenLogosAndBackArrowReturns() {
        start(null);
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 3, 30000));
        click(shownInChannelsTab(), "KAYES");
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 2, 30000));
        // The toolbar home item works as the up arrow: from a region's channels it goes back to
        // the regions, the title returns to "Radio" and home-as-up is cleared.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 3, 5000));
        assertEquals("Radio", title());
        assertFalse(homeAsUp());

        click(shownInChannelsTab(), "BAMAKO");
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 3, 30000));
        assertEquals(Arrays.asList("Bamako Live", "Bamako Tone FM", "Niger Backup Radio"), titles(shownInChannelsTab()));
        assertEquals(Arrays.asList("97.1 FM", "92.5 FM", "101.3 FM"), texts(shownInChannelsTab(), R.id.text__sub_title));
        assertEquals("Bamako", title());
        assertTrue(homeAsUp());
        // logos(1) counts region 1 rows whose logo file exists on disk; waiting for 3 shows every
        // Bamako channel got its logo after the list appeared.
        assertTrue(host.runUntil(() -> logos(1) == 3, 30000));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 3, 5000));
        // Coming back from a region lists the regions again from the top, BAMAKO first.
        assertEquals("BAMAKO", titles(shownInChannelsTab()).get(0));
        assertEquals("Radio", title());
        assertFalse(homeAsUp());
    }

    @Test
    public void searchFindsRegionChannelsByName() {
        start(null);
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 3, 30000));
        click(shownInChannelsTab(), "BAMAKO");
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 3, 30000));
        // The lower-case "tone " matches "Bamako Tone FM" (its name contains "Tone ") and no other
        // Bamako channel, so matching ignores case; the empty query then restores all three.
        search(shownInChannelsTab(), "tone ");
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 1, 5000));
        assertEquals("Bamako Tone FM", titles(shownInChannelsTab()).get(0));
        search(shownInChannelsTab(), "");
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 3, 5000));
    }

    @Test
    public void playerStarTogglesFavoriteListedInFavoritesTab() {
        start(null);
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 3, 30000));
        click(shownInChannelsTab(), "BAMAKO");
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 3, 30000));
        click(shownInChannelsTab(), "Bamako Tone FM");
        // Clicking a channel shows it in the player fragment; the wait ends once the player view
        // names that channel.
        assertTrue(host.runUntil(() -> player() != null && player().getView() != null && "Bamako Tone FM".equals(
                ((TextView) player().getView().findViewById(R.id.text__radio_channel__display_name)).getText().toString()), 30000));
        ImageView star = player().getView().findViewById(R.id.image__favorite);
        // No color filter on the star means not a favorite; one click sets the filter and lists
        // the channel in favorites, a second click clears both.
        assertNull(star.getColorFilter());

        star.performClick();
        find(R.id.radio_button__favorites).performClick();
        assertTrue(host.runUntil(() -> titles(favoritesTab()).size() == 1, 10000));
        assertEquals("Bamako Tone FM", titles(favoritesTab()).get(0));
        assertNotNull(star.getColorFilter());

        star.performClick();
        assertTrue(host.runUntil(() -> titles(favoritesTab()).isEmpty() && star.getColorFilter() == null, 10000));
        // Sends a pause to the player service the channel click started and gives it 500 ms to act
        // before tearDown.
        RadioChannelPlayerService.PlayerServiceLauncher.forPause(host.app).start();
        host.run(500);
    }

    @Test
    public void lastRegionOpensOnlyOnFirstLoadNotAfterBackOrReload() {
        // The regions URI is kept for the change notification sent further down.
        Uri regions = seed();
        // A stored last region of 2 makes the first load open Kayes, which puts one entry on the
        // channels tab's child back stack.
        AppPreferences.setLastWorkingRadioRegionId(host.app, 2);
        start(null);
        // Only "Kayes Tone FM" is listed because it is the one seeded channel with region_id 2.
        assertTrue(host.runUntil(() -> Collections.singletonList("Kayes Tone FM").equals(titles(shownInChannelsTab())), 10000));
        assertEquals("Kayes", title());
        assertEquals(1, channelsTab().getChildFragmentManager().getBackStackEntryCount());

        // Back pops that entry; the change notification on the regions URI then reloads the list,
        // which must not reopen Kayes: the back stack stays at 0 and the title at "Radio".
        activity.onBackPressed();
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 2, 5000));
        host.app.getContentResolver().notifyChange(regions, null);
        host.run(1500);
        assertEquals(Arrays.asList("BAMAKO", "KAYES"), titles(shownInChannelsTab()));
        assertEquals(0, channelsTab().getChildFragmentManager().getBackStackEntryCount());
        assertEquals("Radio", title());
    }

    @Test
    public void searchSelectionKeepsRegionAndFavoriteFiltersAndQuotesLiteral() {
        seed();
        start(null);
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 2, 10000));
        click(shownInChannelsTab(), "BAMAKO");
        assertTrue(host.runUntil(() -> titles(shownInChannelsTab()).size() == 3, 10000));
        // The Bamako fragment is kept so the following searches and waits all read the same list.
        RecyclerFragment bamako = shownInChannelsTab();
        // "TONE" finds "Bamako Tone FM" but not "Kayes Tone FM", so the search stays within the
        // opened region and ignores case.
        search(bamako, "TONE");
        assertTrue(host.runUntil(() -> Collections.singletonList("Bamako Tone FM").equals(titles(bamako)), 5000));
        // The quotes in "'n'" match the apostrophes in "Rock 'n' Roll" as plain characters.
        search(bamako, "'n'");
        assertTrue(host.runUntil(() -> Collections.singletonList("Rock 'n' Roll").equals(titles(bamako)), 5000));
        // No channel name contains this text, so the list is empty and the fragment's message view
        // is shown instead.
        search(bamako, "' OR '1'='1");
        assertTrue(host.runUntil(() -> titles(bamako).isEmpty() && bamako.getView().findViewById(R.id.recycler_fragment__text__message).isShown(), 5000));

        // Favorites lists the two seeded favorites from both regions; "tone" then keeps only
        // "Kayes Tone FM", since "Rock 'n' Roll" lacks it and "Bamako Tone FM" is not a favorite.
        find(R.id.radio_button__favorites).performClick();
        assertTrue(host.runUntil(() -> titles(favoritesTab()).size() == 2, 5000));
        search(favoritesTab(), "tone");
        assertTrue(host.runUntil(() -> Collections.singletonList("Kayes Tone FM").equals(titles(favoritesTab())), 5000));
    }

    // Regions 1 Bamako and 2 Kayes, both up to date; Kayes Tone FM and Rock 'n' Roll are favorites.
    private Uri seed() {
        // Both content URIs come from the provider class and its table class.
        Uri regions = ProviderUris.getContentUri(host.app, RadioChannelsProvider.class, RadioChannelsProvider.RegionsTable.class);
        Uri channels = ProviderUris.getContentUri(host.app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelsTable.class);
        insert(regions, "_id", 1L, "display_name", "Bamako", "sub_channel_count", 3, "last_update", 1L);
        insert(regions, "_id", 2L, "display_name", "Kayes", "sub_channel_count", 1, "last_update", 1L);
        insert(channels, "channel_id", 101L, "display_name", "Bamako Tone FM", "region_id", 1L, "favorite", 0);
        insert(channels, "channel_id", 102L, "display_name", "Bamako Live", "region_id", 1L, "favorite", 0);
        insert(channels, "channel_id", 104L, "display_name", "Rock 'n' Roll", "region_id", 1L, "favorite", 1);
        insert(channels, "channel_id", 201L, "display_name", "Kayes Tone FM", "region_id", 2L, "favorite", 1);
        return regions;
    }

    /**
     * Takes alternating key and value arguments, keys as strings; putObject picks the stored type
     * from each value's class, and the non-null URI shows the provider accepted the row.
     */
    private void insert(Uri uri, Object... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2)
            values.putObject((String) keysAndValues[i], keysAndValues[i + 1]);
        assertNotNull(host.app.getContentResolver().insert(uri, values));
    }

    private void start(Intent intent) {
        // setup takes the activity through creation, start and resume, so its views and fragments
        // exist when the helpers look for them.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private View find(int id) {
        return activity.findViewById(id);
    }

    private ChannelsFragment channelsTab() {
        // The first ChannelsFragment among the activity's fragments, or null when none is
        // attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ChannelsFragment) return (ChannelsFragment) f;
        return null;
    }

    private RadioChannelsFragment favoritesTab() {
        // The first RadioChannelsFragment among the activity's fragments, or null when none is
        // attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof RadioChannelsFragment) return (RadioChannelsFragment) f;
        return null;
    }

    private RecyclerFragment shownInChannelsTab() {
        // Whichever fragment currently fills the channels tab's container: the region list or one
        // region's channels.
        return (RecyclerFragment) channelsTab().getChildFragmentManager().findFragmentById(R.id.fragment__channels__container);
    }

    private RadioChannelFragment player() {
        return (RadioChannelFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment__player);
    }

    private String title() {
        // String.valueOf turns a null title into "null", so comparisons fail with a message
        // instead of throwing.
        return String.valueOf(((CollapsingToolbarLayout) find(R.id.toolbar_layout)).getTitle());
    }

    private boolean homeAsUp() {
        // Masks the display options to test just the home-as-up flag.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /** Channels of the region that have a logo file on disk. */
    private int logos(long regionId) {
        Uri uri = ProviderUris.getContentUri(host.app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelsTable.class);
        int n = 0;
        // The selection is built from a long, so it only ever holds digits; a row counts only when
        // its local_image_file path is non-null and names an existing file.
        try (Cursor c = host.app.getContentResolver().query(uri, null, "region_id = " + regionId, null, null)) {
            while (c.moveToNext()) {
                String path = c.getString(c.getColumnIndex("local_image_file"));
                if (path != null && new File(path).isFile()) n++;
            }
        }
        return n;
    }

    private static void search(RecyclerFragment fragment, String query) {
        ((SearchViewEx) fragment.getView().findViewById(R.id.search)).setQuery(query, false);
    }

    private static List<String> titles(RecyclerFragment fragment) {
        return texts(fragment, R.id.text__title);
    }

    /** The texts of that view in the listed rows; none while the list is hidden. */
    private static List<String> texts(RecyclerFragment fragment, int id) {
        List<String> out = new ArrayList<>();
        // Returns an empty list when there is no fragment, no recycler, no adapter or a hidden
        // list.
        RecyclerView list = fragment == null ? null : fragment.getRecyclerView();
        if (list == null || list.getVisibility() != View.VISIBLE || list.getAdapter() == null) return out;
        // When the laid-out rows differ from the adapter's count, for example 2 laid out of 3, the
        // result is empty, so a half laid-out list never passes a size check.
        if (list.getChildCount() != list.getAdapter().getItemCount()) return out;
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    private static void click(RecyclerFragment fragment, String title) {
        RecyclerView list = fragment.getRecyclerView();
        // Only laid-out rows are searched; the first whose title equals the text exactly is
        // clicked, otherwise an AssertionError names the title.
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.text__title)).getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError(title + " is not listed");
    }
}
