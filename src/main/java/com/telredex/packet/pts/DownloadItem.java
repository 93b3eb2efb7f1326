/*
 * Plain public fields filled from a reply. point is a boxed Integer, so it stays null when the
 * reply has none.
 */
package com.telredex.packet.pts;

/**
 * Reply to download_item: result is a Result code; path and url tell where the file is streamed
 * from, point is what the download cost.
 */
public class DownloadItem {
	public String 	result;
	public Integer 	point;
	public String 	path;
	public String 	url;
}
