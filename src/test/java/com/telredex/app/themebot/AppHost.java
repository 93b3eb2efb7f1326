/*
 * Test fixture that stages the app's start under Robolectric: it starts and resets the server
 * replacement, makes a fresh sdcard folder, records the consent answers, registers the companion
 * package and launches MainActivity with login extras. The call order is startServer, agreed,
 * installCompanion, then launch, as home does it. The later helpers drive screens from there:
 * openTemplates, templateDetail and editorIntent chain clicks and captured intents from the home
 * grid to the editor's start intent. Between steps, idle and waitFor advance the main looper.
 * texts, png and screen read back what a screen shows.
 */
package com.telredex.app.themebot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import themeserver.ThemeServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: the companion app installed on the device, and MainActivity
 * launched by it with the login extras.
 */
public class AppHost {

    /**
     * Package name that installCompanion registers; the VIP check activity that DownloadTest
     * expects lives under the same name.
     */
    public static final String PTS_PKG = "com.telredex.app.pts.a";
    /**
     * Sent as the integer IDX extra, the only extra in companionLaunch that is not a string.
     */
    public static final int USER_IDX = 7;

    /**
     * Registers a package under PTS_PKG with the given versionCode in Robolectric's package
     * manager, so the app's lookups of the companion find it; home passes 22.
     */
    public static void installCompanion(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PTS_PKG;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PTS_PKG;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Builds the intent the companion would send: the six extras PTS_ID, LOGIN_TYPE, PLW, SS, NN
     * and IDX, addressed to MainActivity.
     */
    public static Intent companionLaunch() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        i.putExtra("PTS_ID", "user@example.com");
        i.putExtra("LOGIN_TYPE", "pts");
        i.putExtra("PLW", "secret");
        i.putExtra("SS", "session-1");
        i.putExtra("NN", "Tester");
        i.putExtra("IDX", USER_IDX);
        return i;
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        // a phone's storage is mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // setup() runs create, start, resume and visible in that order; idle then runs what the
        // first frames posted to the looper.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return c;
    }

    /** Runs what the main looper has due, and what falls due in the next 100 ms. */
    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, as the app's threads report back. */
    public static void waitFor(BooleanSupplier condition) {
        // The wall clock, not the looper's fake clock, bounds the wait at 20 seconds, because the
        // conditions depend on background threads that run in real time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            // Checked after idling, so that results the app's threads posted back to the main
            // thread are applied before the condition is read.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A short real sleep gives background threads time to work between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The server replacement, started once and emptied for each test, and an empty sdcard: one
     * folder for the whole run, as a phone has one, since the app keeps its paths in statics.
     */
    public static void startServer() throws Exception {
        ThemeServer.start();
        ThemeServer.reset();
        File sdcard = new File("target/sdcard").getAbsoluteFile();
        // The same folder is reused for every test, so deleting it first removes what an earlier
        // test downloaded or built.
        org.apache.commons.io.FileUtils.deleteDirectory(sdcard);
        sdcard.mkdirs();
        // From here on, Environment.getExternalStorageDirectory points at this folder.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
    }

    /** A returning user's start: server up, consent given, companion app installed, home shown. */
    public static MainActivity home() throws Exception {
        startServer();
        agreed();
        // Version 22 is the companion version that every test built on home starts with.
        installCompanion(22);
        return launch(companionLaunch()).get();
    }

    /** The consent dialogs already answered, as on a second start. */
    public static void agreed() {
        com.telredex.app.agreement.AgreementPref.setPermissionAgree(RuntimeEnvironment.getApplication(), true);
        com.telredex.app.agreement.AgreementPref.setAgreementPrivacy(RuntimeEnvironment.getApplication(), true);
    }

    public static Dialog latestDialog() {
        // Returns the last Dialog shown anywhere, even one already dismissed, so callers check
        // isShowing where that matters.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the home grid's "new theme" tile: the template list, once it has loaded. */
    public static TemplateSelectActivity openTemplates(MainActivity home) {
        android.widget.GridView grid = (android.widget.GridView) home.findViewById(R.id.gridView);
        // The grid's adapter is set only once the home's data load reports back, so a tap before
        // that would find no cells.
        waitFor(() -> grid.getAdapter() != null);
        // Position 0 is the new-theme tile; getView builds its cell, and performClick fires its
        // listener without the grid being laid out.
        grid.getAdapter().getView(0, null, grid).performClick();
        // Robolectric records the home's startActivityForResult instead of starting anything, so
        // the captured intent is replayed into a fresh TemplateSelectActivity.
        Intent i = shadowOf(home).getNextStartedActivityForResult().intent;
        TemplateSelectActivity templates = Robolectric.buildActivity(TemplateSelectActivity.class, i).setup().get();
        android.widget.GridView list = (android.widget.GridView) templates.findViewById(R.id.gridView);
        waitFor(() -> list.getAdapter() != null);
        return templates;
    }

    /** Taps the template at position and waits for its detail panel. */
    public static void templateDetail(TemplateSelectActivity templates, int position) {
        android.widget.GridView list = (android.widget.GridView) templates.findViewById(R.id.gridView);
        // Builds the cell at position and taps it, the same way the home tile was tapped.
        list.getAdapter().getView(position, null, list).performClick();
        // theme_title exists only once the detail panel is inflated, so its appearance marks that
        // the detail has loaded.
        waitFor(() -> templates.findViewById(R.id.theme_title) != null);
    }

    /** Uses the free template and hands its result to the home screen: the editor's intent. */
    public static Intent editorIntent(MainActivity home) {
        TemplateSelectActivity templates = openTemplates(home);
        templateDetail(templates, 0);
        templates.findViewById(R.id.btn_download).performClick();
        // finish is called only after the download on another thread completes, so isFinishing is
        // polled.
        waitFor(templates::isFinishing);
        // receiveResult delivers the templates' result to the home's onActivityResult as the
        // system would; the home answers by starting the editor for a result.
        shadowOf(home).receiveResult(new Intent(home, TemplateSelectActivity.class), Activity.RESULT_OK,
                shadowOf(templates).getResultIntent());
        idle();
        Intent editor = shadowOf(home).getNextStartedActivityForResult().intent;
        // Cleared so that a later getNextStartedActivity in a test does not return this editor
        // intent.
        shadowOf(home).clearNextStartedActivities();
        return editor;
    }

    /** The texts a user sees in a view tree, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE is skipped together with all its children, as a user sees
        // none of them.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so they add no blank lines.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Draws the view as it is laid out into a PNG file. */
    public static void png(View v, File file) throws Exception {
        // A view that has not been laid out has width or height 0, which createBitmap rejects; the
        // max gives a 1 x 1 bitmap instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    public static View screen(Activity activity) {
        // The decor view is the window's root, so texts and png cover the whole window rather than
        // only the content layout.
        return activity.getWindow().getDecorView();
    }
}
