package com.velmetia.obf.preferences;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.osgi.service.prefs.Preferences;

/**
 * A scope for model preferences nodes.
 */
public class ModelScopeContext implements IScopeContext {

	/**
	 * Preference nodes of this scope live under the root child of this name, one child node per
	 * model file.
	 */
	public static final String SCOPE = "model";
	
	private IFile file;
	
	/**
	 * Constructor - the "global model" scope.
	 */
	public ModelScopeContext() {
		this.file = null;
	}
	
	/**
	 * Constructor - a specific model scope, associated with the given file.
	 */
	public ModelScopeContext(IFile file) {
		if (file == null) throw new IllegalArgumentException();
		this.file = file;
	}

	@Override
	public String getName() {
		return SCOPE;
	}

	@Override
	public IPath getLocation() {
		return file == null ? null : file.getFullPath();
	}

	@Override
	public IEclipsePreferences getNode(String qualifier) {
		if (qualifier == null) throw new IllegalArgumentException();
		
		// Remove the leading slash if there is one
		if (qualifier.startsWith("/")) //$NON-NLS-1$
			qualifier = qualifier.substring(1);

		IEclipsePreferences root = Platform.getPreferencesService().getRootNode();
		IEclipsePreferences scopeRoot = (IEclipsePreferences) root.node(SCOPE);
		if (file == null) {
			// looking for the file which fits qualifier
			IPath modelPath = new Path(qualifier);
			// With no file, the qualifier is read as a workspace path, optionally followed by a
			// preference qualifier. No segments gives the scope root, and a single segment cannot
			// name a model file, so no node is given.
			switch (modelPath.segmentCount()) {
			case 0:
				return scopeRoot;
			case 1:
				return null;
			default:
				IPath filePath = modelPath;
				// look for the file
				while (filePath.segmentCount() > 1) {
					if (ResourcesPlugin.getWorkspace().getRoot().getFile(filePath).exists()) {
						String modelQualifier = modelPath.removeFirstSegments(filePath.segmentCount()).toString();
						return nodeAt(scopeRoot, filePath, modelQualifier);
					}
					filePath = filePath.removeLastSegments(1);
				}
				// no more paths to check - give up
				return null;
			}
		} else {
			// simple - only one node
			return nodeAt(scopeRoot, file.getFullPath(), qualifier);
		}
	}
	
	/**
	 * Returns the node matching the given model file and qualifier under the given root node.
	 * 
	 * @return {@link Preferences root node} for this model file, or a {@link Preferences} node for the specified
	 *         qualifier; <code>null</code> if the model file does not exist.
	 */
	private IEclipsePreferences nodeAt(Preferences rootNode, IPath modelFilePath, String qualifier) {
		IFile modelFile = ResourcesPlugin.getWorkspace().getRoot().getFile(modelFilePath);
		// A node is returned, and so created, only for a file that exists.
		if (!modelFile.exists()) {
			return null;
		}
		// Nodes are keyed by the encoded file path, so the same encoding must be used wherever
		// these nodes are read or written.
		Preferences fileNode = rootNode.node(ModelPreferenceStorage.encodePath(modelFilePath));
		if (qualifier == null) {
			return (IEclipsePreferences) fileNode;
		}
		return (IEclipsePreferences) fileNode.node(qualifier);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = SCOPE.hashCode();
		// Contexts are compared by full path, not IFile instance, and the global scope hashes its
		// missing file as 0, matching equals.
		result = prime * result + ((file == null) ? 0 : file.getFullPath().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ModelScopeContext other = (ModelScopeContext) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (other.file == null || !file.getFullPath().equals(other.file.getFullPath()))
			return false;
		return true;
	}

}
