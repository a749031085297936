package com.velmetia.obf.feedback;

/**
 * The feedback shown while the templates of a template language load.
 */
public interface FeedbackControl {

	void setEnabled(boolean enabled);
}
