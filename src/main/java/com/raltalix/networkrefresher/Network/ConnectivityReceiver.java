/*
 * Reports whether a network is connected or connecting, using the application context kept
 * globally.
 */
package com.raltalix.networkrefresher.Network;

import com.raltalix.networkrefresher.NetworkRefresherApplication;

public class ConnectivityReceiver {

    public static boolean isConnected() {
        return NetWork.isConnected(NetworkRefresherApplication.getInstance());
    }
}
