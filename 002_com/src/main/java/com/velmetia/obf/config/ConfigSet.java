package com.velmetia.obf.config;

import com.velmetia.codegen.util.TemplateConfiguration;

/**
 * A template configuration of template files.
 */
public class ConfigSet extends TemplateConfiguration<ConfigItem> {

	/**
	 * The configuration of a registry without template files of its own: empty and loaded.
	 */
	public static final ConfigSet TEMPLATES = new ConfigSet(false);

	public ConfigSet(boolean track) {
		super(track);
		setLoaded(!track);
	}
}
