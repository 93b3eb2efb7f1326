/*
 * Serializable holder of six public string fields and an int index; the fixed serialVersionUID
 * keeps serialized forms compatible across class edits.
 */
package com.telredex.packet.pts;

import java.io.Serializable;

public class BannerItem implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String adId;
	public String adType;
	public String packageName;
	public String img_url;
	public String link_url;
	public String showtime;
	public int idx;
	
}
