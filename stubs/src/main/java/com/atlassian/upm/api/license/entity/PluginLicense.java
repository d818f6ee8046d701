// Stand-in for UPM's PluginLicense.
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {

	boolean isValid();
}
