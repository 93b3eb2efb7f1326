/*
 * Shows a preview of a chat room screen built from the files of the custom theme being edited, and
 * lets the user swap the speech bubble set. onCreateView inflates the preview layout, measures the
 * extra-high-density background, then calls init, which reads each image, nine-patch and text
 * color from fixed paths under FileManager.CUSTOM_THEME_DEFAULT_PATH. Tapping a bubble or emoticon
 * in the sent or received message asks the host activity for its bubble menu. The chosen item
 * comes back through applyBubbleItem, which copies its color and hdpi image folders over the
 * theme's own and then re-reads the bubble-related files into the same views.
 */
package com.telredex.app.themebot.customtheme.edit;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telredex.app.themebot.CustomThemeMainActivity;
import com.telredex.app.themebot.R;
import com.telredex.app.themebot.ThemeFragment;
import com.telredex.app.themebot.parser.KakaoParser;
import com.telredex.app.themebot.view.SlidingStoreView;
import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.FileManager;

/**
 * 채팅방 미리보기 편집
 *
 */
public class CustomThemeChattingRoomEditFragment extends ThemeFragment {
	
	/**
	 * Root of the inflated preview; init and refreshBubbleThumb look up every view through it, so
	 * both need onCreateView to have run first.
	 */
	private View mThisView;
	/**
	 * The image paths are absolute and all but the background sit in drawable-hdpi, which is the
	 * folder applyBubbleItem overwrites.
	 */
	private String CHATROOM_BG_HDPI = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-hdpi/thm_chatroom_bg.png";
	private String CHATROOM_BG_XHDPI = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-xhdpi/thm_chatroom_bg.png";
	private String CHATROOM_NAVIGATION_BG = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-hdpi/thm_chatroom_navigation_bg.png";
	private String CHATROOM_MESSAGE_BUBBLE_ME_BG = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-hdpi/thm_chatroom_message_bubble_me_bg.9.png";
	private String CHATROOM_MESSAGE_BUBBLE_ME_EMOTICON_ME = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-hdpi/thm_chatroom_message_bubble_emoticon_me_bg.9.png";
	private String CHATROOM_MESSAGE_BUBBLE_ME_PLUS_BG = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-hdpi/thm_chatroom_message_bubble_plus_bg.9.png";
	private String CHATROOM_MESSAGE_BUBBLE_YOU_BG = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-hdpi/thm_chatroom_message_bubble_you_bg.9.png";
	private String CHATROOM_MESSAGE_BUBBLE_ME_EMOTICON_YOU = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-hdpi/thm_chatroom_message_bubble_emoticon_you_bg.9.png";
	private String CHATROOM_MESSAGE_INFO_BG = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-hdpi/thm_chatroom_message_info_bg.9.png";
	private String CHATROOM_BUTTON_BG_N = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-hdpi/chatroom_button_bg_n.png";
	private String CHATROOM_MEDIA_BUTTON_ICON = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-hdpi/thm_chatroom_media_button_icon.9.png";
	private String CHATROOM_INPUT_BAR_BG = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-hdpi/thm_chatroom_input_bar_bg.png";
	private String CHATROOM_INPUT_MESSAGE_BG = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-hdpi/thm_chatroom_input_message_bg.9.png";
	/**
	 * Color entries are bare file names; setTextColor pairs them with CUSTOM_THEME_DEFAULT_PATH
	 * when handing them to KakaoParser.getColorFromFile.
	 */
	private String CHATROOM_SEND_FONT_COLOR = "thm_chatroom_send_font_color.xml";
	private String CHATROOM_INFOBOX_COUNT_FONT_COLOR = "thm_chatroom_infobox_count_font_color.xml";
	private String CHATROOM_INFOBOX_TIME_FONT_COLOR = "thm_chatroom_infobox_time_font_color.xml";
	private String CHATROOM_INFOBOX_MY_MESSAGE_FONT_COLOR = "thm_chatroom_my_message_font_color.xml";
	private String CHATROOM_INFOBOX_YOU_MESSAGE_FONT_COLOR = "thm_chatroom_other_message_font_color.xml";
	private String CHATROOM_NICKNAME_FONT_COLOR = "thm_chatroom_other_nickname_font_color.xml";
	private String GENERAL_DEFAULT_PROFILE = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-hdpi/thm_general_default_profile_image.png";
	private RelativeLayout mLayoutBGChild;
	/**
	 * Size in pixels of the xhdpi chat room background; both stay 0 when that file cannot be
	 * decoded.
	 */
	private int mBGWidth = 0;
	private int mBGHeight = 0;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means layout params from the XML root are not resolved
		// against the container.
		mThisView = inflater.inflate(R.layout.layout_preview_chatting_room, null);
		hardwareAccelerated(mThisView);
		mLayoutBGChild = (RelativeLayout) mThisView.findViewById(R.id.layout_bg_item);
		// The bitmap is loaded only to read its width and height and is recycled straight after,
		// so no pixels are kept.
		Bitmap bm = BitmapHelper.bitmapFromFilePathRealSize(CHATROOM_BG_XHDPI);
		if(bm!=null) {
			mBGWidth = bm.getWidth();
			mBGHeight = bm.getHeight();
			bm.recycle();
		}
		// The background item layout is raised above its siblings before the theme images are
		// applied.
		mLayoutBGChild.bringToFront();
		init();
		return mThisView;
	}
	
	/**
	 * Applies every themed resource to the preview, including the send button, input bar and
	 * profile image that refreshBubbleThumb does not touch.
	 */
	public void init() {
		setBackgroundImage(mThisView.findViewById(R.id.txt_chatroom_navigation), CHATROOM_NAVIGATION_BG);
		setBackgroundImage(mThisView.findViewById(R.id.btn_send), CHATROOM_BUTTON_BG_N);
		((TextView) mThisView.findViewById(R.id.btn_send)).setTextColor(KakaoParser.getColorFromFile(FileManager.CUSTOM_THEME_DEFAULT_PATH, CHATROOM_SEND_FONT_COLOR));
		
		// The final argument to ninePatchDrawableFromFilePath is false here but true for the media
		// icon and for every bubble.
		mThisView.findViewById(R.id.layout_input_message_bg).setBackgroundDrawable(BitmapHelper.ninePatchDrawableFromFilePath(getActivity(), CHATROOM_INPUT_MESSAGE_BG, false));
		( (ImageView) mThisView.findViewById(R.id.media_button_icon) ).setBackgroundDrawable(BitmapHelper.ninePatchDrawableFromFilePath(getActivity(), CHATROOM_MEDIA_BUTTON_ICON, true));
		setBackgroundImage(mThisView.findViewById(R.id.layout_media_send), CHATROOM_INPUT_BAR_BG);
		
		// 내 말풍선
		setTextColor(mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_infobox_count), CHATROOM_INFOBOX_COUNT_FONT_COLOR);
		// The sent and received blocks reuse the same child ids, so each lookup starts from
		// layout_send_me or layout_send_you to reach the right copy.
		setTextColor(mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_infobox_time), CHATROOM_INFOBOX_TIME_FONT_COLOR);
		setTextColor(mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_message), CHATROOM_INFOBOX_MY_MESSAGE_FONT_COLOR);
		
		// Both the emoticon and the text bubble share one listener, so either tap opens the same
		// bubble menu.
		mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.img_emoticon).setOnClickListener(mBubbleClickListener);
		mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_message).setOnClickListener(mBubbleClickListener);

		// Nine-patches are set after the text colors; nothing in this method depends on that
		// order.
		setNinePatchDrawable(mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_message), CHATROOM_MESSAGE_BUBBLE_ME_BG, true);
		setNinePatchDrawable(mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.img_emoticon), CHATROOM_MESSAGE_BUBBLE_ME_EMOTICON_ME, true);
		// 상대방 말풍선
		setTextColor(mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_infobox_count), CHATROOM_INFOBOX_COUNT_FONT_COLOR);
		setTextColor(mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_infobox_time), CHATROOM_INFOBOX_TIME_FONT_COLOR);
		// Only the received block has a nickname and profile image, so these two lines have no
		// counterpart in the sent block.
		setTextColor(mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.text_profileName), CHATROOM_NICKNAME_FONT_COLOR);
		((ImageView) mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.img_profile)).setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(), GENERAL_DEFAULT_PROFILE));
		
		setTextColor(mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_message), CHATROOM_INFOBOX_YOU_MESSAGE_FONT_COLOR);
		
		mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.img_emoticon).setOnClickListener(mBubbleClickListener);
		mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_message).setOnClickListener(mBubbleClickListener);
		
		setNinePatchDrawable(mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_message), CHATROOM_MESSAGE_BUBBLE_YOU_BG, true);
		// The received emoticon uses the emoticon_you file even though the field name carries ME.
		setNinePatchDrawable(mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.img_emoticon), CHATROOM_MESSAGE_BUBBLE_ME_EMOTICON_YOU, true);	
	}
	
	/**
	 * Casts without checking, so passing a view that is not a TextView throws ClassCastException.
	 */
	private void setTextColor(View v, String path) {
		((TextView) v).setTextColor(KakaoParser.getColorFromFile(FileManager.CUSTOM_THEME_DEFAULT_PATH, path));
	}
	/**
	 * Reports the tapped view's own id (txt_message or img_emoticon) with the bubble menu type;
	 * the host activity must be a CustomThemeMainActivity or the cast fails.
	 */
	private View.OnClickListener mBubbleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((CustomThemeMainActivity)getActivity()).showSlidingMenu(SlidingStoreView.TYPE_BUBBLE, v.getId());
		}
	};
	
	/**
	 * Copies the chosen bubble set's color and image files into the theme folder and then redraws
	 * the bubble parts of the preview.
	 */
	@Override
	public void applyBubbleItem(String categoryName, String categorySubName, boolean isBaseIcon) {
		// For a built-in set categoryName is ignored and the source lies in the app assets; for
		// example categorySubName "blue" copies from bubbles/files/blue/color and
		// bubbles/files/blue/drawable-hdpi.
		if (isBaseIcon) {	// 기본제공
			String colorXmlPath = "bubbles/files/" + categorySubName + "/color";
			String imagePath = "bubbles/files/" + categorySubName + "/drawable-hdpi";
			String toColorPath = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/color";
			String toImagePath = FileManager.CUSTOM_THEME_DEFAULT_PATH + "/res/drawable-hdpi";
			FileManager.copyAssets(getActivity(), colorXmlPath, toColorPath);
			FileManager.copyAssets(getActivity(), imagePath, toImagePath);
		}else {
			// A downloaded set is read from
			// FileManager.BUBBLE_PATH/categoryName/files/categorySubName on storage, so both names
			// matter here.
			String basePath = FileManager.BUBBLE_PATH+"/"+categoryName+"/files/"+categorySubName;
			String colorXmlPath = basePath + "/color"; 
			String imagePath = basePath + "/drawable-hdpi";
			String toColorPath = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/color";
			String toImagePath = FileManager.CUSTOM_THEME_DEFAULT_PATH+"/res/drawable-hdpi";
			// Both branches write to the same two theme folders, so files from the new set replace
			// same-named files from the previous one.
			FileManager.copyFolder(colorXmlPath, toColorPath);
			FileManager.copyFolder(imagePath, toImagePath);
		}		
		// The preview re-reads its fixed file names, so only copied files that use those names
		// change what is shown.
		refreshBubbleThumb();
	}

	/**
	 * A narrower pass than init: the navigation bar plus the text colors and nine-patches of both
	 * bubble blocks, leaving click listeners and other views as they are.
	 */
	private void refreshBubbleThumb() {
		setBackgroundImage(mThisView.findViewById(R.id.txt_chatroom_navigation), CHATROOM_NAVIGATION_BG);
		// 내 말풍선
		setTextColor(mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_infobox_count), CHATROOM_INFOBOX_COUNT_FONT_COLOR);
		setTextColor(mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_infobox_time), CHATROOM_INFOBOX_TIME_FONT_COLOR);
		setTextColor(mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_message), CHATROOM_INFOBOX_MY_MESSAGE_FONT_COLOR);
		setNinePatchDrawable(mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.txt_message), CHATROOM_MESSAGE_BUBBLE_ME_BG, true);
		setNinePatchDrawable(mThisView.findViewById(R.id.layout_send_me).findViewById(R.id.img_emoticon), CHATROOM_MESSAGE_BUBBLE_ME_EMOTICON_ME, true);
		// 상대방 말풍선
		setTextColor(mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_infobox_count), CHATROOM_INFOBOX_COUNT_FONT_COLOR);
		setTextColor(mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_infobox_time), CHATROOM_INFOBOX_TIME_FONT_COLOR);
		setTextColor(mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_message), CHATROOM_INFOBOX_YOU_MESSAGE_FONT_COLOR);
		setNinePatchDrawable(mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.txt_message), CHATROOM_MESSAGE_BUBBLE_YOU_BG, true);
		setNinePatchDrawable(mThisView.findViewById(R.id.layout_send_you).findViewById(R.id.img_emoticon), CHATROOM_MESSAGE_BUBBLE_ME_EMOTICON_YOU, true);
		// Invalidating the root requests a redraw after the backgrounds and colors above have been
		// replaced.
		mThisView.invalidate();
	}
}
