/*
 * Keeps the channel given to setChannel and adds it in brackets to each event it writes to the
 * log, all under one tag.
 */
package com.qualafen.game2048plus;

import android.app.Application;
import android.util.Log;

/**
 * The application: keeps the store channel read from the manifest and logs the screens' events
 * with it.
 */
public class AppApplication extends Application {
    private static final String TAG = "AppApplication";
    private String channel;

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Until setChannel is called, the channel part reads "[null]".
     */
    public void logEvent(String event) {
        Log.i(TAG, event + " [" + channel + "]");
    }
}
