package com.velmetia.obf.util;

import com.velmetia.umllab.managers.impl.ModelLibraryImpl;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;

/**
 * Maps EMF resources and URIs to workspace files.
 */
public final class ResourceUriUtil {

	private ResourceUriUtil() {
	}

	/**
	 * The platform resource URI of a workspace path.
	 */
	public static URI createUri(String workspacePath) {
		return URI.createPlatformResourceURI(workspacePath, true);
	}

	/**
	 * True when the content at the URI is of the UML content type (or one based on it).
	 */
	public static boolean hasUmlContentType(URI uri) throws IOException {
		try (InputStream in = URIConverter.INSTANCE.createInputStream(uri)) {
			IContentType type = Platform.getContentTypeManager().findContentTypeFor(in, uri.lastSegment());
			return type != null && type.isKindOf(ModelLibraryImpl.getUmlType());
		}
	}

	/**
	 * The URI converter of the resource's resource set, or null when it has none.
	 */
	public static URIConverter getUriConverter(Resource resource) {
		ResourceSet resourceSet = (resource == null) ? null : resource.getResourceSet();
		return (resourceSet == null) ? null : resourceSet.getURIConverter();
	}

	/**
	 * The workspace file of the URI after normalizing it with the converter (if any), or null when
	 * it is no platform resource URI.
	 */
	public static IFile getFileForUri(URI uri, URIConverter converter) {
		if (uri == null) {
			return null;
		}
		URI normalized = (converter == null) ? uri : converter.normalize(uri);
		if (!normalized.isPlatformResource()) {
			return null;
		}
		return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(normalized.toPlatformString(true)));
	}

	public static IFile getFileForResource(Resource resource) {
		if (resource == null) {
			return null;
		}
		return getFileForUri(resource.getURI(), getUriConverter(resource));
	}
}
