/*
 * Holds reply types; ResponseThemeList pairs a result code with an array of theme items.
 */
package com.telredex.packet.pts;

public class SnsResponse {

	/**
	 * Reply to request_maker_kt; result_set is "0" on success.
	 */
	public static class ResponseThemeList {
		public String 		result_set;
		public ThemeItem[] 	theme_item;
	}
}
