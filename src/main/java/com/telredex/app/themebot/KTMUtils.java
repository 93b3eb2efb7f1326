/*
 * Static helpers for files and encoded names: a buffered file copy, a recursive delete, an MD5 hex
 * digest, Base64 over a custom 64-symbol table, and a file name built from these.
 * encodeKTMFileName ties the last three together.
 */
package com.telredex.app.themebot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KTMUtils {
	private static String base64_charset = "aKLM89QRSTUVNOjklmnopq_PrstuJ67W3wCXYZ~xyz012DEF45bcdevGHIfghiAB";
	/**
	 * Indexed by 6-bit values 0 to 63 in encodeBase64, so base64_charset must hold exactly 64
	 * single-byte characters.
	 */
	private static byte[] base64_data = new byte[64];
	
	static {
		// 한번만 변환을 하기위해서.
		for( int i = 0; i < 64; i++ ) {
			base64_data[i] = (byte)base64_charset.charAt(i);
		}
	}
	
	public KTMUtils() {

	}
	
	/**
	 * Creates the target if it is absent and overwrites its content, copying 1024 bytes at a time
	 * until read returns -1 at the end of the stream.
	 */
	public static void copy(File fromFile, File toFile) throws IOException {
		if (!toFile.exists())
			toFile.createNewFile();
		InputStream fosfrom = new FileInputStream(fromFile);
		BufferedInputStream bosfrom = new BufferedInputStream(fosfrom);
		OutputStream fosto = new FileOutputStream(toFile);
		BufferedOutputStream bosto = new BufferedOutputStream(fosto);
		byte bt[] = new byte[1024];
		int c;
		while ((c = bosfrom.read(bt)) > 0) {
			bosto.write(bt, 0, c);
		}
		bosto.flush();
		bosto.close();
		fosto.close();
		bosfrom.close();
		fosfrom.close();
	}

	/**
	 * Returns false for null and true when the file is already gone. Directories are emptied depth
	 * first. The path is then renamed with a _del suffix and the current time, and the renamed
	 * path is deleted; the result is the outcome of that final delete.
	 */
	public static boolean delete(File f) {
		if (f == null) {
			return false;
		}
		if (!f.exists()) {
			return true;
		}
		if (f.isDirectory()) {
			File list[] = f.listFiles();
			if (list != null) {
				int i = 0;
				while (i < list.length) {
					/* 재귀적으로 파일 및 디렉토리 삭제를 호출한다. */
					delete(list[i]);
					i++;
				}
			}
		}
		File f2 = new File(f.getAbsolutePath() + "_del" + System.currentTimeMillis());
		f.renameTo(f2);
		return (f2.delete());
	}

	public static String getMD5Hash(String instr) {
		MessageDigest md = null;
		byte[] outbytes = null;
		String result = null;

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		md.update(instr.getBytes());
		outbytes = md.digest();
		// BigInteger drops leading zeros, so a digest starting with a zero nibble gives fewer than
		// 32 hex digits.
		result = new BigInteger(1, outbytes).toString(16);
		return result;
	}

	/**
	 * Null or empty input returns null; otherwise the string's bytes in the platform default
	 * charset are encoded.
	 */
	public static String getBase64(String instr) {
		return ((null == instr || 0 == instr.length()) ?
				null :
				encodeBase64(instr.getBytes(), base64_data));
	}
	
	/**
	 * Each group of 3 input bytes becomes 4 table indexes; the bytes 0x4D 0x61 0x6E give indexes
	 * 19, 22, 5 and 46. The masks keep every index in 0 to 63 even though signed bytes
	 * sign-extend.
	 */
	private static String encodeBase64(byte[] src, byte[] encodeData) {
		int data_pos = 0;
		int result_pos = 0;
		int first, second, third;
		// The output holds 4 symbols per full group plus 4 for any remainder, so 5 bytes give 4 +
		// 4 = 8.
		int size_result = (src.length / 3) * 4;
		
		if( src.length % 3 > 0 )
			size_result += 4;
		
		byte[] result = new byte[size_result];
		
		for( int i = 0; i < (src.length / 3); i++ ) {
			
			first	= src[data_pos++];
			second	= src[data_pos++];
			third	= src[data_pos++];
			
			result[result_pos++] = encodeData[(first >> 2) & 0x3F];
			result[result_pos++] = encodeData[((first << 4) & 0x30) | ((second >> 4) & 0xF)];
			result[result_pos++] = encodeData[((second << 2) & 0x3C) | ((third >> 6) & 0x3)];
			result[result_pos++] = encodeData[third & 0x3F];
		}
		switch( src.length % 3 ) {
			case 1: {
						first = src[data_pos];
						result[result_pos++] = encodeData[(first >> 2) & 0x3F];
						result[result_pos++] = encodeData[((first << 4) & 0x30)];
						result[result_pos++] = (byte)'=';
						result[result_pos++] = (byte)'=';
					}
					break;
			case 2: {
						first		= src[data_pos++];
						second		= src[data_pos];

						result[result_pos++] = encodeData[(first >> 2) & 0x3F];
						result[result_pos++] = encodeData[((first << 4) & 0x30) | ((second >> 4) & 0xF)];
						result[result_pos++] = encodeData[((second << 2) & 0x3C)];
						result[result_pos++] = (byte)'=';
					}
					break;
		}
		return new String(result);
	}
	public static String encodeKTMFileName(String phNo, String realFileName, long physicalFileSize, String fileExt) {
		// MD5 검증값 + Base64 파일명 + 검증값 한 글자
		String MD5Verifier = getMD5Hash(phNo + realFileName + physicalFileSize + fileExt);
		// The size is appended as decimal text. The final part is the first hex digit of the MD5
		// of the first two parts joined together.
		return MD5Verifier + getBase64(realFileName) + getMD5Hash(MD5Verifier + getBase64(realFileName)).substring(0, 1);
	}
	
}
