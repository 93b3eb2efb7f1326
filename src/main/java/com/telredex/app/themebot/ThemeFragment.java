/*
 * Base fragment for the theme editing screens. It forwards navigation, back-stack clearing and
 * loading-dialog hiding to its host activity, but only when the host is exactly ThemeEditActivity
 * or CustomThemeMainActivity. It also tracks views for recycling through weak references and runs
 * its own loading dialog with a frame animation. Helpers copy files and set view backgrounds from
 * image paths. Many methods are empty hooks. mActivity is first set in onAttach, and the
 * host-routing methods dereference it.
 */
package com.telredex.app.themebot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.FileManager;
import com.telredex.app.util.RecycleUtils;
import com.telredex.app.util.ResUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ThemeFragment extends Fragment {
	
	
	/**
	 * Set in onAttach. setResult refreshes it from getActivity() before using it.
	 */
	public Activity mActivity; 
	public Bundle mSavedBundle;
	/**
	 * Holds -1 until startFragmentForResult records a code; setResult also writes into it.
	 */
	public int mRequestCode = -1;
	public boolean mIsStartFragmentForResult = false;
	
	/**
	 * Weak references let registered views be collected normally; entries whose view is already
	 * gone yield null in recycle.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
    private final static int MegaBytes = 1048576;
    public ProgressDialog mDialog = null;
    /**
     * True only while a dialog built by showLoadingDialog is showing; hideLoadingDialog resets it.
     */
    private boolean isShowDialog = false;
    /**
     * Only read and written through IsInit and setInit.
     */
    private boolean mbInit = false;
    
	 @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);

	        this.mActivity = activity; 
	    }
	
	 @Override 
	   public void onViewCreated(View view, Bundle savedInstanceState) {
	       super.onViewCreated(view, savedInstanceState);
	   }
	 
	 @TargetApi(11)
	   public void hardwareAccelerated(View view){
	       if(Build.VERSION.SDK_INT >= 11){
	       }
	   }
	 
	 /**
	  * Uses reflection to reach View's non-public clearDisplayList. If the running platform lacks
	  * that method, the exception is printed and the view is left as it was.
	  */
	 public void clearDisplayMethod(View v) {
	        try {
	            Method m = View.class.getDeclaredMethod("clearDisplayList");
	            m.setAccessible(true);
	            m.invoke(v);
	        } catch (NoSuchMethodException e) {
	            e.printStackTrace();
	        } catch (InvocationTargetException e) {
	            e.printStackTrace();
	        } catch (IllegalAccessException e) {
	            e.printStackTrace();
	        }
	    }

	 
	 public void onResume() {
		 
		// Compares exact class names, so a subclass of either activity matches neither branch and
		// no dialog is hidden.
		if (mActivity.getClass().getName().equals(ThemeEditActivity.class.getName())) {
			((ThemeEditActivity)mActivity).hideLoadingDialog();
		} else if (mActivity.getClass().getName().equals(CustomThemeMainActivity.class.getName())){
			((CustomThemeMainActivity)mActivity).hideLoadingDialog();
		} 
		super.onResume();
	}
	 
	 /**
	  * The base returns false, meaning the back press is not consumed here.
	  */
	 public boolean handleOnBackPressed() {
		// need to consume or not
		return false;
	}
	 
	 public boolean IsInit() {
		 return mbInit;
	 }
	 
	 public void setInit(boolean bInit) {
		 mbInit = bInit;
	 }
	 
	 @Override
	   public void onDestroy() {
		 try {
			 // Recycles the registered views first, then dismisses the dialog, recycles the whole
			 // root view and finally requests a collection. Any exception is printed so that
			 // super.onDestroy still runs.
			 recycle();
			 if (mDialog != null) {
				 mDialog.dismiss();
			 }
			 RecycleUtils.recursiveRecycle(getView());
			 System.gc();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	       super.onDestroy();
	   }
	 
	 @Override
	 public void onDestroyView() {
		 // Because recycle clears the list, the later call in onDestroy finds it empty unless
		 // views were added again in between.
		 recycle();
		 super.onDestroyView();
	 }

	 public void removeAllStack() {
		 
			 if (mActivity.getClass().getName().equals(ThemeEditActivity.class.getName())) {
				 ((ThemeEditActivity) mActivity).removeAllStack();
			 } else if (mActivity.getClass().getName().equals(CustomThemeMainActivity.class.getName())){
				 ((CustomThemeMainActivity) mActivity).removeAllStack();
			 } 		 
			 
		}

	 /**
	  * Navigation is delegated to the host's changeFragment; with any other host class the call
	  * does nothing.
	  */
	 public void startFragment(Class<?> f, Bundle bundle) {
		 if (mActivity.getClass().getName().equals(ThemeEditActivity.class.getName())) {
			 ((ThemeEditActivity) mActivity).changeFragment(f, bundle);
		 } else if (mActivity.getClass().getName().equals(CustomThemeMainActivity.class.getName())){
			 ((CustomThemeMainActivity) mActivity).changeFragment(f, bundle);
		 } 		 
	 }
	
	 public void startFragmentForResult(Class<?> f, Bundle bundle, int requestCode) {
		 // The flag and request code are stored before navigating so they are already set when the
		 // host switches fragments.
		 mIsStartFragmentForResult = true;
		 mRequestCode = requestCode;
		 startFragment(f, bundle);		 
	 }
	 
	 public void onFragmentResult(int requestCode, int result, Bundle data) {
		 
	 }
	 
	 /**
	  * Stores the value and bundle on this fragment, then triggers the host's back press to leave
	  * the screen.
	  */
	 public void setResult(int result, Bundle data) {
		 mRequestCode = result;
		 mSavedBundle = data;
		 mActivity = getActivity();
		// it should back stack
		mActivity.onBackPressed();
	 }
	
	 public void popStackBack() {
			mActivity.onBackPressed();
		}
	 
	 public void recycle() {
		// need to override
		 try {
			// Each entry is recycled recursively. get() returns null for views already collected.
			// Any exception ends the loop silently.
			for (WeakReference<View> item : mRecycleList) {
				RecycleUtils.recursiveRecycle(item.get());
			}
			mRecycleList.clear();
		} catch (Exception e) {
		}
	 }
	 
	 public void addRecycleView(View v) {
		 try {
			// Registers a view for recycle, which runs from onDestroyView and onDestroy.
			mRecycleList.add(new WeakReference<View>(v));
		} catch (Exception e) {
		}
	 }
	 
	 /**
	  * Empty here; does nothing unless overridden, like the other empty methods below.
	  */
	 public void setSelectImagesPath(String[] selImagesPath) {
		 
	 }
	 
	 public void applyItem(String unSelectedPath, String selectedPath, boolean isUnselectBaseIcon, boolean isSelectBaseIcon, int viewId) {

	 }
	 
	 public void applyItemAll(String[] unSelectedFilePaths, String[] selectedFilePaths, boolean isBaseIcon, int viewId) {

	 }

	 public void applyBubbleItem(String categoryName, String categorySubName, boolean isBaseIcon) {
	 }
	 
	 public void setCapture(Handler mHandler) {
		 
	 }
	 
	 public void saveData(String id) {
	 	 
	 }
	 
	 AnimationDrawable mFrameAnimation;
	 public void showLoadingDialog() {
		 try {
			// The flag stops a second dialog from stacking on a visible one. Any earlier dialog is
			// dismissed and its animation reset to frame 0 before a new one is built.
			if (!isShowDialog) {
				if (mDialog != null) {
					mDialog.dismiss();
					mFrameAnimation.stop();
					mFrameAnimation.selectDrawable(0);
				}
				// The animation is started on the inflated view before the dialog exists, so it is
				// already running when the dialog shows it.
				View v = LayoutInflater.from(getActivity()).inflate(R.layout.loading, null);
				ImageView imgView = (ImageView) v.findViewById(R.id.img_loading);
				imgView.setBackgroundResource(R.drawable.loading_anim);
				mFrameAnimation = (AnimationDrawable) imgView.getBackground();
				mFrameAnimation.start();
				
				// If the activity is finishing no dialog is shown and the flag stays false, so a
				// later call tries again.
				if (!getActivity().isFinishing()) {
					
					mDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getText(R.string.loading), true);
					// Replaces the standard progress layout with the inflated animated view.
					mDialog.setContentView(v);
					mDialog.setCancelable(true);
					
					if (mDialog != null) {
						mDialog.setCanceledOnTouchOutside(false);
					}
					
				     mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
				     
				     isShowDialog = true;
				}
				
			}
		} catch (Exception e) {
		}
	}
	 
	 public void hideLoadingDialog() {
		 try {
			isShowDialog = false;
			// hide keeps the dialog object alive; the next showLoadingDialog dismisses it. If no
			// dialog was ever built, the null dereference is caught silently after the flag is
			// already reset.
			mDialog.hide();
			mFrameAnimation.stop();
			mFrameAnimation.selectDrawable(0);		
		} catch (Exception e) {
		}
			
	}
	 
	 public void checkAndCopy(String fromPath, String toPath, boolean isAssetFile) {

			// A null source or target path returns without copying anything.
			if (fromPath == null || toPath == null) {
				return;
			}

			// Asset paths are read through the activity's assets; other paths are copied on the
			// file system.
			if (isAssetFile) {
				FileManager.copyFromAssetsFile(getActivity(),
						fromPath, toPath);
			} else {
				FileManager.copyFile(fromPath, toPath, true);
			}
		}
	 
	 
	 protected void setBackgroundImage(View parentView, String imgPath) {

			// Decodes the file into a bitmap and wraps it as a drawable before setting it as the
			// background.
			parentView.setBackgroundDrawable(BitmapHelper.bitmapTodrawable(getActivity(), 
					BitmapHelper.bitmapFromFilePath(getActivity(), imgPath) ));

		}
	
	 protected void setNinePatchDrawable(View v, String fileName, boolean zoom) {
			NinePatchDrawable nd = BitmapHelper.ninePatchDrawableFromFilePath(getActivity(), fileName, zoom);
			// A null drawable leaves the view unchanged. Otherwise the view's padding is taken
			// from the nine-patch's padding rectangle, so content sits inside its stretchable
			// area.
			if ( nd != null ) {				
				Rect rect = new Rect();
				nd.getPadding(rect);
				v.setPadding(rect.left, rect.top, rect.right, rect.bottom);
				v.setBackgroundDrawable(nd);
			}
		}	 
		
		protected void setBackGroundNinePatchDrawable(View v, String n, String r, boolean zoom) {
			
			Drawable normal = BitmapHelper.ninePatchDrawableFromFilePath(getActivity(), n, zoom);
			Drawable pressed = BitmapHelper.ninePatchDrawableFromFilePath(getActivity(), r, zoom);
			
			// The pressed drawable fills both the second and third state slots of the selector.
			StateListDrawable sld = ResUtil.createDrawableSelector(normal, pressed, pressed);
			
			v.setBackgroundDrawable(sld);

		}
		
		public void setFramePosition(int position) {
			
		}
		
		public void setBrightness(float value) {
			
		}
 }
