package com.velmetia.obf.listener;

import com.velmetia.obf.model.License;

/**
 * Tells the user about a licence, e.g. that it was given back.
 */
public interface ProductMessageSink {
	void reportMessage(License license, String message);
}
