package com.velmetia.obf.dnd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;

/**
 * A drop target listener which puts the existing workspace files and folders
 * matching the dropped file system paths into the drop request.
 */
public class FileDropTargetListener extends AbstractDropTargetListener {

	@Override
	protected void updateTargetRequest() {
		super.updateTargetRequest();
		// This stays null when no existing resource matches, so the request then carries null
		// rather than an empty list.
		List<IResource> list = null;
		// FileTransfer delivers the dropped paths as a String array. Any other data leaves the
		// objects null.
		if (getCurrentEvent().data instanceof String[]) {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			for (String item : (String[])getCurrentEvent().data) {
				// When a location maps to several workspace files, only the first match is used.
				IFile[] files = root.findFilesForLocationURI(new File(item).toURI());
				if (files.length > 0)
					list = addResource(list, files[0]);
				// Each path is looked up both as a file and as a container, so either kind of
				// resource can be added for it.
				IContainer[] containing = root.findContainersForLocationURI(new File(item).toURI());
				if (containing.length > 0)
					list = addResource(list, containing[0]);
			}
		}
		// This replaces whatever objects the shared request held from an earlier update.
		getRequest().setObjects(list);
	}

	/**
	 * Add a resource instance to the list of dropped resources.
	 * Creates a list if the existing one is null, verifies that it actually exists.
	 * @param list the list to add the resource into; can be null.
	 * @param r the resource to add.
	 * @return the list with the resource added, if it exists; the same list if not.
	 */
	private List<IResource> addResource(List<IResource> list, IResource r) {
		if (r.exists()) {
			if (list == null)
				list = new ArrayList<IResource>();
			list.add(r);
		}
		return list;
	}

	/**
	 * Constructor for subclasses using another transfer type.
	 * @param viewer the viewer for the listener.
	 * @param xfer the transfer type.
	 */
	protected FileDropTargetListener(EditPartViewer viewer, Transfer xfer) {
		super(viewer, xfer);
	}

	/**
	 * Construct the listener instance.
	 * @param viewer the graphical viewer instance.
	 */
	public FileDropTargetListener(EditPartViewer viewer) {
		this(viewer, FileTransfer.getInstance());
	}
}
