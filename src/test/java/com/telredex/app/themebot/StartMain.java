/*
 * Walks the first launch once, in a fixed order: start the server, install the companion, launch,
 * clear the permission dialog, clear the privacy dialog, then wait for the home grid. It asserts
 * nothing, so it fails only when a step throws. Each dialog must be closed before latestDialog is
 * asked for the next one.
 */
package com.telredex.app.themebot;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: the companion app (versionCode 22) launches MainActivity with its login extras, the
 * user agrees to the permission and privacy dialogs, and the home screen shows. Each screen's
 * texts are printed; the home screen is written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

    @Test
    public void start() throws Exception {
        AppHost.startServer();
        AppHost.installCompanion(22);
        MainActivity activity = AppHost.launch(AppHost.companionLaunch()).get();

        Dialog permission = AppHost.latestDialog();
        System.out.println("--- permission dialog\n" + AppHost.texts(permission.getWindow().getDecorView()));
        permission.findViewById(R.id.btn_ok).performClick();
        AppHost.idle();

        Dialog privacy = AppHost.latestDialog();
        System.out.println("--- privacy dialog\n" + AppHost.texts(privacy.getWindow().getDecorView()));
        // Touches the left area of the agree-all row before OK, so that OK is pressed with the
        // agreement already ticked.
        privacy.findViewById(R.id.view_touch_agreement_all_left).performClick();
        privacy.findViewById(R.id.btn_ok).performClick();
        AppHost.idle();

        final android.widget.GridView grid = (android.widget.GridView) activity.findViewById(R.id.gridView);
        // The grid's adapter is set only once the home content is ready, so a null adapter means
        // the screen is not ready to print yet.
        AppHost.waitFor(() -> grid.getAdapter() != null);
        // Asks for a fresh layout and idles, so the printed texts and the PNG come from measured
        // views.
        AppHost.screen(activity).requestLayout();
        AppHost.idle();
        System.out.println("--- home\n" + AppHost.texts(AppHost.screen(activity)));
        File png = new File("target/start.png");
        AppHost.png(AppHost.screen(activity), png);
        System.out.println("--- screen written to " + png.getAbsolutePath());
    }
}
