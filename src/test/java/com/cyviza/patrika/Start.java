/*
 * Runs MainActivity once from its launcher intent and prints the loaded page and any dialog, and
 * holds the helpers launcherIntent and launch that MainActivityTest imports statically. launch
 * builds the activity, then polls the main looper until the update check has shown a dialog or
 * finished, so callers can inspect its result at once.
 */
package com.cyviza.patrika;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: runs MainActivity from its launcher intent under Robolectric and prints what a user sees. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = launch(launcherIntent());
        System.out.println("Page: " + shadowOf((WebView) controller.get().findViewById(100)).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog returns null when the check showed nothing.
        if (dialog != null) System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        controller.destroy();
    }

    static Intent launcherIntent() {
        // Returns null if the package declares no launcher activity.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cyviza.patrika");
    }

    /** Starts MainActivity and waits, 15 s at most, until its update check shows a dialog or ends. */
    static ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
        // setup() runs create, start and resume, which begins the update check.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        long end = System.currentTimeMillis() + 15000;
        AlertDialog dialog;
        // Loops until a dialog is showing, 15 s pass, or no thread's stack holds a MainActivity$1
        // frame; each pass sleeps 100 ms, then idles the main looper so posted results get run.
        do {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        } while ((dialog == null || !dialog.isShowing()) && System.currentTimeMillis() < end
                && Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.toString(s).contains("MainActivity$1")));
        // A last idle runs anything the work posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
