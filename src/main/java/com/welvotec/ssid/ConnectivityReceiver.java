/*
 * Reports whether the device has a network by asking the system connectivity service through the
 * application singleton, so the application must already be created when this is called.
 */
package com.welvotec.ssid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver {

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppController.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // A null active network counts as offline, and so does a network that is neither connected
        // nor connecting.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
