package com.velmetia.obf.files;

import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.util.AdapterUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The source files of a workbench selection, as the round trip reads them.
 */
public class SourceFiles {

	/**
	 * Each selected object that adapts to a source file (the adapter's plug-in is started if need
	 * be), or whose workspace file does (a compilation unit), and the files inside each selected
	 * folder or project, in the order of the selection.
	 */
	public static List<FileModel> fromSelection(Iterator<?> selection) {
		List<FileModel> files = new ArrayList<FileModel>();
		while (selection.hasNext()) {
			Object selected = selection.next();
			FileModel file = AdapterUtil.adapt(selected, FileModel.class);
			if (file == null) {
				file = AdapterUtil.adapt(AdapterUtil.adapt(selected, IFile.class), FileModel.class);
			}
			IResource resource = AdapterUtil.getAdapter(selected, IResource.class);
			if (file != null) {
				files.add(file);
			} else if (resource instanceof IContainer) {
				addFiles((IContainer) resource, files);
			}
		}
		return files;
	}

	private static void addFiles(IContainer container, List<FileModel> files) {
		try {
			for (IResource member : container.members()) {
				if (member instanceof IContainer) {
					addFiles((IContainer) member, files);
				} else if (member instanceof IFile) {
					FileModel file = AdapterUtil.adapt(member, FileModel.class);
					if (file != null) {
						files.add(file);
					}
				}
			}
		} catch (CoreException e) {
			// a folder that cannot be read adds no files
		}
	}
}
