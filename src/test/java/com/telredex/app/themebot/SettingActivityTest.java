/*
 * Robolectric tests of the settings screen, always reached through the home activity's setting
 * button so that SettingActivity gets the intent the home screen really sends. The tests check
 * three things. Logout clears the stored account and session and returns RESULT_OK, which the home
 * answers with the login popup. The cache line counts a downloaded apk and then clears it. The
 * manual, terms and mail rows start the expected intents. Each test gets its own home activity
 * from setUp, and openSettings depends on it.
 */
package com.telredex.app.themebot;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.telredex.app.agreement.AgreementBrowserActivity;
import com.telredex.app.themebot.data.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logout, cache size and delete, manual, terms, mail. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private MainActivity mHome;

    /**
     * Runs before each test, so no test sees the home activity or started-activity queue of
     * another.
     */
    @Before
    public void setUp() throws Exception {
        mHome = AppHost.home();
    }

    /**
     * Clicks the setting button and takes the intent the home started for a result; if the click
     * started nothing for a result, the call gives null and the test fails on the next line.
     * Taking the intent removes it from the home's queue. The settings activity is then built from
     * that same intent, and setup takes it through create, start and resume.
     */
    private SettingActivity openSettings() {
        mHome.findViewById(R.id.btn_setting).performClick();
        Intent i = shadowOf(mHome).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, i).setup().get();
    }

    @Test
    public void logoutBringsBackTheLoginPopup() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.logout_layout).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertNull(Pref.load(settings, "login_account"));
        assertNull(Pref.load(settings, "session_info"));

        // Hands RESULT_OK back to the home as the answer from settings. openSettings already took
        // the queued intent, so peek normally finds nothing, and a new intent naming
        // SettingActivity is passed instead.
        shadowOf(mHome).receiveResult(shadowOf(mHome).peekNextStartedActivity() == null
                ? new Intent(mHome, SettingActivity.class) : shadowOf(mHome).getNextStartedActivity(), Activity.RESULT_OK, null);
        // Lets the home finish handling the result and show its popup before the title is read.
        AppHost.idle();
        assertEquals(mHome.getString(R.string.title_for_popup_login),
                ((TextView) AppHost.latestDialog().findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void cacheSizeShowsAndDeleteEmptiesIt() throws Exception {
        // Writes 1000 zero bytes under apk_download. The expected "1000 bytes" text holds only if
        // this file is all the cache counts, so anything else left in that folder would change it.
        File apk = new File(Environment.getExternalStorageDirectory(), "data/" + mHome.getPackageName() + "/apk_download/theme.apk");
        apk.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[1000]);
        out.close();
        final SettingActivity settings = openSettings();
        final TextView size = (TextView) settings.findViewById(R.id.cache_text);
        // The size text starts empty and is filled later, so the test waits for any text before
        // comparing.
        AppHost.waitFor(() -> size.getText().length() > 0);
        assertEquals(settings.getString(R.string.cache_size, "1000 bytes"), size.getText().toString());

        settings.findViewById(R.id.cache_Layout).performClick();
        // Waits for the text to drop to "0 bytes" after the click, and only then checks that the
        // apk file itself is gone.
        AppHost.waitFor(() -> size.getText().toString().equals(settings.getString(R.string.cache_size, "0 bytes")));
        assertFalse(apk.exists());
    }

    @Test
    public void manualTermsAndMail() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.manual_layout).performClick();
        // Each getNextStartedActivity call takes one intent off the queue, so the clicks and reads
        // must stay in this order.
        assertEquals("http://notice.example/pts_etc/notice.view?kind=themebot", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.service_term).performClick();
        Intent terms = shadowOf(settings).getNextStartedActivity();
        assertEquals(AgreementBrowserActivity.class.getName(), terms.getComponent().getClassName());
        // Reading with a default of 0 means a missing "type" extra fails, rather than passing by
        // chance.
        assertEquals(2, terms.getIntExtra("type", 0));
        settings.findViewById(R.id.mailto_layout).performClick();
        // The mail intent arrives inside a chooser, so its action and mailto address are read from
        // the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@support.example", mail.getDataString());
    }
}
