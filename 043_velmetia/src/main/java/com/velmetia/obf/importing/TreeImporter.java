package com.velmetia.obf.importing;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Copies a tree from a content provider into an existing project, recreating folder paths relative
 * to the root element.
 */
public class TreeImporter<T> {

	private final IProject targetProject;
	private final TreeContentProvider<T> provider;
	/**
	 * Leading path segments that belong to the root and are not recreated. Example: root
	 * "/home/u/p" has 3 segments, so "/home/u/p/src/A.java" creates folder "src" under the
	 * project.
	 */
	private final int rootSegmentCount;
	private final List<T> items;

	/**
	 * Constructs a new TreeImporter.
	 * @param targetProject the project to which the files are imported. This parameter must not be null.
	 * @param provider the file tree provider from which the files are imported. This parameter must not be null.
	 * @param rootElement the whole import tree is created below this root element.
	 */
	public TreeImporter(IProject targetProject, TreeContentProvider<T> provider, T rootElement) throws Exception {
		Path rootPath = new Path(provider.getFullPath(rootElement));
		rootSegmentCount = rootPath.segmentCount();

		// Only the root's direct children are read here; deeper levels are listed during the
		// import.
		List<T> rootItems = provider.getChildren(rootElement);

		this.targetProject = targetProject;
		this.provider = provider;
		this.items = rootItems;
	}

	/**
	 * Imports the whole tree of files from the source provider to the target project.
	 * An existing .project file in the target project is overwritten; any other
	 * existing file causes a CoreException.
	 */
	public void importAll(SubMonitor progressMonitor) throws CoreException {
		for (T child : items)
			importNode(child, progressMonitor);
	}

	private void importNode(T currentNode, SubMonitor progressMonitor) throws CoreException {
		// Folder children are iterated without a null check, so a provider must return a list for
		// every folder.
		if (provider.isFolder(currentNode)) {
			// The folder is created even when it is empty, so empty source folders also appear in
			// the target.
			ensureFolders(currentNode, false, progressMonitor);
			List<T> children = provider.getChildren(currentNode);
			for (T child : children)
				importNode(child, progressMonitor);
		} else {
			importFile(currentNode, progressMonitor);
		}
	}

	private void importFile(T currentFile, SubMonitor progressMonitor) throws CoreException {
		String name = provider.getName(currentFile);
		// Passing true drops the file name, so only the parent folders are created.
		IContainer parent = ensureFolders(currentFile, true, progressMonitor);
		IFile result = parent.getFile(new Path(name));
		InputStream content = null;
		try {
			content = provider.getContents(currentFile);
			// Only an existing .project file may be overwritten.
			if (!result.exists()) {
		        // Do the actual persistence of the new object.
				result.create(content, false, progressMonitor.newChild(1));
		    } else {
		    	// Creating the project has already written its own .project, so the imported one
		    	// replaces it.
		    	if (result.getName().equals(".project"))
		    		result.setContents(content, IResource.NONE, progressMonitor.newChild(1));
		    	else {
		    		String message = "Target file exists already: " + result;
		    		throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", message));
		    	}
		    }
			// Attributes are applied after the contents are written so that the write does not
			// overwrite the copied timestamp.
			provider.copyAttributes(result, currentFile);
		} finally {
			// Close failures are swallowed so they cannot replace an exception thrown by create or
			// setContents.
			try {
				if (content != null)
					content.close();
			} catch (IOException ex) {
				// ignore this exception
			}
		}
	}

	private IContainer ensureFolders(T element, boolean isFile, SubMonitor progressMonitor) throws CoreException {
		IPath fullPath = new Path(provider.getFullPath(element));
		if (isFile)
			fullPath = fullPath.removeLastSegments(1);
		IProject project = targetProject;
		IContainer lastCreatedParent = project;
		// Only segments below the root are walked; an element directly under the root yields the
		// project itself.
		for (int i = rootSegmentCount; i < fullPath.segmentCount(); ++i) {
			String name = fullPath.segment(i);
			IPath path = new Path(name);
			IFolder newFolder = lastCreatedParent.getFolder(path);
			if (!newFolder.exists())
				newFolder.create(false, true, progressMonitor.newChild(1));
			lastCreatedParent = newFolder;
		}
		return lastCreatedParent;
	}
}
