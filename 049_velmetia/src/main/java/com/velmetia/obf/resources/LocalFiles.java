package com.velmetia.obf.resources;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * Maps workspace resources to files of the local file system.
 */
public final class LocalFiles {

	private LocalFiles() {
	}

	/**
	 * The local file of the resource, or null if it has no local location.
	 */
	public static File toLocalFile(IResource resource) {
		IPath location = resource.getLocation();
		return location == null ? null : location.toFile();
	}
}
