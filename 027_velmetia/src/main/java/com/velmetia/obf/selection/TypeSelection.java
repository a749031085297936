package com.velmetia.obf.selection;

import com.velmetia.obf.resource.FileModel;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The files that a reverse-engineering run takes from the wizard's selection.
 */
public class TypeSelection {

	/**
	 * The included files less the excluded ones, each path once, in the order of the included
	 * list.
	 */
	public static Collection<FileModel> resolveTypes(List<FileModel> included, List<FileModel> excluded) {
		Map<Object, FileModel> files = new LinkedHashMap<Object, FileModel>();
		for (FileModel file : included) {
			files.putIfAbsent(file.getFullPath(), file);
		}
		for (FileModel file : excluded) {
			files.remove(file.getFullPath());
		}
		return files.values();
	}
}
