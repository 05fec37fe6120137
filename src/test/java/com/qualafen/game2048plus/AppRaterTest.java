/*
 * Drives AppRater from a Robolectric activity in groups of three calls, the number that brings a
 * prompt, and answers each prompt with one button. The tests follow the stored count across
 * groups. Later brings the prompt back after three more calls, while Rate now and No thanks end
 * the prompts for good.
 */
package com.qualafen.game2048plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Three won or lost games; the prompt, if it comes, answered with the button. */
    private AlertDialog threeGames(int button) {
        // Counting the shown dialogs before and after the calls tells whether these three calls
        // added a prompt.
        int shown = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < 3; i++) {
            AppRater.maybeShow(activity);
        }
        if (ShadowDialog.getShownDialogs().size() == shown) {
            return null;
        }
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(button).performClick();
        // Runs the main looper's waiting work, so the click's effects, such as the started
        // activity, are recorded before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return prompt;
    }

    @Test
    public void laterAsksAgainAfterThreeMoreAndRateNowOpensTheStoreOnce() {
        threeGames(DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(activity).getNextStartedActivity());
        threeGames(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent carries the app's package name as its id.
        assertEquals("market://details?id=com.qualafen.game2048plus", store.getDataString());
        // The flag is already set, so three more games bring no prompt.
        assertNull(threeGames(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void noThanksNeverAsksAgain() {
        threeGames(DialogInterface.BUTTON_NEGATIVE);
        assertNull(threeGames(DialogInterface.BUTTON_NEGATIVE));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
