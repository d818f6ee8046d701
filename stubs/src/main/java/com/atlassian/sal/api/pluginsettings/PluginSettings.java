// Stand-in for SAL's PluginSettings: an in-memory map.
package com.atlassian.sal.api.pluginsettings;

import java.util.concurrent.ConcurrentHashMap;

public class PluginSettings {

	private final ConcurrentHashMap<String, Object> _data = new ConcurrentHashMap<>();

	public Object get(final String key) {
		return _data.get(key);
	}

	/**
	 * SAL's PluginSettings rejects values other than String, List, Properties or Map; this one
	 * accepts any.
	 */
	public Object put(final String key, final Object value) {
		return value == null ? _data.remove(key) : _data.put(key, value);
	}
}
