package com.velmetia.obf.resources;

import java.nio.charset.Charset;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Charsets of workspace files.
 */
public final class Charsets {

	private Charsets() {
	}

	/**
	 * The file's charset; for a file that does not exist yet, the one it would get from its
	 * container.
	 */
	public static Charset getCharset(IFile file) throws CoreException {
		return Charset.forName(file.getCharset());
	}
}
