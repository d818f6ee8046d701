/*
 * Maps priority codes to labels and normalizes stored codes. find parses the key and returns Level
 * only for 1, while null, non-numeric text and any other number such as "2" give None.
 */
package com.valrolor.sima.model;

import java.util.HashMap;

public class PriorityValues {

	public final static int None = 0;
	public final static int Level = 1;

	public final static HashMap<String, String> data = new HashMap<>();

	// constructors and initialization
	static {

		load();
	}

	/// static methods
	public static int find(final String key) {

		int id = None;
		try {
			id = Integer.parseInt(key);
		} catch (Exception e) {
		}

		if (id == Level) {
			return id;
		}

		return None;
	}

	/// private methods
	private static void load() {

		add(None, "Do Not Add");
		add(Level, "Page Level Strategy");
	}

	private static void add(final int key, final String value) {

		// Map keys are decimal strings, so the label for Level is stored under "1".
		data.put(String.format("%d", key), value);
	}
}
