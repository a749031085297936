/*
 * Supplies a local directory tree to the generic importer: children come from File.list, contents
 * from a FileInputStream, and attributes and timestamps are copied onto the workspace file. The
 * instance keeps the canonical paths of directories across all listing calls, so each physical
 * directory is handed out once and a second path to it is left out. The Object-typed methods at
 * the end only cast and forward to the File-typed ones.
 */
package com.velmetia.obf.importing;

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

public class FileTreeProvider implements TreeContentProvider {

	/**
	 * Insertion-ordered set of canonical paths of every directory returned so far; it only grows
	 * for the life of the instance.
	 */
	private final Set<String> visitedPaths = new LinkedHashSet<String>();

	public List<File> listChildren(File dir) throws CoreException {
		String[] names = dir.list();
		// File.list gives null when dir is not a directory or cannot be read; both cases yield an
		// empty list rather than an error.
		if (names == null) {
			return Collections.emptyList();
		}
		List<File> result = new ArrayList<File>(names.length);
		for (String name : names) {
			File child = new File(dir, name);
			// Plain files always pass; a directory passes only the first time its canonical path
			// is seen.
			if (!isAlreadyVisited(child))
				result.add(child);
		}
		return result;
	}

	private boolean isAlreadyVisited(File f) throws CoreException {
		if (!f.isDirectory())
			return false;
		String canonicalPath;
		try {
			canonicalPath = f.getCanonicalPath();
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e));
		}
		// Set.add returns false for a path already present, so the negation is true exactly on a
		// repeat visit; the same call records a first visit.
		boolean thisIsVisited = !visitedPaths.add(canonicalPath);
		return thisIsVisited;
	}

	public InputStream openInputStream(File file) throws CoreException {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e));
		}
	}

	/* ============ TreeContentProvider<File> implementation ============= */

	public String getFullPath(File file) {
		return file.getPath();
	}

	public String getName(File file) {
		return file.getName();
	}

	public boolean isDirectory(File file) {
		return file.isDirectory();
	}

	public void applyFileAttributes(IFile targetFile, File sourceFile) throws CoreException {
		ResourceAttributes attrs = ResourceAttributes.fromFile(sourceFile);
		targetFile.setResourceAttributes(attrs);
		long millis = sourceFile.lastModified();
		// lastModified returns 0 when the time cannot be read, and the workspace timestamp is then
		// left unchanged.
		if (millis != 0)
			targetFile.setLocalTimeStamp(millis);
	}
	
	@Override
	public String getName(Object element) {
		return getName((File)element);
	}

	@Override
	public String getFullPath(Object element) {
		return getFullPath((File)element);
	}

	@Override
	public InputStream getContents(Object element) throws CoreException {
		return openInputStream((File)element);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List getChildren(Object element) throws CoreException {
		return listChildren((File)element);
	}

	@Override
	public void copyAttributes(IFile targetFile, Object sourceElement) throws CoreException {
		applyFileAttributes(targetFile, (File) sourceElement);
	}

	@Override
	public boolean isFolder(Object element) {
		return isDirectory((File)element);
	}
}
