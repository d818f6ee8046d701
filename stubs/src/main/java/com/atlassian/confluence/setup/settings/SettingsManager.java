// Stand-in for Confluence's SettingsManager: one global settings object.
package com.atlassian.confluence.setup.settings;

public class SettingsManager {

	private final Settings _globalSettings = new Settings();

	public Settings getGlobalSettings() {
		return _globalSettings;
	}
}
