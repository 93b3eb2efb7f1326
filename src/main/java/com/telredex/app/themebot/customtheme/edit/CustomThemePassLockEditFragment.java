/*
 * Builds an editable preview of the passcode lock screen from images and colour files in the
 * custom theme folder. onCreateView wires click listeners onto the four code dots and eleven
 * keypad buttons, then calls init. init paints the keypad images, the shared button background,
 * the dots and the two text colours from files under FileManager.CUSTOM_THEME_DEFAULT_PATH. A tap
 * opens the hosting CustomThemeMainActivity's sliding store with a type that depends on whether a
 * dot or a key was tapped. applyItem or applyItemAll later copies the chosen images over the
 * matching theme files and repaints from them.
 */
package com.telredex.app.themebot.customtheme.edit;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telredex.app.themebot.CustomThemeMainActivity;
import com.telredex.app.themebot.R;
import com.telredex.app.themebot.ThemeFragment;
import com.telredex.app.themebot.gallery.FrameControlView;
import com.telredex.app.themebot.parser.KakaoParser;
import com.telredex.app.themebot.view.SlidingStoreView;
import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.FileManager;
import com.telredex.app.util.ResUtil;

public class CustomThemePassLockEditFragment extends ThemeFragment {
    private View mThisView;

    private TextView mTextTitle;
    private TextView mTextDescription;
    private ImageView mImgCode1, mImgCode2, mImgCode3, mImgCode4;

    private FrameControlView mFrameControlView;
    private LinearLayout mLayoutBGChild;

    /**
     * mStrKeyPadImages, mStrKeyPadSelectedImages and mKeypadIds are parallel arrays, with indexes
     * 0 to 9 for the digit keys and index 10 for the back key. All three must keep the same order
     * and a length of 11.
     */
    private String[] mStrKeyPadImages = {"num_0_n.png", "num_1_n.png",
            "num_2_n.png", "num_3_n.png", "num_4_n.png", "num_5_n.png",
            "num_6_n.png", "num_7_n.png", "num_8_n.png", "num_9_n.png", "num_back_n.png",};

    private String[] mStrKeyPadSelectedImages = {"num_0_p.png", "num_1_p.png",
            "num_2_p.png", "num_3_p.png", "num_4_p.png", "num_5_p.png",
            "num_6_p.png", "num_7_p.png", "num_8_p.png", "num_9_p.png", "num_back_p.png",};

    private int[] mKeypadIds = {R.id.keypad_0, R.id.keypad_1, R.id.keypad_2,
            R.id.keypad_3, R.id.keypad_4, R.id.keypad_5, R.id.keypad_6,
            R.id.keypad_7, R.id.keypad_8, R.id.keypad_9, R.id.keypad_back};

    /**
     * The code dots use only two files, one unchecked and one checked, and all four dots share
     * them.
     */
    private String PASSLOCK_CODE_IMAGE = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_passlock_code_image.png";
    private String PASSLOCK_CODE_IMAGE_CHECKED = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_passlock_code_image_checked.png";
    private String PASSLOCK_BG_HDPI = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_passlock_bg.png";
    private String PASSLOCK_BG_XHDPI = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-xhdpi/thm_passlock_bg.png";
    /**
     * Colour file names relative to the theme folder, read with KakaoParser.getColorFromFile in
     * init.
     */
    private String PASSLOCK_TITLE_COLOR = "thm_passlock_title_font_color.xml";
    private String PASSLOCK_DESCRIPTION_COLOR = "thm_passlock_description_font_color.xml";

    private String PASSLOCK_BG_AFTER = "/modify/thm_passlock_bg_a.ppts";
    private String PASSLOCK_BG_BEFORE = "/modify/thm_passlock_bg_b.ppts";
    private String PASSLOCK_BG_LINE = "/modify/thm_passlock_bg_l.ppts";

    private String PASSLOCK_TEMP = "passlock_temp_";
    private int mBGWidth = 0;
    private int mBGHeight = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mThisView = inflater
                .inflate(R.layout.layout_preview_password, null);
        hardwareAccelerated(mThisView);
        mImgCode1 = (ImageView) mThisView.findViewById(R.id.code_1);
        mImgCode2 = (ImageView) mThisView.findViewById(R.id.code_2);
        mImgCode3 = (ImageView) mThisView.findViewById(R.id.code_3);
        mImgCode4 = (ImageView) mThisView.findViewById(R.id.code_4);

        mImgCode1.setOnClickListener(mCodeImageClickListener);
        mImgCode2.setOnClickListener(mCodeImageClickListener);
        mImgCode3.setOnClickListener(mCodeImageClickListener);
        mImgCode4.setOnClickListener(mCodeImageClickListener);

        for (int j = 0; j < mKeypadIds.length; j++) {
            mThisView.findViewById(mKeypadIds[j]).setOnClickListener(
                    mKeyPadClickListener);
            addRecycleView(mThisView.findViewById(mKeypadIds[j]));
        }

        mTextTitle = (TextView) mThisView.findViewById(R.id.title);
        mTextDescription = (TextView) mThisView.findViewById(R.id.description);

        mLayoutBGChild = (LinearLayout) mThisView
                .findViewById(R.id.layout_sub);

        mLayoutBGChild.bringToFront();

        init();
        return mThisView;
    }

    public void init() {
        Drawable keypad_bg_n = BitmapHelper.ninePatchDrawableFromFilePath(getActivity(), FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/passlock_keypad_button_bg_n.9.png", true);
        Drawable keypad_bg_p = BitmapHelper.ninePatchDrawableFromFilePath(getActivity(), FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/passlock_keypad_button_bg_p.9.png", true);
        // One selector is built from the normal and pressed button nine-patches, with the pressed
        // one in both later states. That same selector instance is set as the background of every
        // keypad button.
        StateListDrawable keypad_bg_drawable = ResUtil.createDrawableSelector(keypad_bg_n, keypad_bg_p, keypad_bg_p);
        // Only the normal digit image is drawn on each button; the pressed look comes from the
        // background selector.
        for (int i = 0; i < mKeypadIds.length; i++) {
            String path = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/" + mStrKeyPadImages[i];
            ((ImageButton) mThisView.findViewById(mKeypadIds[i]))
                    .setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(), path));
            ((ImageButton) mThisView.findViewById(mKeypadIds[i])).setBackgroundDrawable(keypad_bg_drawable);
        }

        // The first two dots show the checked image and the last two the unchecked one, so the
        // preview looks like a half-entered passcode; applyItem repeats this pattern.
        mImgCode1.setImageBitmap(BitmapHelper
                .bitmapFromFilePath(getActivity(), PASSLOCK_CODE_IMAGE_CHECKED));
        mImgCode2.setImageBitmap(BitmapHelper
                .bitmapFromFilePath(getActivity(), PASSLOCK_CODE_IMAGE_CHECKED));
        mImgCode3.setImageBitmap(BitmapHelper
                .bitmapFromFilePath(getActivity(), PASSLOCK_CODE_IMAGE));
        mImgCode4.setImageBitmap(BitmapHelper
                .bitmapFromFilePath(getActivity(), PASSLOCK_CODE_IMAGE));

        mTextTitle.setTextColor(KakaoParser.getColorFromFile(FileManager.CUSTOM_THEME_DEFAULT_PATH, PASSLOCK_TITLE_COLOR));
        mTextDescription.setTextColor(KakaoParser.getColorFromFile(FileManager.CUSTOM_THEME_DEFAULT_PATH, PASSLOCK_DESCRIPTION_COLOR));
    }

    /**
     * Keypad taps open the store with TYPE_PASSLOCK_NUM_ICON, while dot taps below use
     * TYPE_PASSLOCK_ICON. Both pass the tapped view's id, and the cast requires
     * CustomThemeMainActivity as host.
     */
    private View.OnClickListener mKeyPadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((CustomThemeMainActivity) getActivity()).showSlidingMenu(
                    SlidingStoreView.TYPE_PASSLOCK_NUM_ICON, v.getId());
        }
    };

    private View.OnClickListener mCodeImageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((CustomThemeMainActivity) getActivity()).showSlidingMenu(
                    SlidingStoreView.TYPE_PASSLOCK_ICON, v.getId());
        }
    };

    @Override
    public void applyItem(String unSelectedPath, String selectedPath,
                          boolean isUnselectBaseIcon, boolean isSelectBaseIcon, int viewId) {

        // All four dots draw from the same two files, so a pick on any dot replaces the images of
        // every dot and all four are repainted.
        if (viewId == R.id.code_1 || viewId == R.id.code_2
                || viewId == R.id.code_3 || viewId == R.id.code_4) {
            checkAndCopy(unSelectedPath, PASSLOCK_CODE_IMAGE, isUnselectBaseIcon);
            checkAndCopy(selectedPath, PASSLOCK_CODE_IMAGE_CHECKED, isSelectBaseIcon);
            mImgCode1.setImageBitmap(BitmapHelper
                    .bitmapFromFilePath(getActivity(), PASSLOCK_CODE_IMAGE_CHECKED));
            mImgCode2.setImageBitmap(BitmapHelper
                    .bitmapFromFilePath(getActivity(), PASSLOCK_CODE_IMAGE_CHECKED));
            mImgCode3.setImageBitmap(BitmapHelper
                    .bitmapFromFilePath(getActivity(), PASSLOCK_CODE_IMAGE));
            mImgCode4.setImageBitmap(BitmapHelper
                    .bitmapFromFilePath(getActivity(), PASSLOCK_CODE_IMAGE));

        } else {
            // Otherwise the id is matched against the keypad ids. For example, R.id.keypad_back is
            // index 10, so the picks go to num_back_n.png and num_back_p.png. An id that matches
            // neither a dot nor a key changes nothing.
            for (int i = 0; i < mKeypadIds.length; i++) {
                if (viewId == mKeypadIds[i]) {
                    String uPath = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/" + mStrKeyPadImages[i];
                    String sPath = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/" + mStrKeyPadSelectedImages[i];
                    // Only the normal file is redrawn on the button; the pressed file is written
                    // to the theme but not shown in this preview.
                    checkAndCopy(unSelectedPath, uPath, isUnselectBaseIcon);
                    checkAndCopy(selectedPath, sPath, isSelectBaseIcon);
                    ((ImageButton) mThisView.findViewById(mKeypadIds[i])).setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(), uPath));
                }
            }
        }
    }

    @Override
    public void applyItemAll(String[] unSelectedFilePaths,
                             String[] selectedFilePaths, boolean isBaseIcon, int viewId) {
        // Replaces every key in one pass, sending entry i of both arrays to key i. Each array
        // therefore needs at least 11 entries, or the loop throws ArrayIndexOutOfBoundsException.
        // viewId is not consulted, and a single isBaseIcon flag covers both images.
        for (int i = 0; i < mKeypadIds.length; i++) {
            String uPath = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/" + mStrKeyPadImages[i];
            String sPath = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/" + mStrKeyPadSelectedImages[i];
            checkAndCopy(unSelectedFilePaths[i], uPath, isBaseIcon);
            checkAndCopy(selectedFilePaths[i], sPath, isBaseIcon);
            ((ImageButton) mThisView.findViewById(mKeypadIds[i]))
                    .setImageBitmap(BitmapHelper
                            .bitmapFromFilePath(getActivity(), uPath));
        }
    }
}
