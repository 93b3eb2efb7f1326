/*
 * Robolectric tests of the theme editor, started from the free template as a returning user would
 * start it. setUp opens the editor through AppHost.editorIntent, dismisses its tutorial and
 * registers Gallery as the media provider. The helpers then act as a user: menu taps a frame and
 * picks from its popup, drag moves a picture between frames, next clicks to a stage and waits for
 * its title, and takePhoto answers the camera. The tests check the files each stage writes under
 * TEMP_PATH and UPLOAD_PATH, the editor's database, icons applied from assets or from downloaded
 * packs, and the signed APK that is built and uploaded at the end.
 */
package com.telredex.app.themebot;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telredex.app.themebot.data.EditImageDB;
import com.telredex.app.themebot.gallery.FrameEditView;
import com.telredex.app.themebot.gallery.PictureSelectActivity;
import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Composing the five screens in the editor, its icons, and building and uploading the theme. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /** The device's picture gallery: the images the test made. */
    public static class Gallery extends ContentProvider {
        /**
         * The paths that query returns, one per row; the field is static so a test can fill it
         * before the editor queries, and setUp clears it.
         */
        static final List<String> IMAGES = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // addRow throws unless the projection has exactly one column, so the editor's query
            // must ask for a single column, which receives the path.
            MatrixCursor c = new MatrixCursor(projection);
            for (String path : IMAGES) {
                c.addRow(new Object[] { path });
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every entry is reported as JPEG, which matches what picture writes.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored; the provider only serves IMAGES.
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private MainActivity mHome;
    private ActivityController<ThemeEditActivity> mController;
    private ThemeEditActivity mEdit;

    /**
     * Writes a w x h JPEG of one colour under BASE_PATH and returns the file; for example
     * "dcim/a.jpg" in red at 300 x 200.
     */
    static File picture(String name, int color, int w, int h) throws Exception {
        File f = new File(FileManager.BASE_PATH, name);
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return f;
    }

    @Before
    public void setUp() throws Exception {
        mHome = AppHost.home();
        // The editor is built from the intent the home starts after the free template, so its
        // project folder and theme id exist on disk.
        mController = Robolectric.buildActivity(ThemeEditActivity.class, AppHost.editorIntent(mHome)).setup();
        mEdit = mController.get();
        AppHost.idle();
        // Tapping the tutorial overlay dismisses it, so it does not catch the test's touches.
        mEdit.findViewById(R.id.tutorial).performClick();
        Gallery.IMAGES.clear();
        // Registered under the authority "media", so queries of MediaStore's content URIs reach
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    private List<FrameEditView> frames() {
        List<FrameEditView> found = new ArrayList<FrameEditView>();
        // Searches only under main_fragment, where the current stage's view lives, depth first, so
        // index 0 is the first frame in layout order.
        collect(mEdit.findViewById(R.id.main_fragment), found);
        return found;
    }

    private static void collect(View v, List<FrameEditView> found) {
        // The children of a FrameEditView are not searched.
        if (v instanceof FrameEditView) {
            found.add((FrameEditView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), found);
            }
        }
    }

    /** Taps a frame as a finger does and picks from the menu it opens. */
    private void menu(FrameEditView frame, int button) {
        long t = SystemClock.uptimeMillis();
        float x = frame.getWidth() / 2f, y = frame.getHeight() / 2f;
        // DOWN and then UP 50 ms later at the frame's centre make a short tap rather than a long
        // press, which opens the frame's popup menu.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The latest PopupWindow the app has shown is taken to be the menu this tap opened.
        PopupWindow menu = shadowOf(mEdit.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(button).performClick();
        AppHost.idle();
    }

    /** Long-presses from, moves the finger onto to's middle (unless null), and lifts it. */
    private void drag(FrameEditView from, FrameEditView to) {
        // The long click starts the drag; MOVE coordinates are relative to from, which is why
        // from's left and top are subtracted.
        from.performLongClick();
        long t = SystemClock.uptimeMillis();
        if (to != null) {
            // For example, with from at left 0 and to at left 320 and 300 wide, x = 320 + 150 - 0
            // = 470.
            float x = to.getLeft() + to.getWidth() / 2f - from.getLeft(), y = to.getTop() + to.getHeight() / 2f - from.getTop();
            from.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts at (1, 1) inside from; with no MOVE before it, the picture is released
        // over its own frame.
        from.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idle();
    }

    private void next(int titleRes) {
        mEdit.findViewById(R.id.btn_next).performClick();
        final String title = mEdit.getString(titleRes);
        // Polls for the title, because the next stage appears only after the one being left has
        // been saved.
        AppHost.waitFor(() -> title.equals(((TextView) mEdit.findViewById(R.id.txt_stage_title)).getText().toString()));
        AppHost.idle();
        View tutorial = mEdit.findViewById(R.id.tutorial);
        // The tutorial shows on some stages only, so it is dismissed only when visible.
        if (tutorial.getVisibility() == View.VISIBLE) {
            tutorial.performClick();
        }
    }

    private static int[] size(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size, without allocating pixels; both values are -1
        // when the file cannot be decoded.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return new int[] { o.outWidth, o.outHeight };
    }

    private static String res(String path) {
        // TEMP_PATH/res holds the unpacked theme's resource folders.
        return FileManager.TEMP_PATH + "/res/" + path;
    }

    /** Gallery fills the splash frames; next saves every screen; prev goes back. */
    @Test
    public void composeTheFiveScreens() throws Exception {
        // Two pictures of opposite orientation, one for each splash frame.
        Gallery.IMAGES.add(picture("dcim/a.jpg", Color.RED, 300, 200).getPath());
        Gallery.IMAGES.add(picture("dcim/b.jpg", Color.GREEN, 200, 300).getPath());
        List<FrameEditView> frames = frames();
        // The first stage shows the splash screen's two frames.
        assertEquals(2, frames.size());

        menu(frames.get(0), R.id.btn_gallery);
        Intent pick = shadowOf(mEdit).getNextStartedActivityForResult().intent;
        assertEquals(PictureSelectActivity.class.getName(), pick.getComponent().getClassName());
        // max_count equals the number of frames to fill, so the picker allows two choices.
        assertEquals(2, pick.getIntExtra("max_count", 0));
        PictureSelectActivity gallery = Robolectric.buildActivity(PictureSelectActivity.class, pick).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // The items are picked in order, so the first picture goes to the first frame.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        gallery.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent picked = shadowOf(gallery).getResultIntent();
        assertEquals(2, picked.getStringArrayExtra("image_path").length);
        shadowOf(mEdit).receiveResult(pick, Activity.RESULT_OK, picked);
        AppHost.idle();
        assertEquals(Gallery.IMAGES.get(0), frames.get(0).getFilePath());
        assertEquals(Gallery.IMAGES.get(1), frames.get(1).getFilePath());
        // the 300 x 200 picture is scaled to cover its frame and centred in it
        FrameEditView first = frames.get(0);
        // Cover scaling takes the larger ratio: a 600 x 420 frame gives max(2.0, 2.1) = 2.1, so
        // the picture is 630 wide and offset by (600 - 630) / 2 = -15.
        float scale = Math.max(first.getWidth() / 300f, first.getHeight() / 200f);
        float[] m = first.getMatrixData();
        // The 2% and 2 px tolerances absorb rounding in the layout and the matrix.
        assertEquals(scale, m[android.graphics.Matrix.MSCALE_X], scale * 0.02f);
        assertEquals((first.getWidth() - 300 * scale) / 2, m[android.graphics.Matrix.MTRANS_X], 2f);

        // a frame dropped on the other swaps their pictures; one then released unmoved swaps nothing
        drag(frames.get(0), frames.get(1));
        // After the swap, frame 0 holds b.jpg.
        assertEquals(Gallery.IMAGES.get(1), frames.get(0).getFilePath());
        drag(frames.get(0), null);
        assertEquals(Gallery.IMAGES.get(1), frames.get(0).getFilePath());

        // Each next saves the stage it leaves; the titles run from stage 2 to stage 6.
        next(R.string.title_for_stage2);
        int[] stages = { R.string.title_for_stage3, R.string.title_for_stage4, R.string.title_for_stage5, R.string.title_for_stage6 };
        for (int stage : stages) {
            next(stage);
        }
        // Five screenshots, one per stage, each 480 x 800 whatever the size of its source picture.
        for (int i = 1; i <= 5; i++) {
            int[] shot = size(FileManager.UPLOAD_PATH + "/screenshot" + i + ".jpg");
            assertEquals("screenshot" + i, 480, shot[0]);
            assertEquals(800, shot[1]);
        }
        assertEquals(720, size(res("drawable-xhdpi/thm_general_splash_image.png"))[0]);
        // Each background is saved at 720 x 1280 for xhdpi and scaled by 480 / 720 for hdpi: 1280
        // x 2 / 3 = 853.3, kept as 853.
        for (String bg : new String[] { "thm_friendlist_bg", "thm_chatlist_bg", "thm_chatroom_bg", "thm_passlock_bg" }) {
            int[] x = size(res("drawable-xhdpi/" + bg + ".png"));
            int[] h = size(res("drawable-hdpi/" + bg + ".png"));
            assertEquals(bg, 720, x[0]);
            assertEquals(bg, 1280, x[1]);
            assertEquals(bg, 480, h[0]);
            assertEquals(bg, 853, h[1]);
        }
        // The splash table holds the path after the swap, so row 0 is the second picture.
        EditImageDB db = new EditImageDB(mEdit);
        List<EditImageDB.ItemRow> splash = db.getAll(EditImageDB.TABLE_SPLSH);
        db.close();
        assertEquals(Gallery.IMAGES.get(1), splash.get(0).path);

        // prev goes back one stage, from stage 6 to stage 5.
        mEdit.findViewById(R.id.btn_prev).performClick();
        AppHost.idle();
        assertEquals(mEdit.getString(R.string.title_for_stage5), ((TextView) mEdit.findViewById(R.id.txt_stage_title)).getText().toString());
    }

    /** The camera app answers: it writes a w x h picture where asked; the editor then asks for the crop. */
    private Intent takePhoto(Intent capture, int w, int h, int color) throws Exception {
        // Writes the photo where the capture intent's EXTRA_OUTPUT points, as a camera app would,
        // and returns the crop intent the editor starts next.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        FileOutputStream out = new FileOutputStream(output.getPath());
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The camera's result carries no data, so the editor has to read the picture from
        // EXTRA_OUTPUT.
        shadowOf(mEdit).receiveResult(capture, Activity.RESULT_OK, null);
        AppHost.idle();
        return shadowOf(mEdit).getNextStartedActivityForResult().intent;
    }

    /** The camera's picture is cropped to the frame's ratio, encrypted, and fills the frame. */
    @Test
    public void cameraCropsToTheFrame() throws Exception {
        FrameEditView frame = frames().get(0);
        menu(frame, R.id.btn_camera);
        Intent camera = shadowOf(mEdit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A square 1000 x 1000 photo, so cropping it to the frame's ratio keeps the full width.
        Intent crop = takePhoto(camera, 1000, 1000, Color.BLUE);
        assertEquals(ProfileCropActivity.class.getName(), crop.getComponent().getClassName());
        ProfileCropActivity cropper = Robolectric.buildActivity(ProfileCropActivity.class, crop).setup().get();
        cropper.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // getEncodeUrl gives the name of the encrypted copy of the output file.
        String encrypted = FileManager.getEncodeUrl(output.getPath());
        assertTrue(encrypted.endsWith(".ppts"));
        Bitmap cropped = BitmapHelper.bitmapFromFilePathRealSize(encrypted);
        assertNotNull(cropped);
        // splash frame 0 is 600 x 420
        assertEquals(1000, cropped.getWidth());
        // 1000 x 420 / 600 = 700: the full width is kept and the height is trimmed to the frame's
        // ratio.
        assertEquals(700, cropped.getHeight());
        shadowOf(mEdit).receiveResult(crop, Activity.RESULT_OK, null);
        AppHost.idle();
        // The frame now points at the encrypted file, not at the camera's output.
        assertEquals(encrypted, frame.getFilePath());
    }

    /** A splash with no source image, and a friend list whose size file is unreadable, still save. */
    @Test
    public void screensSaveWithoutTheirSizeSource() throws Exception {
        // The project's modify folder, where the editor keeps the splash's source images.
        String project = FileManager.PROJECT_PATH + "/" + mEdit.getProjectFolder() + "/modify/";
        // Deleting the splash image and both of its modify copies leaves stage 1 with no size
        // source.
        for (String gone : new String[] { res("drawable-xhdpi/thm_general_splash_image.png"),
                project + "thm_general_splash_image_b.ppts", project + "thm_general_splash_image_a.ppts" }) {
            new File(gone).delete();
        }
        // Text bytes in place of the friend list PNG, so decoding them gives no size.
        FileOutputStream junk = new FileOutputStream(res("drawable-xhdpi/thm_friendlist_bg.png"));
        junk.write("not a picture".getBytes());
        junk.close();
        // Recreating makes the editor load the stage again with these files gone.
        mController.recreate();
        mEdit = mController.get();
        AppHost.idle();
        next(R.string.title_for_stage2);
        // Saved anyway with a positive width; size gives -1 for a missing or unreadable file.
        assertTrue(size(res("drawable-xhdpi/thm_general_splash_image.png"))[0] > 0);
        next(R.string.title_for_stage3);
        assertTrue(size(res("drawable-xhdpi/thm_friendlist_bg.png"))[0] > 0);
    }

    /** Brightness and delete change the frame; the edits survive a recreate. */
    @Test
    public void brightnessDeleteAndRecreate() throws Exception {
        // A single gray picture is used for both frames.
        Gallery.IMAGES.add(picture("dcim/c.jpg", Color.GRAY, 300, 200).getPath());
        List<FrameEditView> frames = frames();
        for (int i = 0; i < 2; i++) {
            menu(frames.get(i), R.id.btn_gallery);
            Intent pick = shadowOf(mEdit).getNextStartedActivityForResult().intent;
            shadowOf(mEdit).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().putExtra("image_path", new String[] { Gallery.IMAGES.get(0) }));
            AppHost.idle();
        }
        menu(frames.get(0), R.id.btn_image_effect);
        assertEquals(View.VISIBLE, mEdit.findViewById(R.id.layout_image_effect).getVisibility());
        SeekBar seek = (SeekBar) mEdit.findViewById(R.id.seek_bright);
        seek.setProgress(70);
        // setProgress does not call onStopTrackingTouch, so the test calls it through the listener
        // the shadow holds.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(102f, frames.get(0).getBrightnessValue(), 0.01f);

        menu(frames.get(1), R.id.btn_delete);
        // Delete clears the frame's path to null.
        assertNull(frames.get(1).getFilePath());

        // Recreate rebuilds the editor from what it saved, so the path, the brightness and the
        // emptied frame must all come back as they were set.
        mController.recreate();
        mEdit = mController.get();
        AppHost.idle();
        frames = frames();
        assertEquals(Gallery.IMAGES.get(0), frames.get(0).getFilePath());
        assertEquals(102f, frames.get(0).getBrightnessValue(), 0.01f);
        assertNull(frames.get(1).getFilePath());
    }

    /**
     * Reads the stream to the end and closes it even if reading throws.
     */
    private static byte[] bytes(java.io.InputStream in) throws Exception {
        try {
            return org.apache.commons.io.IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }

    private byte[] asset(String path) throws Exception {
        return bytes(mEdit.getAssets().open(path));
    }

    private static byte[] file(String path) throws Exception {
        return bytes(new java.io.FileInputStream(path));
    }

    private GridView panelGrid() {
        GridView grid = (GridView) mEdit.findViewById(R.id.gridview);
        // The grid is null until a panel opens, so a failure here points at the panel not having
        // opened.
        assertNotNull(grid);
        return grid;
    }

    /** A tab opens the panel; the two slots apply to that tab's normal and pressed icons. */
    @Test
    public void tabIconsApplyOne() throws Exception {
        next(R.string.title_for_stage2);
        android.widget.ImageView tab = (android.widget.ImageView) mEdit.findViewById(R.id.tab_friend);
        android.graphics.drawable.Drawable before = tab.getDrawable();
        tab.performClick();
        GridView grid = panelGrid();
        String[] icons = mEdit.getAssets().list("toptabs/images");
        // One cell per asset icon plus one more at position 0, which is why icons[0] sits in cell
        // 1.
        assertEquals(icons.length + 1, grid.getAdapter().getCount());
        // view_img_before takes the normal icon (_n), and view_img_after takes the pressed one
        // (_p).
        mEdit.findViewById(R.id.view_img_before).performClick();
        View picked = grid.getAdapter().getView(1, null, grid);
        picked.performClick();
        // its cell, recycled for another icon, shows no check mark
        grid.getAdapter().getView(3, picked, grid);
        // A reused cell must drop the check mark of the item it showed before.
        assertEquals(View.INVISIBLE, picked.findViewById(R.id.img_checked).getVisibility());
        mEdit.findViewById(R.id.view_img_after).performClick();
        // Cell 2 holds icons[1], for the pressed slot.
        grid.getAdapter().getView(2, null, grid).performClick();
        mEdit.findViewById(R.id.btn_apply_one).performClick();
        AppHost.idle();
        // Applying closes the panel.
        assertNull(mEdit.findViewById(R.id.gridview));
        assertTrue(java.util.Arrays.equals(asset("toptabs/images/" + icons[0]), file(res("drawable-hdpi/thm_tab_friend_icon_n.png"))));
        assertTrue(java.util.Arrays.equals(asset("toptabs/images/" + icons[1]), file(res("drawable-hdpi/thm_tab_friend_icon_p.png"))));
        assertTrue(before != tab.getDrawable());
    }

    /** The panel's shop button opens the store on its tab; the store's one pack is downloaded into folder. */
    private void downloadFromShop(final String folder) {
        ((ViewGroup) mEdit.findViewById(R.id.layout_horizontal)).getChildAt(0).performClick();
        // Child 0 of the category row is the shop button; the store is started for a result and
        // then built from that intent.
        Intent shop = shadowOf(mEdit).getNextStartedActivityForResult().intent;
        final ThemeStoreActivity store = Robolectric.buildActivity(ThemeStoreActivity.class, shop).setup().get();
        final GridView items = (GridView) store.findViewById(R.id.gridView);
        AppHost.waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 1);
        items.getAdapter().getView(0, null, items).performClick();
        AppHost.waitFor(() -> store.findViewById(R.id.btn_download) != null);
        store.findViewById(R.id.btn_download).performClick();
        // Done when the pack folder holds one entry; list returns null until the folder exists.
        AppHost.waitFor(() -> new File(folder).list() != null && new File(folder).list().length == 1);
    }

    /** Chat bubbles apply from a pack downloaded through the panel's shop button. */
    @Test
    public void bubbleApplies() throws Exception {
        next(R.string.title_for_stage2);
        next(R.string.title_for_stage3);
        next(R.string.title_for_stage4);
        // The message sent by me in the preview opens the bubble panel.
        View me = mEdit.findViewById(R.id.layout_send_me).findViewById(R.id.txt_message);
        me.performClick();
        downloadFromShop(FileManager.BUBBLE_PATH);
        // Opens the panel again, so that it lists the pack just downloaded.
        me.performClick();
        ((ViewGroup) mEdit.findViewById(R.id.layout_horizontal)).getChildAt(2).performClick();
        // Child 2 of the row is the downloaded pack, after the shop button at 0.
        GridView grid = panelGrid();
        grid.getAdapter().getView(0, null, grid).performClick();
        mEdit.findViewById(R.id.btn_apply_one).performClick();
        AppHost.idle();
        // Both bubble nine-patches are copied from the pack's mint folder unchanged, byte for
        // byte.
        for (String bubble : new String[] { "thm_chatroom_message_bubble_me_bg.9.png", "thm_chatroom_message_bubble_you_bg.9.png" }) {
            assertTrue(bubble, java.util.Arrays.equals(file("stubs/server/catalogue/111/files/mint/drawable-hdpi/" + bubble),
                    file(res("drawable-hdpi/" + bubble))));
        }
    }

    /** Keypad icons apply all at once; a downloaded pack is deleted with a long press. */
    @Test
    public void keypadApplyAllAndDeletePack() throws Exception {
        for (int stage : new int[] { R.string.title_for_stage2, R.string.title_for_stage3, R.string.title_for_stage4, R.string.title_for_stage5 }) {
            next(stage);
        }
        // Any key opens the keypad panel, and apply all writes every key's icons in one step.
        mEdit.findViewById(R.id.keypad_1).performClick();
        mEdit.findViewById(R.id.btn_apply_all).performClick();
        AppHost.idle();
        // A sample of keys (0, 5 and back), each checked in its normal and pressed form.
        for (String key : new String[] { "0", "5", "back" }) {
            assertTrue(java.util.Arrays.equals(asset("passlocknumbers/images/num_" + key + "_n.png"), file(res("drawable-hdpi/num_" + key + "_n.png"))));
            assertTrue(java.util.Arrays.equals(asset("passlocknumbers/images/num_" + key + "_p.png"), file(res("drawable-hdpi/num_" + key + "_p.png"))));
        }

        // the shop button of the panel opens the store on the keypad tab
        mEdit.findViewById(R.id.keypad_1).performClick();
        android.widget.LinearLayout categories = (android.widget.LinearLayout) mEdit.findViewById(R.id.layout_horizontal);
        // Two children before any pack is downloaded.
        assertEquals(2, categories.getChildCount());
        downloadFromShop(FileManager.PASSLOCK_NUMBER_PATH);

        mEdit.findViewById(R.id.keypad_1).performClick();
        categories = (android.widget.LinearLayout) mEdit.findViewById(R.id.layout_horizontal);
        // Three once the pack is downloaded, with the pack at child 2.
        assertEquals(3, categories.getChildCount());
        // A long press asks to delete the pack, and right_btn confirms.
        categories.getChildAt(2).performLongClick();
        AppHost.latestDialog().findViewById(R.id.right_btn).performClick();
        AppHost.idle();
        // The pack folder is empty again, and the row is back to two children.
        assertEquals(0, new File(FileManager.PASSLOCK_NUMBER_PATH).list().length);
        assertEquals(2, categories.getChildCount());
    }

    /** "Make" takes a camera picture through the 1:1 crop into the panel's slot, and applies. */
    @Test
    public void makeAnIcon() throws Exception {
        next(R.string.title_for_stage2);
        mEdit.findViewById(R.id.tab_more).performClick();
        GridView grid = panelGrid();
        mEdit.findViewById(R.id.view_img_before).performClick();
        // Cell 0 of the more tab's panel opens a dialog that offers the camera.
        grid.getAdapter().getView(0, null, grid).performClick();
        TextView camera = (TextView) AppHost.latestDialog().findViewById(R.id.txt_before);
        assertEquals(mEdit.getString(R.string.camera), camera.getText().toString());
        camera.performClick();
        // A 400 x 300 landscape photo in magenta, to be cropped to a square.
        Intent crop = takePhoto(shadowOf(mEdit).getNextStartedActivityForResult().intent, 400, 300, Color.MAGENTA);
        ProfileCropActivity cropper = Robolectric.buildActivity(ProfileCropActivity.class, crop).setup().get();
        cropper.findViewById(R.id.btn_done).performClick();
        shadowOf(mEdit).receiveResult(crop, Activity.RESULT_OK, null);
        AppHost.idle();
        android.widget.ImageView slot = (android.widget.ImageView) mEdit.findViewById(R.id.view_img_before).findViewById(R.id.thumb);
        assertNotNull(slot.getDrawable());
        mEdit.findViewById(R.id.btn_apply_one).performClick();
        AppHost.idle();
        Bitmap icon = BitmapFactory.decodeFile(res("drawable-hdpi/thm_tab_more_icon_n.png"));
        // The 1:1 crop keeps the shorter side, 300 x 300, and the centre pixel (150, 150) keeps
        // the photo's colour.
        assertEquals(300, icon.getWidth());
        assertEquals(300, icon.getHeight());
        assertEquals(Color.MAGENTA, icon.getPixel(150, 150));

        // the editor recreated while the crop screen is open: its answer is dropped, not a crash
        mController.recreate();
        mEdit = mController.get();
        // Delivers a crop answer straight to the recreated editor, which has no crop in progress;
        // the test passes as long as this does not throw.
        mEdit.onActivityResult(105, Activity.RESULT_OK, null);
    }

    private void toUploadScreen() {
        for (int stage : new int[] { R.string.title_for_stage2, R.string.title_for_stage3, R.string.title_for_stage4,
                R.string.title_for_stage5, R.string.title_for_stage6 }) {
            next(stage);
        }
        // Waits for the home's AsyncTask as well, so the upload steps start with it finished.
        AppHost.waitFor(() -> MainActivity.mTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read before waitFor, so a full pipe cannot hold the process up.
        String out = new String(bytes(p.getInputStream()), "utf-8");
        p.waitFor();
        return out;
    }

    /** Regist builds a signed APK of the composed theme, uploads it, and the home lists it. */
    @Test
    public void buildAndUpload() throws Exception {
        toUploadScreen();
        // The theme's package begins with theme100, matching template 100.
        String pkg = com.telredex.app.themebot.parser.KakaoParser.getPackageName(FileManager.TEMP_PATH);
        assertTrue(pkg, pkg.startsWith("com.telredex.themebot.theme100"));
        ((TextView) mEdit.findViewById(R.id.edt_projectname)).setText("Spring");
        mEdit.findViewById(R.id.radio_public).performClick();
        mEdit.findViewById(R.id.btn_next).performClick();
        // The completion dialog with the theme's code appears once the build and the upload end.
        AppHost.waitFor(() -> AppHost.latestDialog().findViewById(R.id.txt_theme_code) != null);
        // TB00001 is the first code the server replacement gives out.
        assertEquals("TB00001", ((TextView) AppHost.latestDialog().findViewById(R.id.txt_theme_code)).getText().toString());

        File apk = new File(FileManager.UPLOAD_APK_FILE_PATH);
        String badging = run("aapt", "dump", "badging", apk.getPath());
        assertTrue(badging, badging.contains("package: name='" + pkg + "'"));
        // The label is the name prefixed with a star; either form of the character is accepted in
        // aapt's output.
        assertTrue(badging, badging.contains("application-label:'\u2605Spring'") || badging.contains("application-label:'★Spring'"));
        java.util.zip.ZipFile zip = new java.util.zip.ZipFile(apk);
        assertNotNull(zip.getEntry("classes.dex"));
        // In the built APK the resources sit under folders with a -v4 qualifier.
        assertNotNull(zip.getEntry("res/drawable-hdpi-v4/thm_chatroom_message_bubble_me_bg.9.png"));
        assertNotNull(zip.getEntry("res/drawable-xhdpi-v4/thm_general_splash_image.png"));
        zip.close();
        // apksig's verifier must accept the APK's signature.
        assertTrue(new com.android.apksig.ApkVerifier.Builder(apk).build().verify().isVerified());

        // Sharing from the completion popup: the chat app gets the theme's name, code and short link
        AppHost.latestDialog().findViewById(R.id.btn_share_kakaotalk).performClick();
        AppHost.waitFor(() -> shadowOf(mEdit).peekNextStartedActivity() != null);
        Intent chat = shadowOf(mEdit).getNextStartedActivity();
        // Accepts the share intent either sent directly or wrapped in a chooser, taking
        // EXTRA_INTENT out of the chooser.
        Intent sent = Intent.ACTION_CHOOSER.equals(chat.getAction()) ? (Intent) chat.getParcelableExtra(Intent.EXTRA_INTENT) : chat;
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text holds the theme code and a link from the shortener replacement.
        assertTrue(text, text.contains("TB00001") && text.contains("http://shortener.example/s/"));

        AppHost.latestDialog().findViewById(R.id.btn_ok).performClick();
        AppHost.idle();
        assertTrue(mEdit.isFinishing());
        // The editor's finish is relayed to the home as RESULT_CANCELED; the home then reloads,
        // and the new theme becomes its second item.
        shadowOf(mHome).receiveResult(new Intent(mHome, ThemeEditActivity.class), Activity.RESULT_CANCELED, null);
        final GridView home = (GridView) mHome.findViewById(R.id.gridView);
        AppHost.waitFor(() -> home.getAdapter().getCount() == 2);
        assertEquals("\u2605Spring", ((TextView) home.getAdapter().getView(1, null, home).findViewById(R.id.thumb_text)).getText().toString());
    }

    /** A name under two characters uploads nothing; a failed build says so. */
    @Test
    public void uploadRefusesShortNamesAndReportsFailedBuilds() throws Exception {
        toUploadScreen();
        ((TextView) mEdit.findViewById(R.id.edt_projectname)).setText("");
        mEdit.findViewById(R.id.btn_next).performClick();
        AppHost.idle();
        // With an empty name, a toast asks for a name, and nothing is built or shown.
        assertEquals(mEdit.getString(R.string.input_projectname), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!new File(FileManager.UPLOAD_APK_FILE_PATH).exists());
        assertTrue(!AppHost.latestDialog().isShowing());
        // The window does not keep the screen on after the refusal.
        assertEquals(0, mEdit.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Removing the file at ANDROIDJAR_PATH makes the next build fail.
        new File(FileManager.ANDROIDJAR_PATH).delete();
        ((TextView) mEdit.findViewById(R.id.edt_projectname)).setText("Spring");
        mEdit.findViewById(R.id.btn_next).performClick();
        // Waits for the failure toast, since the build fails off the main thread; no APK is left
        // at the upload path.
        AppHost.waitFor(() -> mEdit.getString(R.string.faild_make_apk_file).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(!new File(FileManager.UPLOAD_APK_FILE_PATH).exists());
    }
}
