package com.velmetia.adapters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.util.AdapterUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;

/**
 * Converts between the parser's resource handles and the Eclipse objects they adapt to.
 */
public class EclipseAdapterFactory {

	/**
	 * The file models of the given files, in their order: the files that the round trip reads;
	 * files that adapt to none (binary files) are left out.
	 */
	public static List<FileModel> wrapFiles(final Collection<IFile> files) {
		final List<FileModel> result = new ArrayList<FileModel>(files.size());
		for (final IFile file : files) {
			final FileModel model = AdapterUtil.adapt(file, FileModel.class);
			if (model != null) {
				result.add(model);
			}
		}
		return result;
	}

	/**
	 * Returns the adapters of the given type of the given objects, in their order. Objects that
	 * do not adapt to the type are left out.
	 */
	public static <T> List<T> unwrapAdapters(final Collection<? extends IAdaptable> adaptables, final Class<T> type) {
		final List<T> result = new ArrayList<T>(adaptables.size());
		for (final IAdaptable adaptable : adaptables) {
			final T adapter = type.cast(adaptable.getAdapter(type));
			if (adapter != null) {
				result.add(adapter);
			}
		}
		return result;
	}
}
