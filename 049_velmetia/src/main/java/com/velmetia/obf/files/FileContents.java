package com.velmetia.obf.files;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Writes the contents of workspace files.
 */
public final class FileContents {

	private FileContents() {
	}

	/**
	 * Replaces the file's contents, or creates the file and its missing parent folders.
	 *
	 * @return the written file
	 */
	public static IFile write(IFile file, byte[] contents, IProgressMonitor monitor) {
		try {
			InputStream in = new ByteArrayInputStream(contents);
			if (file.exists()) {
				file.setContents(in, true, true, monitor);
			} else {
				createFolders(file.getParent(), monitor);
				file.create(in, true, monitor);
			}
			return file;
		} catch (CoreException e) {
			throw new RuntimeException("Error writing file '" + file.getFullPath() + "'.", e);
		}
	}

	private static void createFolders(IContainer container, IProgressMonitor monitor) throws CoreException {
		if (container instanceof IFolder && !container.exists()) {
			createFolders(container.getParent(), monitor);
			((IFolder) container).create(true, true, monitor);
		}
	}
}
