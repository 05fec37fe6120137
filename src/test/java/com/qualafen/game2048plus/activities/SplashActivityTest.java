/*
 * Robolectric tests of the home screen. They cover the first-launch data reset, the mode and size
 * pickers, the start and continue buttons, back-to-exit, the theme dialog, and the rank button's
 * sign-in and leaderboard submission. All tests share the default SharedPreferences and the two
 * game files. Each launch builds a fresh activity and idles the main looper, so a second launch
 * within a test reads whatever the earlier one left. The tap helper waits out the button debounce,
 * pick drives a spinner's list dialog, and records builds stats for one game.
 */
package com.qualafen.game2048plus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.qualafen.game2048plus.R;
import com.qualafen.game2048plus.gamelogic.Game;
import com.qualafen.game2048plus.gamelogic.GameData;
import com.qualafen.game2048plus.gamelogic.GameFileIo;
import com.qualafen.game2048plus.gamelogic.Positions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preference store the activity uses, read here for keys such as
     * lastGameMode, lastGameGrid and curTheme.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final File currentGame = new File(app.getFilesDir(), app.getString(R.string.file_current_game));
    private final File stats = new File(app.getFilesDir(), app.getString(R.string.file_game_stats));

    private ActivityController<SplashActivity> launch() {
        // setup() runs create, start and resume. Idling afterwards lets any posted work, such as
        // the first-launch reset, finish before assertions.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Start and continue ignore taps within 500 ms of the last one, on any home screen. */
    private static void tap(Activity activity, int id) throws InterruptedException {
        // Sleeping 501 ms, just past the 500 ms window, makes every tap count, even right after a
        // launch or another tap.
        Thread.sleep(501);
        activity.findViewById(id).performClick();
    }

    private static void pick(Activity activity, int spinnerId, int position) {
        activity.findViewById(spinnerId).performClick();
        // Clicking the spinner opens a list in an AlertDialog, and clickOnItem picks a row by its
        // position.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
    }

    private static GameData records(int modeId, Game game) {
        GameData data = new GameData();
        // This stores records for one finished position under the given mode id, to seed the stats
        // file.
        data.updateGameRecords(modeId, game);
        return data;
    }

    @Test
    public void firstLaunchClearsOldDataOnce() throws Exception {
        GameFileIo.save(Positions.game(1, 4, 2), currentGame);
        GameFileIo.save(records(1, Positions.game(1, 4, 64)), stats);
        // The first launch deletes the saved game and resets the stored records, so the highest
        // tile reads 0.
        launch();
        assertFalse(currentGame.exists());
        assertEquals(0, ((GameData) GameFileIo.load(stats)).getHighestTile(1, 4));

        GameFileIo.save(Positions.game(1, 4, 2), currentGame);
        // The reset runs only once: the second launch keeps the file. The rank test skips the
        // reset by storing isNeedResetData as false before launching.
        launch();
        assertTrue(currentGame.exists());
    }

    @Test
    public void picksAreSavedChangeTheTipsAndStartThatGame() throws Exception {
        SplashActivity activity = launch().get();
        // Positions are not ids: row 3 of the mode list stores mode 5, and row 3 of the size list
        // stores 6.
        pick(activity, R.id.gamemodes_spinner, 3);
        pick(activity, R.id.fieldsize_spinner, 3);
        assertEquals(5, prefs.getInt("lastGameMode", 0));
        assertEquals(6, prefs.getInt("lastGameGrid", 0));
        // The tips line joins the mode's title and description with ": ".
        assertEquals(app.getString(R.string.mode_title_corner) + ": " + app.getString(R.string.mode_desc_corner),
                ((TextView) activity.findViewById(R.id.tips)).getText().toString());

        tap(activity, R.id.start_btn);
        assertEquals(GameActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Game game = (Game) GameFileIo.load(currentGame);
        assertEquals(5, game.getGameModeId());
        assertEquals(6, game.getGrid().getNumCols());
        // Six filled cells match the two starting tiles plus the four corner blocks that mode 5
        // places in the game tests.
        assertEquals(6, game.getGrid().getFilledLocations().size());

        // The picks are shown again on the next launch.
        activity = launch().get();
        // The relaunched spinner shows the stored mode's name as its text.
        assertEquals(app.getString(R.string.mode_corner),
                ((TextView) activity.findViewById(R.id.gamemodes_spinner)).getText().toString());
    }

    @Test
    public void continueShowsOnlyWithASavedGameAndResumesIt() throws Exception {
        ActivityController<SplashActivity> controller = launch();
        View continueButton = controller.get().findViewById(R.id.continue_btn);
        // After launch there is no saved game, since the first-launch reset also deletes it, so
        // continue is hidden.
        assertEquals(View.GONE, continueButton.getVisibility());

        Game saved = Positions.game(10, 5, 8, 8);
        saved.act(3);
        GameFileIo.save(saved, currentGame);
        // Visibility is checked again on resume, so a game saved while paused makes the button
        // appear.
        controller.pause().resume();
        assertEquals(View.VISIBLE, continueButton.getVisibility());

        tap(controller.get(), R.id.continue_btn);
        assertEquals(GameActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // The file still holds score 16, from the two 8s merged by act(3), so continue resumed the
        // saved game rather than writing a new one.
        assertEquals(16, ((Game) GameFileIo.load(currentGame)).getScore());
    }

    @Test
    public void backTwiceEndsTheAppOnceDoesNot() {
        SplashActivity activity = launch().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press leaves the activity open and the process alive.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        // The second press both finishes the activity and kills the process, which ShadowProcess
        // records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void themeDialogChangesAndKeepsTheTheme() {
        SplashActivity activity = launch().get();
        activity.findViewById(R.id.theme_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog marks the current theme with a visible flag; theme 1 is marked before
        // anything is clicked.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.theme_1Flag).getVisibility());
        dialog.findViewById(R.id.theme_2Btn).performClick();
        // Picking a theme stores it at once, before OK is pressed.
        assertEquals(2, prefs.getInt("curTheme", 0));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.theme_1Flag).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.theme_2Flag).getVisibility());
        // The test reads custom_background from the Blue style and expects theme 2 to use that
        // color.
        TypedArray blue = new ContextThemeWrapper(app, R.style.Blue_AppTheme_NoActionBar).getTheme()
                .obtainStyledAttributes(new int[] {R.attr.custom_background});
        int blueBackground = blue.getColor(0, 0);
        blue.recycle();
        // The new background is applied while the dialog is still open.
        assertEquals(blueBackground, ((ColorDrawable) activity.findViewById(R.id.mainlayout).getBackground()).getColor());
        dialog.findViewById(R.id.okbtn).performClick();
        assertFalse(dialog.isShowing());

        activity = launch().get();
        // A relaunch reads curTheme and paints the same background.
        assertEquals(blueBackground, ((ColorDrawable) activity.findViewById(R.id.mainlayout).getBackground()).getColor());
    }

    @Test
    public void rankSignsInAndSubmitsStoredAndSavedScores() throws Exception {
        Game arcade = Positions.game(3, 5, 8, 8);
        arcade.act(3);
        GameFileIo.save(records(3, arcade), stats);
        // Storing isNeedResetData as false stops launch from wiping the stats just written.
        prefs.edit().putBoolean("isNeedResetData", false).apply();
        SplashActivity activity = launch().get();
        ShadowActivity home = shadowOf(activity);

        // A failed sign-in leaves the client empty, so rank asks to sign in again.
        for (Intent result : new Intent[] {null,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "player")}) {
            activity.findViewById(R.id.rank_btn).performClick();
            ShadowActivity.IntentForResult signIn = home.getNextStartedActivityForResult();
            assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
            // receiveResult delivers the result to the activity as onActivityResult.
            home.receiveResult(signIn.intent, Activity.RESULT_OK, result);
        }

        // A saved game's score goes to its mode's leaderboard.
        Game classic = Positions.game(1, 4, 16, 16);
        classic.act(3);
        GameFileIo.save(classic, currentGame);
        // The game screen is built and paused over the saved classic game. The test relies on that
        // pause carrying the score of 32, from the merged 16s, into what rank submits.
        Robolectric.buildActivity(GameActivity.class).setup().pause();

        activity.findViewById(R.id.rank_btn).performClick();
        // Once signed in, rank goes straight to the leaderboards instead of asking to sign in.
        Intent leaderboards = home.getNextStartedActivityForResult().intent;
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, leaderboards.getAction());
        assertEquals(16, leaderboards.getLongExtra(app.getString(R.string.leaderboard_arcade_mode), 0));
        // Each mode's score sits in a long extra keyed by that mode's leaderboard id string: 16
        // for arcade, from the stored records, and 32 for classic, from the saved game.
        assertEquals(32, leaderboards.getLongExtra(app.getString(R.string.leaderboard_classic_mode), 0));
    }
}
