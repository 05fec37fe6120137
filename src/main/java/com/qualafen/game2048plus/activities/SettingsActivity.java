/*
 * Builds the settings screen: onCreate applies the theme stored under "curTheme" and paints the
 * window with that theme's background color, and the headers come from an XML resource. Multi-pane
 * layout is used only on extra-large screens, and only two fragment classes may be injected.
 * GamePreferenceFragment loads the game preferences and keeps the summaries of two of them in step
 * with their stored values. Its reset entry asks for confirmation, then deletes the current-game
 * file and overwrites the stats file with a freshly constructed GameData.
 */
package com.qualafen.game2048plus.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.qualafen.game2048plus.R;
import com.qualafen.game2048plus.gamelogic.GameData;
import com.qualafen.game2048plus.gamelogic.GameFileIo;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // Returning true lets the preference framework store the new value after the summary is
        // updated.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // For example, if the stored value equals the third item of the entry values, the
                // index is 2 and the summary becomes the third display entry; a value with no
                // matching entry gives -1 and clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Shows the preference's stored value as its summary now and after each change.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Calling the listener directly fills in the summary at once from the value already in the
        // default shared preferences; otherwise the summary would stay blank until the first
        // change.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager
                .getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout, so the other layout flags cannot
        // affect the comparison; any size class at or above XLARGE counts.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //apply new theme to the activity
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // The theme must be set before super.onCreate so that the views are built with it; a
        // stored value other than 1, 2 or 3 leaves the theme from the manifest in place.
        if (prefs.getInt("curTheme", 1) == 1) {
            setTheme(R.style.AppTheme);
        } else if (prefs.getInt("curTheme", 1) == 2) {
            setTheme(R.style.Blue_AppTheme);
        } else if (prefs.getInt("curTheme", 1) == 3) {
            setTheme(R.style.Set_Black_AppTheme);
        }

        super.onCreate(savedInstanceState);

        //set background based on theme ...
        int[] colors;
        // The background color is read as an attribute of the chosen theme, so each theme can
        // supply its own color.
        int[] attrs = new int[]{R.attr.custom_background};
        TypedArray ta = getTheme().obtainStyledAttributes(attrs);

        colors = new int[attrs.length];

        for (int i = 0; i < attrs.length; i++) {
            // If the theme does not define the attribute, the color falls back to 0, which is
            // fully transparent.
            colors[i] = ta.getColor(i, 0);
        }

        // The TypedArray must be recycled once read; colors[0] holds the only requested attribute.
        ta.recycle();
        getWindow().setBackgroundDrawable(new ColorDrawable(colors[0]));

        setupActionBar();
    }


    /**
     * Set up the {@link ActionBar}, if there is one.
     */
    private void setupActionBar() {

        ActionBar actionBar = getActionBarCompat();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.action_settings);
        }
    }


    /**
     * For the up button, the superclass is asked first and the activity is finished only if
     * nothing else handled it; home is always reported as handled.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (!super.onMenuItemSelected(featureId, item)) {
                finish();
            }
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }


    /** {@inheritDoc} */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_settings_headers, target);
    }


    /** {@inheritDoc} */
    @Override
    public boolean onIsMultiPane() {
        return isXLargeScreen(this);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any fragment name other than these two classes is refused when passed in through the
        // intent.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GamePreferenceFragment.class.getName().equals(fragmentName);
    }


    /**
     * Fragment with the game preferences, including the reset option.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GamePreferenceFragment extends PreferenceFragment {

        /**
         * The dialog is built on the hosting activity, so it should be called only while the
         * fragment is attached.
         */
        private void showResetDialog() {

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getString(R.string.reset_game_dialog_title)).setMessage(getString(R.string.reset_warning));
            //ok and reset game
            alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    // The current-game file is removed first, so the next game cannot be restored
                    // from it.
                    File file = new File(getActivity().getFilesDir(), getString(R.string.file_current_game));

                    file.delete();

                    // A new GameData replaces whatever the stats file held.
                    GameData game = new GameData();
                    saveGameData(game);
                }
            });
            //cancel and do nothing
            alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                // Leaving this empty makes the no button simply close the dialog.
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.create().show();
        }

        /**
         * Saves the given game data to the stats file.
         *
         * @param gameData the data to save.
         */
        private void saveGameData(GameData gameData) {

            File file = new File(getActivity().getFilesDir(), getString(R.string.file_game_stats));

            try {
                GameFileIo.save(gameData, file);
            } catch (IOException e) {
                // A failed save only shows a long toast and prints the trace; the current-game
                // file has already been deleted by then.
                Toast.makeText(getActivity(), getString(R.string.error_can_not_save), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs);
            // The keys are read from string resources, so they must match the keys declared in the
            // prefs XML, or findPreference returns null.
            bindPreferenceSummaryToValue(findPreference(getString(R.string.preference_swipe_sensitivity)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.preference_slide_speed)));

            Preference resetPref = findPreference("reset_game");
            resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    //show dialog
                    showResetDialog();
                    // Returning false reports the click as not consumed, while the dialog is still
                    // shown.
                    return false;
                }
            });
        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // The up button closes the whole hosting activity, not just this fragment.
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }


}
