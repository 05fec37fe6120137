/*
 * Robolectric tests that open the settings screen the way the home and game screens do, change
 * preferences through their own listeners, and check that the choices take effect. The first test
 * then saves a game, starts the game screen and checks how swipes, sound and slide speed behave.
 * The second test checks that the reset preference asks first and clears both files only after
 * confirmation. Both tests write their files before opening any screen, so the screens read what
 * the test wrote. openSettings must run before choose, because choose looks up preferences in the
 * fragment it returns.
 */
package com.qualafen.game2048plus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.widget.TextView;

import com.qualafen.game2048plus.R;
import com.qualafen.game2048plus.gamelogic.GameData;
import com.qualafen.game2048plus.gamelogic.GameFileIo;
import com.qualafen.game2048plus.gamelogic.Positions;
import com.qualafen.game2048plus.sound.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both files sit in the app's files directory under names taken from string resources. The
     * tests write and check them directly instead of going through the screens.
     */
    private final File currentGame = new File(app.getFilesDir(), app.getString(R.string.file_current_game));
    private final File stats = new File(app.getFilesDir(), app.getString(R.string.file_game_stats));

    /** The settings screen as the home and game screens open it. */
    private PreferenceFragment openSettings() {
        // With EXTRA_SHOW_FRAGMENT and EXTRA_NO_HEADERS, the PreferenceActivity shows the named
        // fragment directly, without a header list.
        Intent intent = new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GamePreferenceFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Idling the main looper lets the fragment transaction commit. Without it, getFragments
        // could still be empty when index 0 is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** Chooses an entry of a list preference as its dialog does: the change listener, then the value. */
    private static void choose(PreferenceFragment settings, int key, int entry) {
        ListPreference list = (ListPreference) settings.findPreference(settings.getString(key));
        String value = list.getEntryValues()[entry].toString();
        // A listener that returns false leaves the stored value unchanged, as a real dialog would.
        // A preference without a listener would throw here.
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
        // The summary must follow the chosen entry, so the listener is what keeps the summary up
        // to date.
        assertEquals(list.getEntries()[entry], list.getSummary());
    }

    @Test
    public void chosenValuesReachTheGameScreen() throws Exception {
        PreferenceFragment settings = openSettings();
        ListPreference speed = (ListPreference) settings.findPreference(app.getString(R.string.preference_slide_speed));
        // Before anything is chosen, the slide speed summary shows the entry whose value is "125".
        assertEquals(speed.getEntries()[speed.findIndexOfValue("125")], speed.getSummary());
        choose(settings, R.string.preference_swipe_sensitivity, 2);
        choose(settings, R.string.preference_slide_speed, 2);
        // Clicking the audio preference flips it, and the stored boolean then reads false even
        // with true as the fallback.
        settings.getPreferenceScreen().findPreference(app.getString(R.string.preference_audio))
                .performClick(settings.getPreferenceScreen());
        assertFalse(settings.getPreferenceManager().getSharedPreferences()
                .getBoolean(app.getString(R.string.preference_audio), true));

        // The score readings below depend on this saved game: it stays at 0 after a short swipe
        // and reaches 4 after a merge.
        GameFileIo.save(Positions.game(1, 4, 2, 2), currentGame);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The static flag reflects the audio switch turned off on the settings screen.
        assertFalse(SoundManager.enabled);
        TextView score = game.findViewById(R.id.score_textview);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0);
        // 100 px is short of the low sensitivity, 150 px.
        game.onDown(down);
        // The move from x 300 to x 200 covers 100 px to the left. Idling 300 ms lets any slide
        // finish before the score is read, and the score stays "0".
        game.onScroll(down, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 100, 0), 100, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("0", score.getText().toString());
        game.onDown(down);
        // The move from 300 to 140 covers 160 px, which passes the 150 px threshold. The swipe
        // registers and the merge scores 4.
        game.onScroll(down, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 140, 100, 0), 160, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("4", score.getText().toString());
        // The slide speed has no view that shows it: the screen keeps it in a field.
        Field slideSpeed = GameActivity.class.getDeclaredField("slideSpeed");
        slideSpeed.setAccessible(true);
        // getDeclaredField with get(null) only works on a static field. Comparing against 200L
        // needs a boxed Long, so the field is a long; entry 2 gives 200.
        assertEquals(200L, slideSpeed.get(null));
    }

    @Test
    public void resetAsksThenDeletesTheGameAndRecords() throws Exception {
        GameFileIo.save(Positions.game(1, 4, 2), currentGame);
        GameData records = new GameData();
        records.updateGameRecords(1, Positions.game(1, 4, 64));
        // The records file holds a highest tile of 64 under mode 1 and size 4, so reading 0
        // afterwards shows that it was cleared.
        GameFileIo.save(records, stats);
        PreferenceFragment settings = openSettings();
        // The reset preference is looked up by a literal key, not by a string resource.
        settings.findPreference("reset_game").performClick(settings.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The file still exists while the dialog is open, so nothing is deleted before the answer.
        assertTrue(currentGame.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation's work is allowed to run on the main looper before the files are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(currentGame.exists());
        // The records file is rewritten rather than deleted: it still loads, with the highest tile
        // back at 0.
        assertEquals(0, ((GameData) GameFileIo.load(stats)).getHighestTile(1, 4));
    }
}
