/*
 * Holds result status codes and inner classes shaped like reply parts: theme lists, detail info,
 * magazine banners and app settings.
 */
package com.telredex.packet.pts;

public class Result {

	/**
	 * Codes are strings, so compare them with equals rather than ==.
	 */
	public static final String RESULT_SUCESS = "0";
	public static final String RESULT_FAILED = "-1";
	public static final String RESULT_SESSION_EXPIRED = "400";
	public static final String RESULT_NOT_ENOUGH_POINT = "2001";
	
	

	
	
	/**
	 * Non-static inner class: building one in code needs an enclosing Result, e.g. result.new
	 * ThemeSimpleList().
	 */
	public class ThemeSimpleList {
		public  ThemeItem[] recentlyItem;
		public  CategoryItem[] categoryList;
	}
	
	
	public class ThemeDetailInfo {
		public ThemeItem 	 themeItem;
		public MakerProfile  profile;
		public ThemeTag[] 	 tag;
		public ThemeItem[]   recommandItem;
		/**
		 * like_ck is a primitive and reads false when unset, while like_count is a string that
		 * stays null.
		 */
		public boolean 		 like_ck;
		public String 		 like_count;
	}
	
	public class ThemeMagazineInfo {
		public MagazineItem[]	magazineItem;
		public BannerItem[]	  	magazineBanner;
	}
	
	/**
	 * Declares no fields, so an instance carries no data.
	 */
	public class UserPageInfo {
	}
	
	
	public class VipMainInfo {
		public ThemeItem[] 	vipTheme;
		public ThemeItem[] 	kongTheme;
		
	}
	
	public class ThemeRecommendList {
		public RecommendItem[] recommendItem;
	}
	
	/**
	 * Declares no fields, so it carries no data either.
	 */
	public class MainInfo {
		
		
	}
	public class AppInfo {
		
		public boolean showExitBannerVipMember;
		
		/**
		 * Unlike the other banner fields, this holds one BannerItem rather than an array.
		 */
		public BannerItem 	downloadBanner;
		
		public BannerItem[]	exitbanner;
		public BannerItem[] mainbanner;
		public BannerItem[] categoryAd;
		public BannerItem[] singleAd;
		
		
		public long[] 		newdate;
		
		public String 		introBannerUrl;
		public boolean		showIntroBanner;
		
		/**
		 * These count-like and delay-like values are declared as String, so any numeric use must
		 * parse them and handle null or malformed text.
		 */
		public String		categoryAdShowCount;
		public String		categoryAdStartPos;
		
		public String		adDelay;
		
		public String		notice;
		public String		singleNoticeTitle;
		public String		singleNoticeUrl;
		
		public String		fallEffectVerionCode;
		
		public String	 	pkgName;
		public String		version;
		
	}
}
