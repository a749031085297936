package com.velmetia.obf.fileassociations;

import com.velmetia.codegen.observed.ObservedFolders;
import com.velmetia.codegen.ui.editors.CodegenUiPlugin;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.associators.ModelFileAssociator;
import com.velmetia.obf.codegen.CodeGenPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.uml2.uml.Package;

/**
 * The files associated with a model package for automatic reverse engineering: the files of its
 * observed folders, but those excluded from it. The exclusions are kept at the package, as the
 * workspace paths of the files, separated by commas.
 */
public class FileAssociations {

	/** The key of the excluded files at the package, beside its observed folders. */
	public static final String EXCLUDED_FILES = "excludedFiles";

	public Collection<IFile> getAssociatedFiles(Package modelPackage) {
		List<IFile> files = new ArrayList<IFile>();
		try {
			files.addAll(ObservedFolders.getObservedFiles(modelPackage));
		} catch (CoreException e) {
			// a folder that can't be read adds no files
			CodegenUiPlugin.getDefault().getLog().log(e.getStatus());
		}
		files.removeAll(getExcludedFiles(modelPackage));
		return files;
	}

	public ModelFileAssociator getAssociator(Package modelPackage) {
		return new ModelFileAssociator(modelPackage);
	}

	public static List<IFile> getExcludedFiles(Package modelPackage) {
		List<IFile> files = new ArrayList<IFile>();
		String value = UmlLabUtil.findAnnotation(modelPackage, false, CodeGenPlugin.NAMESPACE_URI, EXCLUDED_FILES, null);
		if (value != null && value.length() > 0) {
			for (String path : value.split(",")) {
				files.add(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path)));
			}
		}
		return files;
	}
}
