package com.raltalix.networkrefresher;

public class Ad_Global {
    // Set by a Refresh click; cleared again when no network is found to refresh.
    public static boolean checkClick = false;
    // Google's published test interstitial unit.
    public static String AD_Full = "ca-app-pub-3940256099942544/1033173712";
}
