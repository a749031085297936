package com.velmetia.obf.mapping;

import org.eclipse.core.runtime.IPath;

/**
 * An element of a source file that is not Java source, which the Mylyn bridges reach through the
 * adapters of files and context objects: whether it still exists, and the workspace path of its
 * file.
 */
public interface MappedElement {

	boolean exists();

	IPath getFullPath();
}
