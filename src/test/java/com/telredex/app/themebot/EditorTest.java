package com.telredex.app.themebot;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;

/** J5, J6, J7: composing the five screens in the editor. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private MainActivity mHome;
    private Intent mEditor;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        AppHost.agreed();
        AppHost.installCompanion(22);
        mHome = AppHost.launch(AppHost.companionLaunch()).get();
        mEditor = AppHost.editorIntent(mHome);
    }

    @Test
    public void editorOpens() throws Exception {
        ActivityController<ThemeEditActivity> c = Robolectric.buildActivity(ThemeEditActivity.class, mEditor).setup();
        AppHost.idle();
        ThemeEditActivity edit = c.get();
        System.out.println("EDITOR\n" + AppHost.texts(AppHost.screen(edit)));
        AppHost.png(AppHost.screen(edit), new java.io.File("target/editor.png"));
        assertFalse(edit.isFinishing());
    }
}
