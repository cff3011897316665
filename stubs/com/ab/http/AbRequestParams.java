// Stand-in for the AndBase framework's AbRequestParams: the text and file parameters of an AbHttpUtil request
// (null values are dropped; a later put of the same name replaces the earlier one).
package com.ab.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class AbRequestParams {

	final Map<String, String> textParams = new LinkedHashMap<String, String>();
	final Map<String, File> fileParams = new LinkedHashMap<String, File>();

	public void put(String key, String value) {
		if (key != null && value != null) {
			textParams.put(key, value);
		}
	}

	public void put(String key, int value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, boolean value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, File file) {
		if (key != null && file != null) {
			fileParams.put(key, file);
		}
	}
}
