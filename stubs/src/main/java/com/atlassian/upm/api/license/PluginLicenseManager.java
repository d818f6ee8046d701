// Stand-in for UPM's PluginLicenseManager: a licence server that always refuses, so no licence is ever defined.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager {

	public Option<PluginLicense> getLicense() {
		return Option.none();
	}
}
