/*
 * Covers the gates MainActivity passes before the home screen: the permission dialog, the privacy
 * dialog with its three checkboxes, the companion app check and the login handoff. Each test sets
 * its own consent and companion state through AgreementPref and AppHost, launches the activity,
 * and reads the newest dialog with AppHost.latestDialog. Launch extras from the companion are
 * expected to land in Pref under fixed keys.
 */
package com.telredex.app.themebot;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.telredex.app.agreement.AgreementBrowserActivity;
import com.telredex.app.agreement.AgreementPref;
import com.telredex.app.themebot.data.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads the text of the TextView with the given id inside a dialog.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Before
    public void server() throws Exception {
        // Only the server is started here. Consent and the companion install are left to each
        // test, because those are what the tests vary.
        AppHost.startServer();
    }

    /** Permission, then privacy with its three checks; OK only with "all"; choices persist. */
    @Test
    public void consentGate() {
        AppHost.installCompanion(22);
        MainActivity activity = AppHost.launch(AppHost.companionLaunch()).get();

        // With nothing agreed, the permission dialog comes first. Its OK opens a different dialog,
        // the privacy one.
        Dialog permission = AppHost.latestDialog();
        assertTrue(permission.isShowing());
        permission.findViewById(R.id.btn_ok).performClick();
        AppHost.idle();
        Dialog privacy = AppHost.latestDialog();
        assertNotSame(permission, privacy);

        // With only the privacy box ticked, OK shows the need-to-agree toast and the dialog stays
        // open.
        privacy.findViewById(R.id.view_touch_privacy_left).performClick();
        privacy.findViewById(R.id.btn_ok).performClick();
        assertEquals(activity.getString(R.string.toast_need_to_agreement), ShadowToast.getTextOfLatestToast());
        assertTrue(privacy.isShowing());

        // The right-side touch areas open AgreementBrowserActivity: type 1 for privacy, type 2 for
        // the agreement.
        privacy.findViewById(R.id.view_touch_privacy_right).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(AgreementBrowserActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(1, terms.getIntExtra("type", 0));
        privacy.findViewById(R.id.view_touch_agreement_right).performClick();
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("type", 0));

        // "all" ticks both; unticking one of them unticks "all" again
        privacy.findViewById(R.id.view_touch_agreement_all_left).performClick();
        privacy.findViewById(R.id.view_touch_privacy_left).performClick();
        assertFalse(privacy.findViewById(R.id.checkbox_agreement_all).isSelected());
        privacy.findViewById(R.id.btn_ok).performClick();
        assertTrue(privacy.isShowing());

        // ticking the privacy box again makes "all" selected
        privacy.findViewById(R.id.view_touch_privacy_left).performClick();
        assertTrue(privacy.findViewById(R.id.checkbox_agreement_all).isSelected());
        // With both boxes ticked, OK closes the dialog, the activity stays open and the grid
        // shows.
        privacy.findViewById(R.id.btn_ok).performClick();
        AppHost.idle();
        assertFalse(privacy.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.gridView).getVisibility());

        // A second launch shows no dialog with btn_ok, so both consents were kept.
        AppHost.launch(AppHost.companionLaunch());
        assertNull(AppHost.latestDialog().findViewById(R.id.btn_ok));
    }

    /** Leaving the privacy dialog without agreeing closes the app. */
    @Test
    public void privacyDismissedWithoutAgreementFinishes() {
        // Permission is already agreed here, so the first dialog is the privacy one. Dismissing it
        // without agreeing finishes the activity.
        AgreementPref.setPermissionAgree(RuntimeEnvironment.getApplication(), true);
        AppHost.installCompanion(22);
        MainActivity activity = AppHost.launch(AppHost.companionLaunch()).get();
        AppHost.latestDialog().dismiss();
        AppHost.idle();
        assertTrue(activity.isFinishing());
    }

    /** Without the companion app, or with one too old, the market popup. */
    @Test
    public void companionMissingOrOldShowsMarketPopup() {
        // No companion is installed in this test, so the launch shows the "need pts" popup. Its
        // right button opens the market page for AppHost.PTS_PKG and finishes the activity.
        AppHost.agreed();
        MainActivity activity = AppHost.launch(AppHost.companionLaunch()).get();
        Dialog popup = AppHost.latestDialog();
        assertEquals(activity.getString(R.string.info_need_pts), text(popup, R.id.popup_msg));
        popup.findViewById(R.id.right_btn).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + AppHost.PTS_PKG, market.getDataString());
        assertTrue(activity.isFinishing());
        // login_account is still unset, since the launch stops before the extras are stored.
        assertNull(Pref.load(activity, "login_account"));
        activity.onBackPressed();

        // Companion version 21 is below the 22 the other tests use, so the popup asks for a newer
        // version instead.
        AppHost.installCompanion(21);
        activity = AppHost.launch(AppHost.companionLaunch()).get();
        assertEquals(activity.getString(R.string.need_pts_new_version), text(AppHost.latestDialog(), R.id.popup_msg));
    }

    /** The companion's extras land in Pref and the home screen shows. */
    @Test
    public void launchExtrasAreSavedAndHomeShows() {
        AppHost.agreed();
        AppHost.installCompanion(22);
        MainActivity activity = AppHost.launch(AppHost.companionLaunch()).get();
        // Each extra from companionLaunch is checked under its own Pref key. login_idx must equal
        // AppHost.USER_IDX.
        assertEquals("user@example.com", Pref.load(activity, "login_account"));
        assertEquals("pts", Pref.load(activity, "login_type"));
        assertEquals("secret", Pref.load(activity, "login_pw"));
        assertEquals("session-1", Pref.load(activity, "session_info"));
        assertEquals("Tester", Pref.load(activity, "login_nick_name"));
        assertEquals(AppHost.USER_IDX, Pref.load(activity, "login_idx"));
        String screen = AppHost.texts(AppHost.screen(activity));
        assertTrue(screen, screen.contains(activity.getString(R.string.title_for_themebot)));
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.btn_setting).getVisibility());
    }

    /** With no login, the login popup hands over to the companion app. */
    @Test
    public void noLoginHandsOffToCompanion() {
        AppHost.agreed();
        AppHost.installCompanion(22);
        // A plain intent with no companion extras carries no login, so the login popup shows.
        MainActivity activity = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        Dialog popup = AppHost.latestDialog();
        assertEquals(activity.getString(R.string.title_for_popup_login), text(popup, R.id.txt_title));
        popup.findViewById(R.id.btn_login).performClick();
        Intent interwork = shadowOf(activity).getNextStartedActivity();
        // The login button starts the companion's InterWorkActivity with app_id "themebot", and
        // the activity finishes.
        assertEquals(AppHost.PTS_PKG, interwork.getComponent().getPackageName());
        assertEquals("com.telredex.app.pts.interwork.InterWorkActivity", interwork.getComponent().getClassName());
        assertEquals("themebot", interwork.getStringExtra("app_id"));
        assertTrue(activity.isFinishing());
    }
}
