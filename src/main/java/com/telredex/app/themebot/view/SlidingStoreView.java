/*
 * Runs a sliding panel where the user picks icons or chat bubbles for one of four store types and
 * applies them. setStoreType sets the type, then initUI adjusts the preview pair and the Apply All
 * button, and initIconCategory rebuilds the horizontal strip. The strip holds a shop button, a
 * base-category button and one button per downloaded category folder, and the category saved in
 * preferences is clicked again. A category click builds a new StoreIconListAdapter for the grid,
 * and the adapter's callbacks fill the left and right paths and base-icon flags. The apply buttons
 * pass those fields to the outer OnClickListener and then hide the panel.
 */
package com.telredex.app.themebot.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telredex.app.themebot.R;
import com.telredex.app.themebot.adapter.StoreIconListAdapter;
import com.telredex.app.themebot.data.Pref;
import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.FileManager;

import java.io.InputStream;

public class SlidingStoreView extends SlidingAnimationView implements	StoreIconListAdapter.OnItemClicklistener {

	/**
	 * Store type codes; mCurrentType holds one of them, and every type-specific branch in this
	 * view compares against these four values.
	 */
	public static int TYPE_TAB_ICON = 0;
	public static int TYPE_PASSLOCK_ICON = 1;
	public static int TYPE_PASSLOCK_NUM_ICON = 2;
	public static int TYPE_BUBBLE = 3;
	/**
	 * Edge length in dp of each category button, converted by PxFromDp; for example 42 dp at
	 * density 2.0 gives 84 px.
	 */
	private static int SIZE_OF_CATEGORY_ICON = 42;

	private Button mBtnApplyAll, mBtnApplyOnly;
	private GridView mGridView;
	/**
	 * True when the left (before) preview slot receives the next picked icon or camera image; the
	 * two preview views toggle it.
	 */
	private boolean mbSelectedLeftItem = true;
	/**
	 * A null path means nothing is chosen for that slot, and refreshThumb then shows the add image
	 * instead of a preview.
	 */
	private String mLeftItemFilePath = null;
	private String mRightItemFilePath = null;
	/**
	 * When true, the matching path is opened as an app asset rather than as a file; category
	 * clicks reset both flags before any item is picked.
	 */
	private boolean mLeftItemBaseIcon = false;
	private boolean mRightItemBaseIcon = false;
	/**
	 * Highlighted category button, or null when none is selected; Apply All refuses to act while
	 * it is null.
	 */
	private View mCurrentCategoryView = null;
	private LinearLayout mHorizontalLayout;
	private TextView mTextTitleLeftIcon;
	private ImageView mImgLeftIconPreview;
	private ImageView mImgAddLeftIcon;
	private TextView mTextTitleRightIcon;
	private ImageView mImgRightIconPreview;
	private ImageView mImgAddRightIcon;
	/**
	 * Tag of the selected downloaded category; initIconCategory resets it to null and the base
	 * button never sets it.
	 */
	private String mCurrentCategoryFolderName;
	/**
	 * Set by the adapter's onBubbleItemClicked and sent with Apply Only in bubble mode.
	 */
	private String mCategorySubFolderName;
	private Context mContext;
	private ImageView mBtnClose;
	private OnClickListener mClickListener;
	private int mCurrentType;
	/**
	 * Replaced on every category click, so recycle only releases the adapter currently shown.
	 */
	private StoreIconListAdapter mStoreIconAdapter = null;

	/**
	 * Opens the shop for the current store type; the shop button is never marked selected.
	 */
	private View.OnClickListener mShopClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mClickListener != null) {
				mClickListener.onOpenIconShop(mCurrentType);
			}
		}
	};

	/**
	 * Base category: moves the highlight, marks both slots as asset icons and builds an adapter
	 * with a boolean in place of a folder name.
	 */
	private View.OnClickListener mBaseIconClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			if (mCurrentCategoryView != null) {
				mCurrentCategoryView.setSelected(false);
			}
			v.setSelected(true);
			mCurrentCategoryView = v;

			mLeftItemBaseIcon = true;
			mRightItemBaseIcon = true;

			mStoreIconAdapter = new StoreIconListAdapter(mContext, mCurrentType, false);
			// Bubbles are laid out in two columns and all other types in five.
			if (mCurrentType == TYPE_BUBBLE) {
				mGridView.setNumColumns(2);
			} else {
				mGridView.setNumColumns(5);
			}
			mStoreIconAdapter.setOnItemClickListener(SlidingStoreView.this);
			mGridView.setAdapter(mStoreIconAdapter);
			// Saving null makes the base button the one restored on the next rebuild of the strip.
			saveLastClickedPosition(null);
		}
	};

	private View.OnClickListener mCategoryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			if (mCurrentCategoryView != null) {
				mCurrentCategoryView.setSelected(false);
			}
			v.setSelected(true);
			mCurrentCategoryView = v;

			// The folder name was stored as the tag when initIconCategory inflated this button.
			final String folderName = (String) v.getTag();

			// Saved before the adapter is built, so a later rebuild restores this category.
			saveLastClickedPosition(folderName);
			mCurrentCategoryFolderName = folderName;

			mStoreIconAdapter = new StoreIconListAdapter(mContext, mCurrentType, folderName);
			if (mCurrentType == TYPE_BUBBLE) {
				mGridView.setNumColumns(2);
			} else {
				mGridView.setNumColumns(5);
			}

			// Items from a downloaded category are files, not assets, so both flags are cleared.
			mLeftItemBaseIcon = false;
			mRightItemBaseIcon = false;
			mStoreIconAdapter.setOnItemClickListener(SlidingStoreView.this);
			mGridView.setAdapter(mStoreIconAdapter);
		}
	};

	/**
	 * Long-press asks the listener to delete a downloaded category, passing the type's root path
	 * plus "/" plus the folder tag. It returns false, so the event is left unconsumed.
	 */
	private View.OnLongClickListener mCategoryLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(final View v) {

			if (mClickListener != null) {
				String iconPath = FileManager.ICON_PATH;
				final String folderName = (String) v.getTag();
				if (mCurrentType == TYPE_BUBBLE) {
					iconPath = FileManager.BUBBLE_PATH;
				} else if (mCurrentType == TYPE_PASSLOCK_NUM_ICON) {
					iconPath = FileManager.PASSLOCK_NUMBER_PATH;
				} else if (mCurrentType == TYPE_PASSLOCK_ICON) {
					iconPath = FileManager.PASSLOCK_INPUT_PATH;
				} else if (mCurrentType == TYPE_TAB_ICON) {
					iconPath = FileManager.TOPTAB_PATH;
				} else {
					// An unknown type yields no path and no delete callback.
					return false;
				}

				iconPath += "/" + folderName;
				mClickListener.onItemDelete(iconPath);
			}

			return false;
		}
	};

	/**
	 * Overloads View.setOnClickListener by parameter type and stores the store-level callback,
	 * which every handler null-checks before use.
	 */
	public void setOnClickListener(final OnClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * Releases the current adapter's resources; does nothing if no category was ever opened.
	 */
	public void recycle() {
		if (mStoreIconAdapter != null) {
			mStoreIconAdapter.recycle();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * On API 11 and above puts the given view on a software layer; on older versions it does
	 * nothing.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void hardwareAccelerated(final View view) {
		if (Build.VERSION.SDK_INT >= 11) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Callbacks through which the panel reports camera, shop, apply, delete, close and bubble
	 * choices to its owner.
	 */
	public interface OnClickListener {
		public void onCamera(int type);

		public void onOpenIconShop(int type);

		public void onApplyAll(String[] unselectedFilePaths, String[] selectedFilePaths, boolean isBaseIcon);

		public void onApplyOnly(String unselectedFilePath, String selectedFilePath, boolean isLeftBaseicon,	boolean isRightBaseIcon);

		public void onItemDelete(String categoryName);

		public void onClose();

		public void onBubbleItemClicked(String folderName, String subFolderName, boolean isBaseIcon);
	}

	public SlidingStoreView(final Context context) {
		this(context, null);
	}

	public SlidingStoreView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Inflates the layout into this view and wires every button. mCurrentType stays 0 (tab icons)
	 * until setStoreType is called, and only setStoreType builds the category strip.
	 */
	public SlidingStoreView(final Context context, final AttributeSet attrs,
							final int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		LayoutInflater.from(context).inflate(R.layout.sliding_icon_store, this);
		mBtnClose = (ImageView) findViewById(R.id.btn_close);
		mHorizontalLayout = (LinearLayout) findViewById(R.id.layout_horizontal);

		mBtnApplyAll = (Button) findViewById(R.id.btn_apply_all);
		mBtnApplyOnly = (Button) findViewById(R.id.btn_apply_one);
		mGridView = (GridView) findViewById(R.id.gridview);

		// This resolves to View.setOnClickListener, not the overload; the empty handler makes the
		// panel clickable so it takes taps instead of passing them to views beneath.
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

			}
		});

		mBtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (mClickListener != null) {
					mClickListener.onClose();
				}
				// The panel hides even when no listener is set.
				hide();
			}
		});

		mBtnApplyAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// If the saved folder no longer exists, initIconCategory selects nothing and this
				// toast shows until the user picks a category.
				if (mCurrentCategoryView == null) {
					Toast.makeText(getContext(), R.string.please_select_icons, Toast.LENGTH_SHORT).show();
					return;
				}

				if (mClickListener != null && mStoreIconAdapter != null) {
					String[] unselectedFilePath = mStoreIconAdapter.getUnSelectedFilePath();
					String[] selectedFilePath = mStoreIconAdapter.getSelectedFilePath();
					// Only the left flag is sent; Apply All is visible only for passlock numbers,
					// where onItemClickListener sets both flags to the same value.
					mClickListener.onApplyAll(unselectedFilePath, selectedFilePath, mLeftItemBaseIcon);
				}
				hide();
			}
		});

		mBtnApplyOnly.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				if (mClickListener != null) {
					// Bubbles send the category and sub-folder; other types send both slot paths,
					// with null for a slot that was never filled.
					if (mCurrentType == TYPE_BUBBLE) {
						mClickListener.onBubbleItemClicked(mCurrentCategoryFolderName, mCategorySubFolderName, mLeftItemBaseIcon);
					} else {
						mClickListener.onApplyOnly(mLeftItemFilePath, mRightItemFilePath, mLeftItemBaseIcon, mRightItemBaseIcon);
					}
				}
				hide();
			}
		});

		// Tapping a preview retargets the slot, and initUI refreshes which of the two looks
		// selected.
		findViewById(R.id.view_img_before).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mbSelectedLeftItem = true;
				initUI();
			}
		});

		findViewById(R.id.view_img_after).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mbSelectedLeftItem = false;
				initUI();
			}
		});

		// These titles are overwritten by initUI according to the store type.
		mTextTitleLeftIcon = (TextView) findViewById(R.id.view_img_before).findViewById(R.id.icon_title);
		mTextTitleLeftIcon.setText(R.string.text_for_btn_unselected);
		mImgLeftIconPreview = (ImageView) findViewById(R.id.view_img_before).findViewById(R.id.thumb);
		mImgAddLeftIcon = (ImageView) findViewById(R.id.view_img_before).findViewById(R.id.img_add);

		mTextTitleRightIcon = (TextView) findViewById(R.id.view_img_after).findViewById(R.id.icon_title);
		mTextTitleRightIcon.setText(R.string.text_for_btn_selected);
		mImgRightIconPreview = (ImageView) findViewById(R.id.view_img_after).findViewById(R.id.thumb);
		mImgAddRightIcon = (ImageView) findViewById(R.id.view_img_after).findViewById(R.id.img_add);
	}

	/**
	 * Clears the saved choice first, so the rebuilt strip restores the base category.
	 */
	public void refreshCategory() {
		saveLastClickedPosition(null);
		initIconCategory();
	}

	/**
	 * The type must be set first because both init methods branch on it.
	 */
	public void setStoreType(final int type) {
		mCurrentType = type;
		initUI();
		initIconCategory();
	}

	/**
	 * Tab and passlock icons show the preview pair, passlock numbers show Apply All, and bubbles
	 * show neither and rely on Apply Only. An unknown type leaves visibility as it was.
	 */
	private void initUI() {
		if (mCurrentType == TYPE_TAB_ICON) {
			findViewById(R.id.layout_img_preview).setVisibility(View.VISIBLE);
			mBtnApplyAll.setVisibility(View.GONE);
		} else if (mCurrentType == TYPE_PASSLOCK_ICON) {
			findViewById(R.id.layout_img_preview).setVisibility(View.VISIBLE);
			mBtnApplyAll.setVisibility(View.GONE);
		} else if (mCurrentType == TYPE_PASSLOCK_NUM_ICON) {
			findViewById(R.id.layout_img_preview).setVisibility(View.GONE);
			mBtnApplyAll.setVisibility(View.VISIBLE);
		} else if (mCurrentType == TYPE_BUBBLE) {
			findViewById(R.id.layout_img_preview).setVisibility(View.GONE);
			mBtnApplyAll.setVisibility(View.GONE);
		}

		if (mbSelectedLeftItem) {
			findViewById(R.id.view_img_before).setSelected(true);
			findViewById(R.id.view_img_after).setSelected(false);
		} else {
			findViewById(R.id.view_img_before).setSelected(false);
			findViewById(R.id.view_img_after).setSelected(true);
		}
		// Passlock icons label the slots as no-input and input states instead of unselected and
		// selected.
		if (mCurrentType == TYPE_PASSLOCK_ICON) {
			((TextView) findViewById(R.id.view_img_before).findViewById(R.id.icon_title)).setText(R.string.text_for_btn_no_input);
			((TextView) findViewById(R.id.view_img_after).findViewById(R.id.icon_title)).setText(R.string.text_for_btn_input);
		} else {
			((TextView) findViewById(R.id.view_img_before).findViewById(R.id.icon_title)).setText(R.string.text_for_btn_unselected);
			((TextView) findViewById(R.id.view_img_after).findViewById(R.id.icon_title)).setText(R.string.text_for_btn_selected);
		}
	}

	/**
	 * Each type keeps its own preference key; returns null for an unknown type or when nothing is
	 * saved.
	 */
	private String getLastClickedPosition() {
		if (mCurrentType == TYPE_BUBBLE) {
			return (String) Pref.load(mContext, "key_str_last_select_bubbles");
		} else if (mCurrentType == TYPE_PASSLOCK_NUM_ICON) {
			return (String) Pref.load(mContext, "key_str_last_select_passlock_number");
		} else if (mCurrentType == TYPE_PASSLOCK_ICON) {
			return (String) Pref.load(mContext, "key_str_last_select_passlock_icon");
		} else if (mCurrentType == TYPE_TAB_ICON) {
			return (String) Pref.load(mContext, "key_str_last_select_toptab");
		}
		return null;
	}

	/**
	 * A null folder name records the base category as the last choice.
	 */
	private void saveLastClickedPosition(final String folderName) {
		if (mCurrentType == TYPE_BUBBLE) {
			Pref.save(mContext, "key_str_last_select_bubbles", folderName);
		} else if (mCurrentType == TYPE_PASSLOCK_NUM_ICON) {
			Pref.save(mContext, "key_str_last_select_passlock_number", folderName);
		} else if (mCurrentType == TYPE_PASSLOCK_ICON) {
			Pref.save(mContext, "key_str_last_select_passlock_icon", folderName);
		} else if (mCurrentType == TYPE_TAB_ICON) {
			Pref.save(mContext, "key_str_last_select_toptab", folderName);
		}
	}

	/**
	 * The cast truncates toward zero: 2 dp at density 1.5 gives 3 px, and 42 dp at 1.5 gives 63
	 * px.
	 */
	public int PxFromDp(final float dp) {
		final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		final int pixels = (int) (metrics.density * dp);
		return pixels;
	}

	/**
	 * Initialize Category Icon UI
	 */
	private void initIconCategory() {
		// Clearing the selection first stops a view from the old strip from being clicked at the
		// end.
		mHorizontalLayout.removeAllViews();
		mCurrentCategoryView = null;
		mCurrentCategoryFolderName = null;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(PxFromDp(SIZE_OF_CATEGORY_ICON), PxFromDp(SIZE_OF_CATEGORY_ICON));
		final int margin = PxFromDp(2);
		final int padding = PxFromDp(0);
		lp.setMargins(margin, 0, margin, 0);

		// Read before the buttons are built, so the restored button can be chosen while they are
		// created.
		final String lastClickPos = getLastClickedPosition();

		// Add shop category.
		ImageView shopIconView = new ImageView(getContext());
		shopIconView.setImageResource(R.drawable.popup_shop);
		shopIconView.setPadding(padding, padding, padding, padding);
		shopIconView.setOnClickListener(mShopClickListener);

		// Add Base category.
		final View baseIconView = LayoutInflater.from(mContext).inflate(R.layout.category_icon_item, null);
		final ImageView baseIconThumb = (ImageView) baseIconView.findViewById(R.id.img_icon);
		baseIconThumb.setImageBitmap(FileManager.getCategoryBaseIconThumb(getContext(), mCurrentType));
		baseIconView.setOnClickListener(mBaseIconClickListener);
		// No saved value means the base button is restored.
		if (lastClickPos == null) {
			mCurrentCategoryView = baseIconView;
		}

		mHorizontalLayout.addView(shopIconView, lp);
		mHorizontalLayout.addView(baseIconView, lp);

		// Add other category.
		final String user_id = (String) Pref.load(mContext, "login_account");
		// Categories are listed for the logged-in account; a null list leaves only the shop and
		// base buttons.
		final String[] categories = FileManager.getCategoryIconList(user_id, mCurrentType);
		if (categories != null) {
			for (int i = 0; i < categories.length; i++) {
				View v = LayoutInflater.from(mContext).inflate(R.layout.category_icon_item, null);
				ImageView iv = (ImageView) v.findViewById(R.id.img_icon);
				v.setTag(categories[i]);

				// Get thumb path.
				final String thumbPath = FileManager.getCategoryIconThumbPath(categories[i], mCurrentType);
				iv.setImageBitmap(BitmapHelper.bitmapFromFilePathRealSize(thumbPath));

				// Restore the last selected category.
				if (lastClickPos != null && lastClickPos.equalsIgnoreCase(categories[i])) {
					mCurrentCategoryView = v;
				}

				v.setOnClickListener(mCategoryClickListener);
				v.setOnLongClickListener(mCategoryLongClickListener);

				mHorizontalLayout.addView(v, lp);
			}
		}

		// performClick runs the base or category listener, which builds the grid adapter and saves
		// the choice again.
		if (mCurrentCategoryView != null) {
			mCurrentCategoryView.performClick();
		}
	}

	public void refreshPosition() {
	}

	/**
	 * Refresh thumbnail previews.
	 */
	private void refreshThumb() {

		// Show left icon.
		if (mLeftItemFilePath != null) {
			// Base icons are asset paths; if opening or decoding fails, the same string is tried
			// as a file path.
			if (mLeftItemBaseIcon) {
				try {
					InputStream in = mContext.getAssets().open(mLeftItemFilePath);
					mImgLeftIconPreview.setImageBitmap(BitmapFactory.decodeStream(in));
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
					mImgLeftIconPreview.setImageBitmap(BitmapHelper
							.bitmapFromFilePathRealSize(mLeftItemFilePath));
				}
			} else {
				mImgLeftIconPreview.setImageBitmap(BitmapHelper.bitmapFromFilePathRealSize(mLeftItemFilePath));
			}
			// The add image is hidden once a preview exists; a null path shows it again and clears
			// the preview.
			mImgAddLeftIcon.setVisibility(INVISIBLE);
		} else {
			mImgAddLeftIcon.setVisibility(VISIBLE);
			mImgLeftIconPreview.setImageBitmap(null);
		}

		// Show right icon.
		if (mRightItemFilePath != null) {
			if (mRightItemBaseIcon) {
				try {
					InputStream in = mContext.getAssets().open(mRightItemFilePath);
					mImgRightIconPreview.setImageBitmap(BitmapFactory.decodeStream(in));
					in.close();
				} catch (Exception e) {
					// Same fallback as the left slot, without printing the stack trace.
					mImgRightIconPreview.setImageBitmap(BitmapHelper.bitmapFromFilePathRealSize(mRightItemFilePath));
				}
			} else {
				mImgRightIconPreview.setImageBitmap(BitmapHelper.bitmapFromFilePathRealSize(mRightItemFilePath));
			}
			mImgAddRightIcon.setVisibility(INVISIBLE);
		} else {
			mImgAddRightIcon.setVisibility(VISIBLE);
			mImgRightIconPreview.setImageBitmap(null);
		}
	}

	/**
	 * For tab and passlock icons, only the unselected path goes into the active slot, and the
	 * selected path is dropped. Passlock numbers fill both slots with one base flag. Bubbles
	 * record only the flag, since the sub-folder comes from onBubbleItemClicked.
	 */
	@Override
	public void onItemClickListener(final String unSelected, final String selected, final boolean isBaseIcon) {
		if (mCurrentType == TYPE_TAB_ICON || mCurrentType == TYPE_PASSLOCK_ICON) {
			if (mbSelectedLeftItem) {
				mLeftItemFilePath = unSelected;
				mLeftItemBaseIcon = isBaseIcon;
			} else {
				mRightItemFilePath = unSelected;
				mRightItemBaseIcon = isBaseIcon;
			}
			// Previews are redrawn only for the two types whose preview pair is visible.
			refreshThumb();
		} else if (mCurrentType == TYPE_PASSLOCK_NUM_ICON) {
			mLeftItemFilePath = unSelected;
			mRightItemFilePath = selected;
			mLeftItemBaseIcon = isBaseIcon;
			mRightItemBaseIcon = isBaseIcon;
		} else if (mCurrentType == TYPE_BUBBLE) {
			mLeftItemBaseIcon = isBaseIcon;
			mRightItemBaseIcon = isBaseIcon;
		}
	}

	public void setImagePath(final String path) {
		// A camera picture is a file, not a built-in asset.
		if (mbSelectedLeftItem) {
			mLeftItemFilePath = path;
			mLeftItemBaseIcon = false;
		} else {
			mRightItemFilePath = path;
			mRightItemBaseIcon = false;
		}
		refreshThumb();
	}

	@Override
	public void onDirectMake() {
		// Only the two preview types start the camera; other types ignore this callback.
		if (mCurrentType == TYPE_TAB_ICON || mCurrentType == TYPE_PASSLOCK_ICON) {
			if (mClickListener != null) {
				mClickListener.onCamera(mCurrentType);
			}
		}
	}

	@Override
	public void onBubbleItemClicked(final String folderName, final boolean isBaseIcon) {
		// Keeps the sub-folder for the bubble branch of Apply Only.
		mCategorySubFolderName = folderName;
	}
}
