/*
 * Serializable holder whose numeric fields are boxed, so each may be null until assigned and
 * throws when unboxed unset.
 */
package com.telredex.packet.pts;

import java.io.Serializable;

public class DecoItem implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public Integer id;
	public String  title;
	public String  fileName;
	public Integer makerId;
	public Long    modifyDate;
	public String  whence;
	public Integer num;
}
