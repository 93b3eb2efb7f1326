/*
 * Runs the theme list screen: it gates start-up behind a permission dialog and a privacy/service
 * agreement dialog, then checks that the PTS companion app is installed and new enough and that a
 * login account is stored. Once past these gates, starApps wires the bottom share/download bar and
 * the title bar, and starts background threads that fetch the user's uploaded themes and the
 * latest version string. Network work runs on plain threads or an AsyncTask and hands results back
 * through runOnUiThread. A single loading dialog guarded by isShowDialog covers each fetch.
 * Selection state set from grid clicks feeds the share, download and edit actions.
 */
package com.telredex.app.themebot;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.telredex.app.agreement.AgreementBrowserActivity;
import com.telredex.app.agreement.AgreementPref;
import com.telredex.app.pts.network.PTSSession;
import com.telredex.app.pts.network.ServerList;
import com.telredex.app.themebot.adapter.ProjectListAdapter;
import com.telredex.app.themebot.data.Pref;
import com.telredex.app.themebot.popup.PopupHelper;
import com.telredex.app.themebot.view.TopTitle;
import com.telredex.app.util.Analytics;
import com.telredex.app.util.BrowserUtil;
import com.telredex.app.util.FileManager;
import com.telredex.packet.pts.Packet;
import com.telredex.packet.pts.SnsRequest;
import com.telredex.packet.pts.SnsResponse;
import com.telredex.packet.pts.ThemeItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * All UI work happens on the main thread; worker threads only call server helpers and post back
 * with runOnUiThread.
 */
public class MainActivity extends Activity {

    /**
     * Marker string that the download task returns on success and onPostExecute compares against;
     * any other result, including null, means failure.
     */
    public String RESULT_SUCESS = "sucess";

    /**
     * Holds the most recent jar download task after it has been started; it is assigned only after
     * execute has been called.
     */
    public static AsyncTask<?, ?, ?> mTask;

    private GridView mGridView;
    private ProjectListAdapter mProjectListAdapter;
    private LinearLayout mLayoutBottomEdit;

    /**
     * Project folder name from the template picker, forwarded to ThemeEditActivity as
     * projectFolder.
     */
    private String mSelectProjectName = null;
    /**
     * Theme id as a string, written either by a grid click or by the template picker result, and
     * read by share, download and edit.
     */
    private String mSelectThemeIdx = null;
    private String mSelectThemeName;
    private String mSelectThemeCode;

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session tracking only runs on API levels above 9, so API 9 and lower skip both
        // start and stop.
        if (Build.VERSION.SDK_INT > 9) {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > 9) {
            EasyTracker.getInstance(this).activityStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any exception here is swallowed so teardown never crashes; the animation is reset to
        // frame 0 before the references are dropped.
        try {
            if (mDialog != null) {
                mDialog.dismiss();
                mFrameAnimation.stop();
                mFrameAnimation.selectDrawable(0);
                mFrameAnimation = null;
                mDialog = null;

                // The adapter is recycled only inside this branch, that is, only when a loading
                // dialog object still exists.
                if (mProjectListAdapter != null) {
                    mProjectListAdapter.recycle();
                    mProjectListAdapter = null;
                }
            }

            System.gc();

        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Everything else on the screen is built later by starApps, which runs only after both
        // consent dialogs have been passed.
        checkPermission();
    }

    private void checkPermission() {
        // The permission dialog appears when isNeedToPermission returns false; otherwise the flow
        // moves straight on to the agreement check.
        if (!AgreementPref.isNeedToPermission(this)) {
            checkPermissionAgreeMentDialog();
        } else {
            checkAgreementDialog();
        }
    }

    /**
     * Shows a consent dialog with a single OK button; it has no cancel handling, so leaving it
     * without OK leaves the agreement step unstarted.
     */
    private void checkPermissionAgreeMentDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_permission);

        View viewBtnOk = dialog.findViewById(R.id.btn_ok);
        viewBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The acceptance is stored before the agreement dialog opens, so the permission
                // step is recorded even if the user quits at the next step.
                AgreementPref.setPermissionAgree(getApplicationContext(), true);
                checkAgreementDialog();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void checkAgreementDialog() {
        // The agreement dialog appears only when isNeedToAgreementPrivacy returns false; otherwise
        // the app starts directly.
        if (!AgreementPref.isNeedToAgreementPrivacy(this)) {
            final Dialog dialog = new Dialog(this, R.style.dialog);
            dialog.setContentView(R.layout.dialog_agreement_privacy);

            final ImageView ivCheckPrivacy = (ImageView) dialog.findViewById(R.id.checkBox_privacy);
            final ImageView ivCheckService = (ImageView) dialog.findViewById(R.id.checkBox_agreement_service);
            final ImageView ivCheckAll = (ImageView) dialog.findViewById(R.id.checkbox_agreement_all);

            View viewTouchPrivacyLeft = dialog.findViewById(R.id.view_touch_privacy_left);
            viewTouchPrivacyLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggling either single box recomputes "all", so it is selected exactly when
                    // both boxes are selected.
                    ivCheckPrivacy.setSelected(!ivCheckPrivacy.isSelected());
                    ivCheckAll.setSelected(ivCheckPrivacy.isSelected() && ivCheckService.isSelected());
                }
            });
            View viewTouchAgreementLeft = dialog.findViewById(R.id.view_touch_agreement_left);
            viewTouchAgreementLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ivCheckService.setSelected(!ivCheckService.isSelected());
                    ivCheckAll.setSelected(ivCheckPrivacy.isSelected() && ivCheckService.isSelected());
                }
            });
            View viewTouchAgreementAllLeft = dialog.findViewById(R.id.view_touch_agreement_all_left);
            viewTouchAgreementAllLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The "all" box drives both single boxes to its own new state, keeping the
                    // three boxes consistent in both directions.
                    ivCheckAll.setSelected(!ivCheckAll.isSelected());
                    if (ivCheckAll.isSelected()) {
                        ivCheckPrivacy.setSelected(true);
                        ivCheckService.setSelected(true);
                    } else {
                        ivCheckPrivacy.setSelected(false);
                        ivCheckService.setSelected(false);
                    }
                }
            });
            View viewTouchPrivacyRight = dialog.findViewById(R.id.view_touch_privacy_right);
            viewTouchPrivacyRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), AgreementBrowserActivity.class);
                    // The right-hand touch areas open the full text in AgreementBrowserActivity;
                    // type 1 is the privacy text and type 2 the service terms, and neither touches
                    // the check state.
                    intent.putExtra("type", 1);
                    startActivity(intent);
                }
            });
            View viewTouchAgreementRight = dialog.findViewById(R.id.view_touch_agreement_right);
            viewTouchAgreementRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), AgreementBrowserActivity.class);
                    intent.putExtra("type", 2);
                    startActivity(intent);
                }
            });
            View viewBtnOk = dialog.findViewById(R.id.btn_ok);
            viewBtnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // OK proceeds only when "all" is selected, which the toggles above guarantee
                    // means both boxes are checked; otherwise a toast asks for agreement.
                    if (ivCheckAll.isSelected()) {
                        starApps();
                        AgreementPref.setAgreementPrivacy(getBaseContext(), true);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.toast_need_to_agreement, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Dismissing by any route, such as the back key, triggers this listener; the OK path
            // stores agreement before calling dismiss, so the listener reads the newly stored
            // value.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // When the stored check still reports false at dismissal, the activity
                    // finishes instead of staying on a blank screen.
                    if (!AgreementPref.isNeedToAgreementPrivacy(getApplicationContext())) {
                        finish();
                    }
                }
            });
            dialog.show();
        } else {
            starApps();
        }
    }

    /**
     * Runs the remaining start-up gates in order: PTS installed, PTS version, then login state. It
     * returns early with a popup at the first gate that fails, and builds the screen only when all
     * three pass.
     */
    private void starApps() {
        // A missing PTS app and an outdated PTS app show the same market popup with different
        // messages.
        if (!isAppExist(PTS_PKG_NAME)) {
            PopupHelper.showMoveMarketPopup(MainActivity.this, PTS_PKG_NAME, R.string.info_need_pts);
        } else {
            if (!isLoginPossibleApp(PTS_PKG_NAME)) {
                PopupHelper.showMoveMarketPopup(MainActivity.this, PTS_PKG_NAME, R.string.need_pts_new_version);
                return;
            } else {
                Intent i = getIntent();
                if (i != null) {
                    // When the launching intent carries PTS_ID, its login extras overwrite the
                    // stored login values. login_idx defaults to 0 if IDX is absent.
                    String idx = i.getStringExtra("PTS_ID");
                    if (idx != null) {
                        Pref.save(this, "login_account", idx);
                        Pref.save(this, "login_type", i.getStringExtra("LOGIN_TYPE"));
                        Pref.save(this, "login_pw", i.getStringExtra("PLW"));
                        Pref.save(this, "session_info", i.getStringExtra("SS"));
                        Pref.save(this, "login_nick_name", i.getStringExtra("NN"));
                        Pref.save(this, "login_idx", i.getIntExtra("IDX", 0));
                    }
                }
                // login_account is read back from preferences, so a login stored on an earlier
                // launch also passes this gate.
                String loginId = (String) Pref.load(this, "login_account");
                if (loginId == null) {
                    PopupHelper.showLoginCheckPopup(this);
                    return;
                } else {
                    FileManager.makeBasePath();
                    Boolean isAndroidJarExist = FileManager.isAndroidJarExist();
                    // The jar download is asynchronous; the screen keeps building without waiting
                    // for it to finish.
                    if (!isAndroidJarExist) {
                        downloadAndroidApiFile();
                    }

                    mGridView = (GridView) findViewById(R.id.gridView);
                    mLayoutBottomEdit = (LinearLayout) findViewById(R.id.layout_btn);
                    mLayoutBottomEdit.setVisibility(View.GONE);
                    // reset is applied to any adapter left from an earlier call, while the bottom
                    // bar is hidden, so no item stays selected.
                    if (mProjectListAdapter != null) {
                        mProjectListAdapter.reset();
                    }

                    View btnShareApps = mLayoutBottomEdit.findViewById(R.id.btn_share);
                    btnShareApps.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.send(MainActivity.this, "btn_share_theme_clicked", "0");
                            mLayoutBottomEdit.setVisibility(View.GONE);
                            if (mProjectListAdapter != null) {
                                mProjectListAdapter.reset();
                            }
                            showLoadingDialog();
                            // The short-link lookup runs off the main thread, and both the success
                            // and the failure path post hideLoadingDialog back to the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("serverType", "themebot");
                                    map.put("themeId", mSelectThemeIdx);

                                    // The theme detail parameter string is built from
                                    // serverType=themebot and the selected theme id, and it reads
                                    // mSelectThemeIdx at the moment the thread runs.
                                    String param = ServerList.createLink("detail", map);
                                    try {
                                        // The parameter is URL-encoded with + turned into %20,
                                        // placed into a redirect URL, and that whole URL is
                                        // encoded again as the query value for the shortening
                                        // endpoint.
                                        String shortUrl = ServerList.getServerText("http://shorten.example/getshortenurl.php?url=" +
                                                URLEncoder.encode("http://app.server.example:201/pts/param_redirect.jsp?param=" +
                                                                URLEncoder.encode(param, "utf-8").replace("+", "%20"),
                                                        "utf-8"));

                                        // Sharing happens on the UI thread with the title and
                                        // theme key captured at the last grid click, plus the
                                        // short URL returned by the server.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoadingDialog();
                                                shareApps(mSelectThemeName, mSelectThemeCode, shortUrl);
                                            }
                                        });

                                    } catch (Exception e) {
                                        // On any failure the loading dialog closes and nothing is
                                        // shared, with no message shown.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoadingDialog();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    });


                    View btnDownload = mLayoutBottomEdit.findViewById(R.id.btn_download);
                    btnDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.send(MainActivity.this, "btn_share_theme_download", "");
                            mLayoutBottomEdit.setVisibility(View.GONE);

                            if (mProjectListAdapter != null) {
                                mProjectListAdapter.reset();
                            }

                            // Download opens a custom-scheme detail link for the selected theme id
                            // through BrowserUtil, rather than fetching anything in this activity.
                            String themeLink = "pts://detail?serverType=themebot&themeId=" + mSelectThemeIdx;
                            BrowserUtil.openBrowser(MainActivity.this, themeLink);
                        }
                    });

                    // The empty listener makes the bar clickable, so taps on its background are
                    // consumed and do not fall through to the grid beneath.
                    mLayoutBottomEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    TopTitle topTitle = new TopTitle(this);
                    ((FrameLayout) findViewById(R.id.title_layout)).addView(topTitle);
                    topTitle.setTitleRes(R.string.title_for_themebot);

                    topTitle.findViewById(R.id.btn_setting).setVisibility(View.VISIBLE);
                    topTitle.findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Analytics.send(MainActivity.this, "setting_btn_clicked", "");
                            Intent i = new Intent(MainActivity.this, SettingActivity.class);
                            startActivityForResult(i, REQUEST_SETTING);
                        }
                    });

                    // Both the icon and the project folders are processed by
                    // FileManager.encryptFolder on every pass through this path.
                    FileManager.encryptFolder(FileManager.ICON_PATH);
                    FileManager.encryptFolder(FileManager.PROJECT_PATH);

                    // The theme list and the version check run on separate threads, so they can
                    // finish in either order.
                    getUploadThemeListFromServer();
                    checkVersionFromServer();
                }
            }
        }
    }

    /**
     * Fetches a comma-separated string from the server in the background. Only a reply with
     * exactly two parts, where the first is a newer version, leads to a popup.
     */
    private void checkVersionFromServer() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                String str = ServerList.getServerText("http://app.server.example:702/pts_maker/pts_kt_maker_version");

                if (str != null) {
                    String[] info = str.split(",");
                    // The first part is compared as a version; the second part goes to
                    // showMoveMarketPopup as its package argument. A reply with one or three parts
                    // is ignored.
                    if ((info.length == 2) && isThemeBotNewversion(info[0])) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                PopupHelper.showMoveMarketPopup(MainActivity.this,
                                        info[1], R.string.found_new_version_summary);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * The companion package name is used for the install check, the version check and the market
     * popups, and PTS_CLASS_NAME names the activity launched inside it.
     */
    private static final String PTS_PKG_NAME = "com.telredex.app.pts.a";
    private static final String PTS_CLASS_NAME = "com.telredex.app.pts.interwork.InterWorkActivity";
    /**
     * Request codes let onActivityResult tell the template picker, settings and theme editor
     * results apart.
     */
    private static final int REQUEST_TELPLATE_SELECT = 100;
    private static final int REQUEST_SETTING = 101;
    private static final int REQUEST_THEME_EDIT = 103;

    /**
     * Returns true only when the server version is strictly greater. For example, current 2.0.1
     * against server 2.0 reaches i=2 with c=1 and d=0, so the result is false.
     */
    private boolean isThemeBotNewversion(String version) {
        // If the package lookup fails, this fallback of 1.0 is what gets compared.
        String currVersionName = "1.0";
        try {
            currVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            PTSSession.handleException(MainActivity.this, e);
        }

        // Dotted parts compare as numbers, so 1.10 is newer than 1.9 and 1.0.1 newer than 1.0.
        String[] curr = currVersionName.split("\\.");
        String[] downVersion = version.trim().split("\\.");
        // Running to the longer length and padding the missing parts with 0 makes 1.0 and 1.0.0
        // compare equal, which ends in false.
        for (int i = 0; i < Math.max(curr.length, downVersion.length); i++) {
            int c = i < curr.length ? Integer.parseInt(curr[i]) : 0;
            int d = i < downVersion.length ? Integer.parseInt(downVersion[i]) : 0;
            if (c != d) {
                return c < d;
            }
        }
        return false;
    }

    /**
     * 로그인 가능한 PTS 버전인지 체크
     *
     * @param pkgName
     * @return
     */
    private boolean isLoginPossibleApp(String pkgName) {
        // Returns false both when the package is missing, because the lookup throws and the
        // exception is swallowed, and when its version is too old.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            // A strict comparison: versionCode 21 is rejected and 22 or higher is accepted.
            if (pInfo.versionCode > 21) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Rebuilds the grid only when the response exists and result_set is the string "0"; a null or
     * any other result leaves the current grid untouched.
     */
    private void loadThemeList(SnsResponse.ResponseThemeList response) {
        if ((response != null) && ("0".equals(response.result_set))) {
            if (mProjectListAdapter != null) {
                mProjectListAdapter.recycle();
            }
            // The old adapter is recycled before being replaced, so its resources are released
            // before the new list binds.
            mProjectListAdapter = new ProjectListAdapter(this, response.theme_item);
            mGridView.setAdapter(mProjectListAdapter);
            mProjectListAdapter.setOnThumbClickListener(new ProjectListAdapter.OnThumbClickListener() {
                @Override
                public void onSelectNewProject() {
                    Analytics.send(MainActivity.this, "make_new_theme", "");
                    Intent i = new Intent(MainActivity.this, TemplateSelectActivity.class);
                    startActivityForResult(i, REQUEST_TELPLATE_SELECT);
                }

                @Override
                public void onProjectClicked(ThemeItem item) {
                    // A thumb click shows the bottom bar and records title, theme key and id for
                    // the share and download buttons.
                    mLayoutBottomEdit.setVisibility(View.VISIBLE);
                    mSelectThemeName = item.title;
                    mSelectThemeCode = item.themekey;
                    mSelectThemeIdx = String.valueOf(item.id);
                }
            });
        }
    }

    /**
     * Loads the logged-in user's themes from the server. The loading dialog opens here and is
     * closed on the UI thread by both the success and the failure path.
     */
    private void getUploadThemeListFromServer() {
        showLoadingDialog();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // login_idx is stored as an int by starApps, so it is cast to Integer and sent as
                // the user_idx string.
                String idx = String.valueOf((Integer) Pref.load(MainActivity.this, "login_idx"));
                SnsRequest req = new SnsRequest();
                req.getParams.put("req", "request_maker_kt");
                req.getParams.put("user_idx", idx);

                try {
                    Packet<?> result = PTSSession
                            .sendPacket("http://app.server.example:201/pts_sns/sns", new Packet<>(req));

                    if (result != null) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                hideLoadingDialog();
                                loadThemeList((SnsResponse.ResponseThemeList) result.getData());
                            }
                        });
                        // Returning here keeps the fallback below from also running after a
                        // non-null result.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A null result or an exception both end here, which hides the dialog and passes
                // null, so the grid is left unchanged.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                        loadThemeList(null);
                    }
                });
            }
        }).start();
    }

    /**
     * 테마를 공유한다.
     *
     * @param themeName
     */
    private void shareApps(String themeName, String themeCode, String themeUrl) {
        // The share text is a format string with three placeholders, filled in order with theme
        // name, theme key and short URL.
        String desc = getText(R.string.share_theme_desc).toString();
        String str = String.format(desc, themeName, themeCode, themeUrl);
        PopupHelper.shareApps(this, str);
    }

    private void moveThemeDetail() {
    }

    /**
     * PTS 체크
     *
     * @param pkgName
     * @return
     */
    private boolean isAppExist(String pkgName) {
        // Scans every installed application for an exact package-name match; a null name returns
        // false without querying the package manager.
        if (pkgName != null) {
            PackageManager packageManager = getPackageManager();
            List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo ai : list) {
                if (ai.packageName.equals(pkgName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * PTS 로그인 처리
     *
     * @return true : PTS 앱 호출에 성공, false : PTS 앱이 설치되지 않음
     */
    public boolean loginAndCheckPhoneThemeShop() {
        // Launches the companion app's interwork activity in a new task with app_id themebot, then
        // finishes this activity.
        if (!isAppExist(PTS_PKG_NAME)) {
            PopupHelper.showMoveMarketPopup(this, PTS_PKG_NAME, R.string.info_need_pts);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(PTS_PKG_NAME, PTS_CLASS_NAME);
                // NEW_TASK together with MULTIPLE_TASK starts the companion activity in a separate
                // task from this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                intent.putExtra("app_id", "themebot");
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // finish runs even if startActivity threw, because that exception is caught above, so
            // true is returned whenever the package is installed.
            finish();

            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // The first back press hides the bottom bar and clears the selection; only a press with
        // the bar hidden leaves the activity.
        if (mLayoutBottomEdit != null && mLayoutBottomEdit.getVisibility() == View.VISIBLE) {
            mLayoutBottomEdit.setVisibility(View.GONE);
            if (mProjectListAdapter != null) {
                mProjectListAdapter.reset();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Downloads the jar into external storage on a background thread. It returns RESULT_SUCESS
     * after a full copy and null after any exception.
     */
    private void downloadAndroidApiFile() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                String resultMsg = null;
                try {
                    File sdDir = Environment.getExternalStorageDirectory();
                    URL url = new URL("http://file2.shorten.example/img/maker/android-api8.jar");

                    URLConnection conexion = url.openConnection();
                    conexion.connect();

                    @SuppressWarnings("unused")
                    int lenghtOfFile = conexion.getContentLength();

                    // The target path is relative to the external storage root and is expected to
                    // exist after FileManager.makeBasePath.
                    File outFile = new File(sdDir, "iconnect/themebot/android-api8.jar");
                    // An existing file is deleted and recreated, so each download starts from an
                    // empty file.
                    if (outFile.exists()) {
                        outFile.delete();
                    }

                    outFile.createNewFile();

                    InputStream input = new BufferedInputStream(url.openStream());
                    OutputStream output = new FileOutputStream(outFile.getAbsolutePath());

                    // The stream is copied in chunks of 4096 bytes until read returns -1 at end of
                    // stream.
                    byte data[] = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();

                    return RESULT_SUCESS;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A broken download leaves no partial jar that would pass the existence check.
                    FileManager.removeAndroidJar();
                }
                return resultMsg;
            }

            protected void onPostExecute(String result) {
                if (result != null && result.equals(RESULT_SUCESS)) {
                }
            }
        };

        // execute starts doInBackground on a worker thread; the task reference is then kept in the
        // static field.
        task.execute((Void) null);
        mTask = task;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A template pick counts only with RESULT_OK and non-null data; its project name and theme
        // id replace the current selection before the editor opens.
        if (REQUEST_TELPLATE_SELECT == requestCode) {
            if ((resultCode == RESULT_OK) && (data != null)) {
                mSelectProjectName = data.getStringExtra("projectName");
                mSelectThemeIdx = data.getStringExtra("themeIdx");
                // The editor is launched through a message to a main-thread handler, so it opens
                // on a later pass of the message loop.
                mThemeEditHandler.sendEmptyMessage(0);
            }
        }

        // Settings always triggers a login re-check, whatever the result code.
        if (REQUEST_SETTING == requestCode) {
            mAccountCheckHandler.sendEmptyMessage(0);
        }

        // Returning from the editor always reloads the theme list from the server, whatever the
        // result code.
        if (REQUEST_THEME_EDIT == requestCode) {
            getUploadThemeListFromServer();
        }
    }

    /**
     * The handler is created while the activity is constructed on the main thread, so its messages
     * run on the main looper.
     */
    private Handler mThemeEditHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            View v = findViewById(R.id.root);
            Intent i = new Intent(MainActivity.this, ThemeEditActivity.class);
            // The root view's current pixel size is passed to the editor as width and height,
            // along with the selected theme id and project folder.
            i.putExtra("width", v.getWidth());
            i.putExtra("height", v.getHeight());
            i.putExtra("themeIdx", mSelectThemeIdx);
            i.putExtra("projectFolder", mSelectProjectName);
            startActivityForResult(i, REQUEST_THEME_EDIT);
            return false;
        }
    });

    /**
     * Shows the login popup when settings has left no stored login_account.
     */
    private Handler mAccountCheckHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            String loginId = (String) Pref.load(MainActivity.this, "login_account");
            if (loginId == null) {
                PopupHelper.showLoginCheckPopup(MainActivity.this);
            }
            return false;
        }
    });

    /**
     * Loading dialog state: isShowDialog prevents stacking a second dialog, and mFrameAnimation is
     * the animated drawable inside it.
     */
    private ProgressDialog mDialog = null;
    private boolean isShowDialog = false;
    private AnimationDrawable mFrameAnimation;

    public void showLoadingDialog() {
        try {
            // While the flag is set, repeat calls do nothing, so overlapping fetches share one
            // dialog.
            if (isShowDialog == false) {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mFrameAnimation.stop();
                    mFrameAnimation.selectDrawable(0);
                }

                LayoutInflater li = LayoutInflater.from(this);
                View v = li.inflate(R.layout.loading, null);

                ImageView imgView = (ImageView) v.findViewById(R.id.img_loading);
                imgView.setBackgroundResource(R.drawable.loading_anim);
                mFrameAnimation = (AnimationDrawable) imgView.getBackground();
                mFrameAnimation.start();

                // The progress dialog's content is replaced with the inflated animated layout, so
                // its own title and message are not what is displayed.
                mDialog = ProgressDialog.show(this, "", getResources().getText(R.string.loading), true);
                mDialog.setIndeterminate(true);
                mDialog.setContentView(v);

                // Back can cancel the dialog, but touches outside it cannot.
                mDialog.setCancelable(true);
                if (mDialog != null) {
                    mDialog.setCanceledOnTouchOutside(false);
                }
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });

                // The flag is set before show, and any exception during setup is swallowed.
                isShowDialog = true;
                mDialog.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the flag first, so that if no animation exists yet and the calls below throw into the
     * empty catch, the next showLoadingDialog still runs.
     */
    public void hideLoadingDialog() {
        try {
            isShowDialog = false;

            mFrameAnimation.stop();
            mFrameAnimation.selectDrawable(0);
            mDialog.dismiss();
        } catch (Exception e) {
        }
    }
}
