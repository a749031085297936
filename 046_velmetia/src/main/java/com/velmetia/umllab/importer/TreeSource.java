/*
 * Abstracts a tree of nodes with names, locations, content and metadata, so TreeImporter can copy
 * directories and jar archives in the same way.
 */
package com.velmetia.umllab.importer;

import java.io.InputStream;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public interface TreeSource<T> {
	List<T> getChildren(T entry) throws CoreException;

	InputStream openContent(T node) throws CoreException;

	String getLocation(T model);

	String getDisplayName(T model);

	boolean isContainer(T model);

	void applyMetadata(IFile target, T model) throws CoreException;
}
