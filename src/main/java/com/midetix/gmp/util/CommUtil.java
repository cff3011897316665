/*
 * Small static helpers: turning null into an empty string, trimming a trailing comma, shortening
 * region codes for prefix matching, and reading a remote file's size.
 */
package com.midetix.gmp.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 常用字符串与网络小工具
 */
public class CommUtil {

	/** null 转为 "" */
	public static String clearNull(String str) {
		return str == null ? "" : str;
	}

	/** 去掉末尾的逗号，如 "11,12," 得 "11,12" */
	public static String clearEnd(String str) {
		// Only one trailing comma is removed, so "11,," gives "11,"; null comes back as null.
		if (str != null && str.endsWith(",")) {
			return str.substring(0, str.length() - 1);
		}
		return str;
	}

	/** 地区代码去掉末尾成对的 "00"，如 520100 得 5201，520000 得 52，用于前缀匹配 */
	public static String setDQDM(String dqdm) {
		String str = dqdm.trim();
		// The loop stops at two characters and removes only whole "00" pairs: 520100 loses one
		// pair, and 520010 loses none.
		while (str.length() > 2 && str.endsWith("00")) {
			str = str.substring(0, str.length() - 2);
		}
		return str;
	}

	/** 取网络文件的长度（Content-Length） */
	public static int getFileLengthUrl(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			conn.connect();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			// Returns Content-Length as an int, or -1 when the server sends none; the connection
			// is closed in finally after this value is read.
			return conn.getContentLength();
		} finally {
			conn.disconnect();
		}
	}

}
