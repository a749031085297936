package com.velmetia.obf.associators;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.codegen.CodeGenPlugin;
import com.velmetia.obf.fileassociations.FileAssociations;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.uml2.uml.Package;

/**
 * Changes the files associated with one model package: the files excluded here are added to
 * those the package excludes from automatic reverse engineering.
 */
public class ModelFileAssociator {

	private final Package modelPackage;

	private final Set<IFile> excluded = new LinkedHashSet<IFile>();

	public ModelFileAssociator(Package modelPackage) {
		this.modelPackage = modelPackage;
	}

	public void exclude(IFile file) {
		excluded.add(file);
	}

	/**
	 * @param undoable whether the package changes in a write transaction labelled for undo
	 * @param save whether the model is saved afterwards
	 */
	public void applyChanges(boolean undoable, boolean save) {
		Runnable change = new Runnable() {
			public void run() {
				Set<IFile> files = new LinkedHashSet<IFile>(FileAssociations.getExcludedFiles(modelPackage));
				files.addAll(excluded);
				StringBuilder value = new StringBuilder();
				for (IFile file : files) {
					value.append(value.length() == 0 ? "" : ",").append(file.getFullPath());
				}
				UmlLabUtil.setAnnotation(modelPackage, value.length() == 0 ? null : value.toString(), CodeGenPlugin.NAMESPACE_URI,
						FileAssociations.EXCLUDED_FILES);
			}
		};
		if (undoable) {
			try {
				TransactionUtils.executeSyncRunnable(change, "Exclude Associated Files");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} else {
			change.run();
		}
		if (save) {
			UmlLabPlugin.getInstance().getManagerService().saveModel(modelPackage, new NullProgressMonitor());
		}
	}
}
