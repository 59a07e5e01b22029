/*
 * Static byte helpers: an XOR checksum, hex conversion both ways, and a directory choice that
 * prefers mounted external storage and otherwise falls back to the app's files dir.
 */
package com.zallatia.usbhid.sdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Byte, hex and storage helpers shared by the SDK.
 */
public final class Common {

	private Common() {}

	/**
	 * XOR of all bytes.
	 */
	public static byte getLRC(byte[] data){
		// Starts at 0, so an empty array gives 0; e.g. 02 52 22 03 gives 02^52=50, ^22=72, ^03=71.
		byte lrc = 0;
		for(byte b : data)
			lrc ^= b;
		return lrc;
	}

	/**
	 * The first n bytes as hex, two characters a byte, no separators.
	 */
	public static String getHexStringFromBytes(byte[] data, int n){
		StringBuilder sb = new StringBuilder(n * 2);
		// n must not exceed data.length; the 0xFF mask stops a negative byte such as 0x80 printing
		// as FFFFFF80.
		for(int i = 0; i < n; i++)
			sb.append(String.format("%02X", data[i] & 0xFF));
		return sb.toString();
	}

	public static byte[] getBytesFromHexString(String hex){
		// Integer division drops an odd trailing character; a pair that is not hex throws
		// NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for(int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	/**
	 * The external storage root while it is mounted, else null.
	 */
	public static String getSDRootFilePath(){
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * The external storage root while it is mounted, else the app's own files dir, or null.
	 */
	public static File getDir_externalOrSandbox(Context context){
		String path = getSDRootFilePath();
		return path != null ? new File(path) : context.getFilesDir();
	}
}
