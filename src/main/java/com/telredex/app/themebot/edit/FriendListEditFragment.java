/*
 * Builds an editable preview of a friend-list screen from theme images and color files in the
 * temporary theme folder, with a FrameControlView under the list where the user places a picture
 * through gallery, camera and filter callbacks that go to ThemeEditActivity. onCreateView inflates
 * the layout, sizes the frame from the xhdpi background, and loads the before and after background
 * images on the first global layout, guarded by the init flag. applyItem copies new tab icons over
 * the tab icon paths and rebuilds their selectors. setCapture reaches mCaptureHandler on the UI
 * thread, which saves a screenshot and the edited background at two densities, then signals the
 * caller's handler.
 */
package com.telredex.app.themebot.edit;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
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

public class FriendListEditFragment extends ThemeFragment {
	/**
	 * Root of the inflated preview; every view lookup in this class goes through it, so it must be
	 * set by onCreateView before init, applyItem or a capture runs.
	 */
	private View mThisView;

	private LinearLayout mLayoutBGChild;
	/**
	 * Created in onCreateView and added to the background layout; it holds the user's picture,
	 * brightness and capture image, which the save and capture paths read back.
	 */
	private FrameControlView mFrameControlView;

	/**
	 * Color files are given by file name only and read with KakaoParser.getColorFromFile under
	 * TEMP_PATH.
	 */
	private String FRIENDLIST_MESSAGE_FONT = "thm_friendlist_message_font_color.xml";
	private String GENERAL_DEFAULT_LIST_SECTION_HEADER_FONT = "thm_general_default_list_section_header_font_color.xml";
	private String GENERAL_DEFAULT_LIST_ITEM_TITLE_FONT = "thm_general_default_list_item_title_font_color.xml";

	/**
	 * Capture overwrites both background files, the xhdpi one at the frame size and the hdpi one
	 * at that size divided by 1.5.
	 */
	private String FRIENDLIST_BG_HDPI = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_friendlist_bg.png";
	private String FRIENDLIST_BG_XDPI = FileManager.TEMP_PATH + "/res/drawable-xhdpi/thm_friendlist_bg.png";
	private String GENERAL_DEFAULT_PROFILE = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_general_default_profile_image.png";
	private String FRIENDLIST_STATUS_BUBBLE = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_friendlist_friend_status_bubble_bg.9.png";
	private String GENERAL_DEFAULT_LIST_SECTION_HEADER = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_general_default_list_section_header_bg.png";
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
	private String GENERAL_TITLE_BG = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_general_title_bg.9.png";
	private String GENERAL_LIST_SEARCH_ITEM_BG = FileManager.TEMP_PATH
			+ "/res/drawable-hdpi/thm_general_default_list_search_item_bg.9.png";
	/**
	 * A color key rather than a file name, so it is read with getColorCode instead of
	 * getColorFromFile.
	 */
	private String ACTION_BAR_TITLE_COLOR_CODE = "thm_action_bar_title_font_color";
	
	// 친구목록 배경 이미지
	private String FRIENDLIST_BG_BEFORE = "/modify/thm_friendlist_bg_b.ppts";
	/**
	 * These paths are relative and get appended to PROJECT_PATH plus the activity's project
	 * folder.
	 */
	private String FRIENDLIST_BG_AFTER = "/modify/thm_friendlist_bg_a.ppts";
	private String FRIENDLIST_BG_LINE = "/modify/thm_friendlist_bg_l.ppts";
	/**
	 * Prefix of the camera output file name; frame index 2 gives "friendlist_temp_2.png".
	 */
	private String FRIENDLIST_TEMP = "friendlist_temp_";

	/**
	 * Size of the edited background; zero until a decoded bitmap supplies it, and capture saves
	 * the xhdpi file at exactly this size.
	 */
	private int mBGWidth = 0, mBGHeight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// The frame view is recycled before the fragment's own recycle and the superclass call,
		// releasing its bitmaps while the view still exists.
		if (mFrameControlView != null) {
			mFrameControlView.recycle();
			RecycleUtils.recursiveRecycle(mFrameControlView);
		}
		recycle();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout is returned as is and the fragment machinery
		// attaches it later.
		mThisView = inflater.inflate(R.layout.layout_preview_friends, null);

		hardwareAccelerated(mThisView);

		mLayoutBGChild = (LinearLayout) mThisView.findViewById(R.id.layout_sub);

		mFrameControlView = new FrameControlView(getActivity());

		mFrameControlView
				.setOnMenuClickListener(new FrameControlView.OnMenuClickListener() {
					@Override
					public void onOpenGallery(int idx) {
						((ThemeEditActivity) getActivity())
								.openPictureSelectActivity(idx);
					}

					@Override
					public void onOpenCamera(int width, int height, int idx) {
						// The index lets the activity return the photo to the right frame slot.
						String fileName = FRIENDLIST_TEMP + idx + ".png";
						((ThemeEditActivity) getActivity()).openCamera(
								fileName, width, height, idx);
					}

					@Override
					public void onOpenImageFilter(int idx) {
						((ThemeEditActivity) getActivity())
								.setImageFilterMenuVisible(true,
										mFrameControlView.getBrightness());
					}

					@Override
					public void onHideImageFilter() {
						((ThemeEditActivity) getActivity())
								.setImageFilterMenuVisible(false,
										mFrameControlView.getBrightness());
					}
				});

		String s = FileManager.PROJECT_PATH + "/"
				+ ((ThemeEditActivity) getActivity()).getProjectFolder()
				+ FRIENDLIST_BG_BEFORE;
		// Path of the guide line image drawn over the frame; capture hides it while taking the
		// screenshot.
		String linePath = FileManager.PROJECT_PATH + "/"
				+ ((ThemeEditActivity) getActivity()).getProjectFolder()
				+ FRIENDLIST_BG_LINE;

		// The xhdpi background fixes the frame size, and capture reuses that size when saving. If
		// the file cannot be decoded, the loaded backgrounds' size is taken later.
		Bitmap bm = BitmapHelper
				.bitmapFromFilePathRealSize(FRIENDLIST_BG_XDPI);
		if (bm != null) {
			mBGWidth = bm.getWidth();
			mBGHeight = bm.getHeight();
			mFrameControlView.setFrameSize(mBGWidth, mBGHeight);
			bm.recycle();
		} else {
			// The current sizes are passed unchanged, which are zero on first creation; the global
			// layout listener fills them in from the loaded backgrounds.
			mFrameControlView.setFrameSize(mBGWidth, mBGHeight);
		}
		mFrameControlView.setMarginTopZero(true);
		mFrameControlView
				.setLineImage(BitmapHelper.bitmapFromFilePath(getActivity(),
						linePath));
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		((RelativeLayout) mThisView.findViewById(R.id.layout_background))
				.addView(mFrameControlView, lp);
		// Cleared before the layout listener is registered so the first layout pass loads the
		// background images.
		setInit(false);
		
		ViewTreeObserver observer = mFrameControlView.getViewTreeObserver();
		// The listener stays registered and runs on every layout pass; the init flag limits
		// loading to one success, and if anything throws the flag stays false so the next pass
		// tries again.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!IsInit()) {
					try {
						String b = FileManager.PROJECT_PATH + "/"
								+ ((ThemeEditActivity) getActivity())
										.getProjectFolder() + FRIENDLIST_BG_BEFORE;
						String a = FileManager.PROJECT_PATH + "/"
								+ ((ThemeEditActivity) getActivity())
										.getProjectFolder() + FRIENDLIST_BG_AFTER;

						Bitmap backGroundBG = BitmapHelper
								.bitmapFromFilePath(getActivity(), b);
						Bitmap foreGroundBG = BitmapHelper
								.bitmapFromFilePath(getActivity(), a);

						// The sizes are replaced only when one of them is not positive. When both
						// bitmaps load, the foreground size wins because it is assigned last.
						if (mBGWidth <= 0 || mBGHeight <= 0) {
							if (backGroundBG != null) {
								mBGWidth = backGroundBG.getWidth();
								mBGHeight = backGroundBG.getHeight();
							}
							if (foreGroundBG != null) {
								mBGWidth = foreGroundBG.getWidth();
								mBGHeight = foreGroundBG.getHeight();
							}
						}

						// Frame slots for this screen come from the activity under the
						// "friendlist" key; setFrameInfo must precede loadData so saved values
						// from the table apply to frames that already exist.
						FrameControlView.FrameInfo[] info = ((ThemeEditActivity) getActivity())
								.getFrameInfo("friendlist");
						mFrameControlView.setFrameInfo(backGroundBG, foreGroundBG,
								info, null);
						mFrameControlView.loadData("table_friendlist");
						setInit(true);
					} catch (Exception e) {
					}
				}
			}
		});

		// Moves the list layer ahead of its siblings so it draws over them.
		mLayoutBGChild.bringToFront();

		// init runs before the first layout, so theme images and colors are applied before the
		// deferred background load.
		init();
		((ThemeEditActivity) getActivity()).showTutorial(
				"key_boolean_tutorial_friend", R.drawable.tutorial_02);
		return mThisView;
	}

	/**
	 * Applies the theme to the static preview: title color and background, search bar, four tabs
	 * with normal and pressed backgrounds and icons, then two section headers and six sample list
	 * rows.
	 */
	private void init() {
		// 타이틀
		((TextView) mThisView.findViewById(R.id.title))
				.setTextColor(KakaoParser.getColorCode(FileManager.TEMP_PATH,
						ACTION_BAR_TITLE_COLOR_CODE));
		setNinePatchDrawable(mThisView.findViewById(R.id.layout_general_title),
				GENERAL_TITLE_BG, true);
		// 검색바
		NinePatchDrawable d = BitmapHelper.ninePatchDrawableFromFilePath(
				getActivity(), GENERAL_LIST_SEARCH_ITEM_BG, true);
		// The search bar keeps its layout background when the nine-patch cannot be decoded.
		if (d != null) {
			mThisView.findViewById(R.id.search_item_layout).setBackgroundDrawable(d);
		}
		// tab 리스트
		setBackGroundNinePatchDrawable(mThisView.findViewById(R.id.tab_friend),
				TAB_INDICATOR_BG_N, TAB_INDICATOR_BG_P, true);
		setBackGroundNinePatchDrawable(
				mThisView.findViewById(R.id.tab_chatting), TAB_INDICATOR_BG_N,
				TAB_INDICATOR_BG_P, true);
		setBackGroundNinePatchDrawable(
				mThisView.findViewById(R.id.tab_recommand), TAB_INDICATOR_BG_N,
				TAB_INDICATOR_BG_P, true);
		setBackGroundNinePatchDrawable(mThisView.findViewById(R.id.tab_more),
				TAB_INDICATOR_BG_N, TAB_INDICATOR_BG_P, true);
		setMenuTabDrawable(mThisView.findViewById(R.id.tab_friend),
				TAB_FRIEND_ICON_N, TAB_FRIEND_ICON_P);
		setMenuTabDrawable(mThisView.findViewById(R.id.tab_chatting),
				TAB_CHATTING_ICON_N, TAB_CHATTING_ICON_P);
		setMenuTabDrawable(mThisView.findViewById(R.id.tab_recommand),
				TAB_RECOMMAND_ICON_N, TAB_RECOMMAND_ICON_P);
		setMenuTabDrawable(mThisView.findViewById(R.id.tab_more),
				TAB_MORE_ICON_N, TAB_MORE_ICON_P);
		mThisView.findViewById(R.id.tab_friend).setOnClickListener(mTabBtnClickListener);
		mThisView.findViewById(R.id.tab_chatting).setOnClickListener(mTabBtnClickListener);
		mThisView.findViewById(R.id.tab_recommand).setOnClickListener(mTabBtnClickListener);
		mThisView.findViewById(R.id.tab_more).setOnClickListener(mTabBtnClickListener);
		// The friend tab starts selected so its icon selector shows the selected image.
		mThisView.findViewById(R.id.tab_friend).setSelected(true);

		// 나의 프로필, 친구목록
		setFriendListHeaderSection(
				mThisView.findViewById(R.id.layout_list_header_my_profile),
				R.string.text_for_my_profile);
		setFriendListHeaderSection(
				mThisView.findViewById(R.id.layout_list_header_friend_profile),
				R.string.text_for_friend);

		// 나의 프로필
		setFriendListItem(mThisView.findViewById(R.id.layout_list_friend_my_info),
				R.string.text_for_profile_name, R.string.text_for_my_status);

		// 친구 프로필 1
		setFriendListItem(
				mThisView.findViewById(R.id.layout_list_friend_friend_info_1),
				R.string.text_for_friend_num_1, R.string.text_for_friend_status_1);

		// 친구 프로필 2
		setFriendListItem(
				mThisView.findViewById(R.id.layout_list_friend_friend_info_2),
				R.string.text_for_friend_num_2, R.string.text_for_friend_status_2);

		// 친구 프로필 3
		setFriendListItem(
				mThisView.findViewById(R.id.layout_list_friend_friend_info_3),
				R.string.text_for_friend_num_3, R.string.text_for_friend_status_3);

		// 친구 프로필 4
		setFriendListItem(
				mThisView.findViewById(R.id.layout_list_friend_friend_info_4),
				R.string.text_for_friend_num_4, R.string.text_for_friend_status_4);

		// 친구 프로필 5
		setFriendListItem(
				mThisView.findViewById(R.id.layout_list_friend_friend_info_5),
				R.string.text_for_friend_num_5, R.string.text_for_friend_status_5);
	}

	/**
	 * Every tab opens the tab icon store with its own view id; applyItem matches the same four ids
	 * when a new icon comes back.
	 */
	private View.OnClickListener mTabBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((ThemeEditActivity) getActivity()).showSlidingMenu(
					SlidingStoreView.TYPE_TAB_ICON, v.getId());
		}
	};

	/**
	 * Runs on the main thread because it reads the view's drawing cache; it saves a screenshot,
	 * then the edited background, then wakes the caller.
	 */
	private Handler mCaptureHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The guide line is hidden so it stays out of both the screenshot and the captured
			// background, and it is shown again below in every case.
			mFrameControlView.hideLine();
			mThisView.findViewById(R.id.root).buildDrawingCache();
			Bitmap bm = mThisView.findViewById(R.id.root).getDrawingCache();
			if (bm != null) {
				// The screenshot is always stretched to 480x800, whatever the view's aspect ratio.
				Bitmap bm2 = Bitmap.createScaledBitmap(bm, 480, 800, true);
				if (bm2 != null) {
					BitmapHelper.saveToFilePath(FileManager.UPLOAD_PATH
							+ "/screenshot2.jpg", bm2, true);
					// The drawing cache is destroyed before the bitmaps are recycled, so the view
					// no longer holds the cache bitmap.
					mThisView.findViewById(R.id.root).destroyDrawingCache();
					bm2.recycle();
					bm.recycle();
				}
				// Only reached when the screenshot cache was available; a null cache skips saving
				// the background, but the caller is still notified.
				Bitmap bmp = mFrameControlView.getCaptureImage();
				if (bmp != null) {

					BitmapHelper.saveToFilePath(FRIENDLIST_BG_XDPI, bmp,
							mBGWidth, mBGHeight);
					// Example: a 720x1280 frame gives an hdpi file of 480x853, since 1280 / 1.5 =
					// 853.33 and the cast truncates.
					BitmapHelper.saveToFilePath(FRIENDLIST_BG_HDPI, bmp,
							(int) (mBGWidth / 1.5f), (int) (mBGHeight / 1.5f));
					bmp.recycle();
					// Cleared after recycling so the frame view builds a fresh capture next time.
					mFrameControlView.resetCaptureImage(); 
				}
			}
			mFrameControlView.showLine();
			mThisView.findViewById(R.id.root).destroyDrawingCache();
			// The caller's handler travels in msg.obj; a null one simply gets no notification.
			Handler handler = (Handler) msg.obj;
			if (handler != null) {
				handler.sendEmptyMessage(0);
			}
			return false;
		}
	});

	/**
	 * Fills one section header with the shared header image, the given string resource and the
	 * theme header color; v must contain both header views.
	 */
	private void setFriendListHeaderSection(View v, int resName) {
		v.findViewById(R.id.layout_list_section_header)
				.setBackgroundDrawable(
						BitmapHelper
								.bitmapTodrawable(
										getActivity(),
										BitmapHelper
												.bitmapFromFilePath(
														getActivity(),
														GENERAL_DEFAULT_LIST_SECTION_HEADER)));
		((TextView) v.findViewById(R.id.text_list_section_header))
				.setText(resName);
		((TextView) v.findViewById(R.id.text_list_section_header))
				.setTextColor(KakaoParser.getColorFromFile(FileManager.TEMP_PATH,
						GENERAL_DEFAULT_LIST_SECTION_HEADER_FONT));
	}

	/**
	 * Fills one sample row with the default profile image, decoded again for each row, plus name
	 * and status text in their theme colors and the status bubble nine-patch.
	 */
	private void setFriendListItem(View v, int resName, int resStatus) {
		((ImageView) v.findViewById(R.id.img_profile))
				.setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(),
						GENERAL_DEFAULT_PROFILE));
		v.findViewById(R.id.text_profile_name);
		((TextView) v.findViewById(R.id.text_profile_name)).setText(resName);
		((TextView) v.findViewById(R.id.text_profile_name))
				.setTextColor(KakaoParser.getColorFromFile(FileManager.TEMP_PATH,
						GENERAL_DEFAULT_LIST_ITEM_TITLE_FONT));
		((TextView) v.findViewById(R.id.text_profile_status))
				.setText(resStatus);
		((TextView) v.findViewById(R.id.text_profile_status))
				.setTextColor(KakaoParser.getColorFromFile(FileManager.TEMP_PATH,
						FRIENDLIST_MESSAGE_FONT));
		((TextView) v.findViewById(R.id.text_profile_status))
				.setBackgroundDrawable(BitmapHelper
						.ninePatchDrawableFromFilePath(getActivity(),
								FRIENDLIST_STATUS_BUBBLE, true));
	}

	/**
	 * v must be an ImageView; the normal and pressed files are decoded on every call, so calling
	 * again after files change shows the new icons.
	 */
	private void setMenuTabDrawable(View v, String path_n, String path_p) {
		// selector
		Drawable drawable_n = BitmapHelper
				.bitmapTodrawable(getActivity(), BitmapHelper.bitmapFromFilePath(
						getActivity(), path_n));
		// The pressed image fills two of the three selector states.
		Drawable drawable_p = BitmapHelper
				.bitmapTodrawable(getActivity(), BitmapHelper.bitmapFromFilePath(
						getActivity(), path_p));
		// 프로세스 파일이 같음
		StateListDrawable drawable = ResUtil
				.createDrawableSelector(drawable_n, drawable_p, drawable_p);
		((ImageView) v).setImageDrawable(drawable);
	}

	/**
	 * For the tab whose id matches, both icon files are replaced through checkAndCopy and the
	 * selector is rebuilt from the new files; any other id is ignored.
	 */
	@Override
	public void applyItem(String unSelectedPath, String selectedPath,
			boolean isUnselectBaseIcon, boolean isSelectBaseIcon, int viewId) {
		
		if (viewId == R.id.tab_friend) {
			checkAndCopy(unSelectedPath, TAB_FRIEND_ICON_N, isUnselectBaseIcon);
			checkAndCopy(selectedPath, TAB_FRIEND_ICON_P, isSelectBaseIcon);
			setMenuTabDrawable(mThisView.findViewById(R.id.tab_friend), TAB_FRIEND_ICON_N, TAB_FRIEND_ICON_P);
		} else if (viewId == R.id.tab_chatting) {
			checkAndCopy(unSelectedPath, TAB_CHATTING_ICON_N, isUnselectBaseIcon);
			checkAndCopy(selectedPath, TAB_CHATTING_ICON_P, isSelectBaseIcon);
			setMenuTabDrawable(mThisView.findViewById(R.id.tab_chatting), TAB_CHATTING_ICON_N, TAB_CHATTING_ICON_P);
		} else if (viewId == R.id.tab_recommand) {
			checkAndCopy(unSelectedPath, TAB_RECOMMAND_ICON_N, isUnselectBaseIcon);
			checkAndCopy(selectedPath, TAB_RECOMMAND_ICON_P, isSelectBaseIcon);
			setMenuTabDrawable(mThisView.findViewById(R.id.tab_recommand), TAB_RECOMMAND_ICON_N, TAB_RECOMMAND_ICON_P);
		} else if (viewId == R.id.tab_more) {
			checkAndCopy(unSelectedPath, TAB_MORE_ICON_N, isUnselectBaseIcon);
			checkAndCopy(selectedPath, TAB_MORE_ICON_P, isSelectBaseIcon);
			setMenuTabDrawable(mThisView.findViewById(R.id.tab_more), TAB_MORE_ICON_N, TAB_MORE_ICON_P);
		}
	}

	@Override
	public void setSelectImagesPath(String[] path) {
		// Paths chosen in the picture picker go straight to the frame view.
		mFrameControlView.setImageFilePath(path);
	}

	@Override
	public void saveData(String tableName) {
		// Guarded so a save request before onCreateView, or after the view was dropped, does
		// nothing.
		if (mFrameControlView != null) {
			mFrameControlView.saveData(tableName);
		}
	}
	
	@Override
	public void setCapture(final Handler handler) {
		// Returns at once; the thread only hands the work back to the UI thread. If the activity
		// is gone, getActivity returns null, the exception is swallowed and the caller's handler
		// is never signalled.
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
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Frame position has no effect on this screen; the call is accepted and does nothing.
	 */
	@Override
	public void setFramePosition(int position) {
		
	}

	@Override
	public void setBrightness(float value) {
		// Brightness from the filter menu goes to the frame view once it exists; earlier calls are
		// dropped.
		if (mFrameControlView != null) {
			mFrameControlView.setBrightness(value);
		}
	}
}
