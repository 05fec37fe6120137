/*
 * Counts won or lost games in its own preferences file and shows a rate dialog on every third one.
 * The answer decides whether counting goes on. Rate now and No thanks both set a flag that stops
 * all later prompts. Later only closes the dialog, and the count was already set back to zero
 * before the dialog opened.
 */
package com.qualafen.game2048plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app at every third won or lost game, until the user rates it or
 * declines.
 */
public class AppRater {
    private static final String PREFS = "apprater";
    private static final int GAMES_UNTIL_PROMPT = 3;

    public static void maybeShow(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        // The stored count is the games since the last prompt. The first and second calls store 1
        // and 2; the third computes 3 and goes on to the prompt.
        int count = prefs.getInt("games", 0) + 1;
        if (count < GAMES_UNTIL_PROMPT) {
            prefs.edit().putInt("games", count).apply();
            return;
        }
        // Later starts the count over, so the prompt comes again after three more games.
        prefs.edit().putInt("games", 0).apply();

        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                        // The flag is set before the store page opens, so coming back to the app
                        // never brings the prompt again.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                    }
                })
                .show();
    }
}
