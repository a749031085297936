package com.velmetia.obf.linking;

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

public class ResourceUtil {
	
	/**
	 * Utility-method to find the workspace file for a given file-system location
	 * 
	 * @param path the path as {@link String} to be associated with a project-resource
	 * @return the corresponding {@link IFile} in the workspace
	 */
	public static IFile getFileForPath(String path) {
		IFile resolvedFile = null;
		
		// Null or empty paths give null. getFileForLocation also returns null when the location is
		// outside the workspace.
		if (path != null && path.length() != 0) {
			IPath p = Path.fromOSString(path);
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			resolvedFile = root.getFileForLocation(p);
		}
		
		return resolvedFile;
	}

	/**
	 * Utility-method obtaining the local file-system store for a given path
	 *
	 * @param path the path as {@link String}
	 * @return the corresponding {@link IFileStore} of the local file system
	 */
	public static IFileStore getFileStore(String path) {
		return EFS.getLocalFileSystem().getStore(new Path(path));
	}
	/**
	 * Utility method obtaining a readable path in operating system's (OS) readable syntax,
	 * from a given {@link IFile}'s raw location.
	 * 
	 * @param file the {@link IFile} from which the OS-path will be read
	 * @return the absolute path in OS-readable form
	 */
	public static String getOSPath(IFile file) {
		// A null file, or a file whose location cannot be determined, yields null.
		IPath p = (file == null ? null : file.getRawLocation());
		return (p == null ? null : p.toOSString());
	}
	
	/**
	 * Utility-method to find file corresponding to a given logical IFile-path
	 * 
	 * @param path the path as {@link String} to be associated with a project-resource
	 * @return the corresponding {@link IFile} in the workspace
	 */
	public static IFile getWorkspaceFile(String path) {
		IFile resolvedFile = null;
		
		if (path != null && path.length() != 0) {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			
			// The result is only a handle; the file need not exist. An IllegalArgumentException is
			// logged and turned into null rather than propagated.
			try {
				IPath p = new Path(path);
				resolvedFile = root.getFile(p);
			}
			catch (IllegalArgumentException iae) {
				StatusLog.getInstance().logWithException(LogMessage.Severity.ERROR, iae.getMessage(), iae);
				
				resolvedFile = null;
			}
		}
		
		return resolvedFile;
	}

	/**
	 * Utility method retrieving the full workspace path for a given IFile-resource.
	 * 
	 * @param file the {@link IFile} to be resolved
	 * @return the full workspace path as {@link String} (e.g. /ProjectDir/folder/filename.ending)
	 */
	public static String getFullPathString(IFile file) {
		
		// obtain forwarded path from IFile structure
		IPath fullPath = file.getFullPath();
		// file must not be null, or getFullPath throws NullPointerException.
		return fullPath.toString();
	}
	
	/**
	 * Returns the full resource URI of a given element,
	 * containing the entire filepath including the resources' extension.
	 * @param element the element to search the resource for.
	 * @return the URI as {@link String}.
	 */
	public static String getResourceUri(Element element) {
		Resource resource = element.eResource();
		String uri = null;
	
		if (resource != null) {
			URI uriObject = resource.getURI();
			ResourceSet resourceSet = resource.getResourceSet();
			URIConverter converter = resourceSet == null ? null : resourceSet.getURIConverter();
	
			if (converter != null) {
				// Normalizing applies the resource set's URI mappings, so the result may differ
				// from getURI(). Without a resource set or converter, the raw URI is used.
				uriObject = converter.normalize(uriObject);
			}
	
			uri = uriObject.toString();
		}
		else {
			// An element outside any resource is logged as an error, and null is returned.
			StatusLog.getInstance().logFormatted(LogMessage.Severity.ERROR, "The element '%s' is not contained in any resource.", new Object[] { element }); //$NON-NLS-1$
		}
		
		return uri;
	}	
}
