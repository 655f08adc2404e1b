package com.raltalix.networkrefresher;

import android.app.Application;

/**
 * Keeps the application's context for the parts that are called without one, such as
 * ConnectivityReceiver.isConnected().
 */
public class NetworkRefresherApplication extends Application {
    private static NetworkRefresherApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static NetworkRefresherApplication getInstance() {
        return instance;
    }
}
