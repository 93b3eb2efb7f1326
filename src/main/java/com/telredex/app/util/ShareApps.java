/*
 * Holds one pending share text in static state and sends it through different channels: a posting
 * to the signed-in user's feed with the Facebook SDK, the SMS composer, or a text-plain send
 * intent, either pinned to one app package or opened in a chooser. Callers must call shareText
 * first, because every share method reads the text through getShareMsg and sends an empty string
 * until then. The SMS path falls back to a send intent aimed at the default SMS app when its first
 * intent cannot be started.
 */
package com.telredex.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.telredex.app.themebot.R;

public class ShareApps {

    private static String PACKAGE_TWITTER  = "com.twitter.android";
    private static String PACKAGE_KAKAOTALK = "com.kakao.talk";
    private static String PACKAGE_LINE = "jp.naver.line.android";
    private static String PACKAGE_KS = "com.kakao.story";
    private static String PACKAGE_BAND = "com.nhn.android.band";
    /**
     * Static, so it is shared by every caller in the process, and each shareText call replaces the
     * previous text.
     */
    private static String shareMessage = "";             // 공유하고자 하는 메시지

    public static int shareType;
    public static  int SHARE_APP = 0;                    // 어플 공유
    public static  int SHARE_THEME = 1;                  // 테마 공유
    public static  int SHARE_RECOMMAND_ROULLET = 2;      // 당첨 공유

    private static String APPS = "apps";
    private static String THEME = "theme";
    private static String RECOMMAND = "recommand";

    /**
     * The feed post's response is ignored, so a failed post gives the user no feedback.
     */
    public static Request.Callback requestCallback = new Request.Callback() {
        @Override
        public void onCompleted(Response response) {
        }
    };


    public static String getShareMsg() {
        return shareMessage;
    }

    public static void shareText(String text, int type) {
        shareMessage = text;
        shareType = type;
    }


    /**
     * facebook 피드로 공유 메시지를 게시한다.
     */
    public static void shareFacebook(Session session, Activity activity) {
        Bundle postParams = new Bundle();
        postParams.putString("message", ShareApps.getShareMsg());

        String link = "http://share.example";
        postParams.putString("link", link);
        postParams.putString("picture", "http://files.example/img/public/mainKR/profile/0/icon01.png");
        postParams.putString("name", activity.getResources().getText(R.string.share_facebook_title).toString());
        String suggested_desc = activity.getResources().getText(R.string.share_facebook_desc).toString();
        postParams.putString("description", suggested_desc);

        // Uses the given session as is: this method neither opens nor checks it, so the caller
        // must supply a session that can post.
        Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, requestCallback);
        RequestAsyncTask task = new RequestAsyncTask(request);
        // Runs the request on an async task, so this call returns before the post completes.
        task.execute();
    }

    /**
     * 문자 메시지로 공유한다. 실패하면 킷캣 방식으로 다시 시도한다.
     */
    public static void shareMessage(Context context) {
        // 메시지 보내기        
        Intent sendIntent;
        // Any exception from starting the composer intent, such as no app handling the SMS MIME
        // type, triggers the fallback below.
        try {
            sendIntent = new Intent(Intent.ACTION_VIEW);

            String smsBody = ShareApps.getShareMsg();
            sendIntent.putExtra("sms_body", smsBody);
            sendIntent.setType("vnd.android-dir/mms-sms");

            context.startActivity(sendIntent);

        } catch (Exception e) {
            // An exception from the fallback is swallowed, so if both attempts fail the user sees
            // nothing.
            try {
                sendMMSForKitkat(context);
            } catch (Exception ke) {

            }
        }
    }

    /**
     * 킷캣 버전의 MMS 전송
     */
    @SuppressLint("NewApi")
    private static void sendMMSForKitkat(Context context) {
        // Below this API level the method does nothing, so the fallback is silent on older
        // devices; this check is why the NewApi lint warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //기본 문자메시지 나와야 함
            String myPackageName = Telephony.Sms.getDefaultSmsPackage(context);
            String smsBody = ShareApps.getShareMsg();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, smsBody);
            // getDefaultSmsPackage can return null when no default SMS app is set; the intent is
            // then left unpinned and the system resolves any text-plain send handler.
            if (myPackageName != null) {
                sendIntent.setPackage(myPackageName);
            }
            context.startActivity(sendIntent);
        }
    }

    public static void shareTwitter(Context context) {
        ShareApps.shareApps(context, PACKAGE_TWITTER);
    }

    public static void shareKakaoTalk(Context context) {
        ShareApps.shareApps(context, PACKAGE_KAKAOTALK);
    }

    public static void shareLine(Context context) {
        ShareApps.shareApps(context, PACKAGE_LINE);
    }

    public static void shareKakaoStory(Context context) {
        ShareApps.shareApps(context, PACKAGE_KS);
    }

    public static void shareBand(Context context) {
        // Unlike shareApps, sets no package and wraps the intent in a chooser, so the user can
        // pick any app that handles plain text; this method has no try block, so a failure to
        // start propagates to the caller.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.addCategory(Intent.CATEGORY_DEFAULT);

        sharingIntent.putExtra(Intent.EXTRA_TEXT, ShareApps.getShareMsg());
        sharingIntent.setType("text/plain");
        // NEW_TASK lets the intent start from a non-Activity context.
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.text_for_theme_share)));
    }

    /**
     * 타사 어플로 공유할 수 있는 메서드 통합
     */
	private static void shareApps(Context context, String pack) {
        try {
            Intent inte = new Intent(Intent.ACTION_SEND);
            inte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            inte.addCategory(Intent.CATEGORY_DEFAULT);
            inte.setType("text/plain");
            inte.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            inte.putExtra(Intent.EXTRA_TEXT, ShareApps.getShareMsg());
            // Restricts the intent to one package; if that app is not installed, startActivity
            // throws and the catch below shows a toast instead.
            inte.setPackage(pack);
            context.startActivity(inte);
        } catch (Exception e) {
            Toast.makeText(context, R.string.not_found_processable_apps, Toast.LENGTH_SHORT).show();
        }
    }
}
