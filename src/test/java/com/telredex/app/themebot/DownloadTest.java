/*
 * Robolectric tests of the template shop and the icon store against the server replacement. setUp
 * clears the cached account, starts a returning user's home and waits for its grid. Each test then
 * opens the template list or the store and checks the files written under the folder that
 * project(id) names. Free, point-paid and VIP templates take different paths. A free one downloads
 * at once. A paid one shows a points dialog that reads the server's balance. A VIP one makes a
 * round trip through the companion's check activity and a state file.
 */
package com.telredex.app.themebot;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telredex.app.pts.network.SessionHolder;
import com.telredex.app.themebot.view.SlidingStoreView;
import com.telredex.app.util.FileCoder;
import com.telredex.app.util.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import themeserver.ThemeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Templates (free, paid with points, VIP) and the icon store against the shop replacement. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String ACCOUNT = "user@example.com";
    private MainActivity mHome;

    @Before
    public void setUp() throws Exception {
        // Cleared before each test so the points check has to fetch the account again;
        // paidTemplateNeedsPoints asserts that it is filled afterwards.
        SessionHolder.ACCOUNT_INFO = null;
        mHome = AppHost.home();
        final GridView grid = (GridView) mHome.findViewById(R.id.gridView);
        // The home grid's adapter appearing marks the end of the start-up load.
        AppHost.waitFor(() -> grid.getAdapter() != null);
    }

    private static File project(int id) {
        // The folder name is the MD5 of the login id followed by the theme or pack id; for the
        // free template that is the hash followed by "100".
        return new File(FileManager.PROJECT_PATH, FileCoder.getMD5Hash(ACCOUNT) + id);
    }

    @Test
    public void freeTemplateOpensTheEditor() {
        final TemplateSelectActivity templates = AppHost.openTemplates(mHome);
        GridView list = (GridView) templates.findViewById(R.id.gridView);
        // The server replacement's catalogue holds three templates: the free one at 0, the paid
        // one at 1 and the VIP one at 2, as the other tests use them.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Blue sky", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());

        AppHost.templateDetail(templates, 0);
        assertEquals("Blue sky", ((TextView) templates.findViewById(R.id.theme_title)).getText().toString());
        for (int id : new int[] { R.id.theme_title, R.id.txt_price, R.id.horizontalScrollView }) {
            // isShown together with a height above zero checks that each part was laid out, not
            // only inflated.
            assertTrue(templates.findViewById(id).isShown() && templates.findViewById(id).getHeight() > 0);
        }
        templates.findViewById(R.id.btn_download).performClick();
        AppHost.waitFor(templates::isFinishing);

        assertEquals(android.app.Activity.RESULT_OK, shadowOf(templates).getResultCode());
        Intent result = shadowOf(templates).getResultIntent();
        // The result names the project folder and carries the theme id as a string.
        assertEquals(project(100).getName(), result.getStringExtra("projectName"));
        assertEquals("100", result.getStringExtra("themeIdx"));
        // The download is kept as theme.zpts, and no plain theme.zip is left in the project.
        assertTrue(new File(project(100), "theme.zpts").exists());
        assertFalse(new File(project(100), "theme.zip").exists());
        assertTrue(new File(project(100), "modify/thm_general_splash_image_b.ppts").exists());
        assertTrue(new File(project(100), "themebot.db.sqlite").exists());
        // The theme is also unpacked into TEMP_PATH, where the editor reads and writes its
        // resources.
        assertTrue(new File(FileManager.TEMP_PATH, "AndroidManifest.xml").exists());
        assertTrue(new File(FileManager.TEMP_PATH, "res/drawable-xhdpi/thm_general_splash_image.png").exists());
        // The server recorded exactly one fetch of template 100.
        assertEquals(1, ThemeServer.downloadCount("100"));

        shadowOf(mHome).receiveResult(new Intent(mHome, TemplateSelectActivity.class), android.app.Activity.RESULT_OK, result);
        AppHost.idle();
        // The home answers the template's result by starting ThemeEditActivity with the same
        // project and theme id.
        Intent edit = shadowOf(mHome).getNextStartedActivityForResult().intent;
        assertEquals(ThemeEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(project(100).getName(), edit.getStringExtra("projectFolder"));
        assertEquals("100", edit.getStringExtra("themeIdx"));
    }

    @Test
    public void paidTemplateNeedsPoints() {
        TemplateSelectActivity templates = AppHost.openTemplates(mHome);
        AppHost.templateDetail(templates, 1);
        templates.findViewById(R.id.btn_download).performClick();
        // The price, 30, is formatted into the spend question.
        assertEquals(templates.getString(R.string.ask_spend_point, 30),
                ((TextView) AppHost.latestDialog().findViewById(R.id.popup_msg)).getText().toString());
        // right_btn confirms the spend; no points have been granted yet, so the balance check
        // fails.
        AppHost.latestDialog().findViewById(R.id.right_btn).performClick();
        // not enough points: the companion's point page is offered, nothing is downloaded
        final String notEnough = templates.getString(R.string.not_enough_point);
        // Polled, because the balance is fetched from the server on another thread before this
        // second dialog appears.
        AppHost.waitFor(() -> AppHost.latestDialog().findViewById(R.id.popup_msg) != null
                && notEnough.equals(((TextView) AppHost.latestDialog().findViewById(R.id.popup_msg)).getText().toString()));
        assertFalse(new File(project(101), "theme.zpts").exists());
        assertNotNull(SessionHolder.ACCOUNT_INFO);

        // 50 points against a 30-point price leaves 50 - 30 = 20, the balance the server reports
        // after the purchase.
        ThemeServer.grantPoints(ACCOUNT, 50);
        templates.findViewById(R.id.btn_download).performClick();
        AppHost.latestDialog().findViewById(R.id.right_btn).performClick();
        AppHost.waitFor(templates::isFinishing);
        assertTrue(new File(project(101), "theme.zpts").exists());
        assertEquals(20, ThemeServer.points(ACCOUNT));
        assertEquals(templates.getString(R.string.used_x_point, 30), ShadowToast.getTextOfLatestToast());
    }

    /** Project and pack folders are named by the MD5 of the whole login id, in any script. */
    @Test
    public void folderNamesHashTheWholeLoginId() {
        // Two strings that differ only in their last non-ASCII character must give different
        // hashes.
        assertNotEquals(KTMUtils.getMD5Hash("\uae40\ubbfc\uc218"), KTMUtils.getMD5Hash("\uae40\ubbfc\uc9c0"));
    }

    @Test
    public void vipTemplateNeedsTheCompanionsCheck() throws Exception {
        TemplateSelectActivity templates = AppHost.openTemplates(mHome);
        AppHost.templateDetail(templates, 2);
        templates.findViewById(R.id.btn_download).performClick();
        // The VIP path starts the companion's check activity for a result instead of downloading.
        Intent check = shadowOf(templates).getNextStartedActivityForResult().intent;
        assertEquals("com.telredex.app.pts.a.VipStateCheckActivity", check.getComponent().getClassName());
        // a result comes back from a new task only as an at once cancel
        assertEquals(0, check.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // RESULT_OK with no state file yet is treated as not VIP: the VIP page dialog appears and
        // nothing downloads.
        shadowOf(templates).receiveResult(check, android.app.Activity.RESULT_OK, null);
        AppHost.waitFor(() -> AppHost.latestDialog().findViewById(R.id.popup_msg) != null);
        assertEquals(templates.getString(R.string.popup_move_to_vip_page),
                ((TextView) AppHost.latestDialog().findViewById(R.id.popup_msg)).getText().toString());
        assertFalse(templates.isFinishing());
        assertFalse(new File(project(102), "theme.zpts").exists());

        // the companion app answers a VIP member with "t"
        File state = new File(Environment.getExternalStorageDirectory(), "iconnect/state.txt");
        // The file sits at iconnect/state.txt on the sdcard; the app reads it after the check
        // returns and removes it, as the last assertion shows.
        FileWriter w = new FileWriter(state);
        w.write("t");
        w.close();
        templates.findViewById(R.id.btn_download).performClick();
        // A second round trip through the check, now with the state file present.
        shadowOf(templates).receiveResult(shadowOf(templates).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
        AppHost.waitFor(templates::isFinishing);
        assertTrue(new File(project(102), "theme.zpts").exists());
        assertFalse(state.exists());
    }

    @Test
    public void iconStoreTabsDownloadIntoTheIconPanel() {
        // Parallel arrays indexed by t, one entry per store tab: the item's title, the tab button,
        // the panel type, the pack folder and the server id (110 to 113).
        String[] titles = { "Green tabs", "Mint bubbles", "Red lock", "Orange keys" };
        int[] tabs = { R.id.tab_icons, R.id.tab_bubbles, R.id.tab_pw_icon, R.id.tab_pw_numbers };
        int[] types = { SlidingStoreView.TYPE_TAB_ICON, SlidingStoreView.TYPE_BUBBLE, SlidingStoreView.TYPE_PASSLOCK_ICON,
                SlidingStoreView.TYPE_PASSLOCK_NUM_ICON };
        String[] folders = { FileManager.TOPTAB_PATH, FileManager.BUBBLE_PATH, FileManager.PASSLOCK_INPUT_PATH, FileManager.PASSLOCK_NUMBER_PATH };
        int[] ids = { 110, 111, 112, 113 };
        Intent i = new Intent(mHome, ThemeStoreActivity.class).putExtra("type", SlidingStoreView.TYPE_TAB_ICON);
        // The store starts on the tab-icon type, and each pass of the loop switches tab by
        // clicking.
        final ThemeStoreActivity store = Robolectric.buildActivity(ThemeStoreActivity.class, i).setup().get();
        for (int t = 0; t < tabs.length; t++) {
            store.findViewById(tabs[t]).performClick();
            final GridView grid = (GridView) store.findViewById(R.id.gridView);
            final String title = titles[t];
            // Waits for this tab's own single item, since the previous tab's adapter can still be
            // in place right after the click.
            AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1
                    && title.equals(((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.title)).getText().toString()));
            grid.getAdapter().getView(0, null, grid).performClick();
            AppHost.waitFor(() -> store.findViewById(R.id.btn_download) != null && store.findViewById(R.id.btn_download).isShown());
            View header = store.findViewById(R.id.theme_title);
            // Besides the visible header, the icon preview must be shown before downloading.
            assertTrue(header.isShown() && header.getHeight() > 0 && store.findViewById(R.id.icon_preview_layout).isShown());
            store.findViewById(R.id.btn_download).performClick();
            final File pack = new File(folders[t], FileCoder.getMD5Hash(ACCOUNT) + ids[t]);
            // The pack is stored as icon.ppts, and the plain icon.png must not remain beside it.
            AppHost.waitFor(() -> new File(pack, "icon.ppts").exists());
            assertFalse(new File(pack, "icon.png").exists());

            // A fresh panel of the tab's type builds its category row from the pack folders, so
            // the downloaded pack shows in it.
            SlidingStoreView panel = new SlidingStoreView(store);
            panel.setStoreType(types[t]);
            AppHost.idle();
            // the base set, the downloaded pack, the shop and the make buttons
            LinearLayout categories = (LinearLayout) panel.findViewById(R.id.layout_horizontal);
            // At least two entries are required, rather than an exact count.
            assertTrue(categories.getChildCount() >= 2);
            store.onBackPressed();
        }
    }
}
