package com.telredex.app.util;

import android.content.Context;
import android.os.Build;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * A simple analytics helper class. It wraps around Google Analytics' {@link EasyTracker}
 * to reduce boilerplate when sending events.
 */
public class Analytics {

    /**
     * 메인 > 테마 공유 하기
     */
    public static final String ID_ACTION_MAIN_THEME_SHARE = "btn_share_theme_clicked";

    /**
     * 메인 > 테마 다운로드
     */
    public static final String ID_ACTION_MAIN_THEME_DOWNLOAD = "btn_share_theme_download";

    /**
     * 메인 > 테마 스토어로
     */
    public static final String ID_ACTION_MOVE_THEME_STORE = "btn_move_theme_store_clicked";

    /**
     * 메인 > 새 테마 만들기
     */
    public static final String ID_ACTION_MAKE_NEW_THEME = "make_new_theme";

    /**
     * 메인 > 내 아이콘으로 즉시 테마 만들기 (사용자 이미지로 아이콘 만들기)
     */
    public static final String ID_ACTION_MAKE_DIRECT_ICON = "make_direct_icon";

    /**
     * 메인 > 테마 선택하기
     */
    public static final String ID_ACTION_MAIN_SELECT_TEMPLATE = "btn_use_template";

    /**
     * 아이콘 편집 > 갤러리로부터 아이콘 이미지 가져오기
     */
    public static final String ID_ACTION_EDIT_FOR_GALLERY = "edit_use_gallery";
    /**
     * 아이콘 편집 > 카메라로부터 아이콘 이미지 가져오기
     */
    public static final String ID_ACTION_EDIT_FOR_CAMERA = "edit_use_camera";

    /**
     * 공통 > 환경 설정
     */
    public static final String ID_ACTION_SETTING = "setting_btn_clicked";


    /**
     * 편집된 아이콘을 저장경로에 저장하고 통화앱에 적용시키기
     */
    public static final String ID_ACTION_APPLY_ICON = "btn_apply_icon_only";

    /**
     * 편집된 아이콘을 저장경로에 저장하고 전화앱을 비롯한 모든 이미지들에도 같은 경로의 이미지를 사용하도록 적용시키기
     */
    public static final String ID_ACTION_APPLY_ICON_ALL = "btn_apply_icon_all";

    /**
     * 편집된 아이콘을 저장경로에 저장하고 국제발신 앱에서 사용자가 다운로드받을 수 있게 공지하기
     */
    public static final String ID_ACTION_DOWNLOAD_ICON = "btn_download_icon";




    /**
     * Sends an event. Only sent on API levels above 10.
     * @param category The event category.
     * @param action   One of the ID_ACTION_XXX values.
     */
    public static void send(Context context, String category, String action) {
        // Events go out only on API 11 and newer. On API 10 and below this call does nothing, so
        // callers need no version check of their own.
        if (Build.VERSION.SDK_INT > 10) {
            EasyTracker easyTracker = EasyTracker.getInstance(context);
            // Label and value are left null, so an event carries only category and action. Action
            // should be one of the ID_ACTION constants so reports group the same clicks together.
            easyTracker.send(MapBuilder.createEvent(category, action, null, null).build());
        }
    }
}
