/*
 * Drives the app's home screen in Robolectric against the ThemeServer that AppHost starts. Themes
 * are put on the server through the app's own FileUploader, so the grid, the thumbnails, the share
 * links and the download target all come from those uploads. The tests cover selection in the
 * grid, sharing through the short link and each share button, opening a theme in the companion
 * app, the update check, and the android-api8.jar download. Every test starts from setUp's state:
 * consent given and companion version 22 installed, so a launch goes straight to home.
 */
package com.telredex.app.themebot;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telredex.app.util.FileUploader;
import com.telredex.app.util.ShareApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import themeserver.ThemeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen against the server replacement: its grid, sharing, update check and jar download. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Each test starts the server and records consent as given. It also installs companion version
     * 22, so no permission, privacy or market popup stands between a launch and the home screen.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        AppHost.agreed();
        AppHost.installCompanion(22);
    }

    /** Uploads a theme as the app's FileUploader does; answers "code,idx". */
    static String upload(String title, int userIdx) throws Exception {
        // A fresh directory named with System.nanoTime() keeps repeated uploads in one run from
        // sharing or overwriting each other's files.
        File dir = new File(System.getProperty("java.io.tmpdir"), "upload-" + System.nanoTime());
        dir.mkdirs();
        HashMap<String, String> files = new HashMap<String, String>();
        File apk = new File(dir, "signed.apk");
        // The apk part is sent as an empty file.
        new FileOutputStream(apk).close();
        files.put("apk", apk.getPath());
        // Five parts, image1 to image5, are added. Each is a 48x80 ARGB bitmap saved as a JPEG at
        // quality 90, so every screenshot is a real, decodable image the grid can show as a
        // thumbnail.
        for (int i = 1; i <= 5; i++) {
            File shot = new File(dir, "screenshot" + i + ".jpg");
            FileOutputStream out = new FileOutputStream(shot);
            Bitmap.createBitmap(48, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            files.put("image" + i, shot.getPath());
        }
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("title", title);
        // user_idx decides which user owns the theme, and so whose home grid lists it.
        fields.put("user_idx", String.valueOf(userIdx));
        fields.put("pkgName", "com.example.theme");
        fields.put("vcode", "1");
        fields.put("vname", "1.0");
        fields.put("visible", "1");
        return new FileUploader().HttpFileUpload("http://theme-upload.example:702/maker/upload", files, fields);
    }

    /**
     * Uploads two themes for AppHost.USER_IDX, with one for the next user in between, so the
     * expected grid holds Spring and Summer only. The adapter is set some time after launch, so
     * this waits for it before handing the activity back.
     */
    private MainActivity homeWithThemes() throws Exception {
        upload("Spring", AppHost.USER_IDX);
        upload("Other user", AppHost.USER_IDX + 1);
        upload("Summer", AppHost.USER_IDX);
        final MainActivity activity = AppHost.launch(AppHost.companionLaunch()).get();
        final GridView grid = (GridView) activity.findViewById(R.id.gridView);
        AppHost.waitFor(() -> grid.getAdapter() != null);
        return activity;
    }

    /** The "new theme" tile, then that user's themes with titles and thumbnails. */
    @Test
    public void homeGridListsTheUsersThemes() throws Exception {
        MainActivity activity = homeWithThemes();
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        ListAdapter adapter = grid.getAdapter();
        // The count is 3: the "new theme" tile at position 0 plus the user's two themes. "Other
        // user" stays out.
        assertEquals(3, adapter.getCount());
        assertEquals(View.VISIBLE, adapter.getView(0, null, grid).findViewById(R.id.layout_add_item).getVisibility());
        View first = adapter.getView(1, null, grid);
        assertEquals("Spring", ((TextView) first.findViewById(R.id.thumb_text)).getText().toString());
        assertEquals("Summer", ((TextView) adapter.getView(2, null, grid).findViewById(R.id.thumb_text)).getText().toString());
        final ImageView thumb = (ImageView) first.findViewById(R.id.thumb);
        // The thumbnail arrives after getView returns, so waitFor polls until a drawable is set.
        AppHost.waitFor(() -> thumb.getDrawable() != null);

        // Selecting a theme shows the button bar layout_btn.
        first.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_btn).getVisibility());
        // the selected theme scrolled back into another cell keeps one selection line in all
        View again = adapter.getView(1, null, grid);
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_select).getVisibility());
        // Back clears the selection. It hides the button bar and also the selection line on the
        // view fetched again, not just on the first one.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_btn).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.layout_select).getVisibility());
    }

    /** Share through the shortener, and open the theme in the companion app. */
    @Test
    public void shareAndOpenTheme() throws Exception {
        final MainActivity activity = homeWithThemes();
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // Position 1 is Spring, the first upload, so the link that follows is expected to name
        // themeId=1.
        grid.getAdapter().getView(1, null, grid).performClick();
        activity.findViewById(R.id.btn_share).performClick();
        AppHost.waitFor(() -> AppHost.latestDialog() != null && AppHost.latestDialog().findViewById(R.id.btn_share_message) != null);
        Dialog share = AppHost.latestDialog();
        String text = ShareApps.getShareMsg();
        assertTrue(text, text.contains("Spring") && text.contains("TB00001"));
        String shortUrl = text.substring(text.indexOf("http://"));
        HttpURLConnection c = (HttpURLConnection) new URL(shortUrl).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertTrue(java.net.URLDecoder.decode(c.getHeaderField("Location"), "utf-8").contains("themeId=1"));

        share.findViewById(R.id.btn_share_kakaotalk).performClick();
        AppHost.idle();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chat);
        // The chat share may be wrapped in a chooser. If so, the real intent is taken from
        // EXTRA_INTENT before its text is compared.
        Intent sent = Intent.ACTION_CHOOSER.equals(chat.getAction()) ? (Intent) chat.getParcelableExtra(Intent.EXTRA_INTENT) : chat;
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));

        share.findViewById(R.id.btn_share_message).performClick();
        AppHost.idle();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The SMS intent carries the same text under the "sms_body" extra.
        assertEquals(text, sms.getStringExtra("sms_body"));

        share.findViewById(R.id.btn_share_fb).performClick();
        AppHost.idle();
        Intent fb = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookSessnionActivity.class.getName(), fb.getComponent().getClassName());
        // on a phone the app is signed; the Facebook activity reads its signature
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new android.content.pm.Signature[] { new android.content.pm.Signature("0102") };
        // Builds FacebookSessnionActivity from the very intent the share started. After idling,
        // the test expects it to be finishing.
        FacebookSessnionActivity facebook = org.robolectric.Robolectric.buildActivity(FacebookSessnionActivity.class, fb).setup().get();
        AppHost.idle();
        assertTrue(facebook.isFinishing());

        // Position 2 is Summer, the third upload, so the download button opens the companion's
        // detail URI with themeId=3.
        grid.getAdapter().getView(2, null, grid).performClick();
        activity.findViewById(R.id.btn_download).performClick();
        assertEquals("pts://detail?serverType=themebot&themeId=3", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** A newer version on the server asks to update; the same version says nothing. */
    @Test
    public void updateCheck() throws Exception {
        // With the same version there is nothing to wait for. The one-second sleep plus idle gives
        // the check time to run, and the test passes if no dialog shows or the latest one has no
        // popup_msg.
        MainActivity same = AppHost.launch(AppHost.companionLaunch()).get();
        Thread.sleep(1000);
        AppHost.idle();
        Dialog latest = AppHost.latestDialog();
        assertTrue(latest == null || latest.findViewById(R.id.popup_msg) == null);

        // The server now reports version 1.0.1 with the app's package name. The update popup's
        // right button opens that package's market page.
        ThemeServer.setVersion("1.0.1,com.telredex.app.themebot");
        final MainActivity activity = AppHost.launch(AppHost.companionLaunch()).get();
        AppHost.waitFor(() -> AppHost.latestDialog() != null && AppHost.latestDialog().findViewById(R.id.popup_msg) != null);
        assertEquals(activity.getString(R.string.found_new_version_summary),
                ((TextView) AppHost.latestDialog().findViewById(R.id.popup_msg)).getText().toString());
        AppHost.latestDialog().findViewById(R.id.right_btn).performClick();
        assertEquals("market://details?id=com.telredex.app.themebot", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** With no android-api8.jar, the start downloads it. */
    @Test
    public void androidJarIsDownloaded() throws Exception {
        // The jar is deleted under external storage so the launch has to download it.
        final File jar = new File(Environment.getExternalStorageDirectory(), "iconnect/themebot/android-api8.jar");
        jar.delete();
        // a download broken off leaves no jar that would pass for a whole one
        ThemeServer.cutFiles(true);
        AppHost.launch(AppHost.companionLaunch());
        // mTask is a static field on MainActivity. Its FINISHED status marks the end of the
        // download attempt.
        AppHost.waitFor(() -> MainActivity.mTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertFalse(jar.exists());
        ThemeServer.cutFiles(false);
        AppHost.launch(AppHost.companionLaunch());
        AppHost.waitFor(() -> MainActivity.mTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // Opening the jar as a zip and finding these three entries shows the whole file arrived.
        java.util.zip.ZipFile zip = new java.util.zip.ZipFile(jar);
        assertNotNull(zip.getEntry("resources.arsc"));
        assertNotNull(zip.getEntry("android/app/Activity.class"));
        assertNotNull(zip.getEntry("java/lang/Object.class"));
        zip.close();
    }
}
