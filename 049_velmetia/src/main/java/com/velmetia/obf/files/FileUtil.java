package com.velmetia.obf.files;

import org.eclipse.core.resources.IFile;

/**
 * Names workspace files in the stores of the code generator.
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * The key of a file is its full workspace path, the same one a content source of it reports.
	 */
	public static String toStoreKey(IFile file) {
		return file.getFullPath().toString();
	}
}
