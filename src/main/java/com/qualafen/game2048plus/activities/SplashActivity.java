/*
 * Main menu screen: lets the player pick a game mode and grid size, starts or resumes a game in
 * GameActivity, switches among three colour themes, and connects to Google Play Games for
 * leaderboards. The chosen mode, grid and theme live in the inherited prefs, and the saved game
 * and stats are files under getFilesDir read and written through GameFileIo. onCreate sets the
 * theme and builds the spinners, while onResume rebinds the start and continue buttons and
 * reapplies the theme. Sign-in runs silently first and falls back once to the interactive flow,
 * whose result arrives in onActivityResult. A successful connection is recorded so later resumes
 * sign in again, and the first success uploads stored high scores.
 */
package com.qualafen.game2048plus.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.qualafen.game2048plus.AppApplication;
import com.qualafen.game2048plus.R;
import com.qualafen.game2048plus.gamelogic.Game;
import com.qualafen.game2048plus.gamelogic.GameData;
import com.qualafen.game2048plus.gamelogic.GameFileIo;
import com.qualafen.game2048plus.gamelogic.GameModes;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.angmarch.views.NiceSpinner;

@SuppressWarnings("deprecation")
public class SplashActivity extends BaseActivity {

    /**
     * Set to the latest created instance in onCreate; onConnected submits its uploads through it.
     */
    public static SplashActivity instance = null;
    /**
     * Time of the previous back press; a second press within 2000 ms of it exits. It starts at 0,
     * so the first press only arms the exit.
     */
    private long lastBackPressTime = 0;
    private NiceSpinner gameModesSpinner;
    private NiceSpinner fieldSizeSpinner;
    private TextView modeTitle;
    private TextView gridTitle;
    private TextView tips;
    private View startButton;
    private View continueButton;

    private GoogleSignInClient signInClient;

    /**
     * Allows the interactive sign-in screen to be launched once; it is cleared when that screen is
     * shown and set again only by showLeaderboards, so silent-sign-in failures on resume do not
     * keep prompting.
     */
    private boolean canStartSignIn = true;

    /**
     * Null until onConnected runs and again after onDisconnected; submitScore and showLeaderboards
     * check it together with the signed-in account.
     */
    private LeaderboardsClient gamesClient;

    /**
     * Creates the leaderboards client for the account and marks the login as succeeded so onResume
     * retries sign-in later. On the first connection only, it reads the stats file and sends every
     * positive high score for each known mode and grid size from 3 to 12 to that mode's
     * leaderboard.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d("SplashActivity", "onConnected(): connected to Google APIs");
        gamesClient = Games.getLeaderboardsClient(this, googleSignInAccount);

        prefs.edit().putBoolean("isLoginGoogleGameSuccessed", true).apply();

        // isFirstSubmit is cleared before uploading, so the backfill is attempted once even if the
        // individual submissions are dropped.
        if (prefs.getBoolean("isFirstSubmit", true)) {
            prefs.edit().putBoolean("isFirstSubmit", false).apply();
            File stats = new File(SplashActivity.this.getFilesDir(), getString(R.string.file_game_stats));
            GameData data;
            try {
                data = (GameData) GameFileIo.load(stats);
            } catch (Exception e) {
                // A missing or unreadable stats file is replaced by a fresh GameData, so the loop
                // still runs over it.
                data = new GameData();
            }
            for (int modeId : GameModes.getModeIds()) {
                // grid sizes 3 to 12
                for (int s = 3; s <= 12; s++) {
                    long score = data.getHighScore(modeId, s);
                    if (score > 0) {
                        String leaderboardId = "";
                        // Maps the mode id to its leaderboard string; for example mode 3 with a
                        // 5x5 high score of 4096 goes to the arcade leaderboard.
                        switch (modeId) {
                            case 1: {
                                leaderboardId = getResources().getString(R.string.leaderboard_classic_mode);
                                break;
                            }
                            case 3: {
                                leaderboardId = getResources().getString(R.string.leaderboard_arcade_mode);
                                break;
                            }
                            case 4: {
                                leaderboardId = getResources().getString(R.string.leaderboard_xmode_mode);
                                break;
                            }
                            case 5: {
                                leaderboardId = getResources().getString(R.string.leaderboard_corner_mode);
                                break;
                            }
                            case 6: {
                                leaderboardId = getResources().getString(R.string.leaderboard_survival_mode);
                                break;
                            }
                            case 7: {
                                leaderboardId = getResources().getString(R.string.leaderboard_rush_mode);
                                break;
                            }
                            case 9: {
                                leaderboardId = getResources().getString(R.string.leaderboard_speed_mode);
                                break;
                            }
                            case 10: {
                                leaderboardId = getResources().getString(R.string.leaderboard_crazy_mode);
                                break;
                            }
                            default:
                                // Inside the switch, continue applies to the grid-size loop,
                                // moving to the next size without submitting anything for a mode
                                // that has no case.
                                continue;
                        }
                        instance.submitScore(leaderboardId, score);
                    }
                }
            }
        }
    }

    /**
     * Casts the application to AppApplication, so a different application class would make this
     * throw.
     */
    private void trackEvent(String event) {
        AppApplication application = (AppApplication) getApplication();
        application.logEvent(event);
    }

    /**
     * Builds a centred dialog with three theme choices. Each choice writes the new curTheme,
     * updates the dialog's check marks and colours, and calls applyTheme so the menu behind it
     * changes at once; OK only dismisses, since the choice is already saved.
     */
    private void showThemeDialog() {
        final Dialog dialog =new Dialog(SplashActivity.this,R.style.dialog_bottom_full);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);//设置对话框位置

        View contentView= View.inflate(SplashActivity.this, R.layout.theme_window,null);
        View themeView = contentView.findViewById(R.id.themeView);

        View theme1Btn = contentView.findViewById(R.id.theme_1Btn);
        View theme2Btn = contentView.findViewById(R.id.theme_2Btn);
        View theme3Btn = contentView.findViewById(R.id.theme_3Btn);

        final View theme1Flag = contentView.findViewById(R.id.theme_1Flag);
        final View theme2Flag = contentView.findViewById(R.id.theme_2Flag);
        final View theme3Flag = contentView.findViewById(R.id.theme_3Flag);

        final View okBtn = contentView.findViewById(R.id.okbtn);

        // The check mark and dialog colours start from the stored theme; a value other than 1 to 3
        // leaves every mark hidden and the layout's own backgrounds.
        int curTheme = prefs.getInt("curTheme", 1);
        theme1Flag.setVisibility(curTheme == 1 ? View.VISIBLE : View.INVISIBLE);
        theme2Flag.setVisibility(curTheme == 2 ? View.VISIBLE : View.INVISIBLE);
        theme3Flag.setVisibility(curTheme == 3 ? View.VISIBLE : View.INVISIBLE);
        if (curTheme == 1) {
            themeView.setBackgroundResource(R.drawable.sub_menu_bg_yellow);
            okBtn.setBackgroundResource(R.drawable.button_yellow);
        }else if (curTheme == 2) {
            themeView.setBackgroundResource(R.drawable.sub_menu_bg_blue);
            okBtn.setBackgroundResource(R.drawable.button_blue);
        }else if (curTheme == 3) {
            themeView.setBackgroundResource(R.drawable.sub_menu_bg_black);
            okBtn.setBackgroundResource(R.drawable.button_black);
        }

        theme1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit().putInt("curTheme", 1).apply();
                theme1Flag.setVisibility(View.VISIBLE);
                theme2Flag.setVisibility(View.INVISIBLE);
                theme3Flag.setVisibility(View.INVISIBLE);
                themeView.setBackgroundResource(R.drawable.sub_menu_bg_yellow);
                okBtn.setBackgroundResource(R.drawable.button_yellow);

                applyTheme();
            }
        });

        theme2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit().putInt("curTheme", 2).apply();
                theme1Flag.setVisibility(View.INVISIBLE);
                theme2Flag.setVisibility(View.VISIBLE);
                theme3Flag.setVisibility(View.INVISIBLE);
                themeView.setBackgroundResource(R.drawable.sub_menu_bg_blue);
                okBtn.setBackgroundResource(R.drawable.button_blue);

                applyTheme();
            }
        });

        theme3Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The content is set on the window rather than through dialog.setContentView, and the
        // window is then sized to wrap that content before showing.
        window.setContentView(contentView);

        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Recolours the menu in place for the stored theme: setTheme swaps the activity theme so the
     * custom_background and custom_txtColor attributes read below come from it, while the spinners
     * and buttons get their borders directly. A value outside 1 to 3 leaves the theme and borders
     * unchanged.
     */
    private void applyTheme() {
        int curTheme = prefs.getInt("curTheme", 1);
        if (curTheme == 1) {
            setTheme(R.style.AppTheme_NoActionBar);
            gameModesSpinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_round_border_yellow));
            fieldSizeSpinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_round_border_yellow));
            startButton.setBackgroundResource(R.drawable.spinner_round_border_yellow);
            continueButton.setBackgroundResource(R.drawable.spinner_round_border_yellow);
        }else if (curTheme == 2) {
            setTheme(R.style.Blue_AppTheme_NoActionBar);
            gameModesSpinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_round_border_blue));
            fieldSizeSpinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_round_border_blue));
            startButton.setBackgroundResource(R.drawable.spinner_round_border_blue);
            continueButton.setBackgroundResource(R.drawable.spinner_round_border_blue);
        }else if (curTheme == 3) {
            setTheme(R.style.Black_AppTheme_NoActionBar);
            gameModesSpinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_round_border_black));
            fieldSizeSpinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_round_border_black));
            startButton.setBackgroundResource(R.drawable.spinner_round_border_black);
            continueButton.setBackgroundResource(R.drawable.spinner_round_border_black);
        }

        // Attribute order fixes the colour index: colors[0] is the background and colors[1] the
        // text colour; an attribute missing from the theme yields 0.
        int[] attrs = {R.attr.custom_background, R.attr.custom_txtColor};
        TypedArray ta = this.getTheme().obtainStyledAttributes(attrs);
        int[] colors = new int[attrs.length];
        for (int i = 0; i < attrs.length; i++) {
            colors[i] = ta.getColor(i,0);
        }
        // The TypedArray is recycled once the colours are copied out.
        ta.recycle();

        findViewById(R.id.mainlayout).setBackgroundColor(colors[0]);
        tips.setTextColor(colors[1]);
        modeTitle.setTextColor(colors[1]);
        gridTitle.setTextColor(colors[1]);
    }
    /**
     * Static, so the 500 ms double-tap guard is shared by the start and continue buttons and
     * carries over to a new instance.
     */
    private static long lastClickTime;
    private void handleBackPress() {
        // a second back press within 2 seconds exits
        if((System.currentTimeMillis() - lastBackPressTime) > 2000){
            lastBackPressTime = System.currentTimeMillis();
        } else {
            //退出应用
            finish();
            // Besides finishing this activity, killing the process ends every other activity and
            // all in-memory app state at once.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Normalises the stored theme, applies it before setContentView so the layout inflates with
     * it, and on the very first run clears saved data. It then wires the top buttons, fills both
     * spinners from the last chosen mode and grid, records the distribution channel and prepares
     * the games sign-in client.
     */
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        instance = this;
        // Stored themes above 3 are reset to 1 before a style is chosen.
        if (prefs.getInt("curTheme", 1) > 3) prefs.edit().putInt("curTheme", 1).apply();

        if (prefs.getInt("curTheme", 1) == 1) setTheme(R.style.AppTheme_NoActionBar);
        else if (prefs.getInt("curTheme", 1) == 2) setTheme(R.style.Blue_AppTheme_NoActionBar);
        else if (prefs.getInt("curTheme", 1) == 3) setTheme(R.style.Black_AppTheme_NoActionBar);

        setContentView(R.layout.activity_main);

        // isNeedResetData defaults to true, so this runs once per install: the saved game is
        // deleted and the stats file is overwritten with an empty GameData, and a failed save is
        // ignored.
        if (prefs.getBoolean("isNeedResetData", true)) {
            prefs.edit().putBoolean("isNeedResetData", false).apply();
            // reset current game
            File currentGame = new File(SplashActivity.this.getFilesDir(), getString(R.string.file_current_game));
            currentGame.delete();

            File stats = new File(SplashActivity.this.getFilesDir(), getString(R.string.file_game_stats));
            GameData data = new GameData();
            try {
                GameFileIo.save(data, stats);
            } catch (Exception ignored) {
            }
        }

        findViewById(R.id.theme_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThemeDialog();
                trackEvent("main_theme_btn");
            }
        })   ;

        findViewById(R.id.rank_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLeaderboards();
                trackEvent("rank_btn");
            }
        })   ;

        findViewById(R.id.setting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SplashActivity.this, SettingsActivity.class);
                // These extras open the settings screen straight into the game preference fragment
                // without the headers list.
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GamePreferenceFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
                trackEvent("main_setting_btn");
            }
        })   ;

        modeTitle = findViewById(R.id.mode_title);
        gridTitle = findViewById(R.id.grid_title);

        tips = findViewById(R.id.tips);
        int homeMode = prefs.getInt("lastGameMode", 1);
        int homeGrid = prefs.getInt("lastGameGrid", 4);
        // A stored mode that GameModes no longer lists falls back to mode 1, so indexOf below
        // finds a valid spinner index.
        if (!GameModes.getModeIds().contains(homeMode)) {
            homeMode = 1;
            prefs.edit().putInt("lastGameMode", homeMode).apply();
        }
        gameModesSpinner = findViewById(R.id.gamemodes_spinner);
        gameModesSpinner.setTextColor(Color.WHITE);
        gameModesSpinner.setGravity(Gravity.CENTER);
        // The order of these names must match GameModes.getModeIds(), because the selection
        // listener maps a spinner position to the id at the same index.
        List<String> datasets = new LinkedList<>(Arrays.asList(new String[]{
            getResources().getString(R.string.mode_normal), getResources().getString(R.string.mode_arcade),
            getResources().getString(R.string.mode_x), getResources().getString(R.string.mode_corner),
            getResources().getString(R.string.mode_survival), getResources().getString(R.string.mode_rush),
            getResources().getString(R.string.mode_speed), getResources().getString(R.string.mode_crazy)}));
        gameModesSpinner.attachDataSource(datasets);
        gameModesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the mode id at the chosen position, which the start and continue buttons
                // read later, and shows that mode's title and description in tips.
                prefs.edit().putInt("lastGameMode", GameModes.getModeIds().get(position)).apply();
                int modeId = GameModes.getModeIds().get(position);
                tips.setText(getResources().getString(GameModes.getModeTitleRes(modeId)) + ": " + getResources().getString(GameModes.getModeDescRes(modeId)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // tips is set directly on the next line rather than relying on the listener to fill it.
        gameModesSpinner.setSelectedIndex(GameModes.getModeIds().indexOf(homeMode));
        tips.setText(getResources().getString(GameModes.getModeTitleRes(homeMode)) + ": " + getResources().getString(GameModes.getModeDescRes(homeMode)));

        fieldSizeSpinner = findViewById(R.id.fieldsize_spinner);
        fieldSizeSpinner.setTextColor(Color.WHITE);
        fieldSizeSpinner.setGravity(Gravity.CENTER);
        datasets = new LinkedList<>(Arrays.asList(getResources().getStringArray(R.array.gridSizeValues)));
        fieldSizeSpinner.attachDataSource(datasets);
        fieldSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the smallest grid size is 3
                prefs.edit().putInt("lastGameGrid", 3 + position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Inverse of the listener's 3 + position: a stored grid of 4 selects index 1.
        fieldSizeSpinner.setSelectedIndex(homeGrid - 3);

        startButton = findViewById(R.id.start_btn);
        continueButton = findViewById(R.id.continue_btn);

        String metaValue;
        try {
            // Reads the CHANNEL_VALUE manifest meta-data; any exception while reading it,
            // including absent meta-data, falls back to GooglePlay.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            metaValue = ai.metaData.getString("CHANNEL_VALUE");
        }catch(Exception ex) {
            ex.printStackTrace();
            metaValue = "GooglePlay";
        }

        AppApplication application = (AppApplication) getApplication();
        application.setChannel(metaValue);

        // Requests the standard games sign-in scopes; signIn and onActivityResult use this client.
        signInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .build()
        );
    }

    /**
     * Back skips the superclass and goes to handleBackPress, the double-press exit.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on every return to the menu: shows Continue only when the saved game file loads as a
     * Game, rebinds both buttons, reapplies the theme, and reconnects to Play Games if a login has
     * succeeded before.
     */
    @Override
    protected void onResume() {
        super.onResume();

        File currentGame = new File(SplashActivity.this.getFilesDir(), getString(R.string.file_current_game));
        Game game;
        try {
            game = (Game) GameFileIo.load(currentGame);
        } catch (Exception ex) {
            game = null;
        }
        continueButton.setVisibility(game != null ? View.VISIBLE : View.GONE);
        // Start overwrites the saved-game file with a fresh game for the stored mode and grid,
        // then opens GameActivity; a failed save is only logged and the activity still opens.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long current = System.currentTimeMillis();
                // Taps within 500 ms of the last accepted tap on either button are ignored, so a
                // double tap cannot open GameActivity twice.
                if (current - lastClickTime < 500) {
                    return;
                }
                lastClickTime = current;

                // start game
                int newGameMode = prefs.getInt("lastGameMode", 1);
                int newGameGrid = prefs.getInt("lastGameGrid", 4);
                Game game = GameModes.createGame(newGameMode, newGameGrid);
                // The mode id is set on the game before it is saved, so the saved file carries it.
                game.setGameModeId(newGameMode);
                // Save current game
                File currentGame = new File(SplashActivity.this.getFilesDir(), getString(R.string.file_current_game));
                try {
                    GameFileIo.save(game, currentGame);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                trackEvent("main_newGame_" + newGameMode + "_" + newGameGrid);

                Intent intent = new Intent(SplashActivity.this, GameActivity.class);
                SplashActivity.this.startActivity(intent);
            }
        });
        // Continue reloads the file at tap time; if it has vanished or fails to load since
        // onResume, a new game for the stored mode and grid is saved in its place before
        // GameActivity opens.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long current = System.currentTimeMillis();
                if (current - lastClickTime < 500) {
                    return;
                }
                lastClickTime = current;

                // Restore game state
                int newGameMode = prefs.getInt("lastGameMode", 1);
                int newGameGrid = prefs.getInt("lastGameGrid", 4);
                File currentGameFile = new File(SplashActivity.this.getFilesDir(), getString(R.string.file_current_game));
                Game currentGame;
                try {
                    currentGame = (Game) GameFileIo.load(currentGameFile);
                } catch (Exception ex) {
                    currentGame = null;
                }
                if (currentGame == null) {
                    // start game
                    Game game = GameModes.createGame(newGameMode, newGameGrid);
                    game.setGameModeId(newGameMode);
                    // Save current game
                    try {
                        GameFileIo.save(game, currentGameFile);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                trackEvent("main_continue_btn");

                Intent intent = new Intent(SplashActivity.this, GameActivity.class);
                SplashActivity.this.startActivity(intent);
            }
        });

        applyTheme();

        // Sign-in is retried only after an earlier success set isLoginGoogleGameSuccessed; both
        // the signed-out case and a signed-in account without a client call signIn, the latter so
        // onConnected rebuilds the client.
        if (prefs.getBoolean("isLoginGoogleGameSuccessed", false)) {
            if (!isSignedIn()) {
                signIn();
            } else if (gamesClient == null) {
                signIn();
            }
        }
    }

    private boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * Drops the client so submitScore and showLeaderboards treat the player as not connected.
     */
    private void onDisconnected() {
        Log.d("SplashActivity", "onDisconnected()");
        gamesClient = null;
    }

    /**
     * Does nothing while signed out or before onConnected has created the client, so those scores
     * are dropped rather than queued.
     */
    public void submitScore(String leaderboardId, long score) {
        if (isSignedIn() && gamesClient != null) {
            gamesClient.submitScore(leaderboardId, score);
        }
    }

    /**
     * Tries a silent sign-in first and passes a successful account to onConnected. When the error
     * is SIGN_IN_REQUIRED and canStartSignIn is set, the interactive screen is launched once with
     * request code 9001, which onActivityResult handles; any other outcome disconnects.
     */
    public void signIn() {
        signInClient.silentSignIn().addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    onConnected(task.getResult());
                } else {
                    Exception e = task.getException();
                    if (((ApiException) e).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED && canStartSignIn) {
                        canStartSignIn = false;
                        SplashActivity.this.startActivityForResult(signInClient.getSignInIntent(), 9001);
                    } else {
                        SplashActivity.this.onDisconnected();
                    }
                }
            }
        });
    }

    /**
     * Opens the all-leaderboards screen when connected; otherwise it re-arms canStartSignIn and
     * calls signIn, so the tap may bring up the interactive sign-in and the leaderboards open only
     * on a later tap.
     */
    public void showLeaderboards() {
        if (isSignedIn() && gamesClient != null) {
            gamesClient.getAllLeaderboardsIntent().
                    addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            SplashActivity.this.startActivityForResult(intent, 9004);
                        }
                    }).
                    addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    });
        } else {
            canStartSignIn = true;
            signIn();
        }
    }

    /**
     * Only request 9001, the interactive sign-in, is handled: a valid account goes to onConnected
     * and an ApiException to onDisconnected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
            }catch (ApiException ex) {
                onDisconnected();
            }
        }
    }
}
