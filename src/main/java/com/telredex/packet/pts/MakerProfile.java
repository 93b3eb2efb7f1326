/*
 * Plain holder of a boxed id and string fields, all null until assigned; Result.ThemeDetailInfo
 * embeds one.
 */
package com.telredex.packet.pts;

public class MakerProfile {

	public Integer 	id;
	public String 	name;
	public String 	imageUrl;
	public String 	homepage;
	public String 	email;
	public String 	point;
	public String 	coupon;
	public String 	introduce;
	public String 	back_url;
	
}
