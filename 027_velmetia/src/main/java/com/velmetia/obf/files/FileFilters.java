package com.velmetia.obf.files;

import com.velmetia.obf.elements.ElementResolver;
import com.velmetia.obf.resource.FileModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.uml2.uml.Package;

/**
 * Source files filtered by the package their code belongs to.
 */
public class FileFilters {

	/**
	 * The files that lie in a code directory of the package or of one of its nested packages, in
	 * their order.
	 */
	public static Collection<FileModel> filterForPackage(List<FileModel> files, Package pkg) {
		List<String> folders = ElementResolver.getSourcePaths(pkg);
		List<FileModel> result = new ArrayList<FileModel>();
		for (FileModel file : files) {
			for (String folder : folders) {
				if (new Path(folder).isPrefixOf(file.getFullPath())) {
					result.add(file);
					break;
				}
			}
		}
		return result;
	}
}
