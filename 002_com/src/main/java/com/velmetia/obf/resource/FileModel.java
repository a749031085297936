package com.velmetia.obf.resource;

import com.velmetia.obf.source.TextSource;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

/**
 * A source file of the round trip, adaptable to its workspace file. The text source built from
 * it is attached to it.
 */
public interface FileModel extends IAdaptable {

	IPath getFullPath();

	/**
	 * Whether the file is still there (the Mylyn bridge drops the context's files that are gone).
	 */
	boolean exists();

	String getContent() throws ResourceReadException;

	void attach(TextSource source);

	/**
	 * The content of the file could not be read.
	 */
	class ResourceReadException extends Exception {

		private static final long serialVersionUID = 1L;

		public ResourceReadException(Throwable cause) {
			super(cause);
		}
	}
}
