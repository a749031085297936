package com.velmetia.obf.resource;

import com.velmetia.emf.util.TextFiles;
import com.velmetia.obf.constraints.ResourceFilter;
import com.velmetia.obf.source.TextSource;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * The text file model of a workspace file, as the round trip reads the files it parses: the file's
 * content in its own charset, and the text source the parser made of it. Adapts back to the file.
 */
public class WorkspaceFileModel implements FileModel {

	private final IFile file;

	private TextSource source;

	public WorkspaceFileModel(IFile file) {
		this.file = file;
	}

	public IPath getFullPath() {
		return file.getFullPath();
	}

	public boolean exists() {
		return file.exists();
	}

	public String getContent() throws ResourceReadException {
		try {
			return TextFiles.readText(file);
		} catch (CoreException e) {
			throw new ResourceReadException(e);
		}
	}

	public void attach(TextSource source) {
		this.source = source;
	}

	public TextSource getSource() {
		return source;
	}

	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(file)) {
			return (T) file;
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof WorkspaceFileModel && file.equals(((WorkspaceFileModel) obj).file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public String toString() {
		return file.getFullPath().toString();
	}

	/**
	 * Adapts the workspace files whose extension marks a text resource for matching
	 * ({@link ResourceFilter#TEXT_EXTENSIONS}) to their file model; other files have none.
	 */
	public static class Factory implements IAdapterFactory {

		@SuppressWarnings("unchecked")
		public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
			if (adapterType == FileModel.class && adaptableObject instanceof IFile) {
				IFile file = (IFile) adaptableObject;
				for (String extension : ResourceFilter.TEXT_EXTENSIONS) {
					if (file.getName().endsWith(extension)) {
						return (T) new WorkspaceFileModel(file);
					}
				}
			}
			return null;
		}

		public Class<?>[] getAdapterList() {
			return new Class<?>[] { FileModel.class };
		}
	}
}
