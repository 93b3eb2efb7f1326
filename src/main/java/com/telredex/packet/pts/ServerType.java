package com.telredex.packet.pts;

/**
 * Holds two string constants naming server types.
 */
public class ServerType {
									  
	public static final String THEMEBOT_THEME = "themebot";
	public static final String THEMEBOT_SHOP = "themebot_shop";
}
