/*
 * Base for screens that share the default preferences and one count of started screens for the
 * whole process. onStart raises the count and onStop lowers it. Checking the count after a
 * screen's onStop then tells whether another screen of the app took over or the user left the app.
 */
package com.qualafen.game2048plus.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The home and game screens' base: the shared preferences, and the count of the app's started
 * screens that tells whether the user is still in the app when a screen stops.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Screens of the app between onStart and onStop.
     */
    private static int startedScreens = 0;

    /**
     * Set once an interstitial was shown, and kept while the user stays in the app.
     */
    protected static boolean adShown = false;

    /**
     * The default preferences, which SettingsActivity writes. Set before the subclasses read it.
     */
    protected SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it is already set for anything that runs during that
        // call.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startedScreens++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        startedScreens--;
    }

    /**
     * Whether another screen of the app is still started, so the user has not left the app.
     */
    protected boolean isAnyScreenStarted() {
        // When one screen opens another, Android starts the new screen before it stops the old
        // one. So in the old screen's onStop the count is still 1, not 0.
        return startedScreens > 0;
    }
}
