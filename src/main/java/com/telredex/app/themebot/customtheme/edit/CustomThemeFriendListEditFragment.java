/*
 * Builds an editable preview of the friend list screen from the images and colour files in the
 * custom theme folder. onCreateView inflates the preview, records the size of the xhdpi background
 * and calls init. init paints the title bar, search box, four tabs, two section headers and six
 * friend rows straight from files under FileManager.CUSTOM_THEME_DEFAULT_PATH. Tapping a tab asks
 * the hosting CustomThemeMainActivity to open its sliding icon store. applyItem then receives the
 * chosen icons, writes them over that tab's files and repaints the tab, so the theme folder
 * carries each choice from the store into the preview.
 */
package com.telredex.app.themebot.customtheme.edit;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telredex.app.themebot.CustomThemeMainActivity;
import com.telredex.app.themebot.R;
import com.telredex.app.themebot.ThemeFragment;
import com.telredex.app.themebot.parser.KakaoParser;
import com.telredex.app.themebot.view.SlidingStoreView;
import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.FileManager;
import com.telredex.app.util.ResUtil;

public class CustomThemeFriendListEditFragment extends ThemeFragment {
    private View mThisView;

    /**
     * Colour file names relative to the theme folder. Each is passed together with
     * CUSTOM_THEME_DEFAULT_PATH to KakaoParser.getColorFromFile when a header or row is painted.
     */
    private String FRIENDLIST_MESSAGE_FONT = "thm_friendlist_message_font_color.xml";
    private String GENERAL_DEFAULT_LIST_SECTION_HEADER_FONT = "thm_general_default_list_section_header_font_color.xml";
    private String GENERAL_DEFAULT_LIST_ITEM_TITLE_FONT = "thm_general_default_list_item_title_font_color.xml";

    /**
     * Absolute image paths inside the theme folder. Apart from the xhdpi background they all point
     * at drawable-hdpi, so the preview is drawn from the hdpi set, and the .9.png files are handed
     * to the nine-patch helpers.
     */
    private String FRIENDLIST_BG_HDPI = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_friendlist_bg.png";
    private String FRIENDLIST_BG_XDPI = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-xhdpi/thm_friendlist_bg.png";
    private String GENERAL_DEFAULT_PROFILE = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_general_default_profile_image.png";
    private String FRIENDLIST_STATUS_BUBBLE = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_friendlist_friend_status_bubble_bg.9.png";
    private String GENERAL_DEFAULT_LIST_SECTION_HEADER = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_general_default_list_section_header_bg.png";

    /**
     * Each _N path is a tab's normal image and its _P partner the pressed one. setMenuTabDrawable
     * and applyItem always take them as such a pair.
     */
    private String TAB_INDICATOR_BG_N = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/tab_indicator_bg.9.png";
    private String TAB_INDICATOR_BG_P = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/tab_indicator_p_bg.9.png";
    private String TAB_CHATTING_ICON_N = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_tab_chatting_icon_n.png";
    private String TAB_CHATTING_ICON_P = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_tab_chatting_icon_p.png";
    private String TAB_FRIEND_ICON_N = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_tab_friend_icon_n.png";
    private String TAB_FRIEND_ICON_P = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_tab_friend_icon_p.png";
    private String TAB_MORE_ICON_N = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_tab_more_icon_n.png";
    private String TAB_MORE_ICON_P = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_tab_more_icon_p.png";
    private String TAB_RECOMMAND_ICON_N = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_tab_recommend_icon_n.png";
    private String TAB_RECOMMAND_ICON_P = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_tab_recommend_icon_p.png";

    private String GENERAL_TITLE_BG = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_general_title_bg.9.png";
    private String GENERAL_LIST_SEARCH_ITEM_BG = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi/thm_general_default_list_search_item_bg.9.png";
    /**
     * A colour name without the .xml suffix, because the title colour is read with
     * KakaoParser.getColorCode rather than getColorFromFile.
     */
    private String ACTION_BAR_TITLE_COLOR_CODE = "thm_action_bar_title_font_color";

    private String FRIENDLIST_TEMP = "friendlist_temp_";
    private LinearLayout mLayoutBGChild;

    /**
     * Pixel size of the xhdpi friend list background, filled in onCreateView. Both stay 0 when
     * that file cannot be decoded.
     */
    private int mBGWidth = 0;
    private int mBGHeight = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so no root layout params are applied; the fragment returns
        // this view as its own.
        mThisView = inflater.inflate(R.layout.layout_preview_friends, null);
        hardwareAccelerated(mThisView);

        mLayoutBGChild = (LinearLayout) mThisView
                .findViewById(R.id.layout_sub);

        // Only the dimensions are wanted, so the full-size bitmap is read, measured and recycled
        // at once to release its pixel memory.
        Bitmap bm = BitmapHelper.bitmapFromFilePathRealSize(FRIENDLIST_BG_XDPI);
        if (bm != null) {
            mBGWidth = bm.getWidth();
            mBGHeight = bm.getHeight();
            bm.recycle();
        }

        setInit(true);
        mLayoutBGChild.bringToFront();

        init();

        return mThisView;
    }

    public void init() {

        // 타이틀
        ((TextView) mThisView.findViewById(R.id.title))
                .setTextColor(KakaoParser.getColorCode(FileManager.CUSTOM_THEME_DEFAULT_PATH, ACTION_BAR_TITLE_COLOR_CODE));
        setNinePatchDrawable(mThisView.findViewById(R.id.layout_general_title),
                GENERAL_TITLE_BG, true);

        // 검색창
        NinePatchDrawable d = BitmapHelper.ninePatchDrawableFromFilePath(getActivity(), GENERAL_LIST_SEARCH_ITEM_BG, true);
        // If the search box nine-patch cannot be loaded, the layout's own background is kept
        // rather than cleared.
        if (d != null) {
            mThisView.findViewById(R.id.search_item_layout).setBackgroundDrawable(d);
        }

        // 탭 메뉴 배경 설정
        setBackGroundNinePatchDrawable(mThisView.findViewById(R.id.tab_friend),
                TAB_INDICATOR_BG_N, TAB_INDICATOR_BG_P, true);
        // All four tabs share the same indicator pair, so replacing those two files restyles every
        // tab at once; only the icons differ per tab.
        setBackGroundNinePatchDrawable(mThisView.findViewById(R.id.tab_chatting),
                TAB_INDICATOR_BG_N, TAB_INDICATOR_BG_P, true);
        setBackGroundNinePatchDrawable(mThisView.findViewById(R.id.tab_recommand),
                TAB_INDICATOR_BG_N, TAB_INDICATOR_BG_P, true);
        setBackGroundNinePatchDrawable(mThisView.findViewById(R.id.tab_more),
                TAB_INDICATOR_BG_N, TAB_INDICATOR_BG_P, true);

        // 탭 메뉴 이미지 설정.
        setMenuTabDrawable(mThisView.findViewById(R.id.tab_friend),
                TAB_FRIEND_ICON_N, TAB_FRIEND_ICON_P);
        setMenuTabDrawable(mThisView.findViewById(R.id.tab_chatting),
                TAB_CHATTING_ICON_N, TAB_CHATTING_ICON_P);
        setMenuTabDrawable(mThisView.findViewById(R.id.tab_recommand),
                TAB_RECOMMAND_ICON_N, TAB_RECOMMAND_ICON_P);
        setMenuTabDrawable(mThisView.findViewById(R.id.tab_more),
                TAB_MORE_ICON_N, TAB_MORE_ICON_P);

        // 탭 메뉴 리스너 설정.
        mThisView.findViewById(R.id.tab_friend).setOnClickListener(
                mTabBtnClickListener);
        mThisView.findViewById(R.id.tab_chatting).setOnClickListener(
                mTabBtnClickListener);
        mThisView.findViewById(R.id.tab_recommand).setOnClickListener(
                mTabBtnClickListener);
        mThisView.findViewById(R.id.tab_more).setOnClickListener(
                mTabBtnClickListener);

        //친구 들의 아이템에 대한 정보를 보여줌.
        mThisView.findViewById(R.id.tab_friend).setSelected(true);
        // The friend tab is marked selected first because this preview stands for the friend list
        // screen. Each header and row is an included layout whose inner views are found by the
        // same ids.
        setFriendListHeaderSection(mThisView.findViewById(R.id.layout_list_header_my_profile), R.string.text_for_my_profile);
        setFriendListHeaderSection(mThisView.findViewById(R.id.layout_list_header_friend_profile), R.string.text_for_friend);
        setFriendListItem(mThisView.findViewById(R.id.layout_list_friend_my_info), R.string.text_for_profile_name, R.string.text_for_my_status);
        setFriendListItem(mThisView.findViewById(R.id.layout_list_friend_friend_info_1), R.string.text_for_friend_num_1, R.string.text_for_friend_status_1);
        setFriendListItem(mThisView.findViewById(R.id.layout_list_friend_friend_info_2), R.string.text_for_friend_num_2, R.string.text_for_friend_status_2);
        setFriendListItem(mThisView.findViewById(R.id.layout_list_friend_friend_info_3), R.string.text_for_friend_num_3, R.string.text_for_friend_status_3);
        setFriendListItem(mThisView.findViewById(R.id.layout_list_friend_friend_info_4), R.string.text_for_friend_num_4, R.string.text_for_friend_status_4);
        setFriendListItem(mThisView.findViewById(R.id.layout_list_friend_friend_info_5), R.string.text_for_friend_num_5, R.string.text_for_friend_status_5);
    }

    /**
     * Every tab shares this listener, and the tapped view's id goes to the store together with
     * TYPE_TAB_ICON so the tabs can be told apart. The cast needs the fragment to be hosted by
     * CustomThemeMainActivity, otherwise it throws ClassCastException.
     */
    private View.OnClickListener mTabBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((CustomThemeMainActivity) getActivity()).showSlidingMenu(
                    SlidingStoreView.TYPE_TAB_ICON, v.getId());
        }
    };

    /**
     * The picked icons are written over the tapped tab's normal and pressed files in the theme
     * folder, and the tab is redrawn from them. Any other viewId is ignored.
     */
    @Override
    public void applyItem(String unSelectedPath, String selectedPath, boolean isUnselectBaseIcon, boolean isSelectBaseIcon, int viewId) {
        // tabs and icons are parallel arrays, where index i pairs a tab id with its normal and
        // pressed file. For example, viewId R.id.tab_chatting matches i = 1, so the picks are
        // copied over TAB_CHATTING_ICON_N and TAB_CHATTING_ICON_P and the chatting tab is
        // repainted.
        int[] tabs = { R.id.tab_friend, R.id.tab_chatting, R.id.tab_recommand, R.id.tab_more };
        String[][] icons = { { TAB_FRIEND_ICON_N, TAB_FRIEND_ICON_P }, { TAB_CHATTING_ICON_N, TAB_CHATTING_ICON_P },
                { TAB_RECOMMAND_ICON_N, TAB_RECOMMAND_ICON_P }, { TAB_MORE_ICON_N, TAB_MORE_ICON_P } };
        for (int i = 0; i < tabs.length; i++) {
            if (viewId == tabs[i]) {
                checkAndCopy(unSelectedPath, icons[i][0], isUnselectBaseIcon);
                checkAndCopy(selectedPath, icons[i][1], isSelectBaseIcon);
                // Repainting reads the files just written, so it has to come after both copies.
                setMenuTabDrawable(mThisView.findViewById(tabs[i]), icons[i][0], icons[i][1]);
            }
        }
    }

    /**
     * Reloads both files on every call, which is what lets applyItem show new icons. The pressed
     * image is given as both the second and the third selector state, and the view must be an
     * ImageView.
     */
    private void setMenuTabDrawable(View v, String path_n, String path_p) {
        Drawable drawable_n = BitmapHelper.bitmapTodrawable(getActivity(), BitmapHelper.bitmapFromFilePath(getActivity(), path_n));
        Drawable drawable_p = BitmapHelper.bitmapTodrawable(getActivity(), BitmapHelper.bitmapFromFilePath(getActivity(), path_p));
        StateListDrawable drawable = ResUtil.createDrawableSelector(drawable_n, drawable_p, drawable_p);
        ((ImageView) v).setImageDrawable(drawable);
    }

    /**
     * Paints one section header with the shared header image as background, the given string
     * resource as text and the header colour file as text colour. Lookups are scoped to v, so each
     * included header is styled on its own.
     */
    private void setFriendListHeaderSection(View v, int resName) {
        v.findViewById(R.id.layout_list_section_header).setBackgroundDrawable(BitmapHelper.bitmapTodrawable(getActivity(), BitmapHelper.bitmapFromFilePath(getActivity(), GENERAL_DEFAULT_LIST_SECTION_HEADER)));
        ((TextView) v.findViewById(R.id.text_list_section_header)).setText(resName);
        ((TextView) v.findViewById(R.id.text_list_section_header)).setTextColor(KakaoParser.getColorFromFile(FileManager.CUSTOM_THEME_DEFAULT_PATH, GENERAL_DEFAULT_LIST_SECTION_HEADER_FONT));
    }

    /**
     * Fills one friend row from string resources and theme files, and every row gets the same
     * default profile image. The name uses the list item title colour, while the status text sits
     * on the nine-patch bubble in the message colour.
     */
    private void setFriendListItem(View v, int resName, int resStatus) {
        ((ImageView) v.findViewById(R.id.img_profile)).setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(), GENERAL_DEFAULT_PROFILE));
        v.findViewById(R.id.text_profile_name);
        ((TextView) v.findViewById(R.id.text_profile_name)).setText(resName);
        ((TextView) v.findViewById(R.id.text_profile_name)).setTextColor(KakaoParser.getColorFromFile(FileManager.CUSTOM_THEME_DEFAULT_PATH, GENERAL_DEFAULT_LIST_ITEM_TITLE_FONT));
        ((TextView) v.findViewById(R.id.text_profile_status)).setText(resStatus);
        ((TextView) v.findViewById(R.id.text_profile_status)).setTextColor(KakaoParser.getColorFromFile(FileManager.CUSTOM_THEME_DEFAULT_PATH, FRIENDLIST_MESSAGE_FONT));
        ((TextView) v.findViewById(R.id.text_profile_status)).setBackgroundDrawable(BitmapHelper.ninePatchDrawableFromFilePath(getActivity(), FRIENDLIST_STATUS_BUBBLE, true));
    }
}
