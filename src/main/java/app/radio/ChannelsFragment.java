package app.radio;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.utils.AppPreferences;

import com.internetradio.Mali.R;

import bratania.android.fad7.FragmentCallbacks;
import bratania.android.fad7.MessageHandler;

import java.util.List;

/**
 * The channels tab: shows the regions, and a clicked region's channels on the child back stack.
 */
public class ChannelsFragment extends BaseFragment implements FragmentCallbacks<bratania.android.fad7.BaseFragment> {

    private static final String CLASS_NAME = ChannelsFragment.class.getName();

    /**
     * The region name (CharSequence) in the data of the subtitle message.
     */
    public static final String EXTRA_SUB_TITLE = CLASS_NAME + ".SUB_TITLE";

    /**
     * The channel id (long) in the data of the channel-id message.
     */
    public static final String EXTRA_CHANNEL_ID = CLASS_NAME + ".CHANNEL_ID";

    private static final String EXTRA_SUBTITLE_MESSAGE = CLASS_NAME + ".SUBTITLE_MESSAGE";

    private static final String EXTRA_CHANNEL_ID_MESSAGE = CLASS_NAME + ".CHANNEL_ID_MESSAGE";

    private static final String EXTRA_ADD_LISTENER_MESSAGE = CLASS_NAME + ".ADD_LISTENER_MESSAGE";

    private static final String EXTRA_REMOVE_LISTENER_MESSAGE = CLASS_NAME + ".REMOVE_LISTENER_MESSAGE";

    /**
     * Receives the messages of the child fragments: 0 is a region click, 1 a channel click.
     */
    private final Messenger messenger = new Messenger(new MessageHandler() {
        @Override
        public void onFragmentMessage(bratania.android.fad7.BaseFragment fragment, int requestCode, Message msg) {
            super.onFragmentMessage(fragment, requestCode, msg);

            // Messages with any other what are ignored.
            switch (msg.what) {
                case 0:
                    // A missing region id gives -1, which is stored and opened as is.
                    onRegionClicked(msg.getData().getLong(RadioRegionsFragment.EXTRA_REGION_ID, -1L),
                            msg.getData().getCharSequence(RadioRegionsFragment.EXTRA_REGION_NAME));
                    break;
                case 1:
                    // The id is copied under this class's own key, so the host reads
                    // EXTRA_CHANNEL_ID of this class, not the child's.
                    final Bundle data = new Bundle();
                    data.putLong(EXTRA_CHANNEL_ID, msg.getData().getLong(RadioChannelsFragment.EXTRA_CHANNEL_ID, -1L));
                    sendMessageArgument(EXTRA_CHANNEL_ID_MESSAGE, data);
                    break;
            }
        }
    });

    private void onRegionClicked(long regionId, CharSequence regionName) {
        // Stored before the channels are shown, whatever the region id.
        AppPreferences.setLastWorkingRadioRegionId(getContext(), regionId);

        final RadioChannelsFragment fragment = new RadioChannelsFragment().setRegionId(regionId);
        fragment.setRegionName(regionName).setOnChannelClickedMessage(Message.obtain(null, 1));
        // The child gets this tab's position, or -1 when this fragment has none.
        fragment.getArguments().putInt(EXTRA_POSITION, getArguments().getInt(EXTRA_POSITION, -1));
        // On the back stack, so Back in ActivityWithFragments pops to the regions list instead of
        // leaving.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment__channels__container, fragment)
                .addToBackStack(null)
                .commit();

        // Sent right after commit(), which runs later, so the subtitle may arrive before the
        // channels are shown.
        final Bundle data = new Bundle();
        data.putCharSequence(EXTRA_SUB_TITLE, regionName);
        sendMessageArgument(EXTRA_SUBTITLE_MESSAGE, data);
    }

    /**
     * Sends a copy of the message stored under {@code key}, if there is one, with {@code data}.
     */
    private void sendMessageArgument(String key, Bundle data) {
        // A copy of the stored message, so setData() leaves the argument intact for the next send.
        // Null data keeps the stored message's own data.
        final Message msg = getMessageArgument(key);
        if (msg != null) {
            if (data != null) msg.setData(data);
            sendMessage(msg);
        }
    }

    /**
     * Sets the message sent with {@link #EXTRA_SUB_TITLE} when a region is opened.
     *
     * @return this object.
     */
    public ChannelsFragment setSubtitleMessage(Message msg) {
        // Kept in the arguments, so the message survives re-creation of the fragment.
        getArguments().putParcelable(EXTRA_SUBTITLE_MESSAGE, msg);
        return this;
    }

    /**
     * Sets the message sent with {@link #EXTRA_CHANNEL_ID} when a channel is clicked.
     *
     * @return this object.
     */
    public ChannelsFragment setChannelIdMessage(Message msg) {
        getArguments().putParcelable(EXTRA_CHANNEL_ID_MESSAGE, msg);
        return this;
    }

    /**
     * Sets the message sent once the child fragment manager exists.
     *
     * @return this object.
     */
    public ChannelsFragment setAddListenerMessage(Message msg) {
        getArguments().putParcelable(EXTRA_ADD_LISTENER_MESSAGE, msg);
        return this;
    }

    /**
     * Sets the message sent when this fragment is destroyed.
     *
     * @return this object.
     */
    public ChannelsFragment setRemoveListenerMessage(Message msg) {
        getArguments().putParcelable(EXTRA_REMOVE_LISTENER_MESSAGE, msg);
        return this;
    }

    /**
     * Typed for the setters' chain.
     */
    @Override
    public ChannelsFragment setHandlerCode(int code) {
        return super.setHandlerCode(code);
    }

    /**
     * Typed for the setters' chain.
     */
    @Override
    public ChannelsFragment build() {
        return super.build();
    }

    @Override
    public Messenger getMessenger(bratania.android.fad7.BaseFragment fragment) {
        return messenger;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored child fragment manager already holds its fragments.
        if (savedInstanceState == null)
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment__channels__container, new RadioRegionsFragment().setOnRegionClickMessage(Message.obtain(null, 0)))
                    .commit();

        // Sent on every creation, including re-creation, after the child fragment manager exists.
        sendMessageArgument(EXTRA_ADD_LISTENER_MESSAGE, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment__channels, container, false);
    }

    @Override
    public void onDestroy() {
        // Sent before super.onDestroy(), while the parent fragment or activity can still be
        // reached.
        sendMessageArgument(EXTRA_REMOVE_LISTENER_MESSAGE, null);

        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        // The list may be null or hold null entries; instanceof skips the nulls.
        final List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null)
            for (Fragment fragment : fragments)
                if (fragment instanceof BaseTabFragment)
                    ((BaseTabFragment) fragment).onTrimMemory(level);
    }

}
