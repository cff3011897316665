// Stand-in for the AndBase framework's AbStrUtil: a byte count as a short size text (e.g. 512B, 1.5K, 2.25M).
package com.ab.util;

import java.text.DecimalFormat;

public class AbStrUtil {

	public static String getSizeDesc(long size) {
		if (size < 1024) {
			return size + "B";
		}
		String[] units = { "K", "M", "G", "T" };
		double value = size;
		int i = -1;
		while (value >= 1024 && i < units.length - 1) {
			value /= 1024;
			i++;
		}
		return new DecimalFormat("0.##").format(value) + units[i];
	}
}
