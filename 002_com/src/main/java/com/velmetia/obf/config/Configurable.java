package com.velmetia.obf.config;

import com.velmetia.codegen.util.TemplateConfiguration;

/**
 * A registry whose templates come from a template configuration.
 */
public interface Configurable {

	/**
	 * The current configuration of the registry.
	 */
	ConfigSet getType();

	/**
	 * The configuration the registry reports its changes to.
	 */
	void setObserver(TemplateConfiguration<ConfigItem> observer);

	/**
	 * True when the registry serves more than one template language.
	 */
	boolean isMultiLanguage();

	void reset();
}
