/*
 * Finds the launcher activity through the package manager, builds it with Robolectric and records
 * what it shows. It prints the visible texts by walking the view tree and draws the decor view
 * into a bitmap saved as a PNG. It then clicks the mode spinner and prints the entries of the list
 * dialog that opens.
 */
package com.qualafen.game2048plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with Robolectric as the host: the manifest's launcher activity,
 * whose visible texts are printed and whose picture is saved as target/home.png. Not part of the
 * test run: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Limiting the intent to the app's own package makes the query return only this app's
        // launcher activities; the first one is used.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        // Naming the class makes the launch intent explicit before it is passed to the built
        // activity.
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup runs create, start, resume and makes the activity visible, so the views are laid
        // out and have a size before the picture is drawn.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen " + info.activityInfo.name + ":");
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour and alpha.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality value of 100 does not change the result.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture saved: target/home.png");

        // The mode list, as a tap on the mode picker shows it.
        activity.findViewById(R.id.gamemodes_spinner).performClick();
        // The spinner shows its choices in an AlertDialog, the latest one shown, and that dialog's
        // list adapter holds the mode names.
        ListAdapter modes = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
        System.out.println("Modes:");
        for (int i = 0; i < modes.getCount(); i++) {
            System.out.println("  " + modes.getItem(i));
        }
    }

    private static void printTexts(View view) {
        // The children of a hidden view are skipped too, so only text that could be on screen is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
