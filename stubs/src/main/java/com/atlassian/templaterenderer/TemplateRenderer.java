// Stand-in for Atlassian's TemplateRenderer: renders classpath templates through Apache Velocity.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class TemplateRenderer {

	private final VelocityEngine _engine = new VelocityEngine();

	public TemplateRenderer() {
		_engine.setProperty("resource.loaders", "classpath");
		_engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		_engine.init();
	}

	public void render(final String templateName, final Map<String, Object> context, final Writer writer) throws IOException {
		// Only the given map reaches the template, without the default items Atlassian's renderer
		// adds.
		_engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer);
		writer.flush();
	}
}
