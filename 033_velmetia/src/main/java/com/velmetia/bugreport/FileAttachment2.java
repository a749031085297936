/*
 * Wraps a workspace IFile as an attachment. Its contents are streamed from the file, and its
 * location is the workspace path without the leading slash (for example, /proj/a.txt gives
 * proj/a.txt), or the name when no file is set.
 */
package com.velmetia.bugreport;

import com.velmetia.feedback.Attachment;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class FileAttachment2 extends Attachment {

	private final IFile file;

	public FileAttachment2(String name, IFile file, String type) {
		super(name, type);
		this.file = file;
	}

	public FileAttachment2(IFile file, String type) {
		this(file.getName(), file, type);
	}

	@Override
	protected InputStream openContents() throws CoreException {
		return file.getContents();
	}

	@Override
	public String getLocation() {
		if (file == null) return getName();
		return file.getFullPath().makeRelative().toString();
	}

	public IFile getFile() {
		return file;
	}

}
