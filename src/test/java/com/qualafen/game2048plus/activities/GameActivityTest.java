/*
 * Drives GameActivity on Robolectric as a player would. Each test saves a prepared game to the
 * current-game file, stores its mode and width in the preferences, and builds the screen. It then
 * swipes through the gesture callbacks, clicks buttons and answers dialogs. After each step the
 * main looper is moved forward so animations and delayed work finish. Results are read from the
 * tile views on screen and from the game file the screen saves, and grids are compared as
 * row-by-row value arrays.
 */
package com.qualafen.game2048plus.activities;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualafen.game2048plus.R;
import com.qualafen.game2048plus.gamelogic.Game;
import com.qualafen.game2048plus.gamelogic.GameData;
import com.qualafen.game2048plus.gamelogic.GameFileIo;
import com.qualafen.game2048plus.gamelogic.Positions;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game screen driven through its views, listeners and public methods. Directions: 0 up,
 * 1 right, 2 down, 3 left.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** 3 x 3: a left swipe merges the 32s (score 64) and loses, whichever tile comes next. */
    private static final int[] LOSING = { 8, 16, 8, 16, 8, 16, 32, 32, 128 };
    /**
     * Indexed by direction, so DIRECTIONS[d] is the word the attack text uses for direction d.
     */
    private static final int[] DIRECTIONS = { R.string.up, R.string.right, R.string.down,
            R.string.left };

    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    private void start(Game game) throws Exception {
        // Saved where the screen loads its current game from, so the screen opens on this position
        // and not on a new game.
        GameFileIo.save(game, file(R.string.file_current_game));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("lastGameMode", game.getGameModeId())
                .putInt("lastGameGrid", game.getGrid().getNumCols()).commit();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // Runs the work already posted to the main looper, so the first drawing is done before the
        // test reads any view.
        idle(0);
    }

    @After
    public void stop() {
        // Takes the screen through the end of its lifecycle after each test, so the next test
        // builds a fresh one.
        controller.pause().stop().destroy();
    }

    private static File file(int name) {
        Context app = RuntimeEnvironment.getApplication();
        return new File(app.getFilesDir(), app.getString(name));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void swipe(int direction, int length) {
        // Right and down are positive x and y on screen; a length of 100 ends 100 pixels away from
        // the point (300, 300).
        int dx = direction == 1 ? length : direction == 3 ? -length : 0;
        int dy = direction == 2 ? length : direction == 0 ? -length : 0;
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0);
        activity.onDown(down);
        // onScroll receives the distance as the previous point minus the current one, hence -dx
        // and -dy.
        activity.onScroll(down, MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 300 + dx,
                300 + dy, 0), -dx, -dy);
        // 400 ms of looper time lets the move animation and whatever follows it finish.
        idle(400);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Clicks get a longer pause, for the dialogs and animations they start.
        idle(800);
    }

    private void powerup(int item) {
        click(R.id.powerup_button);
        // The power-up button opens a list dialog. As the tests below use it, item 0 shuffles, 1
        // removes a tapped tile, 2 removes the low tiles and 3 turns on the genie.
        shadowOf(alert()).clickOnItem(item);
        idle(800);
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ImageView tile(int cell) {
        ViewGroup grid = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.game_fragment))
                .getChildAt(0);
        // Each cell has two child views, so a 4 x 4 grid has 32 children and size is 4.
        int size = (int) Math.sqrt(grid.getChildCount() / 2);
        // Tile ids are row * 100 + column. Cell 5 on a 4 x 4 grid is row 1, column 1, so its id is
        // 101.
        return grid.findViewById(cell / size * 100 + cell % size);
    }

    /** The values on screen row by row, 0 where no tile shows. */
    private int[] shown() {
        int[] values = new int[((ViewGroup) tile(0).getParent()).getChildCount() / 2];
        for (int i = 0; i < values.length; i++) {
            ImageView view = tile(i);
            // A tile counts only if it is visible and not fully transparent; its value comes from
            // the view's tag.
            values[i] = view.getVisibility() == View.VISIBLE && view.getAlpha() > 0
                    ? (Integer) view.getTag() : 0;
        }
        return values;
    }

    private Game saved() throws Exception {
        return (Game) GameFileIo.load(file(R.string.file_current_game));
    }

    private static long count(int[] values, int value) {
        return Arrays.stream(values).filter(v -> v == value).count();
    }

    private static int[] tiles(int[] values) {
        return Arrays.stream(values).filter(v -> v != 0).sorted().toArray();
    }

    /** How many different faces the shown tiles have; the face is the top drawable. */
    private int faces() {
        Set<Drawable> faces = new HashSet<>();
        int[] shown = shown();
        for (int i = 0; i < shown.length; i++) {
            Drawable image = tile(i).getDrawable();
            if (shown[i] != 0) {
                // For a tile showing a transition, the face is the transition's second layer, the
                // one it ends on; otherwise the face is the background.
                faces.add(image instanceof TransitionDrawable
                        ? ((TransitionDrawable) image).getDrawable(1) : tile(i).getBackground());
            }
        }
        return faces.size();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Tries at most 80 rounds, each sleeping 100 ms of real time and moving the looper on by
        // 200 ms. It fails if the condition still does not hold after that.
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(200);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean lost() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The lose dialog is recognised by its loseView; any other latest dialog does not count.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.loseView) != null;
    }

    @Test
    public void swipeMovesMergesScoresAndSaves() throws Exception {
        Game game = Positions.game(1, 4, 2, 2);
        start(game);
        swipe(3, 50); // shorter than the sensitivity
        swipe(0, 100); // nothing can move up: no turn, no new tile
        // Neither swipe changed the board, so the screen still shows only the two starting 2s.
        assertArrayEquals(Positions.values(game), shown());

        swipe(3, 100);
        // Left merges the two 2s into a 4 at cell 0, scoring 4.
        assertArrayEquals(Positions.values(Positions.game(1, 4, 4)), Positions.values(saved()));
        assertEquals(4, saved().getScore());
        assertEquals("4", text(R.id.score_textview));
        assertEquals(4, shown()[0]);
        assertEquals(2, tiles(shown()).length); // the merged 4 and a new tile

        // Down moves the first column to the bottom, which empties cell 0 and fills cell 12, the
        // bottom-left corner.
        swipe(2, 100);
        assertEquals(0, Positions.values(saved())[0]);
        assertTrue(Positions.values(saved())[12] != 0);
    }

    @Test
    public void undoGoesBackUntilNoUndoIsLeft() throws Exception {
        Game game = Positions.game(1, 4, 2, 2);
        start(game);
        // A game starts with 3 undos and each swipe-and-undo spends one, so the shown count goes
        // 2, 1, then blank at 0.
        for (int undos = 2; undos >= 0; undos--) {
            swipe(3, 100);
            click(R.id.undo_button);
            assertArrayEquals(Positions.values(game), shown());
            assertEquals("0", text(R.id.score_textview));
            assertEquals(undos == 0 ? "" : "" + undos, text(R.id.undos_textview));
        }
        // With no undo left the button is disabled, so the next undo click leaves the merged 4 in
        // place.
        assertFalse(activity.findViewById(R.id.undo_button).isEnabled());
        swipe(3, 100);
        click(R.id.undo_button);
        assertEquals(4, shown()[0]);
    }

    @Test
    public void powerupsShuffleRemoveATileAndTheLowTilesUntilNoneIsLeft() throws Exception {
        int[] values = new int[15];
        for (int i = 0; i < values.length; i++) {
            // 2 << i gives 2, 4, 8 up to 32768: one tile in each of 15 cells and one empty cell.
            values[i] = 2 << i;
        }
        Game game = Positions.game(1, 4, values);
        start(game);
        powerup(0);
        int[] shuffled = shown();
        // The 15 tiles and the empty cell are 16 different values, so the shuffle gives back the
        // same order only once in 16 factorial.
        assertFalse(Arrays.equals(Positions.values(game), shuffled)); // 1 in 16! to fail
        assertArrayEquals(tiles(Positions.values(game)), tiles(shuffled));
        assertEquals("2", text(R.id.powerups_textview));

        powerup(1);
        // The 8 is looked up in the shuffled order, because the shuffle moved it.
        int eight = Arrays.stream(shuffled).boxed().toList().indexOf(8);
        // A touch down on the tile picks it for removal.
        tile(eight).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(400);
        assertEquals(0, shown()[eight]);
        assertEquals("1", text(R.id.powerups_textview));

        powerup(2);
        // Sorted, the first three tiles are 2, 4 and 8. The 8 went with the tile removal and the 2
        // and 4 with the low-tile power-up, leaving 12 tiles.
        int[] rest = Arrays.copyOfRange(tiles(Positions.values(game)), 3, 15); // no 2, 4 or 8
        assertArrayEquals(rest, tiles(shown()));
        // Pausing the screen saves the game, so the file now holds the same 12 tiles.
        controller.pause().resume();
        assertArrayEquals(rest, tiles(Positions.values(saved())));
        // All three starting power-ups are spent, so the button is off, and a click shows the
        // no-power-ups dialog.
        assertFalse(activity.findViewById(R.id.powerup_button).isEnabled());

        click(R.id.powerup_button);
        assertEquals(activity.getString(R.string.no_powerups_short), shadowOf(alert()).getTitle());
    }

    @Test
    public void genieAsksBeforeALosingMoveAndEitherAnswerTurnsItOff() throws Exception {
        Game game = Positions.game(1, 3, LOSING);
        start(game);
        powerup(3);
        // With the genie on, a losing swipe first asks for confirmation, and the board stays
        // unchanged while the question shows.
        swipe(3, 100);
        assertEquals(activity.getString(R.string.are_you_sure), shadowOf(alert()).getTitle());
        assertArrayEquals(Positions.values(game), shown());
        // Declining keeps the board as it was and still turns the genie off.
        alert().getButton(BUTTON_NEGATIVE).performClick();
        idle(0);
        controller.pause().resume();
        assertFalse(saved().getGenieEnabled());
        assertArrayEquals(Positions.values(game), Positions.values(saved()));

        powerup(3);
        swipe(3, 100);
        // Confirming makes the move: the 32s merge into 64 at cell 6, the 128 slides to cell 7,
        // and the game is lost.
        alert().getButton(BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(saved().getGenieEnabled());
        assertEquals(64, saved().getScore());
        assertArrayEquals(new int[] { 64, 128 },
                Arrays.copyOfRange(Positions.values(saved()), 6, 8));
        assertTrue(lost());
    }

    @Test
    public void restartGoesBackToTheOriginalGameKeepingTheBest() throws Exception {
        Game game = Positions.game(1, 4, 2, 2);
        start(game);
        swipe(3, 100);
        // Restart goes back to the original game: the board and a score of 0 return, while the
        // best score of 4 stays.
        click(R.id.restart_button);
        assertArrayEquals(Positions.values(game), shown());
        assertEquals("0", text(R.id.score_textview));
        assertEquals("4", text(R.id.high_score_textview));
    }

    @Test
    public void losingShowsTheScoreAndKeepsTheRecords() throws Exception {
        start(Positions.game(1, 3, LOSING));
        swipe(3, 100);
        assertTrue(lost());
        Context app = RuntimeEnvironment.getApplication();
        // The lose dialog lists the new high score 64 and the new highest tile 128, the same
        // values found in the stats file for mode 1 at width 3.
        assertEquals(app.getString(R.string.new_high_score) + 64 + "\n" + app.getString(R.string.new_high_tile) + 128,
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.winIcon)).getText().toString());
        GameData stats = (GameData) GameFileIo.load(file(R.string.file_game_stats));
        assertEquals(64, stats.getHighScore(1, 3));
        assertEquals(128, stats.getHighestTile(1, 3));
    }

    @Test
    public void aNew2048ShowsTheWinDialogOnce() throws Exception {
        // The two 1024s side by side merge into 2048 on the first left swipe.
        start(Positions.game(1, 4, 1024, 1024));
        swipe(3, 100);
        Dialog win = ShadowDialog.getLatestDialog();
        assertNotNull(win.findViewById(R.id.winView));
        assertTrue(win.isShowing());
        win.findViewById(R.id.win_continue_button).performClick();
        swipe(1, 100);
        // The next swipe shows no new dialog: the latest one is still the closed win dialog.
        assertSame(win, ShadowDialog.getLatestDialog());
        assertFalse(win.isShowing());
    }

    @Test
    public void iceBlocksMovesInItsDirection() throws Exception {
        // A 3 x 3 grid with a single 2 in the centre, cell 4, so a swipe in any direction would
        // move it.
        Game game = Positions.game(1, 3, 0, 0, 0, 0, 2);
        start(game);
        activity.triggerIceAttack();
        int iced = -1;
        // The frozen direction is random, so it is found by matching the attack text for each
        // direction with 5 turns left.
        for (int d = 0; d < 4; d++) {
            if (text(R.id.active_attacks_textview).equals(activity.getString(
                    R.string.ice_attack_active, activity.getString(DIRECTIONS[d]), 5))) {
                iced = d;
            }
        }
        assertTrue(iced >= 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.active_attacks_textview)
                .getVisibility());
        // A swipe in the frozen direction leaves the board unchanged and adds no tile.
        swipe(iced, 100);
        assertArrayEquals(Positions.values(game), shown());
        // The other way the 2 in the middle reaches the wall (a new tile may take the middle).
        swipe((iced + 2) % 4, 100);
        // The opposite swipe sends the 2 to the far wall. Frozen up sends it down to cell 7,
        // frozen right to cell 3, frozen down to cell 1 and frozen left to cell 5.
        assertEquals(2, shown()[new int[] { 7, 3, 1, 5 }[iced]]);
    }

    /** 6 x 6, a tile at the start of each row: swiping right and left in turn always moves. */
    private static Game rows() {
        int[] values = new int[36];
        for (int row = 0; row < 6; row++) {
            // 2 << row % 2 is 2 << (row % 2), so the rows start with 2, 4, 2, 4, 2, 4.
            values[row * 6] = 2 << row % 2;
        }
        return Positions.game(1, 6, values);
    }

    @Test
    public void xTileStaysForTheAttacksTurnsThenTheQueuedAttackStarts() throws Exception {
        start(rows());
        activity.triggerXTileAttack();
        activity.triggerGhostAttack(); // queued behind the X tile attack
        assertEquals(1, count(shown(), -2));
        assertEquals(activity.getString(R.string.x_attack_active, 5),
                text(R.id.active_attacks_textview));
        for (int move = 1; move <= 5; move++) {
            // Odd moves go right and even moves go left. The X tile stays through moves 1 to 4 and
            // is gone after the fifth, when the queued ghost attack starts with its own 5 turns.
            swipe(move % 2 == 1 ? 1 : 3, 100);
            assertEquals(move < 5 ? 1 : 0, count(shown(), -2));
        }
        assertEquals(activity.getString(R.string.ghost_attack_active, 5),
                text(R.id.active_attacks_textview));
    }

    @Test
    public void ghostAttackHidesTheTilesUntilItEnds() throws Exception {
        start(rows());
        activity.triggerGhostAttack();
        idle(400);
        for (int move = 1; move <= 5; move++) {
            // While the tiles are hidden, every tile shows the same face whatever its value.
            assertEquals(1, faces());
            swipe(move % 2 == 1 ? 1 : 3, 100);
        }
        // After the fifth move, the number of faces again matches the number of different values.
        assertEquals(Arrays.stream(shown()).filter(v -> v != 0).distinct().count(), faces());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.active_attacks_textview)
                .getVisibility());
    }

    @Test
    public void restartEndsTheGhostAttackAndDropsTheQueuedOne() throws Exception {
        start(rows());
        activity.triggerGhostAttack();
        activity.triggerXTileAttack(); // queued behind the ghost attack
        click(R.id.restart_button);
        // Restart ended the ghost attack, so the original 2s and 4s show two faces again, and the
        // queued X tile attack never places its tile.
        assertEquals(2, faces());
        swipe(1, 100);
        assertEquals(0, count(shown(), -2));
        assertEquals("", text(R.id.active_attacks_textview));
    }

    /** 6 x 6, one tile in the middle: up, right, down and left each move, whatever tiles come. */
    @Test
    public void ghostAttackBlocksNoDirection() throws Exception {
        int[] values = new int[36];
        // Cell 14 is row 2, column 2, away from every wall.
        values[14] = 2;
        start(Positions.game(1, 6, values));
        activity.triggerGhostAttack();
        for (int d = 0; d < 4; d++) {
            swipe(d, 100);
            // The ghost attack starts at 5 turns and every swipe moves a tile, so after swipe d
            // the text shows 4 - d.
            assertEquals(activity.getString(R.string.ghost_attack_active, 4 - d),
                    text(R.id.active_attacks_textview));
        }
    }

    @Test
    public void clockCountsDownAndSpeedAddsATileEverySecondAfterARestartToo() throws Exception {
        // Mode 7 sets both the survival flag and the speed flag: a clock, plus a new tile every
        // second.
        start(Positions.game(7, 4, 2));
        for (int round = 0; round < 2; round++) { // started by onStart, then by the restart
            // Waits until the clock has left 15 and a second tile has come, both after about one
            // second.
            waitFor(() -> !text(R.id.time_left_textview).equals("15")
                    && tiles(shown()).length > 1);
            assertEquals("14", text(R.id.time_left_textview));
            assertEquals(2, tiles(shown()).length);
            click(R.id.restart_button);
            // The restart puts back the full clock and the single starting tile, and the second
            // round checks that the timers run again.
            assertEquals("15", text(R.id.time_left_textview));
            assertEquals(1, tiles(shown()).length);
        }
    }

    @Test
    public void theGameIsLostWhenTheClockOrTheRoomRunsOut() throws Exception {
        Game survival = Positions.game(6, 4, 2);
        // A one-second limit makes the clock run out almost at once.
        survival.setTimeLimit(1);
        start(survival);
        waitFor(GameActivityTest::lost);
        assertEquals("0", text(R.id.time_left_textview));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        controller.pause().stop().destroy();

        // Mode 9 on a 3 x 3 grid with eight tiles and no equal neighbours. The speed tile fills
        // the last cell, and neither a 2 nor a 4 there matches the 16 above it or the 128 beside
        // it, so the game is lost with no empty cell.
        start(Positions.game(9, 3, 8, 16, 8, 16, 8, 16, 64, 128));
        waitFor(GameActivityTest::lost);
        assertEquals(0, count(shown(), 0));
    }

    @Test
    public void themeDialogStoresAndAppliesTheChosenTheme() throws Exception {
        start(Positions.game(1, 4, 2));
        click(R.id.themeBtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.theme_2Btn).performClick();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("curTheme", 1));
        // Reads the blue theme's primary colour, to compare it with the toolbar's background.
        int blue = new ContextThemeWrapper(activity, R.style.Blue_AppTheme_NoActionBar)
                .obtainStyledAttributes(new int[] { R.attr.custom_colorPrimary }).getColor(0, 0);
        assertEquals(blue, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground())
                .getColor());
    }
}
