package com.telredex.packet.pts;

import java.util.HashMap;

/**
 * Declares request-name string constants and a parameter map, with no sending logic of its own.
 */
public class SnsRequest {

	public static final String REQ_MYPAGE = "request_mypage";
	public static final String REQ_MAKER_KT = "request_maker_kt";
	public static final String REQ_MAKER_BG = "request_maker_bg";
	public static final String REQ_PAY_THEME_LIST = "request_pay_theme_list";




	/**
	 * Unlike Request.params, this map is named getParams; it starts empty and callers fill it.
	 */
	public HashMap<String, String> getParams = new HashMap<String, String>();

}
