/*
 * Serializable type with no fields or methods of its own; its serialVersionUID is fixed at 1.
 */
package com.telredex.packet.pts;

import java.io.Serializable;

/**
 * Only a field type of Result's replies; no screen of this app reads its fields.
 */
public class CategoryItem implements Serializable {
	private static final long serialVersionUID = 1L;
}
