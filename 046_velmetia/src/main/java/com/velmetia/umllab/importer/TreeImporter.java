/*
 * Copies a tree exposed by a TreeSource into a workspace project, mirroring its folder structure.
 * The constructor reads the children of the root once and stores the segment count of the root
 * location. That many leading segments are dropped from each node's location to get its
 * project-relative path. importAll walks the children depth first, creating folders before their
 * contents and then writing each file.
 */
package com.velmetia.umllab.importer;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class TreeImporter<T> 
{

	private final TreeSource<T> source;
	private final IProject project;
	/**
	 * Leading segments to drop. For root "/home/u/demo" this is 3, so "/home/u/demo/src/A.java"
	 * maps to the folder src in the project.
	 */
	private final int rootSegmentCount;
	private final List<T> roots;

	public TreeImporter(IProject project, TreeSource<T> source, T root) throws Exception{
		Path parent = new Path(source.getLocation(root));
		List<T> entries = source.getChildren(root);
		
		this.project = project;
		this.rootSegmentCount = parent.segmentCount();
		this.source = source;
		this.roots = entries;
		
	}

	public void importAll(SubMonitor monitor) throws CoreException {
		for (T node : roots) {
			importNode(node, monitor);
		}
	}

	private void importNode(T node, SubMonitor monitor) throws CoreException {
		if (source.isContainer(node)) {
			// False because the node is itself a folder, so every remaining segment becomes a
			// folder.
			getOrCreateContainer(node, false, monitor);

			for (T child : source.getChildren(node)) {
				importNode(child, monitor);
			}
		} else {
			importFile(node, monitor);
		}
	}

	private void importFile(T node, SubMonitor monitor) throws CoreException {
		String name = source.getDisplayName(node);
		// True drops the file name, leaving the folder that must hold the file.
		IContainer container = getOrCreateContainer(node, true, monitor);
		IFile target = container.getFile(new Path(name));
		InputStream input = null;
		try {
			input = source.openContent(node);
			if (!target.exists()) {
				target.create(input, false, monitor.newChild(1));
			} else if (target.getName().equals(".project")){
				target.setContents(input, 0, monitor.newChild(1));
			} else {
				// Any other existing file aborts the whole import at this point.
				throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", new StringBuilder("Target file exists already: ").append(target).toString()));
			} 
			// Applied after the content is written, so the copied timestamp is not overwritten by
			// the write.
			source.applyMetadata(target, node);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	private IContainer getOrCreateContainer(T node, boolean stripLastSegment, SubMonitor monitor) throws CoreException {
		IPath path = new Path(source.getLocation(node));
		if (stripLastSegment) {
			path = path.removeLastSegments(1);
		}
		IContainer container = project;
		// Each missing folder along the path is created; existing ones are reused.
		for (int i = rootSegmentCount; i < path.segmentCount(); i++) {
			String segment = path.segment(i);
			IFolder folder = container.getFolder(new Path(segment));
			if (!folder.exists()) {
				folder.create(false, true, monitor.newChild(1));
			}
			container = folder;
		}
		return container;
	}

}
