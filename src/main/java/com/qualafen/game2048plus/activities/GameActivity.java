/*
 * Runs one game screen: it turns swipes into board moves, animates the tiles, and keeps the
 * GridLayout of tile ImageViews in step with the Game model. A swipe goes from the gesture
 * detector through onScroll to moveTiles, which changes the model right away and animates the
 * moving views; when the first animator ends, refreshAll rebuilds the changed views, and the
 * turn's bookkeeping, attacks and new tile follow. The animating and gameOver flags are shared by
 * the move, powerup, shuffle and remove-tile paths, and they decide whether input is accepted.
 * Speed and survival modes run Timers on background threads that post their work back with
 * runOnUiThread; onStart starts them and onStop and restartGame cancel them. The game and its
 * statistics are written to files on pause, after each move and on loss, and read back in
 * onCreate, with a fresh game from preferences when the file can't be read.
 */
package com.qualafen.game2048plus.activities;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.qualafen.game2048plus.AppApplication;
import com.qualafen.game2048plus.AppRater;
import com.qualafen.game2048plus.R;
import com.qualafen.game2048plus.sound.SoundManager;
import com.qualafen.game2048plus.gamelogic.Game;
import com.qualafen.game2048plus.gamelogic.GameData;
import com.qualafen.game2048plus.gamelogic.GameFileIo;
import com.qualafen.game2048plus.gamelogic.GameModes;
import com.qualafen.game2048plus.gamelogic.Grid;
import com.qualafen.game2048plus.gamelogic.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivity extends BaseActivity implements
        GestureDetector.OnGestureListener {
    private static final String TAG = GameActivity.class.getSimpleName();

    // Preferences
    private static long slideSpeed = 125;
    /**
     * Minimum drag distance in pixels before onScroll counts a swipe. It and slideSpeed above
     * (animation length in milliseconds) are static, so every instance shares them, and onStart
     * overwrites both from the shared preferences.
     */
    private static long swipeSensitivity = 75;

    // Threshold must be reached before a swipe is recognized as a new movement
    private boolean swipeReady = true;

    /**
     * Pixel size of one grid cell, recomputed by updateCellSize just before each move; moveTiles
     * multiplies the number of cells a tile moved by these to get its translation.
     */
    private static int cellHeight;
    private static int cellWidth;

    /**
     * Holds two ImageViews per cell: an unnamed blank background and a tile view whose id is row *
     * 100 + col. It is null until the first global layout has built it, and several methods return
     * early while it is null.
     */
    private GridLayout gridLayout;
    private GestureDetectorCompat gestureDetector;

    /**
     * Parent of gridLayout, whose width and height set the tile size, so tiles can only be sized
     * after this container has been laid out.
     */
    private FrameLayout gameContainer;
    private Toolbar toolbar;
    /**
     * Receives all touches; its listener normally forwards them to gestureDetector, and
     * remove-tile mode swaps that listener out for a while.
     */
    private View touchContainer;

    /**
     * The live model; moveTiles, the timers, powerups and attacks all change it, and restartGame
     * and loadGame replace it.
     */
    private Game game;
    private GameData gameData;

    // tracks if gridLayout has been created yet
    private boolean gridCreated = false;

    private ImageView undoButton;
    private ImageView powerupButton;

    // disable swipes while animating and when game is complete
    private boolean animating = false;
    /**
     * Set once by onGameLost so the loss dialog and records run one time per game; restartGame
     * clears it, and while it is set moveTiles and the undo and powerup buttons do nothing.
     */
    private boolean gameOver = false;

    // keep track of any active animations so we can cancel them if necessary.
    private ArrayList<ObjectAnimator> animators = new ArrayList();

    /**
     * Queue of attack codes (1 ice, 2 X tile, 3 ghost) that arrived while another attack was
     * running; processPendingAttacks takes them from the front once no attack time is left.
     */
    private ArrayList<Integer> pendingAttacks = new ArrayList<Integer>();

    // simple sparsearray cache
    private SparseArray<Drawable> drawableCache = new SparseArray<Drawable>();

    /**
     * Every running Timer from startSpeedTimer or startSurvivalTimer, so onStop and restartGame
     * can cancel them all; a timer that ends the game removes itself on the UI thread.
     */
    private List<Timer> timers = new ArrayList<Timer>();

    /**
     * Survival countdown in seconds; the timer thread and the UI thread both change it, only
     * through the synchronized addTime and subtractTime.
     */
    private int timeLeft = 15;
    private InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * Set when an interstitial was asked for before it finished loading; the interstitial's
     * onAdLoaded callback shows it and clears the flag.
     */
    private boolean showAdWhenLoaded = false;
    /**
     * Counts powerup uses down to an interstitial: countAdMove shows one on every fifth use and
     * resets to 5.
     */
    private int adMoveCounter = 5;
    /**
     * Counts restart presses down to an interstitial: starting at 2, the second press shows one
     * and resets the count.
     */
    private int restartCounter = 2;
    /**
     * Set by an X tile attack. Cleared when the tile is removed at the end of the attack, or by a
     * restart.
     */
    private boolean xTilePending = false;
    /**
     * True while tiles are drawn with the hidden face after a ghost attack; getTileDrawable and
     * getTileResId check it so new and redrawn tiles stay hidden until revealTiles clears it.
     */
    private boolean ghostActive = false;

    /**
     * Undoes the ghost look by fading every filled tile from the hidden drawable (code -3) to its
     * real face over slideSpeed milliseconds.
     */
    private void revealTiles() {
        // Must be cleared before the loop: getTileDrawable maps every nonzero value to -3 while
        // this is true, so both layers would otherwise be the hidden face.
        ghostActive = false;
        for (Location location : game.getGrid().getFilledLocations()) {
            final int fromValue = game.getGrid().get(location);
            final ImageView view = getTileView(location);
            Drawable[] layers = new Drawable[] {
                    getTileDrawable(-3), getTileDrawable(fromValue)
            };
            TransitionDrawable td = new TransitionDrawable(layers);
            view.setImageDrawable(td);
            td.startTransition((int) slideSpeed);
        }
    }

    /**
     * Speed mode: one second after start and then every second, drops a random tile while the
     * board has an empty cell, and ends the game once it is full.
     */
    private void startSpeedTimer() {
        final Timer timer = new Timer();
        // run a timer every second while the game is still being played
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This check runs on the timer thread; the tile itself is added on the UI thread,
                // where the views it animates live.
                if (!game.getGrid().getEmptyLocations().isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addRandomTile();
                        }
                    });
                } else {
                    // stop the timer
                    timer.cancel();
                    // The timer is cancelled at once on its own thread, so no further tick runs;
                    // the loss and the removal from timers happen on the UI thread, where
                    // onGameLost touches views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onGameLost();
                            timers.remove(timer);
                        }
                    });
                }
            }
        }, 1000, 1000); // delay, interval in ms
        timers.add(timer);
    }

    /**
     * Survival mode: counts timeLeft down one second per tick and ends the game when it reaches
     * zero.
     */
    private void startSurvivalTimer() {
        // Resumes from the time the game stored, or starts at 15 when it holds none; for example a
        // stored 7 resumes at 7 seconds, and 0 restarts at 15.
        timeLeft = game.getTimeLeft() > 0 ? game.getTimeLeft() : 15;
        final Timer timer = new Timer();
        // run a timer every second while the game is still being played
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A game already lost by other means only stops the timer; onGameLost is not
                // called from here in that case.
                if (game.isGameLost()) {
                    timer.cancel();
                } else if (getTimeLeft() != 0) {
                    subtractTime(1);
                } else {
                    // stop the timer
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onGameLost();
                            timers.remove(timer);
                        }
                    });

                }
            }
        }, 1000, 1000); // delay, interval in ms
        // Kept in timers so onStop and restartGame can cancel it; otherwise it would keep ticking
        // after the screen stops.
        timers.add(timer);
        // update well on screen
        updateScoreViews();
    }

    /**
     * Gives the attack text a short 10% grow-and-shrink, 500 ms each way, used when a swipe goes
     * in the frozen ice direction.
     */
    private void pulseAttackText() {
        TextView txt = findViewById(R.id.active_attacks_textview);
        // Skips the pulse while the text view is running a view animation.
        if (txt.getAnimation() != null) {
            return;
        }
        ObjectAnimator s1 = ObjectAnimator.ofFloat(txt, View.SCALE_X, 1.1f);
        ObjectAnimator s2 = ObjectAnimator.ofFloat(txt, View.SCALE_Y, 1.1f);

        s1.setDuration(500);
        s2.setDuration(500);

        s1.setRepeatCount(1);
        s1.setRepeatMode(ObjectAnimator.REVERSE);
        s2.setRepeatCount(1);
        s2.setRepeatMode(ObjectAnimator.REVERSE);

        AnimatorSet scaleAnimatorSet = new AnimatorSet();
        scaleAnimatorSet.play(s1).with(s2);
        scaleAnimatorSet.start();
    }

    /**
     * Starts the current mode over: stops timers, records the finished game, gets a fresh game,
     * restarts the mode's timers and clears per-game state before redrawing.
     */
    private void restartGame() {
        View restart = findViewById(R.id.restart_button);
        restart.setRotation(0.0f);
        ObjectAnimator rotation = ObjectAnimator.ofFloat(restart,
                View.ROTATION, 360.0f);
        rotation.start();

        // A restart during remove-tile mode puts back normal touch handling and stops the shaking
        // tiles; animating is also set by slides and shuffles, in which case this only resets
        // listeners.
        if (animating) {
            disableRemoveTileMode();
        }

        // kill any active timers
        for (Timer timer : timers) {
            timer.cancel();
        }
        timers.clear();

        // update the game records
        gameData.updateGameRecords(game.getGameModeId(), game);

        // Takes the game's stored starting state; a null return drops to reloading the saved file
        // and, if that fails too, to a new game built from the last mode and grid size in
        // preferences.
        game = game.getOriginalGame();

        // if original game is no longer available, restore the game from the
        // game file
        if (game == null) {
            File file = new File(getFilesDir(),
                    getString(R.string.file_current_game));
            try {
                game = (Game) GameFileIo.load(file);
            } catch (Exception e) {
                // Same fallback as loadGame: mode id 1 and grid size 4 when nothing is stored.
                int gameModeId = prefs.getInt("lastGameMode", 1);
                int gridSize = prefs.getInt("lastGameGrid", 4);
                game = GameModes.createGame(gameModeId, gridSize);
                game.setGameModeId(gameModeId);
            }
        }

        // Called on every path, whether the game came from memory, the file or GameModes.
        game.finishedCreatingGame();

        if (game.getSpeedMode()) {
            startSpeedTimer();
        }

        if (game.getSurvivalMode()) {
            startSurvivalTimer();
        }

        updateUndoButton(game.getUndosRemaining() != 0);
        updatePowerupButton(game.getPowerupsRemaining() != 0);

        // The old game's attacks end with it.
        pendingAttacks.clear();
        // A ghost attack from the old game would otherwise keep every tile on the new board drawn
        // hidden, since getTileDrawable also checks ghostActive.
        if (ghostActive) {
            revealTiles();
        }
        xTilePending = false;
        gameOver = false;
        // The grid is not rebuilt; refreshGrid replaces only the views whose tag differs from the
        // new game's value at that cell.
        refreshAll();
    }

    /**
     * Writes the game and the statistics to two files in the app's private storage, then posts the
     * score to the leaderboard for the current mode.
     */
    private void saveGame() {
        File dir = getFilesDir();
        File file = new File(dir, getString(R.string.file_current_game));
        File statsFile = new File(dir, getString(R.string.file_game_stats));

        try {
            GameFileIo.save(game, file);
            GameFileIo.save(gameData, statsFile);

            // Only a positive score is posted. Mode ids 1, 3, 4, 5, 6, 7, 9 and 10 each map to a
            // leaderboard string; any other id returns early, after the files were already
            // written.
            long score = game.getScore();
            if (score > 0) {
                String leaderboard;
                SplashActivity splashActivity;
                switch (game.getGameModeId()) {
                case 1:
                    splashActivity = SplashActivity.instance;
                    leaderboard = getResources().getString(
                            R.string.leaderboard_classic_mode);
                    break;
                case 3:
                    splashActivity = SplashActivity.instance;
                    leaderboard = getResources().getString(
                            R.string.leaderboard_arcade_mode);
                    break;
                case 4:
                    splashActivity = SplashActivity.instance;
                    leaderboard = getResources().getString(
                            R.string.leaderboard_xmode_mode);
                    break;
                case 5:
                    splashActivity = SplashActivity.instance;
                    leaderboard = getResources().getString(
                            R.string.leaderboard_corner_mode);
                    break;
                case 6:
                    splashActivity = SplashActivity.instance;
                    leaderboard = getResources().getString(
                            R.string.leaderboard_survival_mode);
                    break;
                case 7:
                    splashActivity = SplashActivity.instance;
                    leaderboard = getResources().getString(
                            R.string.leaderboard_rush_mode);
                    break;
                case 9:
                    splashActivity = SplashActivity.instance;
                    leaderboard = getResources().getString(
                            R.string.leaderboard_speed_mode);
                    break;
                case 10:
                    splashActivity = SplashActivity.instance;
                    leaderboard = getResources().getString(
                            R.string.leaderboard_crazy_mode);
                    break;
                default:
                    return;
                }

                // Posting goes through the static SplashActivity.instance; any exception from it
                // or from the file writes is caught below and only printed.
                splashActivity.submitScore(leaderboard, score);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the game and the statistics back on their own: a broken game file gives a new game, a
     * broken statistics file gives an empty GameData, and either can fail without the other.
     */
    private void loadGame() {
        File dir = getFilesDir();
        File file = new File(dir, getString(R.string.file_current_game));
        File statsFile = new File(dir, getString(R.string.file_game_stats));

        try {
            game = (Game) GameFileIo.load(file);
        } catch (Exception e) {
            // start up or resume a new one
            int gameModeId = prefs.getInt("lastGameMode", 1);
            int gridSize = prefs.getInt("lastGameGrid", 4);
            // Built from the stored mode id and grid size (1 and 4 when missing), and the mode id
            // is stored on the game so records and leaderboards use it.
            game = GameModes.createGame(gameModeId, gridSize);
            game.setGameModeId(gameModeId);
        }

        try {
            gameData = (GameData) GameFileIo.load(statsFile);
        } catch (Exception e) {
            Log.e(TAG, "Class not found exception in load");
            gameData = new GameData();
        }
    }

    /**
     * Shows the three-theme picker. Each choice writes curTheme to preferences and restyles the
     * screen at once through applyTheme; OK only closes the dialog.
     */
    private void showThemeDialog() {
        Dialog dialog = new Dialog(GameActivity.this,
                R.style.dialog_bottom_full);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);

        View view = View.inflate(GameActivity.this, R.layout.theme_window, null);

        final View themeView = view.findViewById(R.id.themeView);
        View theme_1 = view.findViewById(R.id.theme_1Btn);
        View theme_2 = view.findViewById(R.id.theme_2Btn);
        View theme_3 = view.findViewById(R.id.theme_3Btn);

        final View theme1Flag = view.findViewById(R.id.theme_1Flag);
        final View theme2Flag = view.findViewById(R.id.theme_2Flag);
        final View theme3Flag = view.findViewById(R.id.theme_3Flag);

        final View okBtn = view.findViewById(R.id.okbtn);

        // Theme ids are 1 yellow, 2 blue and 3 black, the same ids every theme switch in this
        // class uses; the dialog first shows the stored choice.
        int theme = prefs.getInt("curTheme", 1);
        theme1Flag.setVisibility(theme == 1 ? View.VISIBLE : View.INVISIBLE);
        theme2Flag.setVisibility(theme == 2 ? View.VISIBLE : View.INVISIBLE);
        theme3Flag.setVisibility(theme == 3 ? View.VISIBLE : View.INVISIBLE);

        if (theme == 1) {
            themeView.setBackgroundResource(R.drawable.sub_menu_bg_yellow);
            okBtn.setBackgroundResource(R.drawable.button_yellow);
        } else if (theme == 2) {
            themeView.setBackgroundResource(R.drawable.sub_menu_bg_blue);
            okBtn.setBackgroundResource(R.drawable.button_blue);
        } else if (theme == 3) {
            themeView.setBackgroundResource(R.drawable.sub_menu_bg_black);
            okBtn.setBackgroundResource(R.drawable.button_black);
        }

        // apply() writes the preference asynchronously, but the in-memory value is updated right
        // away, so applyTheme reads the new id.
        theme_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prefs.edit().putInt("curTheme", 1).apply();

                theme1Flag.setVisibility(View.VISIBLE);
                theme2Flag.setVisibility(View.INVISIBLE);
                theme3Flag.setVisibility(View.INVISIBLE);

                themeView.setBackgroundResource(R.drawable.sub_menu_bg_yellow);
                okBtn.setBackgroundResource(R.drawable.button_yellow);

                applyTheme();
            }
        });

        theme_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prefs.edit().putInt("curTheme", 2).apply();

                theme1Flag.setVisibility(View.INVISIBLE);
                theme2Flag.setVisibility(View.VISIBLE);
                theme3Flag.setVisibility(View.INVISIBLE);

                themeView.setBackgroundResource(R.drawable.sub_menu_bg_blue);
                okBtn.setBackgroundResource(R.drawable.button_blue);

                applyTheme();
            }
        });

        theme_3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prefs.edit().putInt("curTheme", 3).apply();

                theme1Flag.setVisibility(View.INVISIBLE);
                theme2Flag.setVisibility(View.INVISIBLE);
                theme3Flag.setVisibility(View.VISIBLE);

                themeView.setBackgroundResource(R.drawable.sub_menu_bg_black);
                okBtn.setBackgroundResource(R.drawable.button_black);

                applyTheme();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The layout is set on the window and sized to wrap its content before show().
        window.setContentView(view);

        window.setLayout(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);// set the window size
        dialog.show();
    }

    /**
     * Restyles views that are already on screen for the stored theme: setTheme lets the theme
     * attributes below resolve to the new colors, and each view is then colored by hand.
     */
    private void applyTheme() {
        // Needs the built grid because it sets the grid background; onCreate calls it only after
        // the first layout has built the grid.
        if (gridLayout == null) {
            return;
        }

        int theme = prefs.getInt("curTheme", 1);
        if (theme == 1) {
            setTheme(R.style.AppTheme_NoActionBar);
            gridLayout.setBackgroundResource(R.drawable.background_rectangle_yellow);
            findViewById(R.id.scoreLayout).setBackgroundResource(
                    R.drawable.menu_yellow_bg);
            findViewById(R.id.bestLayout).setBackgroundResource(
                    R.drawable.menu_yellow_bg);
        } else if (theme == 2) {
            setTheme(R.style.Blue_AppTheme_NoActionBar);
            gridLayout.setBackgroundResource(R.drawable.background_rectangle_blue);
            findViewById(R.id.scoreLayout).setBackgroundResource(
                    R.drawable.menu_blue_bg);
            findViewById(R.id.bestLayout).setBackgroundResource(
                    R.drawable.menu_blue_bg);
        } else if (theme == 3) {
            setTheme(R.style.Set_Black_AppTheme_NoActionBar);
            gridLayout.setBackgroundResource(R.drawable.background_rectangle_black);
            findViewById(R.id.scoreLayout).setBackgroundResource(
                    R.drawable.menu_black_bg);
            findViewById(R.id.bestLayout).setBackgroundResource(
                    R.drawable.menu_black_bg);
        }

        // global theming
        int[] attrs = new int[] { R.attr.custom_colorPrimary,
                R.attr.custom_background, R.attr.custom_txtColor };
        // Reads the three custom attributes in order, so colors[0] is the primary color, colors[1]
        // the background and colors[2] the text color; an attribute the theme lacks gives 0.
        TypedArray ta = getTheme().obtainStyledAttributes(attrs);
        int attrCount = attrs.length;
        int[] colors = new int[attrCount];
        for (int i = 0; i < attrCount; i++) {
            colors[i] = ta.getColor(i, 0);
        }
        ta.recycle();

        toolbar.setBackgroundColor(colors[0]);
        // Passing each button's current enabled state redraws it in the new theme's color without
        // changing whether it works.
        updateUndoButton(undoButton.isEnabled());
        updatePowerupButton(powerupButton.isEnabled());

        touchContainer.setBackgroundColor(colors[1]);
        ((TextView) findViewById(R.id.active_attacks_textview))
                .setTextColor(colors[2]);
        ((TextView) findViewById(R.id.time_left_textview))
                .setTextColor(colors[2]);
        ((TextView) findViewById(R.id.undos_textview)).setTextColor(colors[2]);
        ((TextView) findViewById(R.id.powerups_textview))
                .setTextColor(colors[2]);
    }

    /**
     * Side length in pixels of one square tile so the whole grid fits the shorter side of the
     * container. Example: a 1080 x 1500 container with a 16 px margin gives 1080 - 32 = 1048, then
     * 1048 / 4 = 262 for a 4 x 4 grid, then 262 - 10 = 252.
     */
    private int computeTileSize(int rowCount, int colCount) {
        // get the smaller of the two dimensions and scale tile for them
        int w = gameContainer.getWidth();
        int h = gameContainer.getHeight();
        int minSize = h < w ? h : w;
        // getDimension returns a float; the compound assignment casts the result back to int.
        minSize -= getResources().getDimension(R.dimen.activity_horizontal_margin) * 2;

        int tileSize = colCount > rowCount ? minSize / colCount : minSize
                / rowCount;

        // Leaves room for the 5 px margin that buildGrid and refreshGrid put on each side of every
        // tile view.
        tileSize -= 5 * 2; // double the margin size

        return tileSize;
    }

    /**
     * Looks in the grid when it exists and in the whole activity otherwise; a null return means no
     * view with that id was found.
     */
    private ImageView getTileView(Location location) {
        return gridLayout != null ? gridLayout
                .findViewById(getTileId(location)) : findViewById(getTileId(location));
    }

    /**
     * Text for the loss dialog, comparing against the records as they were before this game.
     * Example: score 5000 against a record of 4000 and highest tile 512 against 1024 gives only
     * the new-high-score line; when neither record is beaten it shows the final score.
     */
    private String buildScoreMessage(Game game, GameData data) {
        String scoresMessage = "";

        // check for new high score
        if (game.getScore() > data.getHighScore(game.getGameModeId(),
                game.getGrid().getNumCols())) {
            scoresMessage += getString(R.string.new_high_score) + game.getScore();
        }

        // check for new highest tile
        long prevTile = data.getHighestTile(game.getGameModeId(), game
                .getGrid().getNumCols());
        // When both records are beaten the two messages are joined by a newline.
        if (game.highestPiece() > prevTile) {
            if (!scoresMessage.equals("")) {
                scoresMessage += "\n";
            }
            scoresMessage += getString(R.string.new_high_tile)
                    + game.highestPiece();
        }

        if (scoresMessage.equals("")) {
            scoresMessage += getString(R.string.final_score) + ": "
                    + game.getScore();
        }

        return scoresMessage;
    }

    /**
     * Pops a tile that just received a merge or a move: shows it, stores its value in the tag and
     * scales it to 115% and back.
     */
    private void animateNewTile(final ImageView view) {
        Location loc = locationFromId(view.getId());

        view.setVisibility(View.VISIBLE);

        // set whatever number is in (row, col)
        int val = game.getGrid().get(loc);

        // update the tags
        view.setTag(val);

        // Survival bonus: each tile landing with a value of 16 or more adds one second, up to the
        // 30 second cap in addTime.
        if (game.getSurvivalMode()) {
            if (val >= 16) {
                addTime(1);
            }
        }

        // refresh this tile so it displays the right number
        Drawable[] layers = new Drawable[] { getTileDrawable(val),
                getTileDrawable(val) };
        // Both layers are the same drawable, so the transition changes nothing visible; the view
        // just gets the tile face as its image.
        TransitionDrawable td = new TransitionDrawable(layers);
        view.setImageDrawable(td);
        td.startTransition((int) slideSpeed);

        final ObjectAnimator s1 = ObjectAnimator.ofFloat(view, View.SCALE_X,
                1.15f);
        final ObjectAnimator s2 = ObjectAnimator.ofFloat(view, View.SCALE_Y,
                1.15f);

        // Half of slideSpeed each way with one reverse repeat, so the pop lasts about one slide;
        // with 125 ms it is 62 ms up and 62 ms back.
        s1.setDuration(slideSpeed / 2);
        s2.setDuration(slideSpeed / 2);
        s1.setRepeatCount(1);
        s1.setRepeatMode(ObjectAnimator.REVERSE);
        s2.setRepeatCount(1);
        s2.setRepeatMode(ObjectAnimator.REVERSE);
        AnimatorSet mAnimatorSet = new AnimatorSet();
        mAnimatorSet.play(s1).with(s2);
        mAnimatorSet.start();

        // revert to the regular background for the tile
        td.startTransition((int) slideSpeed);
    }

    /**
     * Uses the cached scaled drawable, so tile views of the same value share one drawable.
     */
    private void setTileBackground(ImageView view, int value) {
        // choose the correct image file
        view.setBackground(getTileDrawable(value));
    }

    /**
     * Sends the label to the application's event log.
     */
    private void trackEvent(String eventLabel) {
        ((AppApplication) getApplication()).logEvent(eventLabel);
    }

    /**
     * Redraws the undo button in the current theme, with the gray variant when enabled is false. A
     * null button is ignored.
     */
    private void updateUndoButton(boolean enabled) {
        if (undoButton != null) {
            undoButton.setEnabled(game.getUndosRemaining() != 0);
            int theme = prefs.getInt("curTheme", 1);
            if (enabled) {
                if (theme == 1) {
                    undoButton
                            .setBackgroundResource(R.drawable.undo_button_yellow);
                } else if (theme == 2) {
                    undoButton
                            .setBackgroundResource(R.drawable.undo_button_blue);
                } else if (theme == 3) {
                    undoButton
                            .setBackgroundResource(R.drawable.undo_button_black);
                }
            } else {
                if (theme == 1) {
                    undoButton
                            .setBackgroundResource(R.drawable.undo_button_yellow_gray);
                } else if (theme == 2) {
                    undoButton
                            .setBackgroundResource(R.drawable.undo_button_blue_gray);
                } else if (theme == 3) {
                    undoButton
                            .setBackgroundResource(R.drawable.undo_button_black_gray);
                }
            }
        }
    }

    /**
     * Encodes a cell as a view id; row 2, col 3 gives 203, and locationFromId reverses it. Both
     * rely on column indexes below 100.
     */
    private int getTileId(Location loc) {
        // a slightly simpler id output. Max is 99 x 99 = 9801 possibilities.
        return loc.getRow() * 100 + loc.getCol();
    }

    /**
     * Same as updateUndoButton for the powerup button, except the button is switched on or off
     * exactly as enabled says.
     */
    private void updatePowerupButton(boolean enabled) {
        if (powerupButton != null) {
            powerupButton.setEnabled(enabled);
            int theme = prefs.getInt("curTheme", 1);

            if (enabled) {
                if (theme == 1) {
                    powerupButton
                            .setBackgroundResource(R.drawable.powerup_button_yellow);
                } else if (theme == 2) {
                    powerupButton
                            .setBackgroundResource(R.drawable.powerup_button_blue);
                } else if (theme == 3) {
                    powerupButton
                            .setBackgroundResource(R.drawable.powerup_button_black);
                }
            } else {
                if (theme == 1) {
                    powerupButton
                            .setBackgroundResource(R.drawable.powerup_button_yellow_gray);
                } else if (theme == 2) {
                    powerupButton
                            .setBackgroundResource(R.drawable.powerup_button_blue_gray);
                } else if (theme == 3) {
                    powerupButton
                            .setBackgroundResource(R.drawable.powerup_button_black_gray);
                }
            }
        }
    }

    /**
     * Scaled bitmap drawable for a tile value, cached by value. Any nonzero value turns into -3
     * (the hidden face) while ghost mode, an active ghost attack (code 3) or ghostActive holds, so
     * all hidden tiles share one cached entry.
     */
    private Drawable getTileDrawable(int value) {
        // -3 is the hidden (ghost) tile
        if (value != 0 && (game.getGhostMode() || game.getActiveAttack() == 3 || ghostActive)) {
            value = -3;
        }

        // The cache key is the value after the ghost mapping, and entries keep the size they were
        // made at; buildGrid clears the cache so a new grid or container size gets newly scaled
        // bitmaps.
        Drawable result = drawableCache.get(value);

        if (result != null) {
            return result;
        } else {
            int resourceId = getTileResId(value);

            // Computed from the container's current size, so a call before the container has been
            // laid out gives an unusable size.
            int size = computeTileSize(game.getGrid().getNumRows(), game.getGrid().getNumCols());
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
            result = new BitmapDrawable(getResources(), bitmap);

            drawableCache.put(value, result);
        }

        return result;
    }

    /**
     * Maps a tile value to its image: -3 hidden, -2 X tile, -1 corner block, 0 blank, and powers
     * of two from 2 to 1073741824 each have their own image.
     */
    private int getTileResId(int value) {
        // Ghost mode or ghostActive forces the hidden image for every nonzero value, also when
        // showWinDialog calls this directly.
        if (value != 0 && (game.getGhostMode() || ghostActive)) {
            return R.drawable.tile_question;
        }
        if (value == -3) {
            return R.drawable.tile_question;
        } else if (value == -2) {
            return R.drawable.tile_x;
        } else if (value == -1) {
            return R.drawable.tile_corner;
        } else if (value == 0) {
            return R.drawable.tile_blank;
        } else if (value == 2) {
            return R.drawable.tile_2;
        } else if (value == 4) {
            return R.drawable.tile_4;
        } else if (value == 8) {
            return R.drawable.tile_8;
        } else if (value == 16) {
            return R.drawable.tile_16;
        } else if (value == 32) {
            return R.drawable.tile_32;
        } else if (value == 64) {
            return R.drawable.tile_64;
        } else if (value == 128) {
            return R.drawable.tile_128;
        } else if (value == 256) {
            return R.drawable.tile_256;
        } else if (value == 512) {
            return R.drawable.tile_512;
        } else if (value == 1024) {
            return R.drawable.tile_1024;
        } else if (value == 2048) {
            return R.drawable.tile_2048;
        } else if (value == 4096) {
            return R.drawable.tile_4096;
        } else if (value == 8192) {
            return R.drawable.tile_8192;
        } else if (value == 16384) {
            return R.drawable.tile_16384;
        } else if (value == 32768) {
            return R.drawable.tile_32768;
        } else if (value == 65536) {
            return R.drawable.tile_65536;
        } else if (value == 131072) {
            return R.drawable.tile_131072;
        } else if (value == 262144) {
            return R.drawable.tile_262144;
        } else if (value == 524288) {
            return R.drawable.tile_524288;
        } else if (value == 1048576) {
            return R.drawable.tile_1048576;
        } else if (value == 2097152) {
            return R.drawable.tile_2097152;
        } else if (value == 4194304) {
            return R.drawable.tile_4194304;
        } else if (value == 8388608) {
            return R.drawable.tile_8388608;
        } else if (value == 16777216) {
            return R.drawable.tile_16777216;
        } else if (value == 33554432) {
            return R.drawable.tile_33554432;
        } else if (value == 67108864) {
            return R.drawable.tile_67108864;
        } else if (value == 134217728) {
            return R.drawable.tile_134217728;
        } else if (value == 268435456) {
            return R.drawable.tile_268435456;
        } else if (value == 536870912) {
            return R.drawable.tile_536870912;
        } else if (value == 1073741824) {
            return R.drawable.tile_1073741824;
        } else {
            // Any other value, such as 3 or a power of two larger than those listed, shows the
            // infinity tile.
            return R.drawable.tile_infinity;
        }
    }

    /**
     * Shows the win dialog for a new highest tile, offers sharing, plays a sound, and half a
     * second later may show the rating prompt and an interstitial.
     */
    private void showWinDialog(final int winningNumber) {
        final Dialog dialog = new Dialog(GameActivity.this,
                R.style.WinDialog);
        dialog.getWindow().setContentView(R.layout.win_screen_layout);
        dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        int theme = prefs.getInt("curTheme", 1);
        if (theme == 1) {
            dialog.findViewById(R.id.winView).setBackgroundResource(
                    R.drawable.win_view_bg_yellow);
        } else if (theme == 2) {
            dialog.findViewById(R.id.winView).setBackgroundResource(
                    R.drawable.win_view_bg_blue);
        } else if (theme == 3) {
            dialog.findViewById(R.id.winView).setBackgroundResource(
                    R.drawable.win_view_bg_black);
        }

        // Sized as if the grid were 2 x 2, so the winning tile is about half the shorter side of
        // the game container.
        int size = computeTileSize(2, 2);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                getTileResId(winningNumber));
        bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

        final ImageView img = dialog.findViewById(R.id.winIcon);
        img.setImageDrawable(drawable);
        dialog.findViewById(R.id.win_continue_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        trackEvent("continue_playing");
                    }
                });

        final View share = dialog.findViewById(R.id.winshareBtn);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The share text is the localized message with the tile value filled in, followed
                // by a store link.
                sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        String.format(
                                getString(R.string.share_intent_high_tile_message),
                                winningNumber)
                                + " https://play.google.com/store/apps/details?id=com.qualafen.game2048plus");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                trackEvent("share_high_score");
            }
        });

        trackEvent("Congratulations_Dialog");
        SoundManager
                .playSound("good.mp3", false, 1.0f, 0.0f, 1.0f);
        // Delayed 500 ms so the win dialog shows before the rating prompt and ad.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                AppRater.maybeShow(GameActivity.this);
                showInterstitialAd();
            }
        }, 500);
    }

    /**
     * Genie powerup: a swipe that causeGameToLose reports as losing asks first. Yes plays the move
     * through game.act and refreshAll instead of the animated path in moveTiles.
     */
    private void confirmMove(final int direction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
        builder.setTitle(getString(R.string.are_you_sure));
        builder.setMessage(String.format(getString(R.string.confirm_moving_direction), getDirectionName(direction)));

        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Either answer uses up the genie, so it guards one move only.
                        game.setGenieEnabled(false);
                        game.act(direction);
                        refreshAll();
                    }
                });

        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        game.setGenieEnabled(false);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Direction codes are 0 up, 1 right, 2 down, 3 left, matching onScroll and moveTiles; any
     * other code gives an empty string.
     */
    private String getDirectionName(int direction) {
        switch (direction) {
        case 0:
            return getString(R.string.up);
        case 1:
            return getString(R.string.right);
        case 2:
            return getString(R.string.down);
        case 3:
            return getString(R.string.left);
        default:
            return "";
        }
    }

    /**
     * Inverse of getTileId: 203 / 100 = 2 and 203 % 100 = 3.
     */
    private Location locationFromId(int id) {
        int row = id / 100;
        int col = id % 100;
        return new Location(row, col);
    }

    /**
     * Creates a fresh GridLayout for the current game's size and replaces whatever the game
     * container held; refreshGrid calls it whenever gridCreated is false.
     */
    private void buildGrid() {
        gridLayout = new GridLayout(this);
        gridLayout.setRowCount(game.getGrid().getNumRows());
        gridLayout.setColumnCount(game.getGrid().getNumCols());
        // Keeps row placement stable when the layout changes, so tile views stay in their cells as
        // refreshGrid removes and re-adds them.
        gridLayout.setRowOrderPreserved(true);
        gridLayout.setPadding(5, 5, 5, 5);
        gridLayout.setLayoutTransition(new LayoutTransition());
        int theme = prefs.getInt("curTheme", 1);
        if (theme == 1) {
            gridLayout.setBackgroundResource(R.drawable.background_rectangle_yellow);
        } else if (theme == 2) {
            gridLayout.setBackgroundResource(R.drawable.background_rectangle_blue);
        } else if (theme == 3) {
            gridLayout.setBackgroundResource(R.drawable.background_rectangle_black);
        }

        // Cached drawables were scaled for the old size and must not be reused for the new grid.
        drawableCache.clear();

        // add all the tile views to the layout
        for (Location loc : game.getGrid().toList()) {
            // positions in the gridlayout
            GridLayout.Spec rowSpec = GridLayout.spec(loc.getRow(), 1);
            GridLayout.Spec colSpec = GridLayout.spec(loc.getCol(), 1);

            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowSpec,
                    colSpec);

            lp.bottomMargin = 5;
            lp.topMargin = 5;
            lp.leftMargin = 5;
            lp.rightMargin = 5;

            // add a blank imageview first. this shows the blank gray rectangles
            // in the background
            ImageView blankImageView = new ImageView(GameActivity.this);
            // Both views of a cell get the same row and column spec, so the tile view sits over
            // this blank one; only the tile view gets an id.
            setTileBackground(blankImageView, 0);

            // add this to the main overlay
            gridLayout.addView(blankImageView, lp);

            // remove any existing view with this tile's id
            ImageView view = getTileView(loc);
            // Lookups go through gridLayout, which is already the new grid at this point.
            if (view != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.removeView(view);
            }

            // create a new imageview then. This will hold missing numbers
            ImageView tempView = new ImageView(GameActivity.this);
            // Visibility here only reflects whether the cell is filled; the view has no image or
            // tag yet, and refreshGrid fills them in because the missing tag never matches.
            tempView.setId(getTileId(loc));

            // empty locations stay invisible, filled ones are shown
            tempView
                    .setVisibility(game.getGrid().get(loc) == 0 ? View.INVISIBLE
                            : View.VISIBLE);

            // add this to the main overlay
            gridLayout.addView(tempView, lp);
        }

        // Wraps the grid's own size and centers it at the top of the container.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.setMargins(0, 0, 0, 0);
        gridLayout.setLayoutParams(params);

        // Drops the previous grid and all its tile views, so every id lookup later goes to the new
        // one.
        gameContainer.removeAllViews();

        gameContainer.addView(gridLayout);

        gridCreated = true;
    }

    /**
     * Makes every tile view match the model and then checks for a loss. A view whose tag (the
     * value it last showed) differs from the grid value is replaced by a new ImageView at the same
     * cell.
     */
    private void refreshGrid() {

        // build the grid if it hasn't been created yet
        if (!gridCreated) {
            buildGrid();
        }

        // update any tiles that have changed
        for (Location loc : game.getGrid().toList()) {
            final ImageView tempView = getTileView(loc);

            // get the value in this location
            int gridVal = game.getGrid().get(loc);

            // get the value that's stored in tag
            int tagVal = -10;
            // An unreadable or missing tag leaves -10, the same marker moveTiles puts on moved
            // views, so such views are rebuilt.
            try {
                tagVal = Integer.parseInt(tempView.getTag().toString());
            } catch (Exception e) {
                // do nothing
            }

            // we have a new tile to put. Remove the old one.
            if (gridVal != tagVal) {
                // The old view's background is kept for destination cells; a moved view is also
                // removed here, which drops its slide translation.
                Drawable currentDrawable = tempView.getBackground();

                GridLayout.Spec rowSpec = GridLayout.spec(loc.getRow(), 1);
                GridLayout.Spec colSpec = GridLayout.spec(loc.getCol(), 1);

                GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                        rowSpec, colSpec);

                lp.bottomMargin = 5;
                lp.topMargin = 5;
                lp.leftMargin = 5;
                lp.rightMargin = 5;

                ViewGroup parent = (ViewGroup) tempView.getParent();
                if (parent != null) {
                    parent.removeView(tempView);
                }

                ImageView newImageView = new ImageView(GameActivity.this);
                newImageView.setId(getTileId(loc));
                newImageView.setTag(gridVal);

                // Destination locations are the cells that moves ended on; animateNewTile below
                // sets their image and plays their pop.
                if (!game.getDestinationLocations().contains(loc)) {
                    setTileBackground(newImageView, gridVal);
                } else {
                    // if this was a destination location, don't apply
                    // background. This prevents double animation
                    newImageView.setBackground(currentDrawable);
                }

                newImageView.setVisibility(gridVal == 0 ? View.INVISIBLE
                        : View.VISIBLE);

                gridLayout.addView(newImageView, lp);
            }
        }

        // Runs after all views are rebuilt, so each lookup finds the new view for that cell.
        for (Location loc : game.getDestinationLocations()) {
            final ImageView view = getTileView(loc);
            animateNewTile(view);
        }
        // onGameLost returns at once if the game is already over, so calling it from both here and
        // moveTiles is harmless.
        if (game.isGameLost()) {
            onGameLost();
        }
    }

    /**
     * Banner text for the running attack (3 ghost, 1 ice, 2 X tile) with the turns it has left;
     * ice also names the frozen direction. No attack gives an empty string, which hides the
     * banner.
     */
    private String getActiveAttackText() {
        String result = "";
        switch (game.getActiveAttack()) {
        case 3:
            result += String.format(getString(R.string.ghost_attack_active),
                    game.getAttackDuration());
            break;
        case 1:
            result += String.format(getString(R.string.ice_attack_active),
                    getDirectionName(game.getIceDirection()),
                    game.getAttackDuration());
            break;
        case 2:
            result += String.format(getString(R.string.x_attack_active),
                    game.getAttackDuration());
            break;
        }

        return result;
    }

    /**
     * Ends the game: blocks further input, grays both buttons, shows the result and saves.
     */
    private void onGameLost() {
        // handle the loss only once
        if (gameOver) {
            return;
        }

        gameOver = true;

        // Records and the file are updated after the dialog is built, so the dialog's message
        // compares against the records from before this game.
        gameData.incrementGamesPlayed(1);
        updateUndoButton(false);
        updatePowerupButton(false);

        // The dialog's message compares the game with the records from before it.
        showLoseDialog();

        gameData.updateGameRecords(game.getGameModeId(), game);
        saveGame();

        trackEvent("Game_Lost");
    }

    /**
     * Called for each powerup spent; 5, 4, 3, 2, 1 then an interstitial and back to 5.
     */
    private void countAdMove() {
        adMoveCounter--;
        if (adMoveCounter <= 0) {
            adMoveCounter = 5;
            showInterstitialAd();
        }
    }

    /**
     * Loss dialog with the score message; Try again restarts the mode and Cancel just closes it,
     * leaving the finished board on screen.
     */
    private void showLoseDialog() {
        final Dialog dialog = new Dialog(GameActivity.this,
                R.style.WinDialog);
        dialog.getWindow().setContentView(R.layout.lose_screen_layout);
        dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        int theme = prefs.getInt("curTheme", 1);
        if (theme == 1) {
            dialog.findViewById(R.id.loseView).setBackgroundResource(
                    R.drawable.win_view_bg_yellow);
        } else if (theme == 2) {
            dialog.findViewById(R.id.loseView).setBackgroundResource(
                    R.drawable.win_view_bg_blue);
        } else if (theme == 3) {
            dialog.findViewById(R.id.loseView).setBackgroundResource(
                    R.drawable.win_view_bg_black);
        }

        // The lose layout reuses the winIcon id for its text view.
        final TextView txtLose = dialog.findViewById(R.id.winIcon);
        txtLose.setText(buildScoreMessage(game, gameData));

        dialog.findViewById(R.id.tryAgain).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        trackEvent("try_again");
                        restartGame();
                    }
                });

        dialog.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        trackEvent("cancelBtn");
                    }
                });

        // Same 500 ms delay as the win dialog before the rating prompt and interstitial.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                AppRater.maybeShow(GameActivity.this);
                showInterstitialAd();
            }
        }, 500);
    }

    /**
     * Asks the model for a new random tile and fades and grows its view in; a null location from
     * the model leaves the board untouched.
     */
    private void addRandomTile() {
        Location newPieceLocation = game.addRandomPiece();

        if (newPieceLocation == null) {
            return;
        }

        final ImageView view = getTileView(newPieceLocation);

        // Zero-length animators set alpha 0 and half size at once, so the tile appears from small
        // and invisible.
        ObjectAnimator s = ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f);
        s.setDuration(0).start();

        int value = game.getGrid().get(newPieceLocation);
        view.setTag(value);
        setTileBackground(view, value);

        // shrink/scale the tile initially
        ObjectAnimator s1 = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.5f);
        ObjectAnimator s2 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.5f);

        s1.setDuration(0).start();
        s2.setDuration(0).start();

        view.setVisibility(View.VISIBLE);

        // now restore the tile to full size with an animation
        // we do this by scaling it back to 1.0f
        final ObjectAnimator a = ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f)
                .setDuration(slideSpeed);
        // When the fade ends or is cancelled the whole animators list is cleared, not only this
        // tile's three entries.
        a.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animators.clear();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animators.clear();
            }
        });
        final ObjectAnimator a1 = ObjectAnimator.ofFloat(view, View.SCALE_X, 1)
                .setDuration(slideSpeed);
        final ObjectAnimator a2 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1)
                .setDuration(slideSpeed);

        // keep track of all active animators in this activity
        animators.add(a);
        animators.add(a1);
        animators.add(a2);

        // play animations together
        AnimatorSet mAnimatorSet = new AnimatorSet();
        mAnimatorSet.play(a).with(a1).with(a2);
        mAnimatorSet.start();
        // Now start rescaling this view
        a.start();
    }

    /**
     * Remove-tile powerup: every visible tile with a positive value shakes and waits for a tap.
     * The powerup is only spent when a tile is actually tapped.
     */
    private void enableRemoveTileMode() {
        // Set to block swipes in onScroll while the player chooses a tile.
        animating = true;

        for (int row = 0; row < game.getGrid().getNumRows(); row++) {
            for (int col = 0; col < game.getGrid().getNumCols(); col++) {
                final ImageView view = findViewById(row * 100 + col);
                if (view.getVisibility() == View.VISIBLE) {
                    // Negative values (X and corner tiles) and empty cells are not offered for
                    // removal.
                    if (game.getGrid().get(new Location(row, col)) > 0) {
                        view.startAnimation(AnimationUtils.loadAnimation(this,
                                R.anim.shake));
                        view.setOnTouchListener(new OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                // Leaves the mode first so the other shaking tiles stop and normal
                                // swipes come back before the model changes.
                                disableRemoveTileMode();

                                ObjectAnimator s = ObjectAnimator.ofFloat(view,
                                        View.ALPHA, 0.0f).setDuration(
                                        slideSpeed);
                                s.start();

                                Location loc = new Location(view.getId() / 100,
                                        view.getId() % 100);
                                // The view's id gives back its cell (row = id / 100, col = id %
                                // 100).
                                game.removeTile(loc);
                                game.decrementPowerupsRemaining();
                                countAdMove();
                                updatePowerupButton(game
                                        .getPowerupsRemaining() != 0);
                                updateScoreViews();
                                trackEvent("Powerup_Remove_Tile");
                                return true;
                            }
                        });
                    }
                }
            }
        }

        // A touch anywhere else cancels the mode and re-enables the powerup button, with no
        // powerup spent.
        touchContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                disableRemoveTileMode();
                updatePowerupButton(true);
                return true;
            }
        });
    }

    /**
     * Leaves remove-tile mode: swipes reach the gesture detector again and every tile view loses
     * its tap handler and shake.
     */
    private void disableRemoveTileMode() {
        animating = false;
        // Replaces the cancel handler set by enableRemoveTileMode with the same forwarding
        // listener onCreate installs.
        touchContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        for (int row = 0; row < game.getGrid().getNumRows(); row++) {
            for (int col = 0; col < game.getGrid().getNumCols(); col++) {
                Location loc = new Location(row, col);
                final ImageView view = findViewById(getTileId(loc));
                // Walks every cell, not only the tiles that were made removable.
                view.setOnTouchListener(null);
                view.clearAnimation();
            }
        }
    }

    /**
     * Example: a 1100 px tall grid with 4 rows gives cellHeight 275; integer division drops any
     * remainder. Does nothing before the grid exists.
     */
    private void updateCellSize() {
        if (gridLayout == null) {
            return;
        }
        // update the height and width in pixels of the tiles. These are
        // required for accurate animations
        cellHeight = gridLayout.getHeight() / game.getGrid().getNumRows();
        cellWidth = gridLayout.getWidth() / game.getGrid().getNumCols();
    }

    /**
     * Arcade event, drawn from one uniform r in [0, 1).
     */
    private void triggerRandomEvent() {
        // half the time, do one of four events:
        // ice attack, ghost pieces attack, X tile attack or a shuffle
        // otherwise, give bonus rewards that are inventoried
        double r = Math.random();
        // With no attack running, r below 0.125 freezes, below 0.25 hides tiles, below 0.375 adds
        // an X tile, and below 0.5 shuffles. If an attack is running, r below 0.5 falls to the
        // bonus branch: r = 0.3 then gives an extra undo, since 0.3 < 0.75.
        if (r < 0.5 && game.getAttackDuration() <= 0) {
            if (r < 0.125) {
                triggerIceAttack();
            } else if (r < 0.25) {
                triggerGhostAttack();
            } else if (r < 0.375) {
                triggerXTileAttack();
            } else {
                // shuffle grid
                shuffleGrid();
                Toast.makeText(GameActivity.this,
                        getString(R.string.random_shuffle), Toast.LENGTH_SHORT)
                        .show();
            }
            updateScoreViews();
        } else if (!game.getUseItemInventory()) { // don't allow bonuses when
                                                  // storing items in inventory
            if (r < 0.75) {
                // allot an extra undo
                game.incrementUndosRemaining();
                updateUndoButton(true);
                Toast.makeText(GameActivity.this,
                        getString(R.string.bonus_undo), Toast.LENGTH_SHORT)
                        .show();
            } else {
                // allot an extra powerup
                game.incrementPowerupsRemaining();
                updatePowerupButton(true);
                Toast.makeText(GameActivity.this,
                        getString(R.string.bonus_powerup), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Starts at most one queued attack per call, oldest first, and only when no attack time
     * remains.
     */
    private void processPendingAttacks() {
        // force activate a pending attack if nothing else is active
        if (game.getAttackDuration() <= 0 && pendingAttacks.size() > 0) {
            // remove(0) on the Integer list takes the first element, so the queue is first in,
            // first out.
            int attack = pendingAttacks.remove(0);

            switch (attack) {
            case 3:
                triggerGhostAttack();
                break;
            case 1:
                triggerIceAttack();
                break;
            case 2:
                triggerXTileAttack();
                break;
            default:
                // Only codes 1, 2 and 3 are ever queued; anything else stops the app with this
                // exception.
                throw new RuntimeException(
                        "Unexpected attack in processPendingAttacks: " + attack);
            }
        }
    }

    /**
     * Powerup that fades out every 2 and 4 tile, then removes them from the model and counts the
     * use as a turn.
     */
    private void removeLowTiles() {
        animating = true;
        // Saved before the grid changes so an undo can bring the low tiles back.
        game.saveGameInHistory();
        Grid currentGrid = game.getGrid();
        List<Location> locs = game.getGrid().getFilledLocations();
        ArrayList<ObjectAnimator> as = new ArrayList<ObjectAnimator>();

        // fade out all the 2 and 4 tiles
        for (Location loc : locs) {
            if (currentGrid.get(loc) == 2 || currentGrid.get(loc) == 4) {
                final ImageView view = getTileView(loc);
                // Tag 0 lets refreshGrid treat the emptied cells as already up to date once the
                // model agrees.
                view.setTag(0);

                ObjectAnimator s = ObjectAnimator.ofFloat(view, View.ALPHA,
                        0.0f).setDuration(slideSpeed);
                as.add(s);
            }
        }

        if (as.isEmpty()) {
            // nothing to do here, there are no 2s or 4s on the grid
            animating = false;
            return;
        }

        // All fades share one duration, so the first animator's end marks the end of the whole
        // powerup.
        as.get(0).addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                animators.clear();
                animating = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The model changes only after the fade, so the board on screen and in the model
                // agree until then.
                game.removeLowTiles();
                game.newTurn();
                gameData.incrementTotalMoves(1);
                // When the pending move count is a multiple of 8 it is reset.
                if (gameData.getPlayGamesPendingMoves() % 8 == 0) {
                    gameData.resetPlayGamesPendingMoves();
                }
                refreshAll();
                animators.clear();
                animating = false;
                trackEvent("Powerup_Remove_Low_Tiles");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // do nothing
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

        });

        // start animating
        for (ObjectAnimator a : as) {
            animators.add(a);
            a.start();
        }
    }

    /**
     * Closes an X tile attack: the model removes the X tile and returns its cell, and that view
     * fades out; a null return only clears the flag.
     */
    private void animateXTileAttack() {
        xTilePending = false;
        Location removedLocation = game.endXTileAttack();
        if (removedLocation != null) {
            final ImageView view = getTileView(removedLocation);
            ObjectAnimator s = ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f)
                    .setDuration(slideSpeed);
            s.start();
        }
    }

    /**
     * Plays one swipe. It checks the blocking cases, moves every tile in the model while
     * collecting slide animators, and does the end-of-turn work when the first animator finishes.
     */
    protected void moveTiles(int direction) {
        // Raised at once so onScroll ignores further swipes; every early return below lowers it
        // again.
        animating = true;

        // prevent movement in the current icy direction and trigger the icy
        // animation
        if (game.getAttackDuration() > 0 && game.getIceDirection() == direction) {
            pulseAttackText();
            animating = false;
            return;
        }

        // prevent touches after game over.
        if (gameOver) {
            animating = false;
            return;
        }

        // With the genie active, a losing move is not played here; confirmMove asks the player and
        // plays it only on yes.
        if (game.getGenieEnabled() && game.causeGameToLose(direction)) {
            animating = false;
            confirmMove(direction);
            return;
        }

        // Cell size is taken from the grid's current pixel size, so translations match the grid as
        // laid out now.
        updateCellSize();

        // for replays
        Game originalGame = game.clone();
        // The clone and highest tile are captured before any tile moves, for the history entry and
        // the win check.
        final long original = game.highestPiece();

        ArrayList<ObjectAnimator> as = new ArrayList<ObjectAnimator>();

        // start here: find all tiles that need moving. Compute how much each
        // tile must move by (may be zero)
        for (Location loc : game.getGrid().getLocationsInTraverseOrder(
                direction)) {
            // game.move changes the model for this cell at once and returns how many cells the
            // tile travelled; tiles are handled in the grid's traverse order for this direction.
            int movedBy = game.move(loc, direction);

            // we have a move. Create an animator for it
            if (movedBy > 0) {
                final ImageView view = getTileView(loc);

                ObjectAnimator s;
                // up (0) or left (3) requires movement in the opposite
                // direction, hence the multiplication by -1
                if (direction == 3
                        || direction == 0) {
                    movedBy *= -1;
                }

                // -10 never matches a grid value in refreshGrid, so after the slide this view is
                // thrown away and rebuilt at its new cell.
                view.setTag(-10);

                if (direction == 3
                        || direction == 1) {
                    // Example: 2 cells left with cellWidth 270 gives -2 * 270 = -540 pixels on
                    // translationX.
                    movedBy *= cellWidth;

                    // animate motion horizontally
                    s = ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                            movedBy);
                } else {
                    movedBy *= cellHeight;

                    // animate motion vertically
                    s = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                            movedBy);
                }

                s.setDuration(slideSpeed);

                as.add(s);
            }
        }

        // No tile moved: no turn passes, no tile is added, and only the loss check runs.
        if (as.isEmpty()) {
            // nothing to do here
            animating = false;

            // but...signal a loss if necessary
            if (game.isGameLost()) {
                onGameLost();
            }
            return;
        }

        // Every slide has the same duration, so the first animator's end marks the end of the
        // whole move.
        as.get(0).addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // refreshAll runs first so views match the model before the turn logic below
                // changes it further.
                refreshAll();
                gameData.incrementTotalMoves(1);
                if (gameData.getPlayGamesPendingMoves() % 8 == 0) {
                    gameData.resetPlayGamesPendingMoves();
                }
                animators.clear();
                animating = false;

                // trigger a random event in arcade mode
                if (game.getArcadeMode() && Math.random() < 0.1) {
                    triggerRandomEvent();
                }

                // reduce duration for pending attacks and count down
                game.newTurn();

                updateScoreViews();

                // An attack whose time just ran out is undone on screen: the X tile fades away, or
                // hidden tiles are shown again.
                if (game.getAttackDuration() == 0) {
                    if (xTilePending) {
                        // animate remove
                        animateXTileAttack();
                    } else if (ghostActive) {
                        // animate color
                        revealTiles();
                    }
                }

                // start any pending attacks
                processPendingAttacks();

                // The new tile comes after attacks have been applied, so it is drawn with any
                // ghost state that was just set or cleared.
                addRandomTile();

                // update record for replays
                game.saveLastGameToHistory(originalGame);

                if (game.isGameLost()) {
                    onGameLost();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled slide does none of the end-of-turn work; onStop ends animators
                // instead of cancelling them, which runs the handler above.
                animating = false;
            }
        });

        // move all pieces towards the destination
        SoundManager.playSound("move.mp3", false, 1.0f, 0.0f, 1.0f);
        for (ObjectAnimator a : as) {
            a.start();
            animators.add(a);
        }
        // Saved while the slides are still running; the model already holds the moved board.
        saveGame();
        // Win dialog only when the highest tile grows and is at least 2048: 1024 to 2048 shows it,
        // 2048 staying 2048 does not, 2048 to 4096 shows it again.
        if (game.highestPiece() > original && game.highestPiece() >= 2048) {
            showWinDialog((int) game.highestPiece());
        }
    }

    /**
     * Called from the survival timer thread; synchronized with addTime so both changes to timeLeft
     * are applied in turn, and the view update goes to the UI thread.
     */
    public synchronized int subtractTime(int seconds) {
        timeLeft -= seconds;
        game.setTimeLimit(timeLeft);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateScoreViews();
            }
        });
        return timeLeft;
    }

    /**
     * Text first, then the grid; refreshGrid also builds the grid when gridCreated is false.
     */
    public void refreshAll() {
        updateScoreViews();
        refreshGrid();
    }

    /**
     * Adds survival time but never past 30 seconds: 28 + 5 gives 30.
     */
    public synchronized int addTime(int seconds) {
        timeLeft += seconds;
        if (timeLeft > 30) {
            timeLeft = 30;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateScoreViews();
            }
        });
        return timeLeft;
    }

    /**
     * Redraws the top bar from the model: mode name, attack banner, score, best score, survival
     * time and the undo and powerup counts, which also set the button states.
     */
    protected void updateScoreViews() {
        TextView gameModeTextView;
        TextView scoreTextView;
        TextView highscoreTextView;
        TextView timeView;
        TextView undosView;
        TextView powerupsView;
        TextView activeAttacksView;
        // findViewById returns null rather than throwing for an id it can't find, so a missing
        // view shows up later as an exception at its first use.
        try {
            gameModeTextView = findViewById(R.id.mode_title);
            scoreTextView = findViewById(R.id.score_textview);
            highscoreTextView = findViewById(R.id.high_score_textview);
            timeView = findViewById(R.id.time_left_textview);
            undosView = findViewById(R.id.undos_textview);
            powerupsView = findViewById(R.id.powerups_textview);
            activeAttacksView = findViewById(R.id.active_attacks_textview);
        } catch (NullPointerException e) {
            return;
        }

        gameModeTextView.setText(GameModes.getModeName(game.getGameModeId()));
        activeAttacksView.setText(getActiveAttackText());
        activeAttacksView.setVisibility(getActiveAttackText().equals("") ? View.INVISIBLE
                : View.VISIBLE);
        // The best score shown is the larger of the current score and the stored record: score
        // 3200 against a record of 2800 shows 3200.
        highscoreTextView
                .setText(""
                        + Math.max(
                                game.getScore(),
                                gameData.getHighScore(
                                        game.getGameModeId(), game
                                                .getGrid().getNumCols())));
        scoreTextView.setText("" + game.getScore());
        // The timer is GONE outside survival mode, so it takes no space in the layout.
        timeView.setVisibility(game.getSurvivalMode() ? View.VISIBLE : View.GONE);
        timeView.setText("" + getTimeLeft());

        int undos = game.getUndosRemaining();
        // A count of zero or less hides the number; only exactly zero also grays the button, and a
        // negative count leaves the button as it was.
        if (undos <= 0) {
            undosView.setVisibility(View.INVISIBLE);
            undosView.setText("");
            if (undos == 0) {
                updateUndoButton(false);
            }
        } else {
            undosView.setVisibility(View.VISIBLE);
            undosView.setText("" + undos);
            updateUndoButton(true);
        }

        int powerups = game.getPowerupsRemaining();
        if (powerups <= 0) {
            powerupsView.setVisibility(View.INVISIBLE);
            powerupsView.setText("");
            if (powerups == 0) {
                updatePowerupButton(false);
            }
        } else {
            powerupsView.setVisibility(View.VISIBLE);
            powerupsView.setText("" + powerups);
            updatePowerupButton(true);
        }
    }

    /**
     * Offers the powerups when any are left, or says none are left. Items are 0 shuffle, 1 remove
     * one tile, 2 remove 2s and 4s, and 3 genie.
     */
    public void showPowerupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (game.isGameLost()) {
            return;
        }

        if (game.getPowerupsRemaining() == 0) {
            builder.setTitle(getString(R.string.no_powerups_short)).setMessage(
                    getString(R.string.no_powerups_long));

        } else {
            builder.setTitle(getString(R.string.prompt_choose_powerup))
                    .setItems(R.array.powerups,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Shuffle, remove-low-tiles and genie spend their powerup
                                    // here; remove-one-tile spends it later in
                                    // enableRemoveTileMode, only when a tile is tapped.
                                    switch (which) {
                                    case 0:
                                        shuffleGrid();
                                        game.decrementPowerupsRemaining();
                                        countAdMove();
                                        break;
                                    case 1:
                                        enableRemoveTileMode();
                                        break;
                                    case 2:
                                        removeLowTiles();
                                        game.decrementPowerupsRemaining();
                                        countAdMove();
                                        break;
                                    case 3:
                                        trackEvent("Powerup_Genie");
                                        game.setGenieEnabled(true);
                                        game.decrementPowerupsRemaining();
                                        countAdMove();
                                        updateScoreViews();
                                        break;
                                    default:
                                    }

                                    // Runs after every item, so the button is grayed as soon as
                                    // the last powerup is spent.
                                    updatePowerupButton(game
                                            .getPowerupsRemaining() != 0);
                                }
                            });
        }

        builder.create().show();
    }

    /**
     * Shuffle powerup: spins the grid a full turn and back over 300 ms each way, swapping the
     * tiles at the turnaround.
     */
    public void shuffleGrid() {
        game.saveGameInHistory();

        if (animating) {
            return;
        }
        if (gridLayout == null) {
            return;
        }

        // A 360 degree turn looks the same as 0, so at the repeat point the view can be rebuilt
        // with no visible jump.
        final ObjectAnimator rotate = ObjectAnimator.ofFloat(gridLayout,
                View.ROTATION, 360);
        rotate.setRepeatCount(1);
        rotate.setRepeatMode(ValueAnimator.REVERSE);
        rotate.setDuration(300);
        rotate.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Runs at the full turn, halfway through; the model is shuffled and counted as a
                // move, and the views are refreshed while the grid is still spinning back.
                game.shuffle();
                gameData.incrementShufflesUsed(1);
                gameData.incrementTotalMoves(1);
                refreshAll();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animators.clear();
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animators.clear();
                animating = false;
            }
        });

        animators.add(rotate);
        rotate.start();
        trackEvent("Powerup_Shuffle");
    }

    /**
     * Freezes one direction, unless a different attack is running, in which case the ice waits in
     * pendingAttacks. A second ice during ice is applied to the model again.
     */
    public void triggerIceAttack() {
        if (game.getActiveAttack() != 1
                && game.getAttackDuration() > 0) {
            pendingAttacks.add(1);
        } else {
            game.ice();
        }
        updateScoreViews();
    }

    /**
     * Same queueing as ice; when applied, the model places an X tile and xTilePending marks it for
     * removal when the attack ends.
     */
    public void triggerXTileAttack() {
        if (game.getActiveAttack() != 2
                && game.getAttackDuration() > 0) {
            pendingAttacks.add(2);
        } else {
            game.XTileAttack();
            // The flag is what makes moveTiles call animateXTileAttack once the attack time
            // reaches zero.
            xTilePending = true;
            refreshAll();
        }
    }

    /**
     * Hides tile values, unless another attack is running, in which case it waits in
     * pendingAttacks.
     */
    public void triggerGhostAttack() {
        if (game.getActiveAttack() != 3
                && game.getAttackDuration() > 0) {
            pendingAttacks.add(3);
        } else {
            game.ghostAttack();
            // Each filled tile fades to the hidden drawable over slideSpeed; the model's attack is
            // set first, so getTileDrawable already maps values to -3 here.
            for (Location location : game.getGrid().getFilledLocations()) {
                final int fromValue = game.getGrid().get(location);
                final ImageView view = getTileView(location);
                Drawable[] layers = new Drawable[] {
                        getTileDrawable(fromValue), getTileDrawable(-3)
                };
                TransitionDrawable td = new TransitionDrawable(layers);
                view.setImageDrawable(td);
                td.startTransition((int) slideSpeed);
            }
            // Keeps tiles drawn later hidden too, until revealTiles clears it when the attack ends
            // or the game restarts.
            ghostActive = true;
            updateScoreViews();
        }
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    /**
     * Steps back one turn in the model, spending an undo, with a reverse spin of the undo button.
     */
    public void undoMove() {
        // Before the button is found the undo goes straight to the model, with no check of undos
        // left or turns played.
        if (undoButton == null) {
            game.undo();
            gameData.incrementTotalMoves(1);
            gameData.incrementUndosUsed(1);
            refreshAll();
            return;
        }

        // An undo is played only after more than one turn has passed.
        if (game.getUndosRemaining() == 0) {
            updateUndoButton(false);
        } else if (game.getTurns() > 1) {
            undoButton.setRotation(0.0f);
            final ObjectAnimator rotate = ObjectAnimator.ofFloat(undoButton,
                    View.ROTATION, -360);
            // For the last undo the button turns gray when the spin ends or is cancelled, rather
            // than at once.
            if (game.getUndosRemaining() == 1) {
                rotate.addListener(new AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        int theme = prefs.getInt("curTheme", 1);
                        if (theme == 1) {
                            undoButton
                                    .setBackgroundResource(R.drawable.undo_button_yellow_gray);
                        } else if (theme == 2) {
                            undoButton
                                    .setBackgroundResource(R.drawable.undo_button_blue_gray);
                        } else if (theme == 3) {
                            undoButton
                                    .setBackgroundResource(R.drawable.undo_button_black_gray);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        int theme = prefs.getInt("curTheme", 1);
                        if (theme == 1) {
                            undoButton
                                    .setBackgroundResource(R.drawable.undo_button_yellow_gray);
                        } else if (theme == 2) {
                            undoButton
                                    .setBackgroundResource(R.drawable.undo_button_blue_gray);
                        } else if (theme == 3) {
                            undoButton
                                    .setBackgroundResource(R.drawable.undo_button_black_gray);
                        }
                    }
                });
            }
            rotate.start();
            // The spin has only just started, so the model is already undone while the button
            // turns.
            game.undo();
            gameData.incrementTotalMoves(1);
            gameData.incrementUndosUsed(1);
            refreshAll();
        }
    }

    /**
     * Shows the interstitial now if it is loaded; otherwise requests one and marks it to be shown
     * from the onAdLoaded callback set up in onCreate.
     */
    public void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            showAdWhenLoaded = true;
            // Load the interstitial ad.
            AdRequest interstitialRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(interstitialRequest);

        }
    }

    /**
     * A rotation or resize changes the container size, so the grid is rebuilt at the next layout,
     * when the new size is known, rather than now.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewTreeObserver vto = gameContainer.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver observer = gameContainer
                            .getViewTreeObserver();
                    // One-shot: the listener removes itself so later layouts don't rebuild the
                    // grid again.
                    observer.removeOnGlobalLayoutListener(this);

                    // Clearing the flag makes refreshGrid call buildGrid, which also empties the
                    // drawable cache so tiles are scaled again.
                    gridCreated = false;
                    refreshGrid();
                }
            });
        }
    }

    /**
     * Sets up the screen: theme, sounds, buttons, touch forwarding, ads and the saved game; the
     * grid itself is only built after the first layout gives the container a size.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored theme must be set before setContentView so the inflated views use its
        // attributes.
        int theme = prefs.getInt("curTheme", 1);
        if (theme == 1) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else if (theme == 2) {
            setTheme(R.style.Blue_AppTheme_NoActionBar);
        } else if (theme == 3) {
            setTheme(R.style.Set_Black_AppTheme_NoActionBar);
        }
        setContentView(R.layout.activity_game);

        SoundManager.init(this);
        SoundManager
                .loadSound("good.mp3");
        SoundManager.loadSound("merge.mp3");
        SoundManager.loadSound("move.mp3");

        toolbar = findViewById(R.id.toolbar);
        findViewById(R.id.backBtn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GameActivity.this.finish();
                    }
                });

        // load up the game mode title into the action bar
        int currentGameMode = prefs.getInt("lastGameMode", 1);
        // Shows the mode from preferences first; updateScoreViews later replaces it with the
        // loaded game's own mode.
        TextView gameModeTextView = findViewById(R.id.mode_title);
        gameModeTextView.setText(GameModes.getModeName(currentGameMode));

        undoButton = findViewById(R.id.undo_button);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gameOver) {
                    return;
                }
                trackEvent("undo_button");
                undoMove();
            }
        });

        powerupButton = findViewById(R.id.powerup_button);
        powerupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gameOver) {
                    return;
                }
                trackEvent("powerup_button");
                showPowerupDialog();
            }
        });

        findViewById(R.id.restart_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        trackEvent("restart_button");
                        restartGame();
                        // Counts down from 2, so every second restart shows an interstitial: 2 to
                        // 1 shows none, 1 to 0 shows one and resets to 2.
                        restartCounter--;
                        if (restartCounter <= 0) {
                            restartCounter = 2;
                            showInterstitialAd();
                        }
                    }
                });

        findViewById(R.id.settingBtn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        trackEvent("menuSetting");
                        Intent i = new Intent(GameActivity.this,
                                SettingsActivity.class);
                        i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                                SettingsActivity.GamePreferenceFragment.class
                                        .getName());
                        i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                        startActivity(i);
                    }
                });

        findViewById(R.id.themeBtn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        trackEvent("mThemeBtn");
                        showThemeDialog();
                    }
                });

        // initiate the gesture detector that will be used on the touchContainer
        gestureDetector = new GestureDetectorCompat(this, this);
        touchContainer = findViewById(R.id.container);

        // Touches go to gestureDetector, which calls onDown and onScroll on this activity;
        // returning true keeps the whole gesture on this view.
        gameContainer = findViewById(R.id.game_fragment);
        // forward touches to the gesture detector
        touchContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // When the banner arrives it takes space and the container shrinks, so the grid is rebuilt
        // at the next layout with the new size.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                ViewTreeObserver vto = gameContainer.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewTreeObserver observer = gameContainer
                                    .getViewTreeObserver();
                            observer
                                    .removeOnGlobalLayoutListener(this);

                            gridCreated = false;
                            refreshAll();
                        }
                    });
                }
            }
        });

        // Created with the application context; the listener reloads after every close and shows a
        // load that was asked for by showInterstitialAd.
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Only a load that showInterstitialAd waited for is shown; the preloads in
                // onCreate and onAdClosed just sit ready.
                if (showAdWhenLoaded) {
                    showAdWhenLoaded = false;
                    interstitialAd.show();
                }
            }
        });

        AdRequest interstitialRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(interstitialRequest);

        // Must come before the button updates below, which read the game's undo and powerup
        // counts.
        loadGame();

        updateUndoButton(game.getUndosRemaining() != 0);
        updatePowerupButton(game.getPowerupsRemaining() != 0);

        // The first layout gives the container its size, which computeTileSize needs; the listener
        // removes itself so this runs once.
        ViewTreeObserver vto = gameContainer
                .getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver observer = gameContainer
                            .getViewTreeObserver();
                    observer.removeOnGlobalLayoutListener(this);

                    // refreshAll builds the grid, and applyTheme needs that grid, so the order
                    // matters.
                    refreshAll();
                    applyTheme();
                }
            });
        }
    }

    /**
     * Releases the banner before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Each new touch re-arms swiping, so one gesture plays at most one move.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        swipeReady = true;
        return true;
    }

    /**
     * Flings are not used; moves come only from onScroll once the drag passes the threshold.
     */
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
            float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // do nothing
    }

    /**
     * Saves the game and statistics whenever the screen is left, and pauses the banner.
     */
    @Override
    public void onPause() {
        saveGame();
        adView.pause();
        super.onPause();
    }

    /**
     * Reads the audio setting each time the screen comes back, so a change made in settings takes
     * effect here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // enable or disable sfx based on user setting
        SoundManager.setEnabled(sharedPrefs.getBoolean(
                getString(R.string.preference_audio), true));
    }

    /**
     * Turns a drag into one move as soon as it passes swipeSensitivity along its main axis.
     * Example: 120 px left and 30 px down with sensitivity 75 gives dx 120 > dy 30 and 120 > 75,
     * and the start lies right of the end, so moveTiles(3) plays a left move.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        if (e1 == null || e2 == null) {
            return true;
        }

        // No move while one is animating or a powerup has set animating, and none again in this
        // gesture after one has played.
        if (swipeReady && !animating) {
            float dx = Math.abs(e1.getX() - e2.getX());
            float dy = Math.abs(e1.getY() - e2.getY());

            // horizontal swipes
            if (dx > dy) {
                // A drag with equal dx and dy counts as vertical, since only dx > dy picks
                // horizontal.
                if (dx > swipeSensitivity) {
                    if (e1.getX() > e2.getX()) {
                        moveTiles(3);
                    } else {
                        moveTiles(1);
                    }
                    swipeReady = false;
                }
            }
            // vertical swipes
            else {
                if (dy > swipeSensitivity) {
                    if (e1.getY() > e2.getY()) {
                        moveTiles(0);
                    } else {
                        moveTiles(2);
                    }
                    swipeReady = false;
                }
            }
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
        // do nothing
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return true;
    }

    /**
     * Starts the mode's timers here to pair with onStop, which cancels them, so the countdown and
     * speed tiles pause while the screen is stopped.
     */
    @Override
    public void onStart() {
        if (game.getSpeedMode()) {
            startSpeedTimer();
        }

        if (game.getSurvivalMode()) {
            startSurvivalTimer();
        }

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // The preferences hold the values as strings; Integer.valueOf throws NumberFormatException
        // for text that isn't a number.
        swipeSensitivity = Integer.valueOf(sharedPrefs.getString(
                getString(R.string.preference_swipe_sensitivity), "75"));
        slideSpeed = Integer.valueOf(sharedPrefs.getString(
                getString(R.string.preference_slide_speed), "125"));

        super.onStart();

        // adShown is set before showing, so only the first start with it clear asks for an
        // interstitial.
        if (!adShown) {
            adShown = true;
            showInterstitialAd();
        }
    }

    /**
     * Finishes any running animators, stops every timer and lets swipes through again before
     * stopping.
     */
    @Override
    public void onStop() {
        try {
            // end() jumps each animator to its final value and runs its end listener, so an
            // unfinished move still does its end-of-turn work; any throw during this loop is
            // caught and ignored.
            for (ObjectAnimator animator : animators) {
                animator.end();
            }
            animators.clear();
        } catch (Throwable e) {
        }

        animating = false;
        for (Timer timer : timers) {
            timer.cancel();
        }
        timers.clear();
        super.onStop();

        // adShown takes the result of isAnyScreenStarted, so the next onStart asks for an
        // interstitial only when that returned false.
        adShown = isAnyScreenStarted();
    }
}
