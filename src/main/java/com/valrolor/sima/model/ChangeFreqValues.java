/*
 * Static lookup from stored numeric codes to sitemap change-frequency words, filled once when the
 * class loads. find returns null for null, for code "0" and for unknown codes, so "3" gives
 * "weekly" and "9" gives null.
 */
package com.valrolor.sima.model;

import java.util.HashMap;

public class ChangeFreqValues {

	public static final HashMap<String, String> data = new HashMap<>();

	// constructors and initialization
	static {

		load();
	}

	/// static methods
	public static String find(final String key) {

		if (key == null || key.equals("0")) {
			return null;
		}

		return data.getOrDefault(key, null);
	}

	/// private methods
	private static void load() {

		data.put("0", "Do Not Add");
		data.put("1", "hourly");
		data.put("2", "daily");
		data.put("3", "weekly");
		data.put("4", "monthly");
		data.put("5", "yearly");
		data.put("6", "always");
		data.put("7", "never");
	}
}
