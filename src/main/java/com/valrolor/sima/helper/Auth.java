/*
 * Reports whether the plugin has a valid license. It returns false until init supplies the license
 * manager, and also when no license is installed.
 */
package com.valrolor.sima.helper;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class Auth {

	private PluginLicenseManager _pluginLicenseManager;

	public boolean isValid() {
		if (_pluginLicenseManager == null) return false;

		final Option<PluginLicense> olc = _pluginLicenseManager.getLicense();

		if (!olc.isDefined()) return false;

		return olc.get().isValid();
	}

	public void init(final PluginLicenseManager pluginLicenseManager) {
		_pluginLicenseManager = pluginLicenseManager;
	}
}
