/*
 * Represents an attachment backed by a workspace IFile, which provides its contents stream and its
 * displayed location.
 */
package com.velmetia.feedback;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Describes an attachment which represents a file located in the
 * workspace.
 */
public class FileAttachment extends Attachment {
	private final IFile file;
	
	public FileAttachment(String name, IFile file, String type) {
		super(name, type);
		this.file = file;
	}
	
	public FileAttachment(IFile file, String type) {
		// Uses the file's own name as the attachment name; the file must not be null here.
		this(file.getName(), file, type);
	}
	
	@Override
	public String getLocation() {
		// With no file, the location falls back to the attachment name.
		if (file == null)
			return getName();
		// The workspace full path loses its leading slash, so "/proj/a.txt" becomes "proj/a.txt".
		return file.getFullPath().makeRelative().toString();
	}
	
	@Override
	protected InputStream openContents() throws CoreException {
		return file.getContents();
	}
	
	public IFile getFile() {
		return file;
	}
}
