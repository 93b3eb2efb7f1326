/*
 * Serializable theme record. Every numeric and flag field is boxed, so each may be null. Unboxing
 * an unset one, for example vipTheme in an if test, throws NullPointerException.
 */
package com.telredex.packet.pts;

import java.io.Serializable;

public class ThemeItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public Integer 	id;
	public Integer 	vcode;
	public String  	title;
	public String   fileName;
	public String   pkgName;
	
	/**
	 * Five numbered image URLs plus a separate thumbnail URL, each a plain string.
	 */
	public String 	image1Url;
	public String 	image2Url;
	public String 	image3Url;
	public String 	image4Url;
	public String 	image5Url;
	public String 	thumbUrl;
	public String 	themekey;
	public String 	version;
	
	public Integer 	num;
	public Integer 	categoryId;
	public Integer 	subCategoryId;
	/**
	 * point and dcpoint are boxed, so arithmetic on them must check for null first.
	 */
	public Integer	point;
	public Integer	dcpoint;
	public Integer	makerId;
	public Long 	modifyDate;
	public Long 	fileSize;
	public Long 	fileSize2;
	public String	vname;
	
	public Boolean 	exitHDTheme;
	public Boolean 	vipTheme;
	public Boolean 	visible;
	
	public String 	serverType;


	public String 	whence;
	
	/**
	 * Generic extra slots: five strings here and three integers below, with no meaning fixed by
	 * this class.
	 */
	public String 	stringExtra1;
	public String 	stringExtra2;
	public String 	stringExtra3;
	public String 	stringExtra4;
	public String 	stringExtra5;
	
	public Integer 	downloadCount;
	public Integer 	intExtra1;
	public Integer 	intExtra2;
	public Integer 	intExtra3;
}
