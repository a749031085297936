/*
 * File handle that writes generated content into a workspace IFile through its ContainerOutlet.
 * writeAndClose runs the outlet's beforeWriteAndClose hook, asks shouldWrite, writes the bytes and
 * then calls afterClose.
 */
package com.velmetia.codegen.oaw.extensions;

import com.velmetia.obf.files.FileContents;
import com.velmetia.obf.resources.Charsets;
import com.velmetia.obf.resources.LocalFiles;

import java.io.File;
import java.nio.charset.Charset;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.xpand2.output.FileHandleImpl;
import org.eclipse.xpand2.output.Outlet;

public class ProjectFileHandle extends FileHandleImpl {

	private IFile file;

	public ProjectFileHandle(ContainerOutlet outlet, IFile file) {
		super(outlet, toFile(file));
		this.file = file;
	}

	public void writeAndClose() {
		// When overwriting is off, an existing file is left untouched and the outlet callbacks are
		// not called.
		if (!isOverwrite() && file.exists()) {
			return;
		}
		ContainerOutlet outlet = getOutletHandler();
		outlet.beforeWriteAndClose(this);
		if (!outlet.shouldWrite(this))
			return;
		// The write returns an IFile that replaces the stored one, so getFile reflects it.
		this.file = FileContents.write(this.file, getBytes(), null);
		outlet.afterClose(this);
	}

	private static File toFile(IFile input) {
		// A file without a local file-system location makes the constructor throw
		// IllegalStateException.
		File file = LocalFiles.toLocalFile(input);
		if (file == null) {
			String msg = new StringBuilder("Error generating code: Skipping file '").append(input).append("'. ")
					.append("The file denotes to a resource which is not contained in the workspace. ")
					.append("Consider resetting the output directory of the model.").toString();
			throw new IllegalStateException(msg);
		}

		return file;
	}

	public IFile getFile() {
		return file;
	}
	
	public ContainerOutlet getOutletHandler() {
		// The cast holds because the constructor only accepts a ContainerOutlet.
		return (ContainerOutlet) super.getOutlet();
	}

	/**
	 * @see org.eclipse.xpand2.output.FileHandle#getFileEncoding()
	 */
	@Override
	public String getFileEncoding() {
		try {
			// The file's own charset is used first; when it is null or a CoreException occurs, the
			// superclass encoding applies.
			Charset charset = Charsets.getCharset(this.file);
			if (null != charset) {
				return charset.name();
			} 
		} catch (CoreException ex) {
			//NO-OP
		}
		return super.getFileEncoding();
	}
	
	@Override
	public Outlet getOutlet() {
		return getOutletHandler();
	}
}
