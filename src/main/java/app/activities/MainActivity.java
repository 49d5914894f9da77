/*
 * Hosts the app's main screen: a two-tab pager of channel lists, a collapsing toolbar whose cover
 * image follows the playing channel, and menu actions. The activity binds to the channel updater
 * and player services through one shared connection and registers a callback with each. Tab
 * fragments and the rate dialog report back through one messenger, keyed by request code. When a
 * channel is picked, its id is stored in the activity's intent, a cursor loader is restarted to
 * fetch its cover, and the player service is started if needed. The player callback uses the same
 * stored id and loader, so both paths keep the cover in step with playback.
 */
package app.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import app.radio.BaseTabFragment;
import app.radio.ChannelsFragment;
import app.radio.RadioChannelFragment;
import app.radio.RadioChannelsFragment;
import app.providers.RadioChannelsProvider;
import app.receivers.CommonReceiver;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AnalyticsUtils;
import app.utils.AppPreferences;
import app.widgets.AudioVisualizationCoverView;
import app.widgets.ViewPagerEx;

import com.facebook.appevents.AppEventsLogger;
import com.internetradio.Mali.R;

import bratania.android.broadcast.Broadcasts;
import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.BaseFragment;
import bratania.android.fad7.MessageHandler;
import bratania.android.fad7.utils.ViewFinder;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.ids.Colors;
import bratania.android.ids.IdGenerator;
import bratania.android.intent.EmailIntentBuilder;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wls.BaseWakeLockService;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceCallback;
import bratania.android.wls.ToastsService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements ServiceConnection, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Builds intents that open this activity, optionally on a chosen tab.
     */
    public static class MainActivityIntentBuilder extends ActivityWithFragments.IntentBuilder {

        /**
         * Base for the data URI that setTab attaches, so tab choices also show up in the intent's
         * data.
         */
        private static final Uri BASE_URI = new Uri.Builder().authority("com.internetradio.Mali").appendPath(CLASS_NAME).build();

        public MainActivityIntentBuilder(@NonNull Context context) {
            super(context, MainActivity.class);
        }

        /**
         * Only tabs 0 and 1 are accepted; any other value leaves the intent untouched. The tab
         * goes both into a query parameter of the data URI and into an extra. Intent.filterEquals
         * compares data but not extras, so intents for different tabs stay distinct. The return is
         * an unchecked cast to the caller's builder type.
         */
        public <T extends MainActivityIntentBuilder> T setTab(int tab) {
            switch (tab) {
                case 0:
                case 1:
                    getIntent().setData(BASE_URI.buildUpon().appendQueryParameter(EXTRA_SHOW_TAB, Integer.toString(tab)).build())
                            .putExtra(EXTRA_SHOW_TAB, tab);
                    break;
            }
            return (T) this;
        }

    }

    private static final String CLASS_NAME = MainActivity.class.getName();

    /**
     * Public extra read in onCreate to select the starting pager page.
     */
    public static final String EXTRA_SHOW_TAB = CLASS_NAME + ".SHOW_TAB";

    /**
     * Id of the channel last picked or reported as playing. It is kept in the activity's intent
     * and read by the loader's selection; -1 means none.
     */
    private static final String EXTRA_RADIO_CHANNEL_ID = CLASS_NAME + ".INTERNAL.RADIO_CHANNEL_ID";
    private static final String ACTION_SHOW_INTERSTITIAL_AD = CLASS_NAME + ".INTERNAL.SHOW_INTERSTITIAL_AD";
    private static final String ACTION_REPORT_RADIO_CHANNEL_DOWN = CLASS_NAME + ".INTERNAL.REPORT_RADIO_CHANNEL_DOWN";
    private static final String EXTRA_SUB_TITLE = CLASS_NAME + ".INTERNAL.SUB_TITLE";
    private static final String EXTRA_RADIO_CHANNEL_DISPLAY_NAME = CLASS_NAME + ".INTERNAL.RADIO_CHANNEL_DISPLAY_NAME";

    /**
     * Bundle key for the string resource that names each tab.
     */
    private static final String EXTRA_FRAGMENT_DISPLAY_NAME = CLASS_NAME + ".RES_FRAGMENT_DISPLAY_NAME";

    /**
     * Tab definitions, indexed by pager position; getItem and getCount both depend on this order.
     */
    private static final ActivityWithFragments.FragmentInfo[] FRAGMENT_TABS;

    static {
        // Each tab gets its own args bundle carrying its display name and its position. Only the
        // favorites tab also sets the favorites-only flag.
        List<ActivityWithFragments.FragmentInfo> fragmentTabs = new ArrayList<>();

        Bundle args = new Bundle();
        args.putInt(EXTRA_FRAGMENT_DISPLAY_NAME, R.string.channels);
        args.putInt(BaseTabFragment.EXTRA_POSITION, 0);
        fragmentTabs.add(new ActivityWithFragments.FragmentInfo(ChannelsFragment.class, 0, args));

        args = new Bundle();
        args.putInt(EXTRA_FRAGMENT_DISPLAY_NAME, R.string.favorites);
        args.putInt(BaseTabFragment.EXTRA_POSITION, 1);
        args.putBoolean(RadioChannelsFragment.EXTRA_SHOW_FAVORITES_ONLY, true);
        fragmentTabs.add(new ActivityWithFragments.FragmentInfo(RadioChannelsFragment.class, 0, args));

        FRAGMENT_TABS = fragmentTabs.toArray(new ActivityWithFragments.FragmentInfo[fragmentTabs.size()]);
    }

    /**
     * Creates the tab fragments and wires each to the activity's messenger by handler code.
     */
    private class FragmentsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public FragmentsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position is within 0..FRAGMENT_TABS.length-1 because getCount returns that length.
            Fragment fragment = FRAGMENT_TABS[position].newFragment();

            // Message codes set here must match onFragmentMessage. Tab 0 uses handler code 99 (0
            // add back-stack listener, 1 remove it, 2 subtitle, 3 channel id). Tab 1 uses code 100
            // (0 channel clicked). The casts rely on FRAGMENT_TABS order.
            switch (position) {
                case 0:
                    ((ChannelsFragment) fragment).setSubtitleMessage(Message.obtain(null, 2))
                            .setChannelIdMessage(Message.obtain(null, 3)).setHandlerCode(99).build()
                            .setAddListenerMessage(Message.obtain(null, 0)).setRemoveListenerMessage(Message.obtain(null, 1));
                    break;
                case 1:
                    ((RadioChannelsFragment) fragment).setOnChannelClickedMessage(Message.obtain(null, 0)).setHandlerCode(100).build();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return FRAGMENT_TABS.length;
        }
    }

    private ViewPagerEx viewPager;

    private RadioGroup tabGroup;

    private ImageView coverImage;

    private AppBarLayout appBarLayout;

    private CollapsingToolbarLayout collapsingToolbar;

    private Cursor channelCursor;

    private AudioManager audioManager;
    /**
     * Looks up the audio manager lazily, on first use, and caches it for later volume key presses.
     */
    private AudioManager getAudioManager() {
        if (audioManager == null)
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        return audioManager;
    }

    /**
     * Call this method when you changed data on a fragment. This will help update subtitle to the toolbar.
     *
     * @see ChannelsFragment
     */
    private void updateTitle() {
        // Returns early if called before onCreate has found the views or set the action bar.
        if (collapsingToolbar == null || viewPager == null) return;
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;

        // Only the channels page can show a back arrow and a subtitle; on any other page showBack
        // stays false and the plain title is restored.
        boolean showBack = false;
        CharSequence subTitle = null;
        switch (viewPager.getCurrentItem()) {
            case 0:
                FragmentManager fm = getSupportFragmentManager();
                // Without fragments, only the back button is hidden and the title stays as it is
                if (fm == null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    return;
                }
                List<Fragment> fragments = fm.getFragments();
                if (fragments == null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    return;
                }

                // Only the first channels fragment decides
                for (Fragment fragment : fragments)
                    if (fragment instanceof ChannelsFragment) {
                        // The back arrow shows when the channels fragment has child back-stack
                        // entries. The subtitle then comes from the value stored by message 2.
                        FragmentManager childFm = fragment.getChildFragmentManager();
                        showBack = childFm != null && childFm.getBackStackEntryCount() > 0;
                        if (showBack)
                            subTitle = getIntent().getCharSequenceExtra(EXTRA_SUB_TITLE);
                        break;
                    }
                break;
        }

        // An empty or missing subtitle falls back to the activity title even while the back arrow
        // is shown.
        if (showBack && !TextUtils.isEmpty(subTitle)) collapsingToolbar.setTitle(subTitle);
        else collapsingToolbar.setTitle(getTitle());
        actionBar.setDisplayHomeAsUpEnabled(showBack);
    }

    /**
     * Request code 101 routes the dialog's button messages to fragmentMessenger through
     * getMessenger.
     */
    private void showRateDialog() {

        new BaseFragment(101, this).setMessage(R.string.text__rate_this_app)
                .setPositiveButton(R.string.rate).setNegativeButton(android.R.string.cancel)
                .setNeutralButton(R.string.later).show(getSupportFragmentManager());
    }

    /**
     * If no app can handle the view intent, the error is only logged and nothing is shown to the
     * user.
     */
    private void openStorePage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.internetradio.Mali")));
        } catch (ActivityNotFoundException e) {
            Log.e("RUY_28DCAB52_5", e.getMessage(), e);
        }
    }

    /**
     * Sends a message to show interstitial Ad.
     *
     * @param context a context
     */
    public static void sendShowInterstitialAd(@NonNull Context context) {
        Broadcasts.sendInternalBroadcast(context, new Intent(ACTION_SHOW_INTERSTITIAL_AD));
    }

    /**
     * The receiving activity reacts to this broadcast by showing a "channel not available" dialog.
     */
    public static void sendChannelDownReport(@NonNull Context context, CharSequence channelDisplayName) {
        Broadcasts.sendInternalBroadcast(context, new Intent(ACTION_REPORT_RADIO_CHANNEL_DOWN).putExtra(EXTRA_RADIO_CHANNEL_DISPLAY_NAME, channelDisplayName));
    }

    /**
     * Takes ownership of the new cursor and closes the previous one first, so only one is held at
     * a time. Null clears the cover.
     */
    private synchronized void updateCoverImage(@Nullable Cursor channelCursor) {
        if (this.channelCursor != null) this.channelCursor.close();
        this.channelCursor = channelCursor;

        Uri image = null;
        // Reads only the first row's local image path. No row, or an empty path, results in a null
        // bitmap, which blanks the cover view.
        if (channelCursor != null && channelCursor.moveToFirst()) {
            String path = channelCursor.getString(channelCursor.getColumnIndex("local_image_file"));
            if (!TextUtils.isEmpty(path)) image = Uri.fromFile(new File(path));
        }

        coverImage.setImageBitmap(image != null ? AudioVisualizationCoverView.createCoverBitmap(getContext(), image) : null);
    }

    @Override
    public Messenger getMessenger(@NonNull BaseFragment baseFragment) {
        // Request codes 99 and 100 belong to the tab fragments and 101 to the rate dialog; all
        // three send their messages to fragmentMessenger.
        switch (baseFragment.getRequestCode()) {
            case 99:
            case 100:
            case 101:
                return fragmentMessenger;
        }
        return super.getMessenger(baseFragment);
    }

    /**
     * Fresh id from the generator, so this loader does not clash with other loaders using the same
     * manager.
     */
    private final int loaderId = IdGenerator.nextId();

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection filters on channel_id equal to the id stored in the intent. With no stored
        // id it uses -1, and the cover is whatever that query returns.
        if (id == loaderId) {
            Uri uri = ProviderUris.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelsTable.class);
            return new CursorLoader(getContext(), uri, null,
                    Strings.joinWithSpaces("channel_id", '=', getIntent().getLongExtra(EXTRA_RADIO_CHANNEL_ID, -1)),
                    null, null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Other loader ids are ignored, so only this activity's channel loader drives the cover
        // image.
        if (loader.getId() == loaderId) updateCoverImage(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the held cursor is closed and the cover cleared.
        if (loader.getId() == loaderId) updateCoverImage(null);
    }

    @Override
    protected void onBroadcastReceived(BroadcastReceiver receiver, Intent intent, String action, Uri data) {
        super.onBroadcastReceived(receiver, intent, action, data);

        // Both actions are listed in getIntentFilter; any other action is left to the base class.
        if (ACTION_SHOW_INTERSTITIAL_AD.equals(action)) {
            showInterstitialAd();
        } else if (ACTION_REPORT_RADIO_CHANNEL_DOWN.equals(action))
            new BaseFragment().setMessage(R.string.msg__channel_not_available)
                    .setPositiveButton(android.R.string.ok).show(getSupportFragmentManager());
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return Broadcasts.createIntentFilter(null, ACTION_SHOW_INTERSTITIAL_AD, ACTION_REPORT_RADIO_CHANNEL_DOWN);
    }

    @Override
    public void onBackPressed() {
        // From the favorites tab, back returns to the channels tab instead of leaving; only on tab
        // 0 does normal back handling run.
        switch (viewPager.getCurrentItem()) {
            case 0:
                super.onBackPressed();
                break;
            default:
                viewPager.setCurrentItem(0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getDelegate().setContentView(R.layout.activity__main);
        super.onCreate(savedInstanceState);

        // Registers the daily channel update on every creation of the activity.
        CommonReceiver.scheduleDailyUpdate(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        appBarLayout = (AppBarLayout) ViewFinder.find(this, R.id.appbar_layout);
        collapsingToolbar = (CollapsingToolbarLayout) ViewFinder.find(this, R.id.toolbar_layout);
        final ImageView audioVisualization = (ImageView) ViewFinder.find(this, R.id.image__audio_visualization);
        coverImage = (ImageView) ViewFinder.find(this, R.id.image__audio_visualization_cover);
        final Toolbar toolbar = (Toolbar) ViewFinder.find(this, R.id.toolbar);
        viewPager = (ViewPagerEx) ViewFinder.find(this, R.id.pager);
        tabGroup = (RadioGroup) ViewFinder.find(this, R.id.radio_group__tabs);

        ViewUtils.styleToolbar(this, toolbar);
        setSupportActionBar(toolbar);

        // The expanded title is transparent, so the title text shows only once the toolbar
        // collapses.
        collapsingToolbar.setCollapsedTitleTextColor(Colors.getColor(this, R.color.action_bar__text));
        collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);

        viewPager.setAdapter(pagerAdapter = new FragmentsPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabGroup.setOnCheckedChangeListener(tabCheckedListener);
        findViewById(R.id.radio_button__channels).setOnClickListener(channelsClickListener);

        // Out-of-range tab values are ignored; with two tabs only 0 and 1 move the pager.
        if (getIntent().hasExtra(EXTRA_SHOW_TAB)) {
            int tab = getIntent().getIntExtra(EXTRA_SHOW_TAB, 0);
            if (tab >= 0 && tab < pagerAdapter.getCount())
                viewPager.setCurrentItem(tab);
        }

        // The visualization image and the toolbar background change are both deferred by 1000 ms
        // after creation.
        audioVisualization.postDelayed(new Runnable() {
            @Override
            public void run() {
                audioVisualization.setImageResource(R.drawable.audio_visualization);
            }
        }, 1000);
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    toolbar.setBackground(null);
                else
                    toolbar.setBackgroundDrawable(null);
            }
        }, 1000);

        // Both services use this activity as their ServiceConnection, and onServiceConnected tells
        // them apart by class name.
        for (Class<?> clazz : new Class<?>[]{
                RadioChannelsUpdaterService.class,
                RadioChannelPlayerService.class})
            bindService(new Intent(this, clazz), this, BIND_AUTO_CREATE);

        // The count is incremented before it is read. The 4th start always asks for a rating; the
        // 10th asks again only if the user has not accepted to rate.
        AppPreferences.incrementStartCount(this);
        switch (AppPreferences.getStartCount(this)) {
            case 4:
                showRateDialog();
                break;
            case 10:
                if (!AppPreferences.isAcceptedToRateApp(this))
                    showRateDialog();
                break;
        }// switch

        AppPreferences.onAppStarted(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity__main, menu);
        // Refresh is enabled only while the updater is idle. updaterCallback invalidates the menu
        // on each state change, so this line runs again.
        menu.findItem(R.id.action__refresh_database).setEnabled(updaterState == BaseWakeLockService.STATE_IDLE);

        return true;
    }

    /**
     * Attached to and removed from the channels fragment's child manager through messages 0 and 1
     * of request code 99.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            updateTitle();
        }
    };

    /**
     * Keeps the radio tabs, title and analytics screen in step with swipes.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
            super.onPageSelected(position);
            updateTitle();

            // The checked listener is detached while the radio button is set in code, so this
            // change does not call setCurrentItem again.
            tabGroup.setOnCheckedChangeListener(null);
            switch (position) {
                case 0:
                    tabGroup.check(R.id.radio_button__channels);
                    AnalyticsUtils.trackScreen(getContext(), "Radio Channels");
                    break;
                case 1:
                    tabGroup.check(R.id.radio_button__favorites);
                    AnalyticsUtils.trackScreen(getContext(), "Favorite Radio Channels");
                    break;
            }// switch
            tabGroup.setOnCheckedChangeListener(tabCheckedListener);
            // Posted so it runs after the check change has been handled. The channels button gets
            // its click handler only while page 0 is showing.
            tabGroup.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.radio_button__channels).setOnClickListener(position == 0 ? channelsClickListener : null);
                }
            });
        }// onPageSelected()
    };

    @Override
    protected void onDestroy() {
        // Both callbacks are unregistered and the references cleared before unbinding (unbinding
        // does not call onServiceDisconnected), and one unbindService call covers both bindings
        // because they share this connection.
        if (updaterBinder != null || playerBinder != null) {
            for (Class<?> clazz : new Class<?>[]{RadioChannelsUpdaterService.class, RadioChannelPlayerService.class})
                onServiceDisconnected(new ComponentName(this, clazz));
            try {
                unbindService(this);
            } catch (Throwable t) {
                Log.e("RUY_28DCAB52_5", t.getMessage(), t);
            }
        }

        AppPreferences.onAppStarted(this);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are always consumed and adjust the music stream without sound or vibration;
        // every other key goes to the base class.
        boolean result = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }// switch
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action__share:
                try {
                    // The share text is the localized "for Android" label, a colon, then the store
                    // page address.
                    String msg = String.format(
                            "%s: %s",
                            getString(R.string.ptext__s_for_android, getString(R.string.app_name)),
                            "https://play.google.com/store/apps/details?id=com.internetradio.Mali");
                    startActivity(new Intent(Intent.ACTION_SEND)
                            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, msg));
                } catch (ActivityNotFoundException e) {
                    Log.e("RUY_28DCAB52_5", e.getMessage(), e);
                }
                break;

            case R.id.action__rate_us:
                openStorePage();
                break;

            case R.id.action__refresh_database:
                // Starts an all-regions update allowed on any network. The menu item is disabled
                // again once the updater reports a non-idle state.
                RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(this).setUpdateOnAllAvailableNetworks(true).start();
                break;

            case R.id.action__contact_email:
                new EmailIntentBuilder(getContext())
                        .addRecipients(getString(R.string.s__support_email))
                        .start();
                break;

            case android.R.id.home:
                onBackPressed();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }// switch

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Event logging is paused or resumed only when the resource flag enables it and the
        // platform is API 15 or later; onResume applies the same check.
        if (getResources().getBoolean(R.bool.facebook_sdk__enabled) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getResources().getBoolean(R.bool.facebook_sdk__enabled) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            AppEventsLogger.activateApp(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        String className = name.getClassName();

        // The same IWakeLockService interface covers both services; each binder is kept in its own
        // field with its own callback.
        if (RadioChannelsUpdaterService.class.getName().equals(className)) {
            updaterBinder = IWakeLockService.Stub.asInterface(service);
            try {
                updaterBinder.registerCallback(updaterCallback);
            } catch (RemoteException e) {
                Log.e("RUY_28DCAB52_5", e.getMessage(), e);
                ToastsService.showLongToastInService(this, R.string.msg__unknown_error_try_again);
                // If the callback cannot be registered the activity shows an error toast and
                // closes, since it would get no state updates.
                finish();
            }// try-catch

        } else if (RadioChannelPlayerService.class.getName().equals(className)) {
            playerBinder = IWakeLockService.Stub.asInterface(service);
            try {
                playerBinder.registerCallback(playerCallback);
            } catch (RemoteException e) {
                Log.e("RUY_28DCAB52_5", e.getMessage(), e);
                ToastsService.showLongToastInService(this, R.string.msg__unknown_error_try_again);
                finish();
            }// try-catch
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The null checks make a second call harmless, so onDestroy can call this before the
        // system does.
        String className = name.getClassName();
        if (RadioChannelsUpdaterService.class.getName().equals(className)) {
            if (updaterBinder != null) {
                try {
                    updaterBinder.unregisterCallback(updaterCallback);
                } catch (RemoteException e) {
                    Log.e("RUY_28DCAB52_5", e.getMessage(), e);
                }// try-catch
                updaterBinder = null;
            }// if

        } else if (RadioChannelPlayerService.class.getName().equals(className))
            if (playerBinder != null) {
                try {
                    playerBinder.unregisterCallback(playerCallback);
                } catch (RemoteException e) {
                    Log.e("RUY_28DCAB52_5", e.getMessage(), e);
                }// try-catch
                playerBinder = null;
            }// if
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Forwards memory trim levels only to fragments that are BaseTabFragment instances.
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null)
                for (Fragment fragment : fragments)
                    if (fragment instanceof BaseTabFragment)
                        ((BaseTabFragment) fragment).onTrimMemory(level);
        }// if
    }

    /**
     * Last state reported by the updater; it drives the refresh menu item.
     */
    private int updaterState = BaseWakeLockService.STATE_IDLE;

    /**
     * Last state reported by the player. handleChannelId uses it to restart playback of the same
     * channel when idle.
     */
    private int playerState = BaseWakeLockService.STATE_IDLE;

    /**
     * Non-null only between a successful connect and a disconnect; onDestroy unbinds only if
     * either binder is set.
     */
    private IWakeLockService updaterBinder;

    private IWakeLockService playerBinder;

    private FragmentsPagerAdapter pagerAdapter;

    /**
     * Moves the pager when the user picks a radio tab, then sets the channels click handler after
     * the change settles.
     */
    private RadioGroup.OnCheckedChangeListener tabCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(@NonNull RadioGroup group, final int checkedId) {
            switch (checkedId) {
                case R.id.radio_button__channels:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.radio_button__favorites:
                    viewPager.setCurrentItem(1);
                    break;
            }// switch
            group.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.radio_button__channels).setOnClickListener(checkedId == R.id.radio_button__channels ? channelsClickListener : null);
                }
            });
        }// onCheckedChanged()
    };

    /**
     * RadioGroup sends no checked-change event when an already checked button is clicked again.
     * This handler covers that case by sending a back-button click to the channels list.
     */
    private final View.OnClickListener channelsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (tabGroup.getCheckedRadioButtonId()) {
                case R.id.radio_button__channels:
                    RadioChannelsFragment.sendBackButtonClick(getContext());
                    break;
            }// switch
        }// onClick()
    };

    /**
     * Called by the updater service; state is stored first, then the menu is rebuilt on the UI
     * thread.
     */
    private final IWakeLockServiceCallback updaterCallback = new IWakeLockServiceCallback.Stub() {

        @Override
        public void onStateChanged(int state) {
            updaterState = state;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.supportInvalidateOptionsMenu();
                }// run()
            });
        }

        @Override
        public void onMessage(Message message) {
        }// onMessage()
    };

    /**
     * Called by the player service; it may run off the UI thread, so UI and loader work is posted
     * with runOnUiThread.
     */
    private final IWakeLockServiceCallback playerCallback = new IWakeLockServiceCallback.Stub() {

        // Display name of the current channel, set on busy state or message 0 and cleared on idle.
        private CharSequence channelName;

        @Override
        public void onStateChanged(int state) throws RemoteException {
            // Updates arriving while the activity is finishing are dropped.
            if (isFinishing()) return;
            playerState = state;

            // The channel id comes from the service's saved bundle; a missing bundle or key yields
            // -1, which leaves the stored id and cover alone.
            Bundle savedState = playerBinder.getBundleValue("PLAYER_STATE");
            long channelId = savedState != null ? savedState.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1) : -1;

            // Example: the stored id is 5 and the player reports 7. Then 7 is stored and the
            // loader restarts, so the cover switches to channel 7.
            if (channelId != -1 && channelId != getIntent().getLongExtra(EXTRA_RADIO_CHANNEL_ID, -1)) {
                getIntent().putExtra(EXTRA_RADIO_CHANNEL_ID, channelId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.getSupportLoaderManager().restartLoader(loaderId, null, MainActivity.this);
                    }
                });
            }

            switch (state) {
                // The player fragment is added once, when playback becomes busy.
                case BaseWakeLockService.STATE_BUSY:
                    channelName = savedState != null ? savedState.getCharSequence(RadioChannelPlayerService.EXTRA_CHANNEL_DISPLAY_NAME) : null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                RadioChannelFragment fragment = (RadioChannelFragment) MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment__player);
                                // An existing player fragment is kept as is, so repeated busy
                                // states do not replace it.
                                if (fragment != null) return;
                                fragment = new RadioChannelFragment();
                                MainActivity.this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment__player, fragment).commit();
                            } catch (Throwable t) {
                                Log.e("RUY_28DCAB52_5", t.getMessage(), t);
                            }// try-catch
                        }// run()
                    });
                    break;

                case BaseWakeLockService.STATE_IDLE:
                    channelName = null;
                    break;
            }// switch
        }// onStateChanged()

        @Override
        public void onMessage(Message message) {
            // Message 0 updates the channel name while playing.
            switch (message.what) {
                case 0:
                    channelName = message.getData().getCharSequence(RadioChannelPlayerService.EXTRA_CHANNEL_DISPLAY_NAME);
                    break;
            }// switch
        }// onMessage()
    };

    /**
     * Receives messages from both tabs and the rate dialog, matched by the request codes returned
     * in getMessenger.
     */
    private final Messenger fragmentMessenger = new Messenger(new MessageHandler() {
        // An id of -1 means the message carried no channel and is ignored.
        private void handleChannelId(long channelId) {
            if (channelId != -1) {
                long listeningId = getIntent().getLongExtra(EXTRA_RADIO_CHANNEL_ID, -1);
                // A new id is stored and the loader restarted to refresh the cover.
                if (channelId != listeningId) {
                    getIntent().putExtra(EXTRA_RADIO_CHANNEL_ID, channelId);
                    MainActivity.this.getSupportLoaderManager().restartLoader(loaderId, null, MainActivity.this);
                }// if

                // Example: stored id 5 with the player busy, and 5 is picked again: nothing
                // starts. The same pick while idle starts playback. Picking 7 stores 7 and starts
                // it.
                if (channelId != listeningId || playerState == BaseWakeLockService.STATE_IDLE)
                    RadioChannelPlayerService.PlayerServiceLauncher.forPlay(MainActivity.this.getContext(), channelId).start();
            }// if
        }// handleChannelId()

        @Override
        public void onFragmentMessage(@NonNull BaseFragment fragment, int requestCode, Message msg) {
            super.onFragmentMessage(fragment, requestCode, msg);

            // Request codes 99 and 100 come from the tab fragments built in getItem, and 101 from
            // the rate dialog.
            switch (requestCode) {
                case 99:
                    FragmentManager fm;
                    try {
                        // Getting the child manager can throw IllegalStateException; that is
                        // logged and the message dropped. A null manager also ends handling.
                        fm = fragment.getChildFragmentManager();
                        if (fm == null) return;
                    } catch (IllegalStateException e) {
                        Log.e("RUY_28DCAB52_5", e.getMessage(), e);
                        break;
                    }

                    // Message 2 stores the subtitle in the intent for updateTitle to read; message
                    // 3 passes the picked channel id on.
                    switch (msg.what) {
                        case 0:
                            fm.addOnBackStackChangedListener(backStackListener);
                            break;
                        case 1:
                            fm.removeOnBackStackChangedListener(backStackListener);
                            break;
                        case 2:
                            getIntent().putExtra(EXTRA_SUB_TITLE, msg.getData().getCharSequence(ChannelsFragment.EXTRA_SUB_TITLE));
                            updateTitle();
                            break;
                        case 3:
                            handleChannelId(msg.getData().getLong(ChannelsFragment.EXTRA_CHANNEL_ID, -1));
                            break;
                    }
                    break;// fragment-request-code 99

                // The favorites tab only reports channel clicks, and they go through the same id
                // handling as the channels tab.
                case 100:
                    switch (msg.what) {
                        case 0:
                            handleChannelId(msg.getData().getLong(RadioChannelsFragment.EXTRA_CHANNEL_ID, -1));
                            break;
                    }
                    break;// fragment-request-code 100

                // Only message -3 is handled. It records that the user accepted to rate, which
                // stops the tenth-start prompt, then opens the store page.
                case 101:
                    switch (msg.what) {
                        case -3:
                            AppPreferences.setAcceptedToRateApp(MainActivity.this.getContext(), true);
                            openStorePage();
                            break;
                    }// switch
                    break;// cases-request-code 101
            }// switch - request code
        }// onFragmentMessage()
    });
}
