/*
 * Reacts to connectivity changes for the current game session, which it looks up through the
 * application on every broadcast. With no session it does nothing. A loss goes to whatever
 * callback the session holds at that moment. A return triggers a fresh connect only while the
 * lobby is showing and is otherwise ignored here.
 */
package com.alnorel.wordfindlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Connectivity receiver the lobby and the game screen register for CONNECTIVITY_ACTION. Losing
 * the network is reported to the session's current callback; getting it back while the lobby is
 * visible connects the lobby again.
 */
public class NetworkStateChanged extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered on registering only repeats the current state.
        if (isInitialStickyBroadcast())
            return;
        GameController controller = ((GameApplication) context.getApplicationContext()).getSession();
        if (controller == null)
            return;

        // The extra defaults to false, so a broadcast without it counts as connected.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            GameController.GameCallback callback = controller.getCallback();
            if (callback != null)
                callback.onConnectionError(context.getString(R.string.connectionCouldntEstablished));
        } else if (controller.lobbyVisible) {
            // The lobby's callback is the current one, so the player count reaches it.
            controller.connect(((GameApplication) context.getApplicationContext()).getPlayerProfile());
        }
    }
}
