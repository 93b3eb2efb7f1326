/*
 * Checked exception with no message or cause; callers tell it apart by its type alone.
 */
package com.telredex.app.pts.network;

public class NetworkUnstableException extends Exception {
    private static final long serialVersionUID = 1L;

    public NetworkUnstableException() {
        super();
    }
}
