package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.services.RadioChannelPlayerService;
import app.utils.NetworkUtils;

/**
 * Resumes the last playing channel when the network comes back. It is disabled in the manifest;
 * {@link RadioChannelPlayerService} enables it while it plays.
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked so other intents do nothing. A change to no network is ignored;
        // only a network that is available resumes playing.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && NetworkUtils.isNetworkAvailable(context))
            RadioChannelPlayerService.PlayerServiceLauncher.forResume(context).start();
    }//onReceive()

}
