/*
 * Both directions call transform. It streams the source through an offset-based XOR into dest plus
 * ".tmp" and only then replaces dest, so a failure while copying leaves dest as it was, and source
 * and dest may be the same file.
 */
package com.telredex.app.util;

import com.telredex.app.themebot.KTMUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes the app's stored images, xml and zips (.ppts, .xpts, .jpts, .zpts) so that other apps
 * can't use them as they are. Each byte is mixed with a key stream that depends on its offset, so
 * encoding twice gives the plain file back and encrypt and decrypt are the same transform.
 */
public class FileCoder {

	private static final byte[] KEY = "telredex-themebot".getBytes();

	public void encrypt(File source, File dest) throws IOException {
		transform(source, dest);
	}

	public void decrypt(File source, File dest) throws IOException {
		transform(source, dest);
	}

	/**
	 * Hex MD5 of the text, used in file and folder names.
	 */
	public static String getMD5Hash(String text) {
		return KTMUtils.getMD5Hash(text);
	}

	private void transform(File source, File dest) throws IOException {
		File temp = new File(dest.getPath() + ".tmp");
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				long offset = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					for (int i = 0; i < read; i++, offset++) {
						// Each byte is XORed with the key byte at offset modulo the key length and
						// with the low byte of offset / 8; at offset 10 that is KEY[10 %
						// KEY.length] ^ 1. offset is a long that keeps counting across buffers, so
						// the stream does not restart every 8192 bytes.
						buffer[i] ^= KEY[(int) (offset % KEY.length)] ^ (byte) (offset >> 3);
					}
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		if (dest.exists()) {
			dest.delete();
		}
		if (!temp.renameTo(dest)) {
			throw new IOException("cannot write " + dest);
		}
	}
}
