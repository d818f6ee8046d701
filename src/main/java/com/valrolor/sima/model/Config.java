/*
 * Holds the sitemap options as string flags and moves them to and from SAL plugin settings, with
 * one settings store per space key. load and save each run inside a transaction and create the
 * settings for the resolved key. They then read or write four entries whose names carry the
 * namespace prefix. JAXB serializes the fields directly, so the object can also travel as XML.
 */
package com.valrolor.sima.model;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Config {

	/**
	 * Flag fields use "1" for on and any other value for off, as the val methods test.
	 */
	@XmlElement
	private String withMobile = "1";

	@XmlElement
	private String showHtml = "0";

	@XmlElement
	private String priority = "0";

	@XmlElement
	private String changeFreq = "0";

	public String getWithMobile() { return withMobile; }

	/**
	 * Setters ignore null, so when load finds no stored entry the field keeps its current value,
	 * which on a fresh object is the default.
	 */
	public void setWithMobile(final String value) { if (value != null) withMobile = value; }

	public boolean valWithMobile() { return withMobile.equals("1"); }

	public String getShowHtml() { return showHtml; }

	public void setShowHtml(final String value) { if (value != null) showHtml = value; }

	public boolean valShowHtml() { return showHtml.equals("1"); }

	public String getPriority() { return priority; }

	public void setPriority(final String value) { if (value != null) priority = value; }

	public String getChangeFreq() { return changeFreq; }

	public void setChangeFreq(final String value) { if (value != null) changeFreq = value; }

	// private
	private static final String namespace = "sima.";

	private static final String spaceKeyDefault = "";

	// methods - public
	public Object load(final TransactionTemplate tt, final PluginSettingsFactory psf, final String spaceKey) {

		// Inside the anonymous callback, this refers to the callback, so the outer instance is
		// captured under a separate name.
		final Config self = this;

		return tt.execute(new TransactionCallback<Object>() {

			public Object doInTransaction() {

				final PluginSettings settings = psf.createSettingsForKey(findSpaceKey(spaceKey));

				self.setWithMobile(loadString(settings, "withMobile"));
				self.setPriority(loadString(settings, "priority"));
				self.setChangeFreq(loadString(settings, "changeFreq"));
				self.setShowHtml(loadString(settings, "showHtml"));

				// Returning self lets the caller use the result of tt.execute as the loaded
				// Config.
				return self;
			}

			private String loadString(final PluginSettings settings, final String key) {
				return (String) settings.get(namespace + key);
			}
		});
	}

	public Object save(final TransactionTemplate tt, final PluginSettingsFactory psf, final String spaceKey) {

		final Config self = this;

		return tt.execute(new TransactionCallback<Object>() {

			public Object doInTransaction() {

				final PluginSettings settings = psf.createSettingsForKey(findSpaceKey(spaceKey));

				saveString(settings, "withMobile", self.getWithMobile());
				saveString(settings, "priority", self.getPriority());
				saveString(settings, "changeFreq", self.getChangeFreq());
				saveString(settings, "showHtml", self.getShowHtml());

				return null;
			}
			private void saveString(final PluginSettings settings
					, final String key, final String value) {

				settings.put(namespace + key, value);
			}
		});
	}

	// methods - private
	private String findSpaceKey(final String spaceKey) {

		// A null space key maps to a fixed default key, giving one shared store for calls made
		// without a space.
		if (spaceKey == null) {
			return spaceKeyDefault;
		}

		return spaceKey;
	}

	private String value(final String value) {
		return value != null ? value : "";
	}

	private String clean(final String value) {
		return value != null ? value.trim() : "";
	}
}
