/*
 * Exercises the library's wake-lock services, its command receiver, dialog fragments, pickers and
 * recycler fragment through Robolectric shadows. The service tests build each intent with
 * WakeLockIntentBuilder and attach a broadcast PendingIntent whose action is "post." plus a name.
 * They count a step as done once that action shows up among the broadcasts the shadow application
 * has recorded. Tests that depend on background work create a Host first and assert the result of
 * its runUntil. The UI tests drain the main looper with idle() before reading dialogs, and they
 * locate views with find.
 */
package bratania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.Host;
import app.activities.MainActivity;
import app.radio.ChannelsFragment;
import app.radio.RadioChannelsFragment;
import app.radio.RadioRegionsFragment;
import app.radio.TimePickerFragment;
import app.utils.AppPreferences;

import bratania.android.fad7.ActivityPicker;
import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.BaseFragment;
import bratania.android.fad7.FragmentCallbacks;
import bratania.android.fad7.MessageHandler;
import bratania.android.fad7.PackagePickerActivity;
import bratania.android.fad7.fragments.RecyclerFragment;

import bratania.android.wls.AmateurClipboardService;
import bratania.android.wls.BaseWakeLockService.WakeLockIntentBuilder;
import bratania.android.wls.CommandReceiver;
import bratania.android.wls.IntentExecutorService;
import bratania.android.wls.NotifService;
import bratania.android.wls.ToastsService;

import com.internetradio.Mali.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubs.server.RadioServer;

/** The library's services, receiver and activities, each doing what its intent asks. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every PendingIntent here has request code 0 and FLAG_UPDATE_CURRENT. They stay distinct only
     * because their actions differ, for example post.toast and post.copy.
     */
    private PendingIntent post(String name) {
        return PendingIntent.getBroadcast(app, 0, new Intent("post." + name), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Looks through every broadcast the shadow application has recorded so far for the action
     * post.<name>.
     */
    private boolean posted(String name) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> ("post." + name).equals(i.getAction()));
    }

    /**
     * The fourth constructor argument is passed as null. Exactly one post PendingIntent is
     * attached, named after post.
     */
    private WakeLockIntentBuilder builder(Class<? extends Service> service, String action, String post) {
        WakeLockIntentBuilder b = new WakeLockIntentBuilder(app, service, action, null);
        b.addPostPendingIntents(post(post));
        return b;
    }

    private static boolean toasted(Context context, int resId) {
        // getTextOfLatestToast gives null when no toast has been shown, and equals then returns
        // false.
        return context.getString(resId).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void servicesDoWhatTheirIntentsAsk() {
        Host host = new Host();
        ToastsService.ToastIntentBuilder toast = new ToastsService.ToastIntentBuilder(app).setMessage(R.string.msg__updating_channels);
        // LENGTH_LONG is set here so that the assertion on the latest toast's duration after the
        // wait can tell it apart from the default.
        toast.setDuration(Toast.LENGTH_LONG).addPostPendingIntents(post("toast"));
        toast.start();
        assertTrue(host.runUntil(() -> toasted(app, R.string.msg__updating_channels) && posted("toast"), 5000));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification.Builder(app).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Bamako Tone FM").build();
        WakeLockIntentBuilder notify = builder(NotifService.class, NotifService.ACTION_NOTIFY, "notify");
        // The Notification is carried as an extra of the service intent, and the tag is added by
        // startWith.
        notify.getIntent().putExtra(NotifService.EXTRA_NOTIFICATION, n);
        startWith(notify, NotifService.EXTRA_TAG, "player");
        // The notification is looked up by tag "player" and id 0. The assertNull that follows
        // shows it was not also posted without a tag.
        assertTrue(host.runUntil(() -> shadowOf(nm).getNotification("player", 0) != null && posted("notify"), 5000));
        assertNull(shadowOf(nm).getNotification(0));
        // The cancel carries the same tag, which is what lets it remove the notification posted
        // above.
        startWith(builder(NotifService.class, NotifService.ACTION_CANCEL, "cancel"), NotifService.EXTRA_TAG, "player");
        assertTrue(host.runUntil(() -> shadowOf(nm).getNotification("player", 0) == null && posted("cancel"), 5000));

        startWith(builder(AmateurClipboardService.class, AmateurClipboardService.ACTION_COPY_TO_CLIPBOARD, "copy"),
                AmateurClipboardService.EXTRA_TEXT, "http://api.example/streams/tone-440.wav");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The wait is only on the post broadcast, and the clipboard is read afterwards. The copy
        // therefore has to be done before the service sends its post intent.
        assertTrue(host.runUntil(() -> posted("copy"), 5000));
        ClipData clip = clipboard.getPrimaryClip();
        assertEquals("http://api.example/streams/tone-440.wav", clip.getItemAt(0).getText().toString());

        // One target is run for each IntentType. The SERVICE target is itself a toast intent, so
        // its toast shows that the service really started.
        execute(IntentExecutorService.IntentType.ACTIVITY, new Intent(app, MainActivity.class), "activity");
        execute(IntentExecutorService.IntentType.BROADCAST, new Intent("target.broadcast"), "broadcast");
        execute(IntentExecutorService.IntentType.SERVICE,
                new ToastsService.ToastIntentBuilder(app).setMessage(R.string.msg__channel_not_available).build(), "service");
        assertTrue(host.runUntil(() -> posted("activity") && posted("broadcast") && posted("service")
                && toasted(app, R.string.msg__channel_not_available), 5000));
        // The activity was started from the application context, and the asserted
        // FLAG_ACTIVITY_NEW_TASK is the flag such a start needs.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "target.broadcast".equals(i.getAction())));
    }

    private void startWith(WakeLockIntentBuilder b, String key, String value) {
        // Exactly one string extra is added before the intent is started.
        b.getIntent().putExtra(key, value);
        b.start();
    }

    private void execute(IntentExecutorService.IntentType type, Intent target, String post) {
        WakeLockIntentBuilder b = builder(IntentExecutorService.class, IntentExecutorService.ACTION_EXECUTE_INTENT, post);
        // The target intent and its IntentType ride as extras of the executor's intent.
        b.getIntent().putExtra(IntentExecutorService.EXTRA_TARGET_INTENT, target).putExtra(IntentExecutorService.EXTRA_INTENT_TYPE, type);
        b.start();
    }

    @Test
    public void commandReceiverRunsScheduledCommand() {
        Host host = new Host();
        // The WAKE_LOCK permission is granted up front because the receiver's path ends with a
        // wake lock being held.
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        PendingIntent command = new ToastsService.ToastIntentBuilder(app).setMessage(R.string.msg__updating_channels)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        long at = System.currentTimeMillis() + 60000;
        // The alarm is set for one minute ahead. The 10000 argument is passed through unchanged.
        CommandReceiver.scheduleCommand(app, command, "daily-update", at, 10000);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at, alarm.triggerAtTime);
        // No toast has appeared yet, so scheduling alone has not run the command.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The saved intent of the alarm's PendingIntent is delivered to the receiver by hand,
        // standing in for the moment the alarm fires.
        new CommandReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(host.runUntil(() -> toasted(app, R.string.msg__updating_channels), 5000));
    }

    private static void idle() {
        // Runs every task queued on the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the tree that is of that class and, if text is given, shows it. */
    private static <V extends View> V find(View view, Class<V> type, String text) {
        // When text is not null, the view is cast to TextView, so type must be a TextView kind.
        // Children are searched in order and the first match wins.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    private static AlertDialog dialog() {
        // idle() runs first so that a dialog shown by posted work already exists. The result is
        // the most recently shown dialog.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The rate dialog of the 4th start, each button's message, the time picker's value, Back on a child back stack. */
    @Test
    public void fragmentDialogsReachTheHostAndBackPopsChildFirst() throws Exception {
        RadioServer.start();
        new Host();
        // The start count is raised three times before setup(), so the rate dialog is already
        // showing when dialog() is first called.
        for (int i = 0; i < 3; i++) AppPreferences.incrementStartCount(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog rate = dialog();
        assertEquals(app.getString(R.string.text__rate_this_app), ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.later), rate.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The positive button both stores acceptance and starts an ACTION_VIEW activity. The two
        // assertions below check each effect.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AppPreferences.isAcceptedToRateApp(app));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        List<String> got = new ArrayList<>();
        // Each message that reaches the handler is recorded as "requestCode what value0".
        Messenger messenger = new Messenger(new MessageHandler() {
            @Override
            public void onFragmentMessage(BaseFragment fragment, int requestCode, Message msg) {
                got.add(requestCode + " " + msg.what + " " + fragment.getValue(0));
            }
        });
        // The lambda returns the same messenger for every fragment, so all dialogs report into the
        // same list.
        FragmentCallbacks<BaseFragment> callbacks = fragment -> messenger;
        // The expected list shows positive arriving as what -3, negative as -1 and neutral as -2,
        // each with value 0 and request code 7.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            new BaseFragment(7, callbacks).setMessage(R.string.text__rate_this_app).setPositiveButton(R.string.rate)
                    .setNegativeButton(android.R.string.cancel).setNeutralButton(R.string.later).show(activity.getSupportFragmentManager());
            // Each dialog is clicked and drained before the next one is shown, so messages arrive
            // in button order.
            dialog().getButton(button).performClick();
            idle();
        }
        TimePickerFragment timePicker = new TimePickerFragment().setHandlerCode(8).build();
        timePicker.setCallbacks(callbacks);
        timePicker.show(activity.getSupportFragmentManager());
        AlertDialog pickerDialog = dialog();
        TimePicker picker = find(pickerDialog.getWindow().getDecorView(), TimePicker.class, null);
        // The picker is set to 21:05 before confirming. Value 0 of the resulting message, with
        // request code 8, is today's local time at 21:05:00.000 in milliseconds, which the
        // Calendar below builds.
        picker.setHour(21);
        picker.setMinute(5);
        pickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 21);
        at.set(Calendar.MINUTE, 5);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(Arrays.asList("7 -3 0", "7 -1 0", "7 -2 0", "8 -3 " + at.getTimeInMillis()), got);

        // a region opened in the channels tab: Back returns to the regions, then leaves
        ChannelsFragment channels = (ChannelsFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChannelsFragment).findFirst().get();
        // A what-0 message carrying region id 2 and the name Kayes is sent from the fragment in
        // the channels container. Afterwards the container holds a RadioChannelsFragment.
        Message regionClick = Message.obtain(null, 0);
        regionClick.getData().putLong(RadioRegionsFragment.EXTRA_REGION_ID, 2);
        regionClick.getData().putCharSequence(RadioRegionsFragment.EXTRA_REGION_NAME, "Kayes");
        ((BaseFragment) channels.getChildFragmentManager().findFragmentById(R.id.fragment__channels__container)).sendMessage(regionClick);
        idle();
        assertTrue(channels.getChildFragmentManager().findFragmentById(R.id.fragment__channels__container) instanceof RadioChannelsFragment);
        // The first Back pops the child back stack of ChannelsFragment and leaves the activity
        // running. Only the second Back finishes it.
        activity.onBackPressed();
        assertTrue(channels.getChildFragmentManager().findFragmentById(R.id.fragment__channels__container) instanceof RadioRegionsFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickersReturnWhatWasPicked() throws Exception {
        Intent target = new Intent(Intent.ACTION_SEND).setType("text/plain");
        Intent call = new ActivityWithFragments.IntentBuilder(app, ActivityPicker.class).build()
                .putExtra(Intent.EXTRA_INTENT, target).putExtra(Intent.EXTRA_TITLE, "Share with");
        ActivityPicker activityPicker = Robolectric.buildActivity(ActivityPicker.class, call).setup().get();
        // The picker's forwarding is posted to the looper, so 600 ms of looper time are run before
        // the started-for-result intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ShadowActivity.IntentForResult forwarded = shadowOf(activityPicker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, forwarded.intent.getAction());
        assertEquals("Share with", forwarded.intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
        // filterEquals compares action, type, data, class and categories, not extras.
        assertTrue(target.filterEquals(forwarded.intent.getParcelableExtra(Intent.EXTRA_INTENT)));
        Intent picked = new Intent(target).setClassName("org.example.player", "org.example.player.Share");
        // The result is fed back as if the system chooser answered. The picker finishes with
        // RESULT_OK and the picked component.
        shadowOf(activityPicker).receiveResult(forwarded.intent, Activity.RESULT_OK, picked);
        assertTrue(activityPicker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activityPicker).getResultCode());
        assertEquals(picked.getComponent(), shadowOf(activityPicker).getResultIntent().getComponent());

        // a launchable app (addResolveInfoForIntent needs a newer Guava than the class path has)
        ComponentName main = new ComponentName("org.example.player", "org.example.player.Main");
        // A labelled activity with a MAIN/LAUNCHER filter is registered so that the package
        // picker's list has a row titled Example Player.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = "Example Player";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        PackagePickerActivity packagePicker = Robolectric.buildActivity(PackagePickerActivity.class,
                new ActivityWithFragments.IntentBuilder(app, PackagePickerActivity.class).build()).setup().get();
        RecyclerView list = null;
        // The list is filled off the main thread, so the dialog is searched again every 20 ms, up
        // to 100 times, until it has an adapter with items.
        for (int i = 0; i < 100 && (list == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            list = find(dialog().getWindow().getDecorView(), RecyclerView.class, null);
        }
        // The RecyclerView creates its item views only during layout. Without measure and layout,
        // find could not reach the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Clicking the row ends the picker with the chosen package name in EXTRA_PACKAGE_NAME.
        find(list, TextView.class, "Example Player").performClick();
        assertTrue(packagePicker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(packagePicker).getResultCode());
        assertEquals("org.example.player", shadowOf(packagePicker).getResultIntent().getStringExtra(Intent.EXTRA_PACKAGE_NAME));
    }

    /** A recycler fragment in a layout: the progress bar until items are inserted, its view made anew after the back stack. */
    @Test
    public void recyclerFragmentShowsItsItemsAndComesBack() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerFragment fragment = new RecyclerFragment();
        // commitNow attaches the fragment at once, so getView() is not null below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        List<String> items = new ArrayList<>();
        // The adapter reads the shared items list. Adding to items and then notifying is therefore
        // the only change the fragment sees.
        fragment.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(items.get(position));
            }

            public int getItemCount() {
                return items.size();
            }
        });
        // The progress bar is visible while getItemCount is 0. One notifyItemInserted after adding
        // a row hides it.
        ProgressBar progress = find(fragment.getView(), ProgressBar.class, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        items.add("Example Player");
        find(fragment.getView(), RecyclerView.class, null).getAdapter().notifyItemInserted(0);
        assertEquals(View.GONE, progress.getVisibility());

        // commit() is asynchronous, so idle() applies the replacement before Back pops it and the
        // fragment's view is created again.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        idle();
        activity.onBackPressed();
        assertNotNull(fragment.getView());
        assertTrue(fragment.getView().isShown());
    }
}
