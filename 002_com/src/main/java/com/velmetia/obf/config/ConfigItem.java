package com.velmetia.obf.config;

/**
 * One template file of a template configuration.
 */
public interface ConfigItem {

	/**
	 * The checksum of the file's content; the configuration's checksum combines them.
	 */
	long getChecksum();
}
