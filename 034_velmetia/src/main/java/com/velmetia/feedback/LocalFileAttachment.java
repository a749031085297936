package com.velmetia.feedback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An attachment for a file of the local file system, e.g. one the user picked. Two attachments of
 * the same file are equal, so a file is listed only once.
 */
public class LocalFileAttachment extends Attachment {
	private final File file;

	public LocalFileAttachment(File file, String type) {
		super(file.getName(), type);
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public String getLocation() {
		return file.getAbsolutePath();
	}

	@Override
	protected InputStream openContents() throws CoreException {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab.reporting", "Cannot read " + file, e));
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LocalFileAttachment && file.getAbsoluteFile().equals(((LocalFileAttachment) obj).file.getAbsoluteFile());
	}

	@Override
	public int hashCode() {
		return file.getAbsoluteFile().hashCode();
	}
}
