// Stand-in for SAL's PluginSettingsFactory: settings kept in memory, one store a key.
package com.atlassian.sal.api.pluginsettings;

import java.util.HashMap;
import java.util.Map;

public class PluginSettingsFactory {

	private final Map<String, PluginSettings> _settings = new HashMap<>();

	public synchronized PluginSettings createSettingsForKey(final String key) {
		return _settings.computeIfAbsent(key, k -> new PluginSettings());
	}
}
