/*
 * Drives a six-step theme editor: five edit screens, each a ThemeFragment shown in one frame, then
 * an upload screen. mCurrentPos (0–5) picks the step, the bottom title and description, and the
 * prev/next buttons. Next asks the current fragment to capture, then in that callback saves the
 * step's table and swaps in the next step's fragment; back swaps in the previous step without
 * saving, and back from step 0 deletes the working folders and finishes. Image picking chains
 * camera or gallery, then ProfileCropActivity, then hands the result to the fragment or the
 * sliding store panel, keeping paths and sizes in fields the saved-state bundle restores. The last
 * step builds an APK, uploads it with screenshots on a worker thread, and shows a result popup.
 */
package com.telredex.app.themebot;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telredex.app.ide.G;
import com.telredex.app.ide.MakeApk;
import com.telredex.app.themebot.data.EditImageDB;
import com.telredex.app.themebot.data.Pref;
import com.telredex.app.themebot.data.ThemeDB;
import com.telredex.app.themebot.edit.ChattingListEditFragment;
import com.telredex.app.themebot.edit.ChattingRoomEditFragment;
import com.telredex.app.themebot.edit.FriendListEditFragment;
import com.telredex.app.themebot.edit.PassCodeEditFragment;
import com.telredex.app.themebot.edit.SplashEditFragment;
import com.telredex.app.themebot.edit.ThemeUploadFragment;
import com.telredex.app.themebot.gallery.FrameControlView;
import com.telredex.app.themebot.gallery.PictureSelectActivity;
import com.telredex.app.themebot.parser.KakaoParser;
import com.telredex.app.themebot.popup.PopupHelper;
import com.telredex.app.themebot.popup.ThemeUploadProgressDlg;
import com.telredex.app.themebot.view.SlidingStoreView;
import com.telredex.app.util.Analytics;
import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.FileManager;
import com.telredex.app.util.FileUploader;
import com.telredex.app.util.RecycleUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Stack;

/**
 * Hosts the step fragments in R.id.main_fragment, and is also the listener for the menu-state
 * image and the prev/next buttons. Fragments reach back into it through its public methods
 * (openCamera, showSlidingMenu, showTutorial, getFrameInfo and others).
 */
public class ThemeEditActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Step indices, in the order next and back walk them; mCurrentPos always holds one of these,
     * and setBottomUI and the save-table switches rely on this exact 0..5 numbering.
     */
    public static final int TAB_EDIT_SPLASH = 0;
    public static final int TAB_EDIT_FRIENDS_LIST = 1;
    public static final int TAB_EDIT_CHATTING_LIST = 2;
    public static final int TAB_EDIT_CHATTINGROOM = 3;
    public static final int TAB_EDIT_PASSWORD = 4;
    public static final int TAB_THEME_UPLOAD = 5;
    
    /**
     * The fragment currently shown; both changeFragment overloads replace it, and most callbacks
     * (brightness, capture, apply item, image paths) are routed to it, so it is expected to be
     * non-null once onCreate has run.
     */
    private ThemeFragment mCurrentFragment;
    /**
     * Static counter appended to the class name so every added fragment gets a distinct tag, even
     * when the same step class is added again after going back.
     */
    private static int numberForUniqueTag = 0;

    /**
     * Current step index; it is restored from the saved-state bundle so a recreated activity
     * reopens the same step instead of the splash step.
     */
    private int mCurrentPos = 0;
    /**
     * Tags of fragments added since the last full reset, pushed by changeFragment and emptied
     * whenever the fragment back stack is popped completely.
     */
    private Stack<String> mFragTagStack = new Stack<String>();
    /**
     * Request codes used to route results in onActivityResult; each value must stay distinct,
     * since a shared value would send a result down the wrong branch.
     */
    private static int REQUEST_PICTURE_SELECT   = 101;
    private static int REQUEST_IMAGE_FROM_CAMERA= 102;
    private static int REQUEST_IMAGE_CROP		= 103;
    private static int REQUEST_OPEN_SHOP		= 104;    
	private static int REQUEST_ICON_FROM_CAMERA = 106;
	
	private static final int REQUEST_IMAGE_FROM_GALLERY = 108;	
    private static int REQUEST_IMAGE_CROP_FROM_SLIDE_STORE = 105;
    
    /**
     * Target size passed to the crop screen for a camera shot taken for a frame; set by openCamera
     * and saved across recreation, because the camera app can cause this activity to be recreated
     * before its result arrives.
     */
    private int mCameraEditWidth  = 0;
    private int mCameraEditHeight = 0;
    /**
     * Frame index chosen for the pending camera shot, or -1 when none; resetFramePos sets -1 on
     * every step change, and fragments read it through getFramePosition.
     */
    private int mFramePosition = -1;
    /**
     * File path the camera writes to and the crop screen reads from and writes to; it must be set
     * before getOutputUri is called, and it is saved in the bundle so the result handlers still
     * find it after recreation.
     */
    private String mCameraTempPath  = null;
    /**
     * Icon type passed on to the crop screen for icon edits; set from the sliding store's camera
     * callback, -1 until then.
     */
    private int mIconEditType = -1;
    
    /**
     * Whether the bottom menu is meant to be showing; flipped on each tap of the menu-state image
     * before showBottomMenu is called.
     */
    private boolean mShowBottomMenu = true;
    private ImageView mImagePopupMenuState;
    
    private Button mBtnPrev;
    private Button mBtnNext;
    private RelativeLayout.LayoutParams mEditLayoutParams;
    private RelativeLayout.LayoutParams mUploadLayoutParams;
    
    /**
     * Non-null only while the store panel is attached to the root layout; showSlidingMenu builds a
     * panel only when this is null, so every close path must reset it to null or the panel can
     * never open again.
     */
    private SlidingStoreView mSlidingStoreView = null;
    private View mCoverView;
    
    private AnimationDrawable mFrameAnimation;
    /**
     * Loading dialog with a frame animation; isShowDialog keeps showLoadingDialog from stacking a
     * second dialog until hideLoadingDialog resets the flag.
     */
    public ProgressDialog mDialog = null;
    private boolean isShowDialog = false;
    
    private ThemeDB mThemeDB = null;
    
    /**
     * Reference size the edit frame is scaled from, keeping the frame's aspect ratio whatever
     * width and height arrive in the intent.
     */
    private static int KAKAO_WIDTH   = 720;
    private static int KAKAO_HEIGHT  = 1230;
    
    /**
     * Full-screen tutorial overlay; mTutorialKey is the preference key that records it as seen
     * once it is tapped.
     */
    private View mTutorialView;
    private String mTutorialKey; 
    
    /**
     * Theme metadata read from the temp folder in onCreate and sent with the upload; mProjectName
     * is replaced by the name typed on the upload step.
     */
    private String mProjectName;
    private String mPackageName;
    private String mVersionCode;
    private String mVersionName;
    private String mProjectFolderName;
    /**
     * Progress popup for the build-and-upload run; created in themeUpload and recycled in
     * onDestroy.
     */
    private ThemeUploadProgressDlg mThemeUploadDlg;
    
    /**
     * Weak references to every fragment ever attached, so recycleFragments can remove them all
     * without keeping detached fragments alive.
     */
    private ArrayList<WeakReference<Fragment>> mFragments = new ArrayList<WeakReference<Fragment>>();
    
    /**
     * Setup order matters: open the project DB, size the edit frame, read theme metadata, wire the
     * views, then either restore the step from the bundle or clear the edit tables, and only then
     * add the fragment for mCurrentPos.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_edit);        
       
        // DB setup runs inside a catch-all, so a failure here is only logged and mThemeDB may be
        // left unopened.
        try{
            G.fnInit(this);
            G.fnSetCurrentActivity(this);
            
            Intent intent = getIntent();
            // The project's SQLite file sits at PROJECT_PATH/<projectFolder>/themebot.db.sqlite;
            // getFrameInfo reads frame positions from it.
            if(intent!=null){
                mProjectFolderName = intent.getStringExtra("projectFolder");
                mThemeDB = new ThemeDB(this);
                String dbPath = FileManager.PROJECT_PATH+"/"+mProjectFolderName+"/themebot.db.sqlite";
                mThemeDB.openDataBase(dbPath);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
        Intent i = getIntent();
        if(i!=null){
            int w = i.getIntExtra("width", 0);
            int h = i.getIntExtra("height", 0);
            String idx = i.getStringExtra("themeIdx");
            // When a theme index is passed, a fresh package name is written to the temp folder,
            // made from the index plus the current time in milliseconds so each build is distinct;
            // it is set before the package name is read back below.
            if(idx != null){
                Calendar calendar = Calendar.getInstance();
                String pkgName = "com.telredex.themebot.theme"+idx+calendar.getTimeInMillis();
                KakaoParser.setPackageName(FileManager.TEMP_PATH, pkgName);
            }
            
            // Fits the reference size into w x h with one scale factor, the smaller of the two
            // ratios. For 1080 x 1920: wRatio 1.5 and hRatio about 1.561, so 1.5 is used and the
            // frame becomes 1080 x 1845. With no usable size, both layout params stay null.
            if(w > 0 && h > 0){
                float wRatio = (float)w/(float)KAKAO_WIDTH;
                float hRatio = (float)h/(float)KAKAO_HEIGHT;
                
                float ww;
                float hh;
                if(wRatio > hRatio){
                    ww = hRatio*KAKAO_WIDTH;
                    hh = hRatio*KAKAO_HEIGHT;
                }
                else{
                    ww = wRatio*KAKAO_WIDTH;
                    hh = wRatio*KAKAO_HEIGHT;
                }
                
                // The scaled frame is centred in its parent; the -1 passed to addRule is
                // RelativeLayout.TRUE.
                mEditLayoutParams = new RelativeLayout.LayoutParams((int)ww, (int)hh);
                mEditLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                
                // Full-size params kept for later, so setFullSizeLayoutParams can stretch the
                // frame for the upload step.
                mUploadLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                findViewById(R.id.main_fragment).setLayoutParams(mEditLayoutParams);
            }
        }
        
        mImagePopupMenuState = (ImageView)findViewById(R.id.img_menu_state);
        mBtnPrev = (Button)findViewById(R.id.btn_prev);
        mBtnNext = (Button)findViewById(R.id.btn_next);
        
        findViewById(R.id.img_menu_state).setOnClickListener(this);
        mBtnPrev.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        
        // Metadata is read after the package name may have been rewritten above, so mPackageName
        // holds the newly made name.
        mPackageName = KakaoParser.getPackageName(FileManager.TEMP_PATH);
        mProjectName = KakaoParser.getAppName(FileManager.TEMP_PATH);
        mVersionCode = KakaoParser.getVersionCode(FileManager.TEMP_PATH);
        mVersionName = KakaoParser.getVersionName(FileManager.TEMP_PATH);
        
        mCoverView = findViewById(R.id.cover);      
        
        // A tap on the overlay stores its key as seen and hides it; onBackPressed reuses this by
        // calling performClick.
        mTutorialView = findViewById(R.id.tutorial);
        mTutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pref.save(ThemeEditActivity.this, mTutorialKey, true);                
                mTutorialView.setVisibility(View.GONE);          
            }
        });
        
        // A bundle means recreation: restore the pending camera target and the step. With no
        // bundle this is a fresh session, so all five edit tables are emptied first; each fragment
        // saves into them in onSaveInstanceState and on next.
        if (savedInstanceState != null) {
        	mCameraTempPath = savedInstanceState.getString("cameraPath");
        	mCameraEditWidth = savedInstanceState.getInt("cameraWidth");
        	mCameraEditHeight = savedInstanceState.getInt("cameraHeight");
            mCurrentPos = savedInstanceState.getInt("position");
            mFramePosition = savedInstanceState.getInt("framepos");
        }
        else{
            EditImageDB db = new EditImageDB(this);
            db.deleteAll("table_splash");
            db.deleteAll("table_chattinglist");
            db.deleteAll("table_chattingroom");
            db.deleteAll("table_friendlist");
            db.deleteAll("table_passcode");
            db.close();
        }
        
        // Adds the fragment matching the restored or initial step; on a fresh start mCurrentPos is
        // 0, so the splash editor is shown.
        if(mCurrentPos == TAB_EDIT_SPLASH){
            changeFragment(SplashEditFragment.class, null);
        } else if(TAB_EDIT_FRIENDS_LIST == mCurrentPos) {
		    changeFragment(FriendListEditFragment.class, null);
        }
        else if(TAB_EDIT_CHATTING_LIST == mCurrentPos) {
    		changeFragment(ChattingListEditFragment.class, null);
        }
        else if(TAB_EDIT_CHATTINGROOM == mCurrentPos) {
        	changeFragment(ChattingRoomEditFragment.class, null);
        } else if(TAB_EDIT_PASSWORD == mCurrentPos) {
            changeFragment(PassCodeEditFragment.class, null);
        } else if(TAB_THEME_UPLOAD == mCurrentPos) {
            changeFragment(ThemeUploadFragment.class, null);
        }
        
        // setBottomUI needs mCurrentPos final and the buttons found, and initImageFilter must run
        // before any fragment opens the filter panel.
        setBottomUI();
        initImageFilter();
    }
    
    /**
     * Writes the camera and step state read back in onCreate, then has the current fragment write
     * its edits to its step's table, so the recreated fragment can load them. The upload step has
     * no table and saves nothing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        
        bundle.putString("cameraPath", mCameraTempPath);
        bundle.putInt("cameraWidth", mCameraEditWidth);
        bundle.putInt("cameraHeight", mCameraEditHeight);
        bundle.putInt("position", mCurrentPos);
        bundle.putInt("framepos", mFramePosition);       
        
        if(mCurrentPos == TAB_EDIT_SPLASH){
            mCurrentFragment.saveData("table_splash");
        } else if(TAB_EDIT_FRIENDS_LIST == mCurrentPos) {
            mCurrentFragment.saveData("table_friendlist");
        }
        else if(TAB_EDIT_CHATTING_LIST == mCurrentPos) {
            mCurrentFragment.saveData("table_chattinglist");
        }
        else if(TAB_EDIT_CHATTINGROOM == mCurrentPos) {
            mCurrentFragment.saveData("table_chattingroom");
        } else if(TAB_EDIT_PASSWORD == mCurrentPos) {
            mCurrentFragment.saveData("table_passcode");
        }
    }
    
    /**
     * Shows the overlay with resId as background unless the preference under key is already true.
     * The loaded value is cast to Boolean, so Pref.load must return a Boolean for this key.
     */
    public void showTutorial(String key, int resId){
        mTutorialKey = key;
        boolean isShown = (Boolean)Pref.load(this, mTutorialKey);
        
        if(isShown == false){            
            mTutorialView.setBackgroundResource(resId);
            mTutorialView.setVisibility(View.VISIBLE);            
        }
        else{
            mTutorialView.setVisibility(View.GONE);
        }
    }
    
    /**
     * True while the overlay is up; onBackPressed uses it to dismiss the overlay instead of
     * leaving the step.
     */
    public boolean isShowTutorial(){        
        return mTutorialView.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Teardown runs inside a catch-all so a failure in any step still reaches super.onDestroy; the
     * store panel is detached if open, and the view tree is recycled through RecycleUtils.
     */
    @Override
    protected void onDestroy() {
        try{
            mThemeDB.close();
            if(mThemeUploadDlg!= null){
                mThemeUploadDlg.recycle();
            }
            
            if(mDialog != null){
                mDialog.dismiss();
                mFrameAnimation.stop();
                mFrameAnimation.selectDrawable(0);
            }
            
            if(mSlidingStoreView != null) {
                if(mSlidingStoreView.isOpen()) {
                    mCoverView.setVisibility(View.GONE);
                    mSlidingStoreView.hide();
                    ((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingStoreView);
                    mSlidingStoreView = null;
                }
                
                mSlidingStoreView = null;
            }
            
            RecycleUtils.recursiveRecycle(getWindow().getDecorView());
            System.gc();
        }
        catch(Exception e){}
        super.onDestroy();
    }
    
    /**
     * Brightness filter panel. The seek bar works in 10..90, and mBrightnessValue holds the mapped
     * value (progress - 50) * 5.1, which is handed to the current fragment when dragging stops.
     */
    private View mImageFilterView;
    private SeekBar mSeekBrightness;
    private float mBrightnessValue = 1.0f;
    
    /**
     * Wires the filter panel once from onCreate; setImageFilterMenuVisible shows it and the
     * complete button hides it together with the cover.
     */
    private void initImageFilter() {
        mImageFilterView = findViewById(R.id.layout_image_effect);
        // consumes clicks so they don't reach the views underneath
        mImageFilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        mSeekBrightness = (SeekBar) mImageFilterView.findViewById(R.id.seek_bright);
        mSeekBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The fragment gets only the last mapped value, once per drag, not on every
                // progress step.
                mCurrentFragment.setBrightness(mBrightnessValue);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress outside 10..90 is snapped back, which calls this listener again with
                // the clamped value. That limits brightness to -204..204: progress 10 maps to
                // (10-50)*5.1 = -204, and 90 to 204.
                if(progress < 10) mSeekBrightness.setProgress(10);
                else if(progress > 90) mSeekBrightness.setProgress(90);
                else mBrightnessValue = (progress - 50) * 5.1f;
            }
        });
        
        mImageFilterView.findViewById(R.id.btn_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageFilterView.setVisibility(View.GONE);
                mCoverView.setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * Reads the frame layout stored for tableName from the project DB; fragments call this to
     * place their editable frames.
     */
    public FrameControlView.FrameInfo[] getFrameInfo(String tableName){
        return mThemeDB.getImagePositionInfo(tableName);        
    }
    
	public String getProjectFolder() {
		return mProjectFolderName;
	}
	


	/**
	 * Adds a new instance of cls on top of the current fragment, which is hidden rather than
	 * removed, and records the transaction on the back stack. cls must be a ThemeFragment with a
	 * no-arg constructor; any failure is swallowed, leaving the previous fragment current.
	 */
	public void changeFragment(Class<?> cls, Bundle bundle){
        try{                   
            String tag = cls.getName() + (numberForUniqueTag++);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if(mCurrentFragment!=null) {
                ft.hide(mCurrentFragment);
            }
            mCurrentFragment = (ThemeFragment) cls.newInstance();            
            mCurrentFragment.setArguments(bundle);
            FrameLayout fl = (FrameLayout)findViewById(R.id.main_fragment);
            fl.getWidth();
            fl.getHeight();
            ft.add(R.id.main_fragment, mCurrentFragment, tag);       
            ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
            ft.addToBackStack(null);
            ft.commit(); 
            
            if(mFragTagStack == null){
                mFragTagStack = new Stack<String>();
            }
            mFragTagStack.push(tag);
        }catch(Exception e){}        
    }
    
    
    /**
     * Tracks every attached fragment, including those the system restores, so recycleFragments can
     * remove them later.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.d("tag", "onAttachFragment");
        mFragments.add(new WeakReference<Fragment>(fragment));
    }
    
    /**
     * Removes every tracked fragment that is still alive in a single transaction; cleared
     * references are skipped.
     */
    private void recycleFragments() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (WeakReference<Fragment> ref : mFragments) {
            Fragment fragment = ref.get();
            if (fragment == null) continue;
            ft.remove(fragment);
        }
        ft.commit();
    }

    /**
     * Replaces the whole screen with a new step: it clears the frame position, removes all tracked
     * fragments, and with removeAllStack pops the back stack and forgets the current fragment, so
     * nothing is hidden and only the new fragment stays. Next and back always call it with true.
     */
    public void changeFragment(Class<?> cls, Bundle bundle, boolean removeAllStack) {
        try {
            resetFramePos();

            String tag = cls.getName() + (numberForUniqueTag++);
            FragmentManager manger = getSupportFragmentManager();
            
            // The removal is committed in its own transaction before the new one starts, so the
            // new fragment is added after the old ones are scheduled for removal.
            recycleFragments();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            
            if(removeAllStack) {
                manger.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mCurrentFragment = null;
                if(mFragTagStack!=null){
                    mFragTagStack.removeAllElements();
                }
            }
            
            // Only reached with a current fragment when removeAllStack is false; the fragment is
            // hidden as in the two-argument overload.
            if(mCurrentFragment!=null) {
                ft.hide(mCurrentFragment);
            }

            mCurrentFragment = (ThemeFragment) cls.newInstance();
            mCurrentFragment.setArguments(bundle);
            ft.add(R.id.main_fragment, mCurrentFragment, tag);       
            ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
            ft.addToBackStack(null);
            ft.commit(); 
            
            if(mFragTagStack == null) {
                mFragTagStack = new Stack<String>();
            }
            
            mFragTagStack.push(tag);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Pops the whole fragment back stack; executePendingTransactions in finally makes the pop take
     * effect now, and the tag stack is cleared even if the pop throws.
     */
    public void removeAllStack(){
        try {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);            
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            getSupportFragmentManager().executePendingTransactions(); 
            if(mFragTagStack!=null){
                mFragTagStack.removeAllElements();
            }     
        }
        
    }
    
    /**
     * Hides the soft keyboard for whatever view has focus; with no focused view the call throws
     * and the catch ignores it.
     */
    public void hideKeyboard(){
        try{
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);        
        }
        catch(Exception e){}
    }
    
    /**
     * Back closes the top layer first: filter panel, then tutorial, then an open store panel. Only
     * when none is showing does it step back, and at step 0 it leaves the editor.
     */
    @Override
    public void onBackPressed() {
        if(mImageFilterView != null && mImageFilterView.getVisibility() == View.VISIBLE) {
            mImageFilterView.setVisibility(View.GONE);
        }
        else if(isShowTutorial()){
            mTutorialView.performClick();
        }
        else 
        {
            hideKeyboard();
            // A panel that is not open is still dropped here, so the next showSlidingMenu builds a
            // new one.
            if(mSlidingStoreView != null) {
                if(mSlidingStoreView.isOpen()) {
                    mCoverView.setVisibility(View.GONE);
                    mSlidingStoreView.hide();
                    ((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingStoreView);
                    
                    mSlidingStoreView = null;
                    return;
                }

                mSlidingStoreView = null;
            }
            
            // backAndSaveFragment returns false only at step 0; leaving then deletes the edit and
            // theme folders and finishes without any prompt.
            if(!backAndSaveFragment()){
                showSaveThemeDialog();
            }
        }
    }
    
    private void showSaveThemeDialog(){
        FileManager.removeEditFolder();
        FileManager.removeThemePath(mProjectFolderName);
        finish();
    }
    
    /**
     * Goes back one step by replacing the screen with the previous step's editor and decrementing
     * mCurrentPos; returns false, and does nothing, at the splash step. The current step's edits
     * are not saved here, only on next or recreation.
     */
    private boolean backAndSaveFragment(){
        boolean bResult = true;
        if(mCurrentPos == TAB_EDIT_SPLASH) {
            bResult = false;
        }
        else
        {
        	// For example, at step 3 (chatting room) this shows the chatting-list editor and
        	// mCurrentPos becomes 2.
        	if(TAB_EDIT_FRIENDS_LIST == mCurrentPos)        		
        		changeFragment(SplashEditFragment.class, null, true);			
		    else if(TAB_EDIT_CHATTING_LIST == mCurrentPos)
	        		changeFragment(FriendListEditFragment.class, null, true);			
        	else if(TAB_EDIT_CHATTINGROOM == mCurrentPos)
            		changeFragment(ChattingListEditFragment.class, null, true);			
        	else if(TAB_EDIT_PASSWORD == mCurrentPos)
        	        changeFragment(ChattingRoomEditFragment.class, null, true);         
        	else if(TAB_THEME_UPLOAD == mCurrentPos)
                changeFragment(PassCodeEditFragment.class, null, true);
        	
        	mCurrentPos--;
        	setBottomUI();
        }        
        return bResult;
    }
    
	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		// Toggles the bottom menu between slid up and slid down; the flag is flipped first, so it
		// names the state being moved to.
		case R.id.img_menu_state:
		    mShowBottomMenu = !mShowBottomMenu;
            if(mShowBottomMenu){
                showBottomMenu(true);                
            }
            else{
                showBottomMenu(false);
            }
            break;
		// Prev is ignored at step 0, so it can never trigger the leave-and-delete path of
		// onBackPressed.
		case R.id.btn_prev:
			if(mCurrentPos != 0) {
			    onBackPressed();
			}
			break;
		case R.id.btn_next:
		    editNextStep();
			break;
		}
	}
	
	/**
	 * Swaps in the match-parent params saved in onCreate, for the upload step; those params are
	 * null if onCreate got no positive width and height.
	 */
	public void setFullSizeLayoutParams(){
	    findViewById(R.id.main_fragment).setLayoutParams(mUploadLayoutParams);
	}
	
	/**
	 * On the upload step, starts the build and upload. On earlier steps, shows the loading dialog
	 * and lets the fragment capture its screen first; the step change happens only in the capture
	 * callback.
	 */
	private void editNextStep(){
	    if(TAB_THEME_UPLOAD == mCurrentPos){
            try{
                String appTitle = ((ThemeUploadFragment)mCurrentFragment).getEditProjectName();            
                String visible = ((ThemeUploadFragment)mCurrentFragment).getVisible();
                themeUpload(appTitle, visible);
            }
            catch(Exception e){}            
        }
	    else{
            // Shown here and not hidden in this class's next flow; hideLoadingDialog must be
            // called from elsewhere to close it.
            showLoadingDialog();

            // The fragment sends a message to this handler when its capture is done; the handler
            // then saves the step's table, moves to the next step and increments mCurrentPos.
            mCurrentFragment.setCapture(new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // mCurrentFragment is still the old step's fragment here, so saveData must run
                    // before changeFragment replaces it.
                    if(mCurrentPos == TAB_EDIT_SPLASH){
                        mCurrentFragment.saveData("table_splash");
                        changeFragment(FriendListEditFragment.class, null, true);
                    } else if(TAB_EDIT_FRIENDS_LIST == mCurrentPos) {
                        mCurrentFragment.saveData("table_friendlist");
                        changeFragment(ChattingListEditFragment.class, null, true);
                    }
                    else if(TAB_EDIT_CHATTING_LIST == mCurrentPos) {
                        mCurrentFragment.saveData("table_chattinglist");
                        changeFragment(ChattingRoomEditFragment.class, null, true);
                    }
                    else if(TAB_EDIT_CHATTINGROOM == mCurrentPos) {
                        mCurrentFragment.saveData("table_chattingroom");
                        changeFragment(PassCodeEditFragment.class, null, true);
                    }
                    else if(TAB_EDIT_PASSWORD == mCurrentPos) {
                        mCurrentFragment.saveData("table_passcode");
                        changeFragment(ThemeUploadFragment.class, null, true);
                    }
                    
                    // Increments after the swap, e.g. step 4 (passcode) saves table_passcode,
                    // shows the upload fragment and becomes 5.
                    mCurrentPos++;
                    setBottomUI();
                    return false;
                }
            }));
        }
	}
	
	/**
	 * Resets prev to visible and enabled and next to its normal label, then applies the title and
	 * description for mCurrentPos; step 0 hides prev, and step 5 relabels next as register.
	 */
	private void setBottomUI(){
        mBtnPrev.setEnabled(true);
        mBtnPrev.setVisibility(View.VISIBLE);
        mBtnNext.setText(R.string.next);
        
        if(mCurrentPos == 0){
            mBtnPrev.setEnabled(false);
            mBtnPrev.setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.txt_stage_title)).setText(R.string.title_for_stage1);
            ((TextView)findViewById(R.id.txt_stage_desc)).setText(R.string.desc_for_state1);
        }
        else if(1 == mCurrentPos){
            ((TextView)findViewById(R.id.txt_stage_title)).setText(R.string.title_for_stage2);
            ((TextView)findViewById(R.id.txt_stage_desc)).setText(R.string.desc_for_state2);
        }
        else if(2 == mCurrentPos){
            ((TextView)findViewById(R.id.txt_stage_title)).setText(R.string.title_for_stage3);
            ((TextView)findViewById(R.id.txt_stage_desc)).setText(R.string.desc_for_state3);
        }
        else if(3 == mCurrentPos){
            ((TextView)findViewById(R.id.txt_stage_title)).setText(R.string.title_for_stage4);
            ((TextView)findViewById(R.id.txt_stage_desc)).setText(R.string.desc_for_state4);
        }
        else if(4 == mCurrentPos){
            ((TextView)findViewById(R.id.txt_stage_title)).setText(R.string.title_for_stage5);
            ((TextView)findViewById(R.id.txt_stage_desc)).setText(R.string.desc_for_state5);
        }
        else if(5 == mCurrentPos){
            ((TextView)findViewById(R.id.txt_stage_title)).setText(R.string.title_for_stage6);
            ((TextView)findViewById(R.id.txt_stage_desc)).setText(R.string.desc_for_state6);
            mBtnNext.setText(R.string.regist);
        }
	}
	
	public String getProjectName() {
        return mProjectName;
    }
	
	public String getThemePackageName() {
        return mPackageName;
    }
	
	/**
	 * Opens or closes the filter panel. On open, the seek bar is set from brightness with the
	 * inverse of the listener's mapping: (255 + b) / 5.1 equals b / 5.1 + 50, so b = 0 gives
	 * progress 50 and b = 204 gives 90.
	 */
	public void setImageFilterMenuVisible(boolean bShow, float brightness) {
	    if(bShow) {
	        mCoverView.setVisibility(View.GONE);
	        mImageFilterView.setVisibility(View.VISIBLE);
            mSeekBrightness.setProgress((int)((255 + brightness) / 5.1f));
	    }
	    else {
            mCoverView.setVisibility(View.GONE);
            mImageFilterView.setVisibility(View.GONE);
	    }
	}

	/**
	 * Slides the bottom menu 100dp down to hide it or up to show it. fillAfter keeps the end
	 * position during the 400 ms run; at the end the animation is cleared and bottomMargin set to
	 * match, so the menu stays put.
	 */
	public void showBottomMenu(final boolean bShow){
        int fromY;
        int toY;
        // Showing animates from the hidden spot back up by 100dp; hiding moves it down by 100dp
        // from where it is.
        if(bShow){
            mImagePopupMenuState.setImageResource(R.drawable.popup_hide);
            fromY = 0;
            toY   = -PxFromDp(100);                        
        }
        else{            
            mImagePopupMenuState.setImageResource(R.drawable.popup_open);            
            fromY = 0;
            toY   = PxFromDp(100);
        }
        
        TranslateAnimation anim = new TranslateAnimation(0, 0, fromY, toY);
        anim.setDuration(400);
        anim.setFillAfter(true);
        
        final int toYY = toY;
        findViewById(R.id.layout_bottom_menu).setAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}           
            @Override
            public void onAnimationRepeat(Animation animation) {}            
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding leaves bottomMargin at -toY, i.e. minus 100dp in pixels (-200 at density
                // 2), which pushes the menu below the edge; showing restores 0.
                findViewById(R.id.layout_bottom_menu).clearAnimation();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)findViewById(R.id.layout_bottom_menu).getLayoutParams();
                
                if(!bShow){
                    lp.bottomMargin = -toYY;
                    findViewById(R.id.layout_bottom_menu).setLayoutParams(lp);
                }
                else{
                    lp.bottomMargin = 0;
                    findViewById(R.id.layout_bottom_menu).setLayoutParams(lp);
                }
            }
        });
    }
    /**
     * Converts dp to pixels with the display density, truncating: 100dp at density 2.625 gives
     * 262.
     */
    public int PxFromDp(float dp) {        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int)((dp*metrics.density));
    }
	
	/**
	 * Forwards build or upload progress to the popup; calls made before themeUpload creates it are
	 * dropped.
	 */
	public void setCurrentMakeProgress(int progress){
	    if(mThemeUploadDlg != null){
	        mThemeUploadDlg.setCurrentProgress(progress);
	    }
	}
	
	/**
	 * Validates the typed project name, writes it as app name and title in the temp folder, then
	 * builds the APK; on success the upload starts on the UI thread, on failure the popup closes
	 * and the build jar is removed.
	 */
	private void themeUpload(final String appTitle, final String visible){
	    mThemeUploadDlg = new ThemeUploadProgressDlg();
	    mThemeUploadDlg.showPopup(this);
	    mThemeUploadDlg.setCurrentProgress(0);
	    
	    // The screen is kept on for the whole build and upload; every ending path (short name,
	    // failed build, finish popup, onStop) clears the flag.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    String projectName = ((ThemeUploadFragment)mCurrentFragment).getEditProjectName();
	    
	    // Names shorter than two characters stop the run before anything is written or built.
	    if(projectName.length() < 2){
	        Toast.makeText(this, R.string.input_projectname, Toast.LENGTH_SHORT).show();            
	        mThemeUploadDlg.hide();
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }
	    else{
	        mProjectName = projectName;
	        KakaoParser.setAppName(FileManager.TEMP_PATH, mProjectName);
	    	KakaoParser.setAppTitle(FileManager.TEMP_PATH, mProjectName);
	        MakeApk mkApk = new MakeApk();
	        mkApk.makeApkFile(FileManager.TEMP_PATH, mPackageName);
	        
	        // The listener can be called from a build thread, so the result is handled inside
	        // runOnUiThread before any UI is touched.
	        mkApk.setOnMakeApkListener(new MakeApk.OnMakeApkFileListener() {
	            @Override
	            public void onFinished(final boolean bSucess) {
	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        if(bSucess){
	                            ThemeEditActivity.this.uploadFileFromServer(appTitle, visible);
	                            
	                        }
	                        else{
	                            Toast.makeText(ThemeEditActivity.this, R.string.faild_make_apk_file, Toast.LENGTH_SHORT).show();
	                            if(mThemeUploadDlg!= null){
	                                mThemeUploadDlg.hide();
	                            }
	                            FileManager.removeAndroidJar();
	                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	                        }
	                    }
	                });
	            }
	        });
	    }
	}
	
	/**
	 * Shows the uploaded theme's name, index and code; closing the popup hides the progress popup
	 * and removes the working folders before finishing the activity.
	 */
	private void showUploadFinishDlg(final String themeName, final String themeIdx,final String themeCode){
	    PopupHelper.showThemeUploadPopup(this, themeName, themeIdx, themeCode, new PopupHelper.OnClickListener() {
            @Override
            public void OnClicked(int num) {
                if(mThemeUploadDlg!= null){
                    mThemeUploadDlg.hide();
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                showSaveThemeDialog();
            }
        });
	}
	
    /**
     * Sets progress to 80 and posts the signed APK, five screenshots and theme fields as one
     * upload from a new thread. A reply whose first comma-separated field is "-1", or no reply,
     * shows an error; otherwise field 0 is the theme code and field 1 the index.
     */
    private void uploadFileFromServer(String appTitle, String visible) {
        setCurrentMakeProgress(80);
        final String appTitleTemp = appTitle;
        final String visibleTemp = visible;
        new Thread(new Runnable() {
            public void run() {
                FileUploader uploader = new FileUploader();
                
                HashMap<String, String> fileMap = new HashMap<String, String>(); 
                HashMap<String, String> fieldMap = new HashMap<String, String>();
                
                // The files are read from UPLOAD_PATH as signed.apk and screenshot1.jpg to
                // screenshot5.jpg, under the part names apk and image1 to image5.
                String signedApk = FileManager.UPLOAD_PATH+"/"+"signed.apk";
                fileMap.put("apk", signedApk);
                
                for(int i=1; i<6; i++){
                    String screenshop = FileManager.UPLOAD_PATH+"/"+"screenshot"+i+".jpg";
                    fileMap.put("image"+i, screenshop);
                }
                
                // The user index is stored as an Integer preference under login_idx and sent as
                // text.
                String idx = String.valueOf((Integer)Pref.load(ThemeEditActivity.this, "login_idx"));
                String title = appTitleTemp;
                // The title is URL-encoded as UTF-8 before sending. If encoding throws, the popup
                // is hidden and a toast shown, but the upload still goes on with the raw title.
                try {
                    title = URLEncoder.encode(appTitleTemp, "utf-8");  
                } catch (Exception e) {
                    ThemeEditActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if(mThemeUploadDlg!= null){
                                mThemeUploadDlg.hide();
                            }
                            Toast.makeText(ThemeEditActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                
                
                fieldMap.put("title", title);
                fieldMap.put("user_idx", idx);
                fieldMap.put("pkgName", mPackageName);
                fieldMap.put("vcode", mVersionCode);
                fieldMap.put("vname", mVersionName);
                fieldMap.put("visible", visibleTemp);
                
                String result = uploader.HttpFileUpload("http://theme-upload.example:702/maker/upload",fileMap,fieldMap);               
                if(result != null ){
                    // For a reply "123,45" this passes index "45" and code "123" to
                    // showUploadFinishDlg; a success reply with only one field would make res[1]
                    // throw on the UI thread.
                    final String[] res = result.split(",");
                    if("-1".equals(res[0])){
                        ThemeEditActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ThemeEditActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                                if(mThemeUploadDlg!= null){
                                    mThemeUploadDlg.hide();
                                }
                            }
                        });
                    }
                    else{
                        ThemeEditActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                showUploadFinishDlg(appTitleTemp, res[1], res[0]);
                            }
                        });
                    }
                }
                else{
                    ThemeEditActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ThemeEditActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                            if(mThemeUploadDlg!= null){
                                mThemeUploadDlg.hide();
                            }
                        }
                    });
                }
            }

        }).start();
    }
	  
	
	/**
	 * Opens the bottom store panel at 90% of screen height, over a cover view, only when none is
	 * attached; viewId is handed back to the fragment when an item is applied. Every closing
	 * callback detaches the panel, hides the cover and clears mSlidingStoreView.
	 */
	public void showSlidingMenu(int type, final int viewId) {
	    if(mSlidingStoreView == null) {
	        DisplayMetrics dm = getResources().getDisplayMetrics();
	        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(dm.heightPixels * 0.90));
	        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        
	        mSlidingStoreView = new SlidingStoreView(this);
	        mSlidingStoreView.setOnClickListener(new SlidingStoreView.OnClickListener() {                
                @Override
                public void onClose() {
                    ((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingStoreView);
                    mCoverView.setVisibility(View.GONE);
                    mSlidingStoreView = null;
                }
                
                @Override
                public void onApplyOnly(String unSelected, String selected, boolean isUnselectBaseIcon, boolean isSelectBaseIcon) {
                    Analytics.send(ThemeEditActivity.this, "btn_apply_icon_only", "");
                    ((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingStoreView);
                    mCurrentFragment.applyItem(unSelected, selected, isUnselectBaseIcon, isSelectBaseIcon, viewId);
                    mCoverView.setVisibility(View.GONE);
                    mSlidingStoreView = null;
                }
                
                @Override
                public void onApplyAll(String[] unSelectedPaths, String[] selectedPaths, boolean isBaseIcon) {
                    Analytics.send(ThemeEditActivity.this, "btn_apply_icon_all", "");
                    ((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingStoreView);
                    mCurrentFragment.applyItemAll(unSelectedPaths, selectedPaths, isBaseIcon, viewId);
                    mCoverView.setVisibility(View.GONE);
                    mSlidingStoreView = null;
                }

				@Override
				public void onBubbleItemClicked(String categoryName, String categorySubName, boolean isBaseIcon) {
					((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingStoreView);
					mCurrentFragment.applyBubbleItem(categoryName, categorySubName, isBaseIcon);
					mCoverView.setVisibility(View.GONE);
					mSlidingStoreView = null;
				}
                
                @Override
                public void onOpenIconShop(int type) {
                	Analytics.send(ThemeEditActivity.this, "btn_move_theme_store_clicked", "");
                    ((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingStoreView);
                    Intent i = new Intent(getApplicationContext(), ThemeStoreActivity.class);
                    i.putExtra("type", type);
                    startActivityForResult(i, REQUEST_OPEN_SHOP);
                    mCoverView.setVisibility(View.GONE);
                    mSlidingStoreView = null;
                }
                
                // Keeps the panel attached and records the icon type, then asks camera or gallery
                // for a new icon written as a timestamp-named PNG in the project folder.
                @Override
                public void onCamera(final int type) {               
                    mCoverView.setVisibility(View.GONE);
                    mIconEditType = type;
                    
                    Calendar c = Calendar.getInstance();
                    final String filePath = FileManager.PROJECT_PATH+"/"+mProjectFolderName+"/"+String.valueOf(c.getTimeInMillis())+".png";
                    
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	Analytics.send(ThemeEditActivity.this, "make_direct_icon", "");
                            openCameraOrGallerySelectPopup(filePath);
                        }
                    });
                }
                
                // Deletes the chosen folder only if the popup returns DELETE, then refreshes the
                // panel's categories in place; the panel stays open.
                @Override
                public void onItemDelete(final String folderName) {
                    PopupHelper.showDeleteIconPopup(ThemeEditActivity.this, folderName, new PopupHelper.OnClickListener() {
                        @Override
                        public void OnClicked(int num) {
                            if(PopupHelper.DELETE == num){
                                FileManager.removeFilePath(folderName);
                                mSlidingStoreView.refreshCategory();
                            }
                        }
                    });
                }
            });
            
	        ((RelativeLayout)findViewById(R.id.root)).addView(mSlidingStoreView, lp);                 
	        // Size, type and show are applied after the panel is added to the root layout.
	        mSlidingStoreView.setHeight((int)(dm.heightPixels * 0.90));
	        mSlidingStoreView.setStoreType(type);            
	        mSlidingStoreView.show();
            mCoverView.setVisibility(View.VISIBLE);
	    }
	}
	
    /**
     * Maps the popup's buttons: UNSELECTED opens the camera and SELECTED the gallery, both for the
     * icon at path; any other result does nothing.
     */
    private void openCameraOrGallerySelectPopup(final String path) {
        PopupHelper.showImageSelectPopup(this, R.string.title_for_make_icon, R.string.camera, R.string.text_for_gallery, new PopupHelper.OnClickListener() {
            @Override
            public void OnClicked(int num) {
                if(num == PopupHelper.UNSELECTED){
                    openIconEditCamera(path);
                }
                else if(num == PopupHelper.SELECTED){
                    openIconEditFromGallery(path);
                }
            }
        });
    }
	
	/**
	 * Starts the multi-picture picker with a limit of count; the chosen paths come back through
	 * onActivityResult to the current fragment.
	 */
	public void openPictureSelectActivity(int count) {
		Intent i = new Intent(getApplicationContext(), PictureSelectActivity.class);
		i.putExtra("max_count", count);
		startActivityForResult(i, REQUEST_PICTURE_SELECT);
	}
	
	/**
	 * Records the frame's crop size and index and a target path under the project folder, then
	 * starts the camera writing to that file. The result goes to mCameraEditHandler, which opens
	 * the crop screen with these values.
	 */
	public void openCamera(String savePath, int width, int height, int idx){
		mCameraEditWidth = width;
        mCameraEditHeight = height;
        mFramePosition = idx;
        mCameraTempPath = FileManager.PROJECT_PATH+"/"+mProjectFolderName+"/"+savePath;
        
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);      
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputUri());
        startActivityForResult(intent, REQUEST_IMAGE_FROM_CAMERA);
	}
	
	/**
	 * Starts the camera writing straight to path; the result opens the crop screen for an icon
	 * with mIconEditType.
	 */
	public void openIconEditCamera(String path) {
	    mCameraTempPath = path;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputUri());
        startActivityForResult(intent, REQUEST_ICON_FROM_CAMERA);
    }
	
    /**
     * Builds a file URI from mCameraTempPath, so callers set that field first.
     */
    private Uri getOutputUri() {
        File file = new File(mCameraTempPath);
        return Uri.fromFile(file);
    }
    
    /**
     * Opens the gallery picker; path is kept as the crop output target, while the picked image
     * becomes the crop input.
     */
    public void openIconEditFromGallery(String path) {
        mCameraTempPath = path;
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, REQUEST_IMAGE_FROM_GALLERY);
    }
	
    
    /**
     * Routes each result to its handler: frame camera shot to crop, crop to the fragment, picture
     * picker to the fragment, icon camera or gallery to crop, and icon crop to the store panel.
     * Results for REQUEST_OPEN_SHOP are ignored, and cancelled results do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(REQUEST_PICTURE_SELECT == requestCode) {
            if(resultCode == RESULT_OK && data != null) {
                String[] res = data.getStringArrayExtra("image_path");
                mCurrentFragment.setSelectImagesPath(res);
            }
        }
        else if(REQUEST_IMAGE_FROM_CAMERA == requestCode) {
            // Goes through the handler instead of starting the crop here; the crop uses the width,
            // height and path restored from the bundle if the activity was recreated.
            if(resultCode == RESULT_OK) {
                mCameraEditHandler.sendEmptyMessage(0);
            }

        }
        else if(REQUEST_IMAGE_CROP == requestCode) {
            // The cropped file was written back to mCameraTempPath; its encoded path goes to the
            // fragment as a one-element array through mImageResizePath.
            if(resultCode == RESULT_OK) {
            	String path = FileManager.getEncodeUrl(mCameraTempPath);
            	String[] res = {path};
                
                Message msg = new Message();
                msg.obj = res;
                mImageResizePath.sendMessage(msg);
            }
        }
        else if(REQUEST_OPEN_SHOP != requestCode) {
            // Icon flow: the camera shot is cropped next, and the cropped icon is passed to the
            // store panel only if it is still attached.
            if(REQUEST_ICON_FROM_CAMERA == requestCode) {
                if(resultCode == RESULT_OK) {
                    mIconImageHandler.sendEmptyMessage(0);
                }
            }
            else if(REQUEST_IMAGE_CROP_FROM_SLIDE_STORE == requestCode) {
                if(resultCode == RESULT_OK && mSlidingStoreView != null) {
                    mSlidingStoreView.setImagePath(FileManager.getEncodeUrl(mCameraTempPath));
                }
            }
            else if (REQUEST_IMAGE_FROM_GALLERY == requestCode) {
                if (resultCode == RESULT_OK) {
                    Message msg = new Message();
                    // The gallery returns a content URI; it is resolved to a file path used as the
                    // crop input, while the output stays mCameraTempPath.
                    String picturePath = BitmapHelper.getImageRealPathFromURI(this, data.getData());
                    msg.obj = picturePath;

                    mEditImageFromGalleryHandler.sendMessage(msg);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the crop screen for a frame shot, reading and writing the same file at the frame's
     * size, with icon type -1. Each handler here is built when the activity is created on the main
     * thread, so runOnUiThread starts the crop at once.
     */
    private Handler mCameraEditHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final Intent i = new Intent(getApplicationContext(), ProfileCropActivity.class);
            i.putExtra("width", mCameraEditWidth);
            i.putExtra("height",mCameraEditHeight);
            i.putExtra("path",  mCameraTempPath);
            i.putExtra("picturePath", mCameraTempPath);
            i.putExtra("iconType", -1);
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {            
                    startActivityForResult(i, REQUEST_IMAGE_CROP);                    
                }
            });               
            return false;
        }
    });
    
    /**
     * Crops a gallery image into mCameraTempPath at a 1 by 1 size for the icon type chosen in the
     * store panel; the result goes to the panel.
     */
    private Handler mEditImageFromGalleryHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			final Intent i = new Intent(getApplicationContext(), ProfileCropActivity.class);
            i.putExtra("width", 1);
            i.putExtra("height",1);
            i.putExtra("path",  mCameraTempPath);
            String filePath = (String) msg.obj;
            i.putExtra("picturePath", filePath);
            i.putExtra("iconType", mIconEditType);
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {            
                    startActivityForResult(i, REQUEST_IMAGE_CROP_FROM_SLIDE_STORE);                    
                }
            });      
			return false;
		}
	});
    
    /**
     * Crops the icon camera shot in place, at the same 1 by 1 size and icon type, with the result
     * going to the store panel.
     */
    private Handler mIconImageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final Intent i = new Intent(getApplicationContext(), ProfileCropActivity.class);
            i.putExtra("width", 1);
            i.putExtra("height",1);
            i.putExtra("path",  mCameraTempPath);
            i.putExtra("picturePath", mCameraTempPath);
            i.putExtra("iconType", mIconEditType);
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {            
                    startActivityForResult(i, REQUEST_IMAGE_CROP_FROM_SLIDE_STORE);                    
                }
            });            
            return false;
        }
    });
    
    /**
     * Hands the cropped image paths to the current fragment on the main thread.
     */
    private Handler mImageResizePath = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String[] res = (String[]) msg.obj;
            mCurrentFragment.setSelectImagesPath(res);
            return false;
        }
    });
    
    
	/**
	 * Builds and shows a dialog holding the animated loading layout; a dialog that already exists
	 * is dismissed first. It is cancelable by back but not by touching outside, and its cancel
	 * listener does nothing, so isShowDialog stays true until hideLoadingDialog runs.
	 */
	public void showLoadingDialog() {
		try {
			if (!isShowDialog) {
				if(mDialog!=null) {
					mDialog.dismiss();
					mFrameAnimation.stop();
					mFrameAnimation.selectDrawable(0);
				}
			
				View v = LayoutInflater.from(this).inflate(R.layout.loading, null);
				ImageView imgView = (ImageView) v.findViewById(R.id.img_loading);
				imgView.setBackgroundResource(R.drawable.loading_anim);
				mFrameAnimation = (AnimationDrawable) imgView.getBackground();
				mFrameAnimation.start();
				
				mDialog = ProgressDialog.show(this, "", getResources().getText(R.string.loading), true);
				mDialog.setIndeterminate(true);
				mDialog.setContentView(v);
				mDialog.setCancelable(true);
				
                if(mDialog != null) {
                    mDialog.setCanceledOnTouchOutside(false);
                }
                
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});

				isShowDialog = true;
				mDialog.show();
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Clears the flag first, so a later show works even if stopping the animation or dismissing
	 * throws before a dialog was ever made.
	 */
	public void hideLoadingDialog() {
		try {
			isShowDialog = false;
			mFrameAnimation.stop();
			mFrameAnimation.selectDrawable(0);
			mDialog.dismiss();
		}
		catch(Exception e) {
		}		
	}
	
	/**
	 * Clears keep-screen-on whenever the activity leaves the screen, even in the middle of a build
	 * or upload.
	 */
	@Override
	protected void onStop() {
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    super.onStop();
	}
	
	/**
	 * Called on every full step change so a frame index from the last step is never used by the
	 * next one.
	 */
	private void resetFramePos(){
	    mFramePosition = -1;
	}
	
	/**
	 * Index set by the last openCamera call, or -1 after a step change.
	 */
	public int getFramePosition(){
	    return mFramePosition;
	}
}
