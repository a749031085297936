package com.velmetia.obf.loader;

import org.eclipse.xtend.expression.ResourceManager;
import org.eclipse.xtend.expression.ResourceParser;

/**
 * A resource manager that only loads resources someone else has parsed: the file encoding and
 * parsers are not its concern.
 */
public interface ResourceLoaderSpi extends ResourceManager {

	default void setFileEncoding(String encoding) {
	}

	default void registerParser(String template, ResourceParser parser) {
	}
}
