/*
 * Drives MainActivity through Robolectric against a local HTTPS process that reports a release
 * version, and checks the start page, the background start, the app's own permission, and the
 * update and network-error dialogs. A test may start the server with serve, then launches the
 * activity with start, which waits through the update check; dialog and click then inspect and
 * dismiss what the check showed. stop ends the activity and the server process after every test,
 * so the next test can bind port 443 again.
 */
package com.cyviza.patrika;

import static com.cyviza.patrika.Start.*;
import static android.content.DialogInterface.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.*;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.*;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Address the WebView should load first; the WebView client answers requests for it itself, as
     * loadsStartPageFromAssets checks.
     */
    static final String START_PAGE = "https://localhost/index.html";
    static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.cyviza.patrika";
    /**
     * Exact text of the update dialog, with the blank line made by the two newlines.
     */
    static final String UPDATE = "A new version of application is available.\n\nPlease update the application.";
    /**
     * Child JVM running VersionServer; it stays null in tests that call no serve.
     */
    Process server;
    ActivityController<MainActivity> controller;

    /** Starts the version server stand-in with the given release version code. */
    void serve(String version) throws Exception {
        // Runs the server source file in a child JVM from the project folder, with the version as
        // its only argument.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/VersionServer.java", version).start();
        // Blocks until the child prints its first byte; the server prints only after start(), so
        // the port is open when this returns.
        server.getInputStream().read();
    }

    /** Starts MainActivity, once its last start is destroyed, and waits for its update check. */
    MainActivity start(Intent intent) throws Exception {
        // The earlier activity is destroyed first, so only one MainActivity is alive while the new
        // one runs its check.
        if (controller != null) controller.destroy();
        return (controller = launch(intent)).get();
    }

    @After
    public void stop() throws Exception {
        if (controller != null) controller.destroy();
        // destroyForcibly alone does not wait; waitFor holds until the process has exited and
        // released its port.
        if (server != null) server.destroyForcibly().waitFor();
    }

    static AlertDialog dialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Throws a NullPointerException if no dialog was ever shown, and fails if the latest one
        // was already dismissed.
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted to the main thread before the dialog is checked as
        // closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadsStartPageFromAssets() throws Exception {
        MainActivity activity = start(launcherIntent());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // The WebView is found by id 100, the same id Start uses.
        WebView webView = activity.findViewById(100);
        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());
        // Every method called on this proxy returns the start page Uri, so getUrl() yields the
        // start page.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(START_PAGE));
        // A null response from the client would throw here, so this also proves the request is
        // intercepted.
        byte[] page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request).getData().readAllBytes();
        assertTrue(new String(page, UTF_8).contains("<h1>patrika</h1>"));
    }

    @Test
    public void startsInBackgroundWhenAsked() throws Exception {
        MainActivity activity = start(launcherIntent().putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(START_PAGE, shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
    }

    @Test
    public void declaresAndUsesOwnPermission() throws Exception {
        // Manifest is the app's own generated class in this package, not android.Manifest, which
        // is not imported.
        String permission = Manifest.permission.C2D_MESSAGE;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Signature protection limits the permission to apps signed with the same certificate.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, pm.getPermissionInfo(permission, 0).getProtection());
        assertTrue(Arrays.asList(pm.getPackageInfo("com.cyviza.patrika", PackageManager.GET_PERMISSIONS).requestedPermissions).contains(permission));
    }

    @Test
    public void offersUpdateThatOpensStoreOrCancels() throws Exception {
        // 2 is above the version 1 that offersNoUpdateForInstalledVersion treats as installed, so
        // an update is offered.
        serve("2");
        MainActivity activity = start(launcherIntent());
        AlertDialog dialog = dialog("Update Available", UPDATE);
        assertEquals("Update", dialog.getButton(BUTTON_POSITIVE).getText().toString());
        // The dialog is not cancelable: a back press leaves it showing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        click(dialog, BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A fresh start repeats the check and shows a new dialog, since the old one was dismissed.
        activity = start(launcherIntent());
        click(dialog("Update Available", UPDATE), BUTTON_POSITIVE);
        // With activity checks off, Robolectric records the market intent even though no app
        // handles it.
        assertEquals("market://details?id=com.cyviza.patrika", shadowOf(activity).getNextStartedActivity().getDataString());

        // With no app for market links, the store's web page opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checks on, an unresolved intent fails to start; only the store page is registered,
        // so the market intent fails and the web link is started instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), new ResolveInfo());
        activity = start(launcherIntent());
        click(dialog("Update Available", UPDATE), BUTTON_POSITIVE);
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void offersNoUpdateForInstalledVersion() throws Exception {
        // Serving 1, the installed version, must not show any dialog.
        serve("1");
        start(launcherIntent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void showsNetworkErrorsOnBadAnswerAndOffline() throws Exception {
        // A rel_version that is not a number gives the generic network error dialog.
        serve("x");
        start(launcherIntent());
        click(dialog("Network Error", "Please check internet connection."), BUTTON_POSITIVE);

        // The server is still running, so the different message below comes from the missing
        // active network, not from a failed request.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity"))
                .setActiveNetworkInfo(null);
        start(launcherIntent());
        // Only checked, not dismissed; stop destroys the activity afterwards.
        dialog("Network Error", "No internet connection found.\n\nPlease turn on your internet and try later.");
    }
}
