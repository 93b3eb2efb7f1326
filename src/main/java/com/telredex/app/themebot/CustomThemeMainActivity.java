/*
 * Runs a three-step theme editor whose steps are fragments shown in R.id.main_fragment: friend
 * list, chatting room and pass lock, tracked by mCurrentPos. Next and editNextStep swap in the
 * following step, while Prev and the back key return to the earlier step through
 * backAndSaveFragment. Next on the last step builds an APK with MakeApk. Each step change clears
 * every earlier fragment, so one step fragment is in the container at a time. A sliding store
 * panel, shown over a cover view, hands chosen items to the current fragment, and a toggle slides
 * the bottom menu in and out.
 */
package com.telredex.app.themebot;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telredex.app.ide.G;
import com.telredex.app.ide.MakeApk;
import com.telredex.app.themebot.customtheme.edit.CustomThemeChattingRoomEditFragment;
import com.telredex.app.themebot.customtheme.edit.CustomThemeFriendListEditFragment;
import com.telredex.app.themebot.customtheme.edit.CustomThemePassLockEditFragment;
import com.telredex.app.themebot.popup.PopupHelper;
import com.telredex.app.themebot.view.SlidingStoreView;
import com.telredex.app.util.FileManager;
import com.telredex.app.util.RecycleUtils;
import com.telredex.packet.pts.ThemeItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class CustomThemeMainActivity extends FragmentActivity implements View.OnClickListener {
	
	/**
	 * Step indexes in the same order initUI maps mCurrentPos to fragments: 0 friend list, 1
	 * chatting room, 2 pass lock.
	 */
	public static final int TAB_EDIT_FRIEND_LIST	= 0;
	public static final int TAB_EDIT_CHATTINGROOM	= 1;
	public static final int TAB_EDIT_PASSLOCK		= 2;
	
	/**
	 * Counter appended to the fragment class name so each tag is unique; it is static, so it keeps
	 * counting across instances of this activity in the process, giving the class name plus 0,
	 * then plus 1, and so on.
	 */
	private static int			numberForUniqueTag	= 0;
	/**
	 * Request code for ThemeStoreActivity, which is opened from the store panel and matched in
	 * onActivityResult.
	 */
	private static int			REQUEST_OPEN_SHOP	= 104;
	
	private	Button				mBtnPrev;
	private	Button				mBtnNext;
	/**
	 * Current step, 0 to 2; editNextStep raises it by one and backAndSaveFragment lowers it by
	 * one, each after swapping the fragment.
	 */
	private int					mCurrentPos			= 0;
	/**
	 * Dims the screen behind the store panel; it is made visible when the panel opens and gone
	 * when the panel closes.
	 */
	private	View				mCoverView;
	
	public 		ProgressDialog	mDialog				= null;
	private		AnimationDrawable mFrameAnimation;
	
	private	ThemeItem							mThemeItem;
	private	boolean						mShowBottomMenu		= true;
	private	ImageView					mImagePopupMenuState;
	
	/**
	 * Fragment on top of the container; a newly added fragment hides it first, and the store panel
	 * callbacks apply items to it.
	 */
	private	ThemeFragment				mCurrentFragment;
	/**
	 * Tags of added fragments in the order they were added; cleared whenever the whole back stack
	 * is popped.
	 */
	private	Stack<String>				mFragTagStack		= new Stack<String>();
	/**
	 * Reset to -1 by each three-argument changeFragment and read through getFramePosition.
	 */
	private int 						mFramePosition		= -1;
	private SlidingStoreView			mSlidingStoreView;
	
	/**
	 * Weak references to every fragment attached to this activity, so recycleFragments can find
	 * and remove them without keeping collected fragments alive.
	 */
	private ArrayList<WeakReference<Fragment>> mFragments = new ArrayList<WeakReference<Fragment>>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_theme);
		
		// Failures in global setup are swallowed so the screen is still built.
		try {
			G.fnInit(this);
			G.fnSetCurrentActivity(this);
		} catch (Exception e) {
			
		}
		initUI();
	}
	
	@Override
	protected void onDestroy() {
		// All teardown steps share one try, so a failure still lets super.onDestroy run; only the
		// steps after the failing one are skipped.
		try {
			if( mDialog != null ) {
				mDialog.dismiss();
				mFrameAnimation.stop();
				mFrameAnimation.selectDrawable(0);
			}
			// An open store panel is hidden and detached from the root layout before the view tree
			// is recycled.
			if (mSlidingStoreView != null && mSlidingStoreView.isOpen()) {
				mCoverView.setVisibility(View.GONE);
				mSlidingStoreView.hide();
				((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingStoreView);
				mSlidingStoreView = null;
			}

			RecycleUtils.recursiveRecycle(getWindow().getDecorView());
			System.gc();

		} catch (Exception e) {}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// On the first step the activity closes rather than popping its only fragment.
		if (!backAndSaveFragment()) {
			finish();
		}
	}
	
	/**
	 * Adds a new instance of cls on top of the current fragment, which is only hidden, so earlier
	 * fragments stay added beneath it. Any exception, for example when cls lacks a public
	 * no-argument constructor or does not extend ThemeFragment, is swallowed before the commit, so
	 * nothing new is shown.
	 */
	public void changeFragment(Class<?> cls, Bundle bundle) {
		try {
			String newTag = cls.getName() + (numberForUniqueTag++);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if(mCurrentFragment != null) {
				transaction.hide(mCurrentFragment);
			}
			
			mCurrentFragment = (ThemeFragment) cls.newInstance();
			mCurrentFragment.setArguments(bundle);
			FrameLayout fl = (FrameLayout)findViewById(R.id.main_fragment);
			int width = fl.getWidth();
			int height = fl.getHeight();
			
			transaction.add(R.id.main_fragment, mCurrentFragment, newTag);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// Recorded on the back stack, so popping the whole stack in the three-argument
			// overload or in removeAllStack also undoes this add.
			transaction.addToBackStack(null);
			transaction.commit();
			
			if(mFragTagStack == null)
				mFragTagStack = new Stack<String>();
			// The tag is pushed only after the commit, so a failed change leaves the tag stack as
			// it was.
			mFragTagStack.push(newTag);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		Log.d("tag" , "onAttachFragment");
		mFragments.add(new WeakReference<Fragment>(fragment));
	}
	
	/**
	 * Removes every recorded fragment that is still reachable, whether shown or hidden, in one
	 * committed transaction; entries whose fragment was collected are skipped.
	 */
	private void recycleFragments() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// 메모리 회수 목적임.
		Iterator<WeakReference<Fragment>> iter = mFragments.iterator();
		while (iter.hasNext()) {
			WeakReference<Fragment> fragment = iter.next();
			Fragment f = fragment.get();
			if (f != null) {
				transaction.remove(f);
			}
		}
		
		transaction.commit();
	}
	
	/**
	 * Switches to a fresh instance of cls after removing all recorded fragments. With
	 * removeAllStack true it also pops the whole back stack and forgets the current fragment, so
	 * nothing is left to hide. recycleFragments commits its own transaction first, so the removals
	 * and the add are two separate commits. Errors are printed and the change is dropped.
	 */
	public void changeFragment(Class<?> cls, Bundle bundle, boolean removeAllStack) {
		
		try {
			resetFramePos();
			
			String newTag = cls.getName() + (numberForUniqueTag++);
			FragmentManager fm = getSupportFragmentManager();

			recycleFragments();
			
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if( removeAllStack ) {
				fm.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
				mCurrentFragment = null;
				if (mFragTagStack != null) {
					mFragTagStack.removeAllElements();
				}
			}
			
			if (mCurrentFragment != null) {
				transaction.hide(mCurrentFragment);
			}
			
			mCurrentFragment = (ThemeFragment) cls.newInstance();
			mCurrentFragment.setArguments(bundle);
			
			transaction.add(R.id.main_fragment, mCurrentFragment, newTag);
			
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			transaction.addToBackStack(null);
			transaction.commit();
			
			if( mFragTagStack == null )
				mFragTagStack = new Stack<String>();
			
			mFragTagStack.push(newTag);
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pops every back stack entry and runs pending transactions at once, so the container reflects
	 * the pop when this returns. The tag stack is cleared in finally, even if the pop threw.
	 */
	public void removeAllStack() {
		try {
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			getSupportFragmentManager().executePendingTransactions();
			if( mFragTagStack != null )
				mFragTagStack.removeAllElements();
		}
	}
	
	/**
	 * With no focused view, getCurrentFocus returns null and the resulting exception is swallowed,
	 * so the call does nothing.
	 */
	public void hideKeyboard() {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch( Exception e ) {

		}
	}
	
	private void initUI() {
		
		mCoverView	= findViewById(R.id.cover);
		mBtnPrev	= (Button)findViewById(R.id.btn_prev);
		mBtnNext	= (Button)findViewById(R.id.btn_next);
		
		mBtnPrev.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
		mBtnNext.setText("111111");
		findViewById(R.id.img_menu_state).setOnClickListener(this);
		mImagePopupMenuState = (ImageView)findViewById(R.id.img_menu_state);
		
		// Only onCreate calls initUI, while mCurrentPos still holds 0, so the friend list step
		// opens first.
		if( mCurrentPos == 0) changeFragment(CustomThemeFriendListEditFragment.class, null);
		else if( mCurrentPos == 1) changeFragment(CustomThemeChattingRoomEditFragment.class, null);
		else if( mCurrentPos == 2) changeFragment(CustomThemePassLockEditFragment.class, null);
		setBottomUI();
	}
	
	public void setCurrentMakeProgress(int value) {
	}
	
	public void setBottomUI() {
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The flag is flipped first, so it holds the state being animated to.
			case R.id.img_menu_state: 		mShowBottomMenu = !mShowBottomMenu;
											if( mShowBottomMenu) showBottomMenu(true);
											else showBottomMenu(false);
											break;
			case R.id.btn_prev: 			onBackPressed();
											break;
			case R.id.btn_next: 
								// Next moves through the three steps; on the last one it builds the theme.
								if (mCurrentPos != 2) {
									editNextStep();
									break;
								}
								Log.d("tag", "start make apk");
				
								// Builds the APK from the theme files in a hidden .theme folder on
								// external storage.
								MakeApk apk = new MakeApk();
								final String FileBasePath =  Environment.getExternalStorageDirectory() + "/iconnect/customtheme/.theme";
								
								apk.makeApkFile(FileBasePath, "a.kakao.iconnect.cookibear_rain_drop"  );
								break;
		}
	}
	
	/**
	 * Returns false on step 0, so onBackPressed finishes the activity. Otherwise it clears the
	 * stack, shows the previous step and lowers mCurrentPos; from step 2, for example, it shows
	 * the chatting room fragment and sets the step to 1.
	 */
	private boolean backAndSaveFragment() {
		
		boolean isProcessed = true;
		if( mCurrentPos == 0) {
			isProcessed = false;
			
		} else {
			if( 1 == mCurrentPos) changeFragment(CustomThemeFriendListEditFragment.class, null, true);
			else if( 2 == mCurrentPos) changeFragment(CustomThemeChattingRoomEditFragment.class, null, true);
			mCurrentPos--;
			setBottomUI();
		}
		
		return isProcessed;
	}
	
	/**
	 * Does nothing on step 2. Otherwise it shows the next step with a cleared stack and raises
	 * mCurrentPos: step 0 becomes 1 with the chatting room fragment, and step 1 becomes 2 with
	 * pass lock.
	 */
	private void editNextStep() {
		if( mCurrentPos != 2) {
			if( mCurrentPos == 0) changeFragment(CustomThemeChattingRoomEditFragment.class, null, true);
			else if( 1 == mCurrentPos) changeFragment(CustomThemePassLockEditFragment.class, null, true);
			mCurrentPos++;
			setBottomUI();
		}
	}
	
	/**
	 * Slides the bottom menu layout by 100dp over 400 ms, up to show and down to hide. fillAfter
	 * holds the end position until onAnimationEnd clears the animation and fixes the place with
	 * the bottom margin instead. At density 2, toY is 200 pixels when hiding, so the margin
	 * becomes -200 and the menu sits below the edge; showing sets the margin back to 0.
	 */
	public void showBottomMenu(final boolean bShow) {
		
		int fromY	= 0;
		int toY		= 0;
		
		if (bShow) {
			mImagePopupMenuState.setImageResource(R.drawable.popup_hide);
			fromY	= 0;
			toY		= -PxFromDp(100);
		} else {
			mImagePopupMenuState.setImageResource(R.drawable.popup_open);
			fromY	= 0;
			toY		= PxFromDp(100);
		}

		final TranslateAnimation anim = new TranslateAnimation(
				0, 0, fromY, toY);
		anim.setDuration(400);
		anim.setFillAfter(true);
		
		final int toYY = toY;
		findViewById(R.id.layout_bottom_menu).setAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.layout_bottom_menu).clearAnimation();
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) findViewById(R.id.layout_bottom_menu)
						.getLayoutParams();
				if (!bShow) {
					lp.bottomMargin = -toYY;
					findViewById(R.id.layout_bottom_menu).setLayoutParams(lp);
				} else {
					lp.bottomMargin = 0;
					findViewById(R.id.layout_bottom_menu).setLayoutParams(lp);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

	}
	
	/**
	 * Scales by display density and truncates: 100dp at density 2.625 gives 262.5, which is
	 * returned as 262.
	 */
	public int PxFromDp(float dp) {
		final float scale = getResources().getDisplayMetrics().density;
		int pixel = (int) (dp * scale);
		return pixel;
	}
	
	private void resetFramePos() {
		mFramePosition = -1;
	}
	
	public int getFramePosition() {
		return mFramePosition;
	}

	public void hideLoadingDialog() {
	}
	/**
	 * Opens the store panel only when none is open, so a second call while one is attached does
	 * nothing. The panel is 90% of the screen height and aligned to the bottom, so 1920 pixels
	 * give 1728. Each closing callback removes it from the root layout, hides the cover and clears
	 * the field, so the next call builds a new panel.
	 */
	public void showSlidingMenu(final int type, final int viewId) {
		
		if( mSlidingStoreView == null) {
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) (dm.heightPixels * 0.9));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			mSlidingStoreView = new SlidingStoreView(this);
			mSlidingStoreView.setOnClickListener(new SlidingStoreView.OnClickListener() {
				@Override
				public void onClose() {
					((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingStoreView);
					mCoverView.setVisibility(View.GONE);
					mSlidingStoreView	= null;
				}

				@Override
				public void onApplyOnly(String unSelectResPath, String selectResPath, boolean isUnselectBaseIcon, boolean isSelectBaseIcon) {
					((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingStoreView);
					// The item goes to whichever fragment is current, together with the viewId
					// given when the panel was opened.
					mCurrentFragment.applyItem(unSelectResPath, selectResPath, isUnselectBaseIcon, isSelectBaseIcon, viewId);
					mCoverView.setVisibility(View.GONE);
					mSlidingStoreView	= null;
				}

				@Override
				public void onApplyAll(String[] unSelectResPaths, String[] selectResPaths, boolean isBaseIcon) {
					((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingStoreView);
					mCurrentFragment.applyItemAll(unSelectResPaths, selectResPaths, isBaseIcon, viewId);
					mCoverView.setVisibility(View.GONE);
					mSlidingStoreView	= null;
				}

				@Override
				public void onBubbleItemClicked(String categoryName, String categorySubName, boolean isBaseIcon) {
					((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingStoreView);
					mCurrentFragment.applyBubbleItem(categoryName, categorySubName, isBaseIcon);
					mCoverView.setVisibility(View.GONE);
					mSlidingStoreView	= null;
				}

				@Override
				public void onOpenIconShop(final int type) {
					((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingStoreView);
					Intent intent = new Intent(getApplicationContext(), ThemeStoreActivity.class);
					intent.putExtra("type", type);
					
					startActivityForResult(intent, REQUEST_OPEN_SHOP);
					
					mCoverView.setVisibility(View.GONE);
					mSlidingStoreView	= null;
				}

				@Override
				public void onCamera(final int type) {
					// Only the cover is hidden; the panel stays attached and the field keeps it,
					// so showSlidingMenu will not open another until it closes.
					mCoverView.setVisibility(View.GONE);
					Toast.makeText(CustomThemeMainActivity.this, "카메라~~", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onItemDelete(final String folderName) {
					// Asks for confirmation first. Only a DELETE result removes the folder and
					// refreshes the panel's categories, and the panel stays open either way.
					PopupHelper.showDeleteIconPopup(CustomThemeMainActivity.this, folderName, new PopupHelper.OnClickListener() {
						@Override
						public void OnClicked(int result) {
							if(PopupHelper.DELETE == result) {
								FileManager.removeFilePath(folderName);
								mSlidingStoreView.refreshCategory();
							}
						}
					});
				}
			});
			
			((RelativeLayout)findViewById(R.id.root)).addView(mSlidingStoreView, lp);
			// The panel is also given the same height as its layout params.
			mSlidingStoreView.setHeight((int)(dm.heightPixels * 0.9));
			mSlidingStoreView.setStoreType(type);
			mSlidingStoreView.show();
			mCoverView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( REQUEST_OPEN_SHOP == requestCode) {
			if (resultCode == RESULT_OK) {
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
