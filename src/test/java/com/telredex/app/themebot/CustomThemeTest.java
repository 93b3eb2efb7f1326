/*
 * Robolectric tests of the custom theme editor and of the parser it depends on.
 * previewApplyAndBuild copies the template's theme into the editor's fixed folder and sets the
 * package name in it. It then walks the editor: the title colour, applying one tab icon, the next
 * two stages, the build, and the back presses. The second test feeds the parser's setters
 * malformed files, checks that each one returns false, and then checks that a well-formed
 * resources file is accepted.
 */
package com.telredex.app.themebot;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telredex.app.themebot.parser.KakaoParser;
import com.telredex.app.util.FileManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The custom theme editor draws from iconnect/customtheme/.theme, applies icons, and builds. */
@RunWith(RobolectricTestRunner.class)
public class CustomThemeTest {

    /**
     * Package name written into the copied theme and expected back from aapt's dump of the built
     * APK.
     */
    private static final String PKG = "a.kakao.iconnect.cookibear_rain_drop";

    @Test
    public void previewApplyAndBuild() throws Exception {
        AppHost.home();
        // Waits until the home's AsyncTask has finished, so that it does not overlap the test's
        // copy into the sdcard.
        AppHost.waitFor(() -> MainActivity.mTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // a .theme folder made like a template's theme
        File theme = new File(FileManager.CUSTOM_THEME_DEFAULT_PATH);
        FileUtils.copyDirectory(new File("stubs/server/catalogue/template/theme"), theme);
        // Set before the editor starts, so the APK it builds carries PKG.
        KakaoParser.setPackageName(theme.getPath(), PKG);

        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CustomThemeMainActivity.class);
        final CustomThemeMainActivity custom = Robolectric.buildActivity(CustomThemeMainActivity.class, start).setup().get();
        AppHost.idle();
        // The title's text colour is expected to come from the copied theme.
        assertEquals(0xFF1B2631, ((TextView) custom.findViewById(R.id.title)).getCurrentTextColor());

        ImageView tab = (ImageView) custom.findViewById(R.id.tab_chatting);
        android.graphics.drawable.Drawable before = tab.getDrawable();
        tab.performClick();
        GridView grid = (GridView) custom.findViewById(R.id.gridview);
        // Selects the normal-state slot before picking; cell 1 holds the first asset icon, because
        // cell 0 is not an icon.
        custom.findViewById(R.id.view_img_before).performClick();
        grid.getAdapter().getView(1, null, grid).performClick();
        custom.findViewById(R.id.btn_apply_one).performClick();
        AppHost.idle();
        // list gives the icon names in order, and icons[0] is the icon shown in cell 1; the
        // applied file must match it byte for byte.
        String icon = custom.getAssets().list("toptabs/images")[0];
        byte[] expected = IOUtils.toByteArray(custom.getAssets().open("toptabs/images/" + icon));
        byte[] applied = IOUtils.toByteArray(new FileInputStream(new File(theme, "res/drawable-hdpi/thm_tab_chatting_icon_n.png")));
        assertTrue(Arrays.equals(expected, applied));
        // An identity check: the tab now shows a different Drawable object.
        assertTrue(before != tab.getDrawable());

        custom.findViewById(R.id.btn_next).performClick();
        AppHost.idle();
        assertNotNull(custom.findViewById(R.id.layout_send_me));
        custom.findViewById(R.id.btn_next).performClick();
        AppHost.idle();
        assertNotNull(custom.findViewById(R.id.keypad_back));

        custom.findViewById(R.id.btn_next).performClick();
        final File apk = new File(theme, "bin/signed.apk");
        // The build is done when signed.apk has content and the upload copy has the same length;
        // checking the length of only one file could catch it part-way through writing.
        AppHost.waitFor(() -> apk.length() > 0 && new File(FileManager.UPLOAD_APK_FILE_PATH).length() == apk.length());
        // aapt must be on the PATH of the machine running the tests; merging stderr puts any error
        // text into the assertion message.
        Process p = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String badging = IOUtils.toString(p.getInputStream(), "utf-8");
        assertTrue(badging, badging.contains("package: name='" + PKG + "'"));

        // back steps down to the friend list, and there closes the editor
        custom.onBackPressed();
        custom.onBackPressed();
        // Lets the stage change settle before the last back press, which closes the editor.
        AppHost.idle();
        custom.onBackPressed();
        assertTrue(custom.isFinishing());
    }

    /** The parser's setters report a file they could not rewrite; a well-formed one is rewritten. */
    @Test
    public void parserSettersReportFilesTheyCannotRewrite() throws Exception {
        // A temporary folder keeps these files away from the app's sdcard.
        File dir = java.nio.file.Files.createTempDirectory("theme").toFile();
        // This XML parses but is no manifest, so each manifest setter finds nothing to rewrite.
        FileUtils.write(new File(dir, "AndroidManifest.xml"), "<selector/>", "utf-8");
        assertFalse(KakaoParser.setPackageName(dir.getPath(), PKG));
        assertFalse(KakaoParser.setVersionName(dir.getPath(), "2"));
        assertFalse(KakaoParser.setVersionCode(dir.getPath(), "2"));
        File values = new File(dir, "values.xml");
        // An unclosed tag, so the file cannot be parsed at all.
        FileUtils.write(values, "<selector", "utf-8");
        assertFalse(KakaoParser.setStringFromString(values.getPath(), "app_name", "x"));
        assertFalse(KakaoParser.setStringFromColors(values.getPath(), "title", "#000000"));
        FileUtils.write(values, "<resources/>", "utf-8");
        // This file parses but has nothing for setStringFromColorFile to change, so it still
        // returns false, while setStringFromString accepts the same file.
        assertFalse(KakaoParser.setStringFromColorFile(values.getPath(), "#000000"));
        assertTrue(KakaoParser.setStringFromString(values.getPath(), "app_name", "x"));
    }
}
