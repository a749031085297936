/*
 * Supplies preferences stored under a "model" node of the platform preference root, either for one
 * workspace file or, when built without a file, for a file found from the qualifier path itself.
 * getNode reaches the file's node through findNode, which returns null whenever that file does not
 * exist in the workspace. Contexts compare and hash by the file's full workspace path, so two
 * instances for the same file are interchangeable.
 */
package com.velmetia.model.prefs;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.osgi.service.prefs.Preferences;

public class ModelScopeContext implements IScopeContext {
	
	public static final String MODEL_NODE_NAME = "model";
	
	/**
	 * Null only for the no-argument context, which makes getLocation return null and getNode read
	 * the file from the qualifier.
	 */
	private IFile file;
	
	public ModelScopeContext() {
		this.file = null;
	}
	
	public ModelScopeContext(IFile file) {
	 
		 if (file == null) throw new IllegalArgumentException();
		 
		 this.file = file;
	 }

	@Override
	public String getName() {
		return MODEL_NODE_NAME;
	}

	@Override
	public IPath getLocation() {
		return file == null ? null : file.getFullPath();
	}

	@Override
	public IEclipsePreferences getNode(String qualifier) {
		if (qualifier == null) {
			throw new IllegalArgumentException();
		}

		// remove a leading forward slash to keep consistent with the other scopes
		if (qualifier.startsWith(IPath.SEPARATOR + "")) {
			qualifier = qualifier.substring(1);
		}

		IEclipsePreferences root = (IEclipsePreferences) Platform.getPreferencesService().getRootNode()
				.node(MODEL_NODE_NAME);
		
		// check whether this is a singleton scope context
		if (file == null) {
			IPath path = new Path(qualifier);
			
			// Example: "/proj/m.model/org.x" loses its slash and has three segments. The loop
			// first tests proj/m.model/org.x as a file, then proj/m.model. If that file exists,
			// its node is returned with "org.x" as the child qualifier.
			switch (path.segmentCount()) {
	
			// the scope
			case 0:
				return root;
	
			// a single segment cannot name a model file
			case 1:
				return null;
	
			// figure out the container
			default:
				IPath current = path;
				// Stops at two segments, the shortest path that can name a file inside a project;
				// each failed test drops the last segment.
				while(current.segmentCount() > 1) {
					IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(current);
					if (file.exists()) {
						return findNode(root, current, path.removeFirstSegments(current.segmentCount()).toString());
					}
					current = current.removeLastSegments(1);
				}
				return null;
			}
		}
		
		return findNode(root, file.getFullPath(), qualifier);
	}
	
	private IEclipsePreferences findNode(Preferences root, IPath container, String qualifier) {
		
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(container);
		// Nodes are only returned for existing files, so a missing file yields null rather than an
		// empty node.
		if (!file.exists()) return null;
		   
		Preferences parent;
		parent = root.node(PathNodeNames.nodeName(container));
		
		return (IEclipsePreferences) ((qualifier==null?parent:parent.node(qualifier)));
	}
	
	@Override
	public int hashCode() {
	    final int prime = 31;
	    // Mixes the constant scope name with the path hash, in step with equals, which compares
	    // only full paths.
	    int result = 0;
	    result = prime * result + 
	       ((MODEL_NODE_NAME == null) ? 0 : MODEL_NODE_NAME.hashCode());
	    result = prime * result
		      + ((file == null) ? 0 : file.getFullPath().hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
    
		if (this == o) return true;
		if (o == null) return false;
		
		if (getClass() != o.getClass()) return false;

		ModelScopeContext other = (ModelScopeContext)o;
		if (file == null) {
			if (other.file != null) {
				return false;
			}
		} else if (other.file == null || !file.getFullPath().equals(other.file.getFullPath())) {
			return false;
		}
		
		return true;
	}

}
