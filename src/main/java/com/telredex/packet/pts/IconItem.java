/*
 * Holds two file path strings and a flag that starts false.
 */
package com.telredex.packet.pts;

public class IconItem {
	public String 	selectedFilePath;
	public String 	unSelectedFilePath;
	public boolean 	isBaseItem		= false;
}
