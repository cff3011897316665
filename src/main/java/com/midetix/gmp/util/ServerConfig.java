/*
 * Returns the stored serverScdeap preference, or a fixed default when the preference is missing or
 * empty; callers append paths that begin with a slash.
 */
package com.midetix.gmp.util;

import android.content.Context;

import com.ab.util.AbSharedUtil;

/**
 * Base address of the TaiZhou server (pref serverScdeap), defaulting to the fixed host.
 */
public class ServerConfig {

	public static String getScdeap(Context context) {
		String server = AbSharedUtil.getString(context, "serverScdeap");
		if (server == null || server.length() == 0) {
			return "http://203.0.113.10:8086";
		}
		return server;
	}
}
