/*
 * Builds an editable preview of a themed chat-list screen and lets the user edit its background
 * through an embedded FrameControlView. onCreateView sizes the frame from the current xhdpi
 * background, or from the saved before/after images, and routes gallery, camera and filter
 * requests to ThemeEditActivity. Frame data is loaded only once the first layout pass succeeds.
 * applyItem swaps tab icon files and redraws that tab, while setCapture hops to the UI thread,
 * where mCaptureHandler saves a screenshot and the edited background before signalling the caller.
 * mBGWidth and mBGHeight are set at creation and reused when the background is written back.
 */
package com.telredex.app.themebot.edit;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telredex.app.themebot.R;
import com.telredex.app.themebot.ThemeEditActivity;
import com.telredex.app.themebot.ThemeFragment;
import com.telredex.app.themebot.gallery.FrameControlView;
import com.telredex.app.themebot.parser.KakaoParser;
import com.telredex.app.themebot.view.SlidingStoreView;
import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.FileManager;
import com.telredex.app.util.RecycleUtils;
import com.telredex.app.util.ResUtil;

public class ChattingListEditFragment extends ThemeFragment {

    private View mThisView;
    private LinearLayout mLayoutBGChild;

	/**
	 * Absolute paths into the unpacked theme under TEMP_PATH; the tab icon paths below are both
	 * read when drawing tabs and passed to checkAndCopy as destinations in applyItem.
	 */
	private String GENERAL_DEFAULT_PROFILE = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_general_default_profile_image.png";
	private String TAB_INDICATOR_BG_N = FileManager.TEMP_PATH + "/res/drawable-hdpi/tab_indicator_bg.9.png";
	private String TAB_INDICATOR_BG_P = FileManager.TEMP_PATH + "/res/drawable-hdpi/tab_indicator_p_bg.9.png";

	private String TAB_CHATTING_ICON_N = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_tab_chatting_icon_n.png";
	private String TAB_CHATTING_ICON_P = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_tab_chatting_icon_p.png";
	private String TAB_FRIEND_ICON_N = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_tab_friend_icon_n.png";
	private String TAB_FRIEND_ICON_P = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_tab_friend_icon_p.png";
	private String TAB_MORE_ICON_N = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_tab_more_icon_n.png";
	private String TAB_MORE_ICON_P = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_tab_more_icon_p.png";
	private String TAB_RECOMMAND_ICON_N = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_tab_recommend_icon_n.png";
	private String TAB_RECOMMAND_ICON_P = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_tab_recommend_icon_p.png";

	/**
	 * A color key rather than a file path; it is looked up through KakaoParser.getColorCode.
	 */
	private String ACTION_BAR_TITLE_COLOR_CODE = "thm_action_bar_title_font_color";
	private String GENERAL_TITLE_BG = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_general_title_bg.9.png";

	/**
	 * Both densities are written on capture, the hdpi copy at two thirds of the xhdpi size; only
	 * the xhdpi file is read to size the frame.
	 */
	private String CHATLIST_BG_HDPI = FileManager.TEMP_PATH +  "/res/drawable-hdpi/thm_chatlist_bg.png";
    private String CHATLIST_BG_XHDPI = FileManager.TEMP_PATH +  "/res/drawable-xhdpi/thm_chatlist_bg.png";
    /**
     * Relative to the project folder; onCreateView prefixes PROJECT_PATH, "/" and the folder name,
     * then uses them as the background image, cover image and guide-line image.
     */
    private String CHATLIST_BG_BEFORE = "/modify/thm_chatlist_bg_b.ppts";
    private String CHATLIST_BG_AFTER = "/modify/thm_chatlist_bg_a.ppts";
    private String CHATLIST_BG_LINE = "/modify/thm_chatlist_bg_l.ppts";

	/**
	 * Bare file names resolved against TEMP_PATH by KakaoParser.getColorFromFile, one per text
	 * role in a chat row.
	 */
	private String CHATLIST_MESSAGE_COLOR = "thm_chatlist_message_font_color.xml";
	private String CHATLIST_MESSAGE_TIME_COLOR = "thm_chatlist_message_time_font_color.xml";
	private String GENERAL_DEFAULT_LIST_ITEM_TITLE_FONT = "thm_general_default_list_item_title_font_color.xml";
	
    private FrameControlView mFrameControlView;

    /**
     * Prefix for camera output, so frame index 2 yields "chattinglist_temp_2.png".
     */
    private String CHATTINGLIST_TEMP = "chattinglist_temp_";
	
    /**
     * Pixel size the edited background is saved at; stays 0 if no source image could be read.
     */
    private int mBGWidth = 0;
    private int mBGHeight = 0;

    @Override
    public void onDestroy() {
        // Frame view bitmaps are released before the base class recycle and super.onDestroy run.
        if(mFrameControlView != null) {
            mFrameControlView.recycle();
            RecycleUtils.recursiveRecycle(mFrameControlView);
        }

        recycle();

        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mThisView = inflater.inflate(R.layout.layout_preview_chat_list, null);
        hardwareAccelerated(mThisView);

        mLayoutBGChild = (LinearLayout)mThisView.findViewById(R.id.layout_sub);

        // Created in code and added to layout_background filling it, so the editable frame sits
        // behind the preview content.
        mFrameControlView = new FrameControlView(getActivity());
        mFrameControlView.setOnMenuClickListener(new FrameControlView.OnMenuClickListener() {

            @Override
            public void onOpenGallery(int idx) {
                ((ThemeEditActivity)getActivity()).openPictureSelectActivity(idx);
            }

            @Override
            public void onOpenCamera(int w, int h, int idx) {
                // The index is embedded in the file name so each frame slot gets its own camera
                // file.
                String fileName = CHATTINGLIST_TEMP + idx + ".png";
                ((ThemeEditActivity)getActivity()).openCamera(fileName, w, h, idx);
            }

            @Override
            public void onOpenImageFilter(int idx) {
                ((ThemeEditActivity)getActivity()).setImageFilterMenuVisible(true, mFrameControlView.getBrightness());
            }

            @Override
            public void onHideImageFilter() {
                ((ThemeEditActivity)getActivity()).setImageFilterMenuVisible(false, mFrameControlView.getBrightness());
            }
        });

        ((ThemeEditActivity)getActivity()).getFrameInfo("chattinglist");

        String bgPath = FileManager.PROJECT_PATH + "/" + ((ThemeEditActivity)getActivity()).getProjectFolder() + CHATLIST_BG_BEFORE;
        String coverPath = FileManager.PROJECT_PATH + "/" + ((ThemeEditActivity)getActivity()).getProjectFolder() + CHATLIST_BG_AFTER;
        String linePath = FileManager.PROJECT_PATH + "/" + ((ThemeEditActivity)getActivity()).getProjectFolder() + CHATLIST_BG_LINE;

        // Read only to get dimensions, then recycled. When it is missing, the foreground size
        // overrides the background size because it is checked second: a 720x1280 background with a
        // 1080x1920 cover gives 1080x1920; with neither, the frame is sized 0x0.
        Bitmap bm = BitmapHelper.bitmapFromFilePathRealSize(CHATLIST_BG_XHDPI);
        final Bitmap backGroundBG = BitmapHelper.bitmapFromFilePath(getActivity(), bgPath);
        final Bitmap foreGroundBG = BitmapHelper.bitmapFromFilePath(getActivity(), coverPath);

        if(bm != null) {
            mBGWidth = bm.getWidth();
            mBGHeight = bm.getHeight();
            mFrameControlView.setFrameSize(mBGWidth, mBGHeight);
            bm.recycle();
        } else {
            if(backGroundBG != null) {
                mBGWidth = backGroundBG.getWidth();
                mBGHeight = backGroundBG.getHeight();
            }

            if(foreGroundBG != null) {
                mBGWidth = foreGroundBG.getWidth();
                mBGHeight = foreGroundBG.getHeight();
            }

            mFrameControlView.setFrameSize(mBGWidth, mBGHeight);
        }

        // The guide line is drawn over the frame and hidden during capture.
        mFrameControlView.setLineImage(BitmapHelper.bitmapFromFilePath(getActivity(), linePath));
        mFrameControlView.setMarginTopZero(true);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        ((RelativeLayout)mThisView.findViewById(R.id.layout_background)).addView(mFrameControlView, lp);

        // Cleared here so the layout listener below performs frame setup; it is set only after
        // setFrameInfo and loadData both succeed.
        setInit(false);

        ViewTreeObserver observer = mFrameControlView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // onGlobalLayout fires on every layout pass; the flag limits setup to one success,
                // and an exception swallowed here leaves the flag false so the next pass retries.
                if(!IsInit()) {
                    try {
                        FrameControlView.FrameInfo [] info = ((ThemeEditActivity)getActivity()).getFrameInfo("chattinglist");
                        mFrameControlView.setFrameInfo(backGroundBG, foreGroundBG, info, null);
                        // Loaded after setFrameInfo so saved settings apply to frames that already
                        // exist.
                        mFrameControlView.loadData("table_chattinglist");
                        setInit(true);
                    } catch(Exception e) { }
                }
            }

        });

        // Moves layout_sub to the end of its parent's children so it is drawn over its siblings.
        mLayoutBGChild.bringToFront();

        init();

        return mThisView;
    }

	/**
	 * Applies the theme's title color, title and tab backgrounds, tab icons and five sample chat
	 * rows; every image and color comes from files under TEMP_PATH.
	 */
	private void init() {
        ((TextView) mThisView.findViewById(R.id.title))
                .setTextColor(KakaoParser.getColorCode(FileManager.TEMP_PATH, ACTION_BAR_TITLE_COLOR_CODE));
        
		setNinePatchDrawable(mThisView.findViewById(R.id.layout_general_title), GENERAL_TITLE_BG, true);
		setBackGroundNinePatchDrawable(mThisView.findViewById(R.id.tab_friend), TAB_INDICATOR_BG_N, TAB_INDICATOR_BG_P, true);
		setBackGroundNinePatchDrawable(mThisView.findViewById(R.id.tab_chatting), TAB_INDICATOR_BG_N, TAB_INDICATOR_BG_P, true);
		setBackGroundNinePatchDrawable(mThisView.findViewById(R.id.tab_recommand), TAB_INDICATOR_BG_N, TAB_INDICATOR_BG_P, true);
		setBackGroundNinePatchDrawable(mThisView.findViewById(R.id.tab_more), TAB_INDICATOR_BG_N, TAB_INDICATOR_BG_P, true);


		setMenuTabDrawable(mThisView.findViewById(R.id.tab_friend), TAB_FRIEND_ICON_N, TAB_FRIEND_ICON_P);
		setMenuTabDrawable(mThisView.findViewById(R.id.tab_chatting), TAB_CHATTING_ICON_N, TAB_CHATTING_ICON_P);
		setMenuTabDrawable(mThisView.findViewById(R.id.tab_recommand), TAB_RECOMMAND_ICON_N, TAB_RECOMMAND_ICON_P);
		setMenuTabDrawable(mThisView.findViewById(R.id.tab_more), TAB_MORE_ICON_N, TAB_MORE_ICON_P);
		// Marks the chat tab selected, since this preview shows the chat list.
		mThisView.findViewById(R.id.tab_chatting).setSelected(true);


        // Each sample row takes its member name, message and time from numbered string resources.
        setChatListItem(mThisView.findViewById(R.id.layout_chatting_room_1),
                R.string.text_for_chatlist_member_1, R.string.text_for_chatlist_message_1, R.string.text_for_chatlist_time_1);
        setChatListItem(mThisView.findViewById(R.id.layout_chatting_room_2),
                R.string.text_for_chatlist_member_2, R.string.text_for_chatlist_message_2, R.string.text_for_chatlist_time_2);
        setChatListItem(mThisView.findViewById(R.id.layout_chatting_room_3),
                R.string.text_for_chatlist_member_3, R.string.text_for_chatlist_message_3, R.string.text_for_chatlist_time_3);
        setChatListItem(mThisView.findViewById(R.id.layout_chatting_room_4),
                R.string.text_for_chatlist_member_4, R.string.text_for_chatlist_message_4, R.string.text_for_chatlist_time_4);
        setChatListItem(mThisView.findViewById(R.id.layout_chatting_room_5),
                R.string.text_for_chatlist_member_5, R.string.text_for_chatlist_message_5, R.string.text_for_chatlist_time_5);
	}
	
	
	/**
	 * Loads the normal and pressed images as drawables and builds a selector with the pressed
	 * image in the second and third slots; v must be an ImageView.
	 */
	private void setMenuTabDrawable(View v, String path_n, String path_p){
		Drawable drawable_n = BitmapHelper.bitmapTodrawable(getActivity(), BitmapHelper.bitmapFromFilePath(getActivity(), path_n));
		Drawable drawable_p = BitmapHelper.bitmapTodrawable(getActivity(), BitmapHelper.bitmapFromFilePath(getActivity(), path_p));
		
		StateListDrawable drawable = ResUtil.createDrawableSelector(
				drawable_n, drawable_p, drawable_p);
		
		((ImageView)v).setImageDrawable(drawable);
	}
	
	/**
	 * Every row reloads the default profile image and rereads the three color files, so a row
	 * always reflects the current files.
	 */
	private void setChatListItem(View v, int resName, int resMessage, int resTime) {
		((ImageView)v.findViewById(R.id.img_profile)).setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(),GENERAL_DEFAULT_PROFILE));
		
        ((TextView) v.findViewById(R.id.text_chatting_date_info)).setText(resTime);
        ((TextView) v.findViewById(R.id.text_chatting_date_info)).setTextColor(
                KakaoParser.getColorFromFile(FileManager.TEMP_PATH, CHATLIST_MESSAGE_TIME_COLOR));
        
		((TextView)v.findViewById(R.id.text_chatting_room_member)).setText(resName);
        ((TextView) v.findViewById(R.id.text_chatting_room_member)).setTextColor(
                KakaoParser.getColorFromFile(FileManager.TEMP_PATH, GENERAL_DEFAULT_LIST_ITEM_TITLE_FONT));
        
		((TextView)v.findViewById(R.id.text_chatting_room_message)).setText(resMessage);
        ((TextView)v.findViewById(R.id.text_chatting_room_message)).setTextColor(
                KakaoParser.getColorFromFile(FileManager.TEMP_PATH, CHATLIST_MESSAGE_COLOR));
	}

    // Saves a scaled screenshot of the preview and the edited background, then notifies the caller's handler
    private Handler mCaptureHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The guide line is hidden so it does not appear in the screenshot and is shown again
            // after saving.
            mFrameControlView.hideLine();

            // The drawing cache holds the current rendering of the whole preview, which is the
            // source for the screenshot.
            mThisView.buildDrawingCache();

            Bitmap bm = mThisView.getDrawingCache();
            if(bm != null) {
                // The screenshot is always rescaled to 480x800 whatever the view size.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, 480, 800, true);
                if(scaledBitmap != null) {
                    BitmapHelper.saveToFilePath(FileManager.UPLOAD_PATH + "/screenshot3.jpg",
                            scaledBitmap, true);
                    mThisView.destroyDrawingCache();
                    scaledBitmap.recycle();
                    bm.recycle();
                }

                Bitmap frameBmp = mFrameControlView.getCaptureImage();
                if(frameBmp != null) {
                    BitmapHelper.saveToFilePath(CHATLIST_BG_XHDPI, frameBmp, mBGWidth, mBGHeight);
                    // hdpi is xhdpi divided by 1.5 and truncated: 1080x1920 becomes 720x1280, and
                    // 1081 becomes 720.
                    BitmapHelper.saveToFilePath(CHATLIST_BG_HDPI, frameBmp, (int)((float)mBGWidth / 1.5f), (int) ((float) mBGHeight / 1.5f));
                    frameBmp.recycle();

                    // Cleared once written so the next capture produces a fresh image.
                    mFrameControlView.resetCaptureImage();
                }

            }

            // Runs even when no cache bitmap was produced, so the cache never outlives this
            // capture.
            mThisView.destroyDrawingCache();

            mFrameControlView.showLine();

            // setCapture places the caller's handler in obj; an empty message 0 tells it both
            // files have been written.
            Handler handler = (Handler) msg.obj;
            if(handler != null) {
                handler.sendEmptyMessage(0);
            }

            return false;
        }

    });

	@Override
	public void setCapture(final Handler handler) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.obj = handler;
                            mCaptureHandler.sendMessage(msg);
                        }

                    });
                } catch(Exception e) { }
            }

        }).start();
	}

	/**
	 * viewId picks the tab whose unselected and selected icon files are replaced before that tab
	 * is redrawn; any other id changes nothing.
	 */
	@Override
	public void applyItem(String unSelectedPath, String selectedPath,
			boolean isUnselectBaseIcon, boolean isSelectBaseIcon, int viewId) {
		if(viewId==R.id.tab_friend){
			checkAndCopy(unSelectedPath, TAB_FRIEND_ICON_N, isUnselectBaseIcon);
			checkAndCopy(selectedPath, TAB_FRIEND_ICON_P, isSelectBaseIcon);
			setMenuTabDrawable(mThisView.findViewById(R.id.tab_friend), TAB_FRIEND_ICON_N, TAB_FRIEND_ICON_P);
		} else if(viewId==R.id.tab_chatting){
			checkAndCopy(unSelectedPath, TAB_CHATTING_ICON_N, isUnselectBaseIcon);
			checkAndCopy(selectedPath, TAB_CHATTING_ICON_P, isSelectBaseIcon);
			setMenuTabDrawable(mThisView.findViewById(R.id.tab_chatting), TAB_CHATTING_ICON_N, TAB_CHATTING_ICON_P);
		} else if(viewId==R.id.tab_recommand){
			checkAndCopy(unSelectedPath, TAB_RECOMMAND_ICON_N, isUnselectBaseIcon);
			checkAndCopy(selectedPath, TAB_RECOMMAND_ICON_P, isSelectBaseIcon);
			setMenuTabDrawable(mThisView.findViewById(R.id.tab_recommand), TAB_RECOMMAND_ICON_N, TAB_RECOMMAND_ICON_P);
		} else if(viewId==R.id.tab_more){
			checkAndCopy(unSelectedPath, TAB_MORE_ICON_N, isUnselectBaseIcon);
			checkAndCopy(selectedPath, TAB_MORE_ICON_P, isSelectBaseIcon);
			setMenuTabDrawable(mThisView.findViewById(R.id.tab_more), TAB_MORE_ICON_N, TAB_MORE_ICON_P);
		}
	}

    /**
     * Opens the sliding store on tab icons and passes the clicked view's id along.
     */
    private View.OnClickListener mTabBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((ThemeEditActivity)getActivity()).showSlidingMenu(SlidingStoreView.TYPE_TAB_ICON, v.getId());
        }

    };

    @Override
    public void setSelectImagesPath(String[] path) {
        // Forwards the chosen picture paths to the frame view.
        mFrameControlView.setImageFilePath(path);
    }

    @Override
    public void setFramePosition(int position) {
    }

    @Override
    public void setBrightness(float b) {
        // Guarded because these setters may be called while no frame view exists.
        if(mFrameControlView != null) {
            mFrameControlView.setBrightness(b);
        }
    }

    @Override
    public void saveData(String path) {
        if(mFrameControlView != null) {
            mFrameControlView.saveData(path);
        }
    }

}
