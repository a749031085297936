package com.velmetia.feedback;

import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;

/**
 * A file or other content offered for submission with a bug report. The name and type are shown
 * to the user; the location tells where the content comes from and names its entry in the
 * submitted archive.
 */
public abstract class Attachment {
	private final String name;
	private final String type;

	protected Attachment(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/**
	 * A short description of the kind of content, e.g. "File"; may be null.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Where the content comes from. Without a more specific location the name serves.
	 */
	public String getLocation() {
		return getName();
	}

	/**
	 * Opens a new stream on the content; the caller closes it.
	 */
	public InputStream getContents() throws CoreException {
		return openContents();
	}

	protected abstract InputStream openContents() throws CoreException;
}
