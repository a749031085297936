package com.velmetia.obf.util;

import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.uml2.uml.Element;

/**
 * Central place to provide easy file access for linking functionality.
 */
public class LinkFiles {

	/**
	 * Retrieves the {@link IFile} for the specified workspace location, if
	 * possible.
	 * 
	 * @param location The &quot;raw location&quot; in the file system.
	 * @return The corresponding file, if possible.
	 */
	public static IFile getFileForLocation2(final String location) {
		// Null or empty input gives null; the workspace lookup also returns null when no workspace
		// file maps to the location.
		if (location == null || location.length() == 0) {
			return null;
		}
		IPath path = Path.fromOSString(location);
		return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
	}

	/**
	 * Retrieves the {@link IFileStore} of the given name.
	 * 
	 * @param name The name to retrieve the store from.
	 * @return The store with the given name.
	 */
	public static IFileStore getFileStore(final String name) {
		// The name is read as a local file system path, not relative to the workspace.
		return EFS.getLocalFileSystem().getStore(new Path(name));
	}

	/**
	 * Retrieves the raw location on the file system.
	 * 
	 * @param file The {@link IFile} to get the location for.
	 * @return The &quot;OS path dependent notation&quot;.
	 */
	public static String getOsLocation(final IFile file) {
		// A null file, or one without a resolvable raw location, gives null.
		IPath path = file == null ? null : file.getRawLocation();
		return path == null ? null : path.toOSString();
	}

	/**
	 * Retrieves the workspace file handle for the given path.
	 * 
	 * @param path A path relative from the <strong>workspace root directly</strong>
	 * to the desired file.
	 * @return The corresponding file handle, or null if the path is null, empty
	 * or invalid.
	 */
	public static IFile getWorkspaceFile(final String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		try {
			// Returns a handle whether or not the file exists. A path that cannot name a file,
			// such as one with a single segment, throws and is logged.
			return root.getFile(new Path(path));
		} catch (IllegalArgumentException e) {
			StatusLog.getInstance().logWithException(LogMessage.Severity.ERROR, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Retrieves the full path of the current file, relative to the workspace.
	 * 
	 * @param file The {@link IFile} to get the location for.
	 * @return The &quot;OS path independent notation&quot; as full resource path
	 * relative to the workspace.
	 */
	public static String getFullPathString(final IFile file) {
		// Unlike getOsLocation there is no null guard; the file must not be null.
		return file.getFullPath().toString();
	}

	/**
	 * Retrieves the full URI from the {@link Element}'s containing resource.
	 * 
	 * @param element the element to retrieve the URI from
	 * @return the URI of the resource, containing the specified element
	 */
	public static String getResourceUri(final Element element) {
		Resource resource = element.eResource();
		if (resource == null) {
			// Elements outside any resource are logged and give null rather than throwing.
			StatusLog.getInstance().logFormatted(LogMessage.Severity.ERROR, "The element '%s' is not contained in any resource.", new Object[] { element }); //$NON-NLS-1$
			return null;
		}
		URI uri = resource.getURI();
		/**
		 * Normalize the URI
		 */
		ResourceSet resourceSet = resource.getResourceSet();
		/**
		 * and check if there is no resourceset
		 */
		if (resourceSet != null) {
			URIConverter uriConverter = resourceSet.getURIConverter();
			if (uriConverter != null) {
				// Normalizing applies the resource set's URI mappings; without a set or converter
				// the resource's own URI is returned.
				uri = uriConverter.normalize(uri);
			}
		}
		return uri.toString();
	}
}
