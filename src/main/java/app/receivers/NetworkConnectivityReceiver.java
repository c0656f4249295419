package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.services.RadioChannelPlayerService;

import d.net.Networks;

/**
 * Resumes the last channel when the network comes back. RadioChannelPlayerService enables this receiver while a
 * channel plays, and disables it when it ends with no last channel left to resume.
 */
public final class NetworkConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions, and a connectivity change that leaves no network, are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && Networks.isNetworkAvailable(context)) {
            RadioChannelPlayerService.IntentBuilder.newLastPlayResumer(context).start();
        }
    }
}
