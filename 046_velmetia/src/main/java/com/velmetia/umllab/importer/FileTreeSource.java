/*
 * Adapts local directories to TreeSource so TreeImporter can copy them into a workspace project.
 * Children are listed from java.io.File, content is opened as a FileInputStream, and file
 * attributes and the modification time are copied onto the created IFile. The instance keeps the
 * canonical path of each directory it has already handed out in visitedPaths. A directory met
 * again, for example through a symbolic link resolving to the same place, is left out of later
 * listings. This state lives as long as the instance, so one instance serves one walk.
 */
package com.velmetia.umllab.importer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A {@link TreeSource} that tree walks a file system directory.
 * 
 */
public class FileTreeSource implements TreeSource<File> {

	/**
	 * Canonical paths of directories already returned by listChildren, in insertion order. It is
	 * never cleared, so listing the same parent a second time yields its files but none of its
	 * subdirectories.
	 */
	private final Set<String> visitedPaths = new LinkedHashSet<String>();

	public List<File> listChildren(File parent) throws CoreException {
		String[] names = parent.list();
		// File.list gives null when the parent is not a directory or cannot be read, and that
		// becomes an empty list.
		if (names == null) {
			return Collections.emptyList();
		}
		List<File> files = new ArrayList<File>(names.length);
		for (String name : names) {
			File file = new File(parent, name);
			// Besides filtering, this call records each new directory in visitedPaths.
			if (!isRevisitedDirectory(file)) {
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * Plain files always give false. For a directory, Set.add returns false when the canonical
	 * path was already present, which marks it as revisited.
	 */
	private boolean isRevisitedDirectory(File file) throws CoreException {
		if (file.isDirectory()) {
			String canonical;
			try {
				canonical = file.getCanonicalPath();
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e));
			}
			return !visitedPaths.add(canonical);
		}
		return false;
	}

	public InputStream openStream(File file) throws CoreException {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e));
		}
	}

	public String getFilePath(File file) {
		return file.getPath();
	}

	public String getFileName(File file) {
		return file.getName();
	}

	public boolean isFolder(File file) {
		return file.isDirectory();
	}

	public void copyAttributes(IFile target, File sourceFile) throws CoreException {
		ResourceAttributes attrs = ResourceAttributes.fromFile(sourceFile);
		target.setResourceAttributes(attrs);

		long timestamp = sourceFile.lastModified();
		// lastModified returns 0 when the time cannot be read, and then the target keeps its own
		// timestamp.
		if (timestamp != 0) {
			target.setLocalTimeStamp(timestamp);
		}
	}

	@Override
	public String getLocation(File node) {
		return getFilePath(node);
	}

	@Override
	public InputStream openContent(File node) throws CoreException {
		return openStream(node);
	}

	@Override
	public void applyMetadata(IFile target, File node) throws CoreException {
		copyAttributes(target, node);
	}

	/**
	 * The interface method returns a raw List, so the typed list is returned unchanged under an
	 * unchecked warning.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List getChildren(File node) throws CoreException {
		return listChildren(node);
	}

	@Override
	public boolean isContainer(File node) {
		return isFolder(node);
	}

	@Override
	public String getDisplayName(File node) {
		return getFileName(node);
	}
}
