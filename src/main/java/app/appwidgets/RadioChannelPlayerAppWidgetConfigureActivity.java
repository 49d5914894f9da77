/*
 * Hosts a channel list for one widget. The list's click message comes back through the messenger,
 * and the chosen id is saved under the widget id taken from the launching intent. The updater
 * service is then started for that widget, and the activity finishes with that id as its result.
 */
package app.appwidgets;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import app.activities.BaseActivity;
import app.radio.RadioChannelsFragment;
import app.services.RadioChannelPlayerAppWidgetsUpdaterService;
import app.utils.AppWidgetsSettings;

import bratania.android.fad7.BaseFragment;
import bratania.android.fad7.MessageHandler;

/**
 * Lets the user pick the channel of a new {@link RadioChannelPlayerAppWidgetProvider} widget.
 */
public class RadioChannelPlayerAppWidgetConfigureActivity extends BaseActivity {

    private int appWidgetId;

    /**
     * Receives the channel clicks of the channels fragment.
     */
    private final Messenger messenger = new Messenger(new MessageHandler() {
        @Override
        public void onFragmentMessage(BaseFragment fragment, int requestCode, Message msg) {
            super.onFragmentMessage(fragment, requestCode, msg);

            // Gives -1 when the message carries no channel id, and that -1 is then saved.
            onChannelClicked(msg.getData().getLong(RadioChannelsFragment.EXTRA_CHANNEL_ID, -1L));
        }
    });

    private void onChannelClicked(long channelId) {
        AppWidgetsSettings.setRadioChannelId(this, appWidgetId, channelId);
        RadioChannelPlayerAppWidgetsUpdaterService.UpdaterIntentBuilder.create(this, appWidgetId).start();

        // The widget host keeps the new widget only when the result is RESULT_OK with its id.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }//onChannelClicked()

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // A restored activity already holds the fragment, so it is added only on the first
        // creation.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new RadioChannelsFragment().setOnChannelClickedMessage(Message.obtain(null, 0)))
                    .commit();
    }//onCreate()

    @Override
    public Messenger getMessenger(BaseFragment fragment) {
        return messenger;
    }//getMessenger()

}
