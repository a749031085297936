package com.velmetia.obf.config;

/**
 * A label layouter that a layout algorithm can switch off when it places labels itself.
 */
public interface LayouterConfig {

	void setEnabled(boolean enabled);
}
