/*
 * Stand-in for the TV SDK's global hooks (a billing and sign-in service, not rebuilt here). It
 * only keeps what it was given.
 */
package com.tordedex.tv.sdk;

import android.content.Intent;

public final class TVSDKGlobe {
    public static volatile Intent lastIntent;
    public static volatile boolean controlMode;

    public static void onNewIntent(Intent intent) {
        lastIntent = intent;
    }

    public static void setControlMode(boolean value) {
        controlMode = value;
    }
}
