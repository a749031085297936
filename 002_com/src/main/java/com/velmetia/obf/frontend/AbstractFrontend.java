package com.velmetia.obf.frontend;

import com.velmetia.obf.config.TemplateLoader;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.source.TextSource;

import org.eclipse.core.runtime.SubMonitor;

/**
 * Base class of the front-ends.
 *
 */
public abstract class AbstractFrontend {
	/**
	 * The loader receives this object while it is still being constructed.
	 */
	private final TemplateLoader tracker = new TemplateLoader(this);

	private final FrontendOptions config = new FrontendOptions();

	public AbstractFrontend() {
		// Runs inside the base constructor, before any subclass constructor body. Subclass fields
		// are still unset when the loader initializes.
		tracker.initialize();
	}

	/**
	 * Reset hook; does nothing by default.
	 */
	public void onReset() {
	}

	/**
	 * Processes the given text source.
	 * 
	 * @param output	where to store results
	 * @param source	the input text source
	 * @param progress	where to report and examine progress
	 * @param errors 	where to report errors
	 */
	public abstract void process(ResultContainer output, TextSource source, SubMonitor progress, ErrorReporter errors);
	
	/**
	 * @return the template loader created for this front-end
	 */
	public TemplateLoader getTracker() {
		return tracker;
	}

	/**
	 * @return the options the matchers of this front-end read
	 */
	public FrontendOptions getConfig() {
		return config;
	}
}
