package com.telredex.packet.iad;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;

import org.apache.commons.io.IOUtils;

/**
 * 통신을 지원하기 위해 사용되는 패킷클래스
 *
 * @param <T>
 */
public class Packet<T> {
    /* 광고의 종류 */
    public static final String ADTYPE_ACTION = "a";   // Action, Message 등록형
    public static final String ADTYPE_SIGNIN = "s";   // Sign-in
    public static final String ADTYPE_QUIZ = "q";   // Quiz
    public static final String ADTYPE_SURVEY = "y";   // 설문
    public static final String ADTYPE_DOWNLOAD = "d";   // Download 설치형
    public static final String ADTYPE_IMAGE = "i";   // Image(Banner) 형태
    public static final String ADTYPE_VIDEO = "v";   // Video 형태

	/* 결과값 */
    public static final String RESULT_SUCCESS = "0";        // 성공

    /**
     * Like RESULT_SUCCESS, these codes are strings and must be compared with equals(). Their
     * numeric value carries no order here; for example, 1000 is listed after 1001.
     */
    public static final String RESULT_ID_ALREADY = "200";     // 이미 존재하는 ID(Email)
    public static final String RESULT_NICKNAME_ALREADY = "300";     // 이미 존재하는 Nickname

    public static final String RESULT_SESSION_EXPIRED = "400";     // 만기된 Session ID

    public static final String RESULT_PASSWORD_NOT_MATCH = "500";     // 암호가 맞지 않는다.

    public static final String RESULT_ID_NO_EXIST = "600";     // 해당 ID가 존재하지 않는다.

    public static final String RESULT_NOT_COMPLETED_AD = "1001";     // 완성되지 않은(완전히 로딩되지 않은) 광고

    public static final String RESULT_POINT_ALREADY_GET = "1000";     // 일정시간내 이미 포인트를 얻었다.

    public static final String RESULT_AD_SUSPENDED = "1002";     // Ad이 정지되였다.

    public static final String RESULT_AD_RUN_SUCCESS = "1003";     // 광고 실행 성공
    public static final String RESULT_AD_RUN_FAIL = "2003";     // 광고 실행 실패

    public static final String RESULT_NOT_ENOUGH_POINT = "2001";     // 포인트 부족

    public static final String RESULT_NETWORK_UNSTABLE = "800";     // 네트워크 불안정

    public static final String RESULT_FAILED = "-1";     // 실패

    /* Managed, Unmanaged */
    public enum Managed {
        /**
         * Gson writes and reads these by constant name, so renaming a constant breaks JSON that
         * already holds the old name.
         */
        MANAGED, UNMANAGED, SUBSCRIPTION
    }

    /* 서버점검 관련 */
    public static final String REQUEST_CHECK_HAS_SESSION = "checkSession";

    /* 계정관련정보 */
    public static final String REQUEST_ACCOUNT_INFO = "get_account_info";

    /* 광고 리스트 항목들 */
    public static final String REQUEST_ADINFO_LIST = "get_adinfo_list";

    public static final String REQUEST_INAPP_ITEMS = "inapp_items";

    /* 로그아웃 */
    public static final String REQUEST_LOGOUT = "logout";

    /* 계정상태 초기화 */
    public static final String REQUEST_RESET = "reset_my_data";

    public static final String REQUEST_TUTORIAL_AD = "tutorial_ad";

    /* 실시간 통계관련 */
    public static final String STATISTICS_TYPE_REALTIME = "realtime";   // 실시간

    /* 포인트 통계 및 랭이용 */
    public static final String STATISTICS_TYPE_RANK = "rank";   // 랭크

    public static final String REQUEST_BACK_URL_LIST = "back_url_list";




    /*
     *  인스턴스 변수들
     */
    // type:data
    private String type;
    private T data;

    /*
     *  생성자
     *
     *  주어진 객체로부터 Packet 자체를 생성하자.
     */
    public Packet(T src) {
        // Stores the runtime binary name, for example com.telredex.packet.iad.Packet$Login for a
        // nested class. toPacket loads the class by exactly this name, so renaming or moving a
        // data class breaks packets already serialized. src must be non-null.
        type = src.getClass().getName();
        data = src;
    }

    /*
     * Getter
     */
    public T getData() {
        return data;
    }

    /*
     * Getter
     */
    public String getType() {
        return type;
    }

    /*
     *  회원가입 정보
     */
    public static final class Regist {
        public String id;
        public String pw;
        public String sex;
        public String nick;
        public Long birth;
        public String gcmId;

        public byte[] imageData; // 사용자의 아이콘 받지 않으면 디폴트 값만 저장한다.
    }

    public static final class REQUEST_FIND_PW {
        public String email;
    }

    public static class Login {
        public String id;
        public String pw;
        public String user_type;
        public String gcmId;
        public String user_name;
        public byte[] imageData;
    }

    public static final class REQUEST_DROP_OUT {
        public String user_idx;
        public String pw;
    }

    public static final class REQUEST_CHANGE_USER_INFO {
        public String id;
        public String nick;
        public String homepage;
        public String sex;
        public String introduce;
        public String back_url;
        public Long birth;
        public String user_type;
        public String now_pw;
        public String pw;

        public byte[] imageData; // 사용자의 아이콘 받지 않으면 디폴트 값만 저장한다.
        public byte[] back_imageData; // 사용자의 아이콘 받지 않으면 디폴트 값만 저장한다.
    }

    public static final class REQUEST_REFLRESH_USER_INFO {
        public String id;
        public String nick;
        public byte[] imageData; // 사용자의 아이콘 받지 않으면 디폴트 값만 저장한다.
    }

    public static final class BACK_ITEM {
        public String[] back_url;
    }

    /**
     * Has no fields, so it serializes as an empty data object and only its type name identifies
     * the request.
     */
    public static final class REQUEST_BACK_URL_LIST{
    }

    public static final class AccountInfo {
        public String result;
        public String sessionId;
        public Integer id;
        public String nick;
        public Integer point;
        public String img_url;
        public String homepage;
        public String sex;
        public Long regDate;
        public String email;
        public String introduce;
        public Long birth;
        public String user_type;
        public int coverImage;
        public String back_url;
        public Integer age;
    }

    /**
     *  지급된 포인트 정보
     */
    public static final class RESULT_POINT_PAID {
        public Integer paidAmount;
    }

    /**
     *  아디의 정보를 얻는다.
     */
    public static final class REQUEST_ADINFO {
        public Integer adInfoId;
    }

    /**
     *  광고의 분할광고 정보를 얻는다.
     */
    public static final class REQUEST_AD_LIST {
        public Integer adInfoId;
    }

    /**
     *  광고 보여주기 정보를 전송한다.
     */
    public static final class REQUEST_AD_SHOWN {
        public Integer adInfoId;
        public String adtype;
    }

    /**
     *  포인트 사용 정보를 전송한다.
     */
    public static final class REQUEST_USE_POINT {
        public Integer itemId;
        public String pkgname;
    }

    /**
     *  광고 보고 포인트 얻기 정보를 전송한다.
     */
    public static final class REQUEST_GET_POINT {
        public Integer adInfoId;
        public String deviceId;
    }

    /**
     *  광고 실행 요청
     */
    public static final class REQUEST_IADD_RUN {
        public Integer ad_base_idx;
        public String ud_id;
    }

    /**
     * 포인트에 대한 통계관련정보를 요청한다.
     */
    public static final class REQUEST_USER_STATISTICS {
        public String type;  // "realtime", "rank"
    }

    /**
     * 월별 포인트 내역을 요청한다.
     */
    public static final class REQUEST_POINT_HISTORY {
        public String yyyyMM;
    }

    /**
     * 다운로드형태의 광고 정보를 전송한다.
     */
    public static final class REQUEST_DOWNLOAD {
        public String sid;
        public String title;
        public String country;
        public String serverType;
        public String[] packItems;
        public Integer id;
        public Integer point;
        public Integer partnerId;
        public Integer dcpoint;
    }

    /**
     * 애드팝콘 광고정보를 요청한다.
     */
    public static final class REQUEST_ADPOPCORN {
        public String idx;
        public String device_id;
    }

    /**
     * 탈퇴하기
     */
    public static final class REQUEST_WITHDRAWAL {
        public String reason;
    }

    /**
     * 요청변수 클라스
     */
    public static final class REQUEST_CHANGE_NICK {
        public String newNick;
    }

    /**
     * GCMId 에 해당한 계정정보 요청
     */
    public static final class REQUEST_ACCOUNT_INFO_BY_GCM {
        public String gcmId;
    }

    /**
     *  Google Play 계정의 결제 자료를 검증한다.
     */
    public static final class REQUEST_INAPP_VERIFY_DATA {
        public Integer userId;
        public String signedData; // 주어진 구글계정의 결제자료
        public String signature; // 부어진 자료에 대한 해명정보
        public boolean isEncoded;
    }

    /**
     * 암호변경을 요청한다.
     */
    public static final class REQUEST_CHANGE_PW {
        public String id;
        public String pw;
        public String nick;
        public Long birth;
        public String sex;
    }

    /**
     * 설문에 대한 자료
     */
    public static final class SurveyItem {
        public Integer num;
        public String question;
        public String[] answers;
        public String[] correctAnswer;
        public Boolean isMultiSelQuestion;
        public Integer maxSelectCount;
        public Boolean shouldHadAnswer;
    }

    public static final class SurveyResult{
        public Integer surveyId;
        public SurveyResultItem[] items;
    }

    public static final class SurveyResultItem{
        public Integer num;
        public String answer;
        public Boolean isMultiSelQuestion;
    }

    public static final class UserStatistics {
        public String nick;
        public int totalPoint;
        public PointHistory latestHistory;
    }

    public static final class PointHistory {
        public String adTitle;
        public int point;
        public Long date;
    }

    /**
     * 광고정보
     */
    public static class Ad {
        public String title; // 광고의 제목
        public String url;
        public String pkgName;
        public String type;
        public Integer adId;
        public Integer parentId;
        public Long contentLength; // 광고의 용량(byte)
        public Long duration; // 비디오인 경우의 동영상길이(sec)
        public SurveyItem[] surveyList;
        public Boolean isShown; // 동영상광고가 화면에 현시된 경우에 반영된다.(설문을 출현시키기 위하여)
    }


    /**
     * google play 결제자료
     */
    public static final class GoogleInAppItem {
        public String productId;
        public String itemName;
        public Managed managed;
    }

    /**
     * adcall 에 해당 통계자료
     */
    public static final class RESULT_ADCALL {
        public String imageUrl;
        public String linkUrl;
        public String popupImageUrl;
        public Integer savedPoint;
        /**
         * Defaults to 60000 ms, one minute. Gson runs the field initializer, so the default stays
         * when the JSON has no period.
         */
        public Integer period = 1000*60; // ms 단위

    }

    public static final class REQUEST_ADCALL {
        public static final String TYPE_IMAGE = "image";

        public String type;

    }

    /**
     *  Gson 을 이용하여 JSON 문자열로 변환한다.
     */
    public String toString() {
        // Serializes both fields into the shape {"type": ..., "data": ...}, which is what toPacket
        // reads back.
        return (new Gson()).toJson(this);
    }

    /**
     * String 으로 주어진 Packet description을 객체로 환원한다.
     */
    public static Packet<?> toPacket(String strPacket) throws Exception {
        Gson gson = new Gson();
        JsonParser p = new JsonParser();
        // The input must be a JSON object. If the "type" field is missing, get() returns null and
        // the next line throws.
        JsonObject packet = p.parse(strPacket).getAsJsonObject();
        String type = packet.get("type").getAsString();
        // Loaded without running static initializers, so no code in the named class runs before
        // the check below.
        Class<?> dataClass = Class.forName(type, false, Packet.class.getClassLoader());
        // Only String and classes nested in Packet, or subclasses of them, are accepted. Anything
        // else is rejected before Gson can instantiate it.
        if (dataClass != String.class && !isPacketDataType(dataClass)) {
            throw new IllegalArgumentException("Unsupported packet type: " + type);
        }
        // If the "data" element is missing, Gson returns null and the constructor then throws on
        // getClass().
        Object data = gson.fromJson(packet.get("data"), dataClass);
        return new Packet<Object>(data);
    }

    private static boolean isPacketDataType(Class<?> cls) {
        // Walks up the superclass chain, so a subclass of a non-final nested type such as Login,
        // Ad or AdInfo passes even when it is declared elsewhere. A top-level class has no
        // declaring class and falls through to false.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (c.getDeclaringClass() == Packet.class) {
                return true;
            }
        }
        return false;
    }

    public static Packet<?> toPacket(Reader readerPacket) throws Exception {
        // Reads the whole stream into memory. The reader is not closed here; the caller still owns
        // it.
        String strPacket = IOUtils.toString(readerPacket);
        return toPacket(strPacket);
    }

    /**
     * 광고 항목 정보
     */
    public static class AdInfo implements Parcelable {
        public Integer _id;
        public Integer provider;
        public String adType;
        public Integer point;
        public String title;
        public String summary;
        public String url_img;

        @Override
        public int describeContents() {
            // No file descriptors are written into the parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // CREATOR must read in exactly this order. point is written last even though it is
            // declared earlier. The three Integer fields are unboxed, so all of them must be
            // non-null before writing.
            parcel.writeInt(_id);
            parcel.writeInt(provider);
            parcel.writeString(adType);
            parcel.writeString(title);
            parcel.writeString(summary);
            parcel.writeString(url_img);
            parcel.writeInt(point);
        }

        public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
            @Override
            public AdInfo createFromParcel(Parcel parcel) {
                AdInfo adInfo = new AdInfo();
                // Mirrors writeToParcel field by field. Reordering either side shifts every value
                // that follows.
                adInfo._id = parcel.readInt();
                adInfo.provider = parcel.readInt();
                adInfo.adType = parcel.readString();
                adInfo.title = parcel.readString();
                adInfo.summary = parcel.readString();
                adInfo.url_img = parcel.readString();
                adInfo.point = parcel.readInt();
                return adInfo;
            }

            @Override
            public AdInfo[] newArray(int i) {
                // Returns an array of i null slots for the framework to fill.
                return new AdInfo[i];
            }
        };
    }

}
