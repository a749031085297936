package com.velmetia.obf.diff;

import org.eclipse.core.resources.IFile;

/**
 * Represents a code change.
 * 
 *
 *
 */
public class Difference {

	/**
	 * The file that will be changed.
	 */
	private final IFile file;

	/**
	 * The code before the change.
	 */
	private final String oldText;

	/**
	 * The code after the change. <code>null</code> if the file will be removed.
	 */
	private final String newText;

	/**
	 * Creates a new instance using the given parameters.
	 * 
	 * @param file The file to change.
	 * @param oldText The code before the change.
	 * @param newText The code after the change. Can be <code>null</code> if the file will be removed.
	 */
	public Difference(IFile file, String oldText, String newText) {
		this.file = file;
		this.oldText = oldText;
		this.newText = newText;
	}

	/**
	 * Returns the file to change.
	 */
	public IFile getFile() {
		return file;
	}

	/**
	 * Returns the old text, never <code>null</code>.
	 * 
	 * @return Returns the old text if it exists or an empty string otherwise.
	 */
	public String getOldText() {
		// A null old text comes back as an empty string, so callers cannot tell an unreadable or
		// missing file from an empty one.
		return oldText == null ? "" : oldText;
	}

	/**
	 * Returns the new text, maybe <code>null</code> in case that the file will be removed.
	 */
	public String getNewText() {
		// A null value means the file will be removed; use getNewTextOrEmpty where a string is
		// required.
		return newText;
	}

	/**
	 * Returns the new text if it exists or an empty string otherwise.
	 * 
	 * @return The new content (or an empty string if no new text was assigned).
	 */
	public String getNewTextOrEmpty() {
		return newText == null ? "" : newText;
	}
}
