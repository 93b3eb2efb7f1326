/*
 * Shows an editable preview of a chat room theme. The preview widgets are styled from image and
 * color files under the temp res folder, and a FrameControlView laid over the chat area lets the
 * user put gallery or camera pictures into the background frame. onCreateView sizes the frame from
 * the existing xhdpi background, or else from the project's saved back and cover images, then
 * applies frame info on the first layout pass that succeeds. setCapture posts a message to
 * mCaptureHandler on the UI thread; that handler writes a screenshot and the framed background at
 * two densities, then signals the caller's handler. Bubble choices copy new resources into the
 * temp res folders and restyle the message rows from them.
 */
package com.telredex.app.themebot.edit;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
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

public class ChattingRoomEditFragment extends ThemeFragment {

	/**
	 * Created in onCreateView, added into the chat_room layout and recycled in onDestroy; the null
	 * checks in other methods cover calls made before onCreateView has run.
	 */
	private FrameControlView mFrameControlView;

	private View mThisView;

	/**
	 * The xhdpi file is both read, to size the frame, and written on capture at mBGWidth x
	 * mBGHeight; the hdpi copy is written at those sizes divided by 1.5.
	 */
	private String CHATROOM_BG_HDPI = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_chatroom_bg.png";
	private String CHATROOM_BG_XHDPI = FileManager.TEMP_PATH + "/res/drawable-xhdpi/thm_chatroom_bg.png";
	private String CHATROOM_NAVIGATION_BG = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_chatroom_navigation_bg.png";
	private String CHATROOM_MESSAGE_BUBBLE_ME_BG = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_chatroom_message_bubble_me_bg.9.png";
	private String CHATROOM_MESSAGE_BUBBLE_ME_EMOTICON_ME = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_chatroom_message_bubble_emoticon_me_bg.9.png";
	private String CHATROOM_MESSAGE_BUBBLE_ME_PLUS_BG = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_chatroom_message_bubble_plus_bg.9.png";
	private String CHATROOM_MESSAGE_BUBBLE_YOU_BG = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_chatroom_message_bubble_you_bg.9.png";
	private String CHATROOM_MESSAGE_BUBBLE_ME_EMOTICON_YOU = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_chatroom_message_bubble_emoticon_you_bg.9.png";
	private String CHATROOM_MESSAGE_INFO_BG = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_chatroom_message_info_bg.9.png";
	private String CHATROOM_BUTTON_BG_N = FileManager.TEMP_PATH + "/res/drawable-hdpi/chatroom_button_bg_n.png";
	private String CHATROOM_MEDIA_BUTTON_ICON = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_chatroom_media_button_icon.9.png";
	private String CHATROOM_INPUT_BAR_BG = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_chatroom_input_bar_bg.png";
	private String CHATROOM_INPUT_MESSAGE_BG = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_chatroom_input_message_bg.9.png";
	
	/**
	 * Color file names only; each is resolved against FileManager.TEMP_PATH by
	 * KakaoParser.getColorFromFile when a text color is applied.
	 */
	private String CHATROOM_SEND_FONT_COLOR = "thm_chatroom_send_font_color.xml";
	private String CHATROOM_INFOBOX_COUNT_FONT_COLOR = "thm_chatroom_infobox_count_font_color.xml";
	private String CHATROOM_INFOBOX_TIME_FONT_COLOR = "thm_chatroom_infobox_time_font_color.xml";
	private String CHATROOM_INFOBOX_MY_MESSAGE_FONT_COLOR = "thm_chatroom_my_message_font_color.xml";
	private String CHATROOM_INFOBOX_YOU_MESSAGE_FONT_COLOR = "thm_chatroom_other_message_font_color.xml";
	private String CHATROOM_NICKNAME_FONT_COLOR = "thm_chatroom_other_nickname_font_color.xml";
	
	private String GENERAL_DEFAULT_PROFILE = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_general_default_profile_image.png";

	/**
	 * Relative to the folder returned by ThemeEditActivity.getProjectFolder: the frame's back
	 * image, its cover image and its line image.
	 */
	private String CHATROOM_BG_BEFORE = "/modify/thm_chatroom_bg_b.ppts";
	private String CHATROOM_BG_AFTER = "/modify/thm_chatroom_bg_a.ppts";
	private String CHATROOM_BG_LINE = "/modify/thm_chatroom_bg_l.ppts";
	private String CHATROOM_TEMP = "chattingroom_temp_";
	/**
	 * Pixel size of the full xhdpi background; stays 0 when none of the source bitmaps loads, and
	 * is read again when the capture is saved.
	 */
	private int mBGWidth = 0;
	private int mBGHeight = 0;
	
	private RelativeLayout mLayoutBGChild;
	
	/**
	 * Shared by the emoticon and message views of both the sent and the received row; the clicked
	 * view's id is passed on to the bubble menu.
	 */
	private View.OnClickListener mBubbleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((ThemeEditActivity) getActivity()).showSlidingMenu(SlidingStoreView.TYPE_BUBBLE, v.getId());
		}
	};

	@Override
	public void onDestroy() {
		// The frame view releases its own bitmaps first, then its child views are walked for
		// recycling.
		if( mFrameControlView != null ){
			mFrameControlView.recycle();
			RecycleUtils.recursiveRecycle( mFrameControlView );
		}
		recycle();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mThisView = inflater.inflate(R.layout.layout_preview_chatting_room, null);
		
		hardwareAccelerated(mThisView);


		mLayoutBGChild = (RelativeLayout) mThisView.findViewById(R.id.layout_bg_item);

		// Gallery, camera and filter requests from the frame view are all forwarded to the host
		// activity, so this fragment must be attached to a ThemeEditActivity.
		mFrameControlView = new FrameControlView(getActivity());
		mFrameControlView.setOnMenuClickListener(new FrameControlView.OnMenuClickListener() {

			@Override
			public void onOpenGallery(int count) {
				((ThemeEditActivity) getActivity()).openPictureSelectActivity(count);

			}

			@Override
			public void onOpenCamera(int width, int height, int idx) {
				// Each slot gets its own temp file name, for example idx 2 gives
				// "chattingroom_temp_2.png".
				String fileName = CHATROOM_TEMP + idx + ".png";

				((ThemeEditActivity) getActivity()).openCamera(fileName, width, height, idx);

			}

			@Override
			public void onOpenImageFilter(int idx) {
				((ThemeEditActivity) getActivity()).setImageFilterMenuVisible(true, mFrameControlView.getBrightness());
			}

			@Override
			public void onHideImageFilter() {
				((ThemeEditActivity) getActivity()).setImageFilterMenuVisible(false, mFrameControlView.getBrightness());
			}

		});

		String bgPath = FileManager.PROJECT_PATH + "/" + ((ThemeEditActivity) getActivity()).getProjectFolder() + CHATROOM_BG_BEFORE;
		String coverPath = FileManager.PROJECT_PATH + "/" + ((ThemeEditActivity) getActivity()).getProjectFolder() + CHATROOM_BG_AFTER;
		String linePath = FileManager.PROJECT_PATH + "/" + ((ThemeEditActivity) getActivity()).getProjectFolder() + CHATROOM_BG_LINE;

		// When the xhdpi background exists it alone sets the frame size; it is loaded only for its
		// dimensions and recycled at once.
		Bitmap bm = BitmapHelper.bitmapFromFilePathRealSize(CHATROOM_BG_XHDPI);
		final Bitmap backGroundBG = BitmapHelper.bitmapFromFilePath(getActivity(), bgPath);
		final Bitmap foreGroundBG = BitmapHelper.bitmapFromFilePath(getActivity(), coverPath);

		if (bm != null) {
			mBGWidth = bm.getWidth();
			mBGHeight = bm.getHeight();
			mFrameControlView.setFrameSize(mBGWidth, mBGHeight);
			bm.recycle();
		} else {

			// Fallback with no xhdpi background: the cover image's size wins over the back image's
			// when both load, and if neither loads the frame is sized 0 x 0.
			if (backGroundBG != null) {
				mBGWidth = backGroundBG.getWidth();
				mBGHeight = backGroundBG.getHeight();
			}

			if (foreGroundBG != null) {
				mBGWidth = foreGroundBG.getWidth();
				mBGHeight = foreGroundBG.getHeight();
			}

			mFrameControlView.setFrameSize(mBGWidth, mBGHeight);
		}

		((ThemeEditActivity) getActivity()).getFrameInfo("chatroom");
		mFrameControlView.setLineImage(BitmapHelper.bitmapFromFilePath(getActivity(), linePath));

		mFrameControlView.setMarginTopZero(true);

		// Fills the chat_room layout so the frame covers the whole chat area.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		((RelativeLayout) mThisView.findViewById(R.id.chat_room)).addView(mFrameControlView, lp);

		// Clears the flag that the layout listener below checks, so frame info is applied for this
		// newly created view.
		setInit(false);

		// Frame data can only be applied once the view has been laid out
		ViewTreeObserver observer = mFrameControlView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				// Global layout fires on every layout pass; the flag makes the frame data load
				// once, and since setInit(true) comes last, a pass that throws leaves the flag
				// clear and the next pass tries again.
				if (IsInit() == false) {
					try {

						FrameControlView.FrameInfo[] info = ((ThemeEditActivity) getActivity()).getFrameInfo("chatroom");
						mFrameControlView.setFrameInfo(backGroundBG, foreGroundBG, info, null);
						mFrameControlView.loadData("table_chattingroom");
						setInit(true);
					} catch (Exception e) {
					}
				}
			}
		});

		mLayoutBGChild.bringToFront();
		
		// Styling runs after the frame view is in place; it reads files from the temp res folder
		// and attaches the bubble listeners.
		init();
		
		((ThemeEditActivity) getActivity()).showTutorial("key_boolean_tutorial_chattingroom", R.drawable.tutorial_03);
		return mThisView;
	}

	/**
	 * Applies every themed resource to the static preview: navigation bar, send button and input
	 * area, then the sent row and the received row with its profile image and nickname color.
	 * refreshBubbleThumb repeats the bubble-related part of these calls.
	 */
	private void init() {
		setBackgroundImage(mThisView.findViewById(R.id.txt_chatroom_navigation), CHATROOM_NAVIGATION_BG);
		setBackgroundImage( mThisView.findViewById(R.id.btn_send), CHATROOM_BUTTON_BG_N );
		((TextView)mThisView.findViewById(R.id.btn_send)).setTextColor( KakaoParser.getColorFromFile(FileManager.TEMP_PATH, CHATROOM_SEND_FONT_COLOR) );
		mThisView.findViewById(R.id.layout_input_message_bg).setBackgroundDrawable( BitmapHelper.ninePatchDrawableFromFilePath(getActivity(), CHATROOM_INPUT_MESSAGE_BG, false) );		
		((ImageView)mThisView.findViewById(R.id.media_button_icon)).setBackgroundDrawable( BitmapHelper.ninePatchDrawableFromFilePath(getActivity(), CHATROOM_MEDIA_BUTTON_ICON, true) );
		setBackgroundImage(mThisView.findViewById(R.id.layout_media_send), CHATROOM_INPUT_BAR_BG);
		
		setTextColor( mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_infobox_count), CHATROOM_INFOBOX_COUNT_FONT_COLOR );
		setTextColor( mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_infobox_time), CHATROOM_INFOBOX_TIME_FONT_COLOR );
		setTextColor( mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_message), CHATROOM_INFOBOX_MY_MESSAGE_FONT_COLOR );
		mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.img_emoticon).setOnClickListener(mBubbleClickListener);
		mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_message).setOnClickListener(mBubbleClickListener);
		setNinePatchDrawable( mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_message), CHATROOM_MESSAGE_BUBBLE_ME_BG, true);
		setNinePatchDrawable( mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.img_emoticon), CHATROOM_MESSAGE_BUBBLE_ME_EMOTICON_ME, true);
		
		setTextColor( mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_infobox_count), CHATROOM_INFOBOX_COUNT_FONT_COLOR );
		setTextColor( mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_infobox_time), CHATROOM_INFOBOX_TIME_FONT_COLOR );
		setTextColor( mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.text_profileName), CHATROOM_NICKNAME_FONT_COLOR );
		((ImageView) mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.img_profile)).setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(), GENERAL_DEFAULT_PROFILE));
		setTextColor( mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_message), CHATROOM_INFOBOX_YOU_MESSAGE_FONT_COLOR );
		mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.img_emoticon).setOnClickListener(mBubbleClickListener);
		mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_message).setOnClickListener(mBubbleClickListener);
		setNinePatchDrawable( mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_message), CHATROOM_MESSAGE_BUBBLE_YOU_BG, true);
		setNinePatchDrawable( mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.img_emoticon), CHATROOM_MESSAGE_BUBBLE_ME_EMOTICON_YOU, true);
	}
	
	/**
	 * Assumes the view is a TextView; the color is read from the named file in the temp folder.
	 */
	private void setTextColor( View v, String path ){
		((TextView) v).setTextColor(KakaoParser.getColorFromFile(FileManager.TEMP_PATH, path));
	}
	
	// Saves a scaled screenshot and the framed background images, then notifies the handler passed in msg.obj
	private final Handler mCaptureHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			// The line overlay is hidden before the drawing cache is built and shown again at the
			// end, so the capture is taken without it.
			mFrameControlView.hideLine();
			
			mThisView.buildDrawingCache();

			Bitmap bm = mThisView.getDrawingCache();

			if (bm != null) {

				// Scaled to a fixed 480 x 800 whatever the view's aspect ratio.
				Bitmap bm2 = Bitmap.createScaledBitmap(bm, 480, 800, true);

				if (bm2 != null) {
					
					BitmapHelper.saveToFilePath(FileManager.UPLOAD_PATH + "/screenshot4.jpg", bm2, true);
					mThisView.destroyDrawingCache();
					
					bm2.recycle();
					bm.recycle();
				}

				// Only reached when the drawing cache was non-null, so a failed cache build also
				// skips saving the framed background.
				Bitmap captureBmp = mFrameControlView.getCaptureImage();

				if (captureBmp != null) {
					
					BitmapHelper.saveToFilePath( CHATROOM_BG_XHDPI, captureBmp, mBGWidth, mBGHeight);
					// Example: a 720 x 1280 xhdpi background gives an hdpi file of 480 x 853,
					// since 1280 / 1.5 = 853.33 is truncated by the int cast.
					BitmapHelper.saveToFilePath( CHATROOM_BG_HDPI, captureBmp, (int)(mBGWidth / 1.5f),  (int)(mBGHeight / 1.5f));
					
					captureBmp.recycle();
					mFrameControlView.resetCaptureImage();
				}
			}

			// The caller's handler, set by setCapture; it gets message 0 after the files are
			// written, and a null handler just skips the notification.
			Handler handler = (Handler) msg.obj;

			if (handler != null) {

				handler.sendEmptyMessage(0);
			}
			
			mThisView.destroyDrawingCache();
			
			mFrameControlView.showLine();
			
			// Returning false lets Handler.handleMessage run too, which does nothing here since
			// this Handler does not override it.
			return false;
		}
	});

	
	@Override
	public void setCapture(final Handler handler) {
		// The worker thread only hops back to the UI thread through runOnUiThread; all drawing and
		// file writing happens in mCaptureHandler. If that call throws, nothing is captured and
		// the caller's handler gets no message.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {

							Message msg = new Message();
							
							msg.obj = handler;
							
							mCaptureHandler.sendMessage( msg );
						}
					});
				} catch (Exception e) {
				}

			}
		}).start();

	}

	@Override
	public void setFramePosition(int position) {
	}

	@Override
	public void setBrightness(float value) {

		// Null-checked so a call made before onCreateView has created the frame view is ignored.
		if (mFrameControlView != null) {
			mFrameControlView.setBrightness(value);
		}
	}
	
	@Override
	public void applyBubbleItem( String categoryName, String categorySubName, boolean isBaseIcon ) {
		

		// Built-in bubbles come from the app's assets under bubbles/files/<sub>, and categoryName
		// is not used; the others come from FileManager.BUBBLE_PATH/<category>/files/<sub> on
		// storage.
		if( isBaseIcon ) {
			
			String colorXmlPath = "bubbles/files/" + categorySubName + "/color";
			String imagePath = "bubbles/files/" + categorySubName + "/drawable-hdpi" ;
			String toColorPath = FileManager.TEMP_PATH + "/res/color";
			String toImagePath = FileManager.TEMP_PATH + "/res/drawable-hdpi" ;
			
			FileManager.copyAssets(getActivity(), colorXmlPath, toColorPath);
			FileManager.copyAssets(getActivity(), imagePath, toImagePath);
		
		} else {
			String basePath = FileManager.BUBBLE_PATH + "/"  + categoryName + "/files/"+ categorySubName;
			String colorXmlPath = basePath + "/color";
			String imagePath = basePath + "/drawable-hdpi";
			
			// Both branches copy into the same temp res color and drawable-hdpi folders that the
			// CHATROOM_* fields point at, which is how refreshBubbleThumb picks up the new bubble.
			String toColorPath = FileManager.TEMP_PATH + "/res/color";
			String toImagePath = FileManager.TEMP_PATH + "/res/drawable-hdpi";
			
			FileManager.copyFolder( colorXmlPath, toColorPath );
			FileManager.copyFolder( imagePath, toImagePath );
		}
		
		refreshBubbleThumb();
	}
	
	@Override
	public void setSelectImagesPath(String[] path) {

		// Needs onCreateView to have run, as mFrameControlView is used here without a null check.
		mFrameControlView.setImageFilePath(path);
	}
	
	/**
	 * Reloads the navigation background, the info-box and message text colors and the four bubble
	 * nine-patches; the send button, input bar, profile image and listeners set in init are left
	 * as they are, and invalidate then asks for a redraw.
	 */
	private void refreshBubbleThumb(){
		setBackgroundImage(mThisView.findViewById(R.id.txt_chatroom_navigation), CHATROOM_NAVIGATION_BG);

		setTextColor( mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_infobox_count), CHATROOM_INFOBOX_COUNT_FONT_COLOR );
		setTextColor( mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_infobox_time), CHATROOM_INFOBOX_TIME_FONT_COLOR );
		setTextColor( mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_message), CHATROOM_INFOBOX_MY_MESSAGE_FONT_COLOR );
		setNinePatchDrawable( mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_message), CHATROOM_MESSAGE_BUBBLE_ME_BG, true);
		setNinePatchDrawable( mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.img_emoticon), CHATROOM_MESSAGE_BUBBLE_ME_EMOTICON_ME, true);
		
		setTextColor( mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_infobox_count), CHATROOM_INFOBOX_COUNT_FONT_COLOR );
		setTextColor( mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_infobox_time), CHATROOM_INFOBOX_TIME_FONT_COLOR );
		setTextColor( mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_message), CHATROOM_INFOBOX_YOU_MESSAGE_FONT_COLOR );
		setNinePatchDrawable( mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_message), CHATROOM_MESSAGE_BUBBLE_YOU_BG, true);
		setNinePatchDrawable( mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.img_emoticon), CHATROOM_MESSAGE_BUBBLE_ME_EMOTICON_YOU, true);
		
		mThisView.invalidate();
	}
	
	@Override
	public void saveData( String tableName ) {
		
		// Frame state is stored by the frame view under the given table name; onCreateView reads
		// it back from "table_chattingroom".
		if (mFrameControlView != null) {
			mFrameControlView.saveData( tableName );
		}
	}
}
