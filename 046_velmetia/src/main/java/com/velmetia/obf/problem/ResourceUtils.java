/*
 * Classifies EMF resources and URIs as UML, profile, diagram or Ecore content, and maps them onto
 * workspace files and resources, stamps and working locations. Content checks ask a URIConverter
 * for the EMF content type id and compare it, through isKindOf, with content types looked up once
 * in the static initializer. A loaded resource is judged by the type of its first root object
 * instead. Resources without a resource set fall back to the converter of the shared editing
 * domain's resource set. Workspace lookups cover platform-resource, file, archive and
 * converter-normalized URIs, and answer null or an empty array when nothing matches.
 */
package com.velmetia.obf.problem;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.editing.TransactionUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.emf.common.archive.ArchiveURLConnection;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.UMLPackage;

public class ResourceUtils {

    /**
     * Option map passed to URIConverter.contentDescription so that only the content type property
     * is computed; getContentType2 reads the same key back.
     */
    private static final Map<String, Set<String>> contentTypeRequest 
        = Collections.singletonMap("REQUESTED_PROPERTIES",
            Collections.singleton("org.eclipse.emf.ecore:contentType"));

    /**
     * Asks the converter for only the time stamp and modification stamp, which the stamp methods
     * read when no workspace file matches.
     */
    private static final Map<String, Set<String>> attributeRequest
        = Collections.singletonMap("requestedAttributes",
				new HashSet<String>(Arrays.asList(
						"timeStamp",
						"modificationStamp")));

    /**
     * Platform-resource URI of the workspace root; findResources deresolves against it to get a
     * workspace-relative path.
     */
    public static final URI platformRootUri = URI.createPlatformResourceURI("/", false);

	/**
	 * Filled once by the static block, and all of these stay null when the platform is not
	 * running.
	 */
	public static IContentType umlProfileContentType;
    public static IContentType umlContentType;
    public static IContentType omgProfileContentType;
    public static IContentType omgUmlContentType;
    public static IContentType diagramContentType;
    public static IContentType ecoreContentType;

    static {
        // Without a running platform there is no content type manager, so the condition is logged
        // and every content type is set to null.
        if (Platform.isRunning()) {
            IContentTypeManager contentTypeManager = Platform.getContentTypeManager();
            umlProfileContentType = contentTypeManager.getContentType("com.velmetia.umllab.uml2.profile");
            omgProfileContentType = contentTypeManager.getContentType("com.velmetia.umllab.omg.profile");
            umlContentType = contentTypeManager.getContentType("org.eclipse.uml2.uml");
            omgUmlContentType = contentTypeManager.getContentType("org.omg.uml");
            diagramContentType = contentTypeManager.getContentType("com.velmetia.umllab.diagram");  
			ecoreContentType = contentTypeManager.getContentType("org.eclipse.emf.ecore.xmi");
        } else {
            UmlLabLogger.getInstance().log("Platform is not active.", new IllegalStateException("Platform is not active."));
            umlProfileContentType = null;
            omgProfileContentType = null;
            umlContentType = null;
            omgUmlContentType = null;
            diagramContentType = null;
            ecoreContentType = null;
        }
    }

	/**
	 * Finds the content type through the converter, then reads the stream for a full description;
	 * returns null when no content type is known.
	 */
	public static IContentDescription getContentDescription(URI uri, URIConverter converter) throws IOException {
		return describeContent(getContentType2(uri, converter), uri, converter);
	}

    public static IContentDescription getDefaultContentDescription(URI uri) throws IOException {
    	return getContentDescription(uri, getDefaultConverter());
    }

    /**
     * The null option array asks for all properties to be described; the stream is closed in
     * finally even when description fails.
     */
    private static IContentDescription describeContent(IContentType contentType, URI uri, URIConverter converter) throws IOException {
    	if (contentType == null) {
    		return null;
    	}
    	InputStream in = converter.createInputStream(uri);
    	try {
    		return contentType.getDescriptionFor(in, null);
    	} finally {
    		in.close();
    	}
	}

	public static IContentType getResourceContentType(Resource resource) throws IOException {
		return getContentType2(resource.getURI(), getConverterOrDefault(resource));
	}

	/**
	 * A resource outside any resource set falls back to the converter of the shared editing domain.
	 */
	private static URIConverter getConverterOrDefault(Resource resource) {
		URIConverter converter = getConverter(resource);
		return converter == null ? getDefaultConverter() : converter;
	}

	/**
	 * The converter answers with a property map; a missing entry gives null, and a present id is
	 * resolved through the platform content type manager, which returns null for an unknown id.
	 */
	public static IContentType getContentType2(URI uri, URIConverter converter) throws IOException {
    	String contentTypeIdentifier = (String) converter
    		.contentDescription(uri, contentTypeRequest).get("org.eclipse.emf.ecore:contentType");
    	return contentTypeIdentifier == null ? null :
    		Platform.getContentTypeManager().getContentType(contentTypeIdentifier);
    }

    public static IContentType getDefaultContentType(URI uri) throws IOException {
    	return getContentType2(uri, getDefaultConverter());
    }

    /**
     * Every "Default" variant goes through the converter of the resource set of the shared editing domain.
     */
    public static URIConverter getDefaultConverter() {
    	return TransactionUtils.getEditingDomain().getResourceSet().getURIConverter();
    }

    /**
     * True when the type is a kind of either the Eclipse UML or the OMG UML content type; an
     * unknown type gives false.
     */
    public static boolean isUmlContent(URI uri, URIConverter converter) throws IOException {
        IContentType contentType = getContentType2(uri, converter);
 		if (contentType != null) {
        	if (contentType.isKindOf(umlContentType)
        	 || contentType.isKindOf(omgUmlContentType)) {
        		return true;
        	}
        }
        return false;
    }

    public static boolean isDefaultUmlContent(URI uri) throws IOException {
    	return isUmlContent(uri, getDefaultConverter());
    }

    /**
     * A loaded resource is judged by whether its first root object is a UML Element; an unloaded
     * one is judged by content type, without loading it.
     */
    public static boolean isUmlResource(Resource resource) throws IOException {
    	if (resource.isLoaded()) {
    		return hasInstanceOf(resource, UMLPackage.eINSTANCE.getElement());
    	} else {
    		return isUmlContent(resource.getURI(), getConverterOrDefault(resource));
    	}
    }

    public static boolean isProfileContent(URI uri, URIConverter converter) throws IOException {
        IContentType contentType = getContentType2(uri, converter);
 		if (contentType != null) {
        	if (contentType.isKindOf(umlProfileContentType)
        	 || contentType.isKindOf(omgProfileContentType) ) {
        		return true;
        	}
        }
        return false;
    }

    public static boolean isDefaultProfileContent(URI uri) throws IOException {
    	return isProfileContent(uri, getDefaultConverter());
    }

    /**
     * Same split as isUmlResource, but the root object must be a Profile and the content type a
     * profile type.
     */
    public static boolean isProfileResource(Resource resource) throws IOException {
    	if (resource.isLoaded()) {
    		return hasInstanceOf(resource, UMLPackage.eINSTANCE.getProfile());
    	} else {
    		return isProfileContent(resource.getURI(), getConverterOrDefault(resource));
    	}
    }

    public static boolean isDiagramContent(URI uri, URIConverter converter) throws IOException {
        IContentType contentType = getContentType2(uri, converter);
 		if (contentType != null) {
        	if (contentType.isKindOf(diagramContentType)) {
        		return true;
        	}
        }
        return false;
    }

    public static boolean isDefaultDiagramContent(URI uri) throws IOException {
    	return isDiagramContent(uri, getDefaultConverter());
    }

    public static boolean isDiagramResource(Resource resource) throws IOException {
    	if (resource.isLoaded()) {
    		return hasInstanceOf(resource, DiagramsPackage.eINSTANCE.getDiagram());
    	} else {
    		return isDiagramContent(resource.getURI(), getConverterOrDefault(resource));
    	}
    }

    /**
     * Only the first root object counts, so a resource whose later roots match but whose first
     * does not gives false, and an empty resource gives false.
     */
    protected static boolean hasInstanceOf(Resource resource, EClass eClass) {
        final EList<EObject> contents = resource.getContents();
        if (contents.isEmpty()) {
            return false;
        }
        final EObject content = contents.get(0);
		return eClass.isInstance(content);
    }

	public static boolean isEcoreContent(URI uri, URIConverter converter) throws IOException {
		IContentType contentType = getContentType2(uri, converter);
 		if (contentType != null) {
        	if (contentType.isKindOf(ecoreContentType)) {
        		return true;
        	}
        }
        return false;
	}

	public static boolean isDefaultEcoreContent(URI uri) throws IOException {
		return isEcoreContent(uri, getDefaultConverter());
	}

	/**
	 * A null resource set means no converter, so only platform-resource and file URIs can be
	 * found.
	 */
	public static IFile getFile2(URI uri, ResourceSet set) {
		return findFile(uri, set == null ? null : set.getURIConverter());
	}

	/**
	 * Platform-resource URIs map directly to a workspace handle, which need not exist. File URIs
	 * are matched by location. Any other URI is normalized once by the converter and retried
	 * without a converter, so the recursion stops after one step.
	 */
	public static IFile findFile(URI uri, URIConverter converter) {
		if (!Platform.isRunning()) {
			return null;
		} 
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if (uri.isPlatformResource()) {
			return root.getFile(new Path(uri.toPlatformString(true)));
		}
		if (uri.isFile()) {
			try {
				java.net.URI uri2 = new java.net.URI(uri.toString());
				IFile[] files = root.findFilesForLocationURI(uri2);
				// prefer an existing file among the workspace matches
				for (int i = 0; i < files.length; i++) {
					if (files[i].exists()) {
						return files[i];
					}
				}
				// When none of the matches exists, the first handle is still returned; null comes
				// back only when nothing matched.
				return files.length == 0 ? null : files[0];
			} catch (URISyntaxException e) {
				return null;
			}
		}
		if (converter != null) {
			URI uri2 = converter.normalize(uri);
			// Compared by identity, so only a different URI instance from the converter leads to
			// the retry.
			if (uri2 != uri) {
				return findFile(uri2, null);
			}
		}
		return null;
	}

	/**
	 * Strings starting with a slash are read as workspace paths, so "/proj/model.uml" becomes
	 * platform:/resource/proj/model.uml; any other string is parsed as a URI as it stands.
	 */
	public static URI toUri(String s) {
		return s.startsWith("/") ? URI.createPlatformResourceURI(s, true) : URI.createURI(s);
	}

	/**
	 * Unlike findFile, this can return folders and projects. Platform URIs resolve to any existing
	 * member, absolute file URIs prefer containers at that location over files, and scheme-less
	 * URIs are looked up as workspace-relative paths.
	 */
	public static IResource[] findResources(URI uri) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if (uri.isPlatformResource()) {
			// Deresolving against the root strips the platform prefix, so
			// platform:/resource/proj/a.uml becomes the relative path proj/a.uml.
			IResource resource = root.findMember(uri.deresolve(platformRootUri).toFileString());
			return resource == null ? noResources : new IResource[] {resource};
		}
		// A URI that java.net.URI cannot parse falls through to the scheme-less check and then to
		// the empty result.
		if (uri.isFile() && uri.hasAbsolutePath()) {
			try {
				java.net.URI uri2 = new java.net.URI(uri.toString());
				IResource[] resources = root.findContainersForLocationURI(uri2);
				if (resources.length == 0) {
					resources = root.findFilesForLocationURI(uri2);
				}
				return resources;
			} catch (URISyntaxException e) {
			}
		}
		if (uri.scheme() == null) {
			IResource resource = root.findMember(uri.toString());
			if (resource != null) {
				return new IResource[] {resource};
			}
		}
		return noResources;
	}

	/**
	 * Shared zero-length array returned whenever nothing matches, so callers get an empty array
	 * rather than null.
	 */
	private static final IResource[] noResources = new IResource[0];

	/**
	 * Loads into the resource set of the shared editing domain.
	 */
	public static Resource loadResource(IFile file) throws IOException {
		return loadResource(file, TransactionUtils.getEditingDomain().getResourceSet());
	}

	/**
	 * Reuses a resource already registered for the file's platform URI and creates one otherwise.
	 * It loads only when the resource is not loaded and the file exists, so a missing file yields
	 * an empty, unloaded resource instead of an IOException.
	 */
	public static Resource loadResource(IFile file, ResourceSet set) throws IOException {
		URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
		Resource resource = set.getResource(uri, false);
		if (resource == null) {
			resource = set.createResource(uri);
		}
		if (!resource.isLoaded() && file.exists()) {
			resource.load(null);
		}
		return resource;
	}

	/**
	 * A resource outside any resource set is resolved without a converter.
	 */
	public static IFile getFileOf(Resource resource) {
		ResourceSet resourceSet = resource.getResourceSet();
		return resolveFile(resource.getURI(), resourceSet != null ? resourceSet.getURIConverter() : null, true);
	}

	/**
	 * With deep set, archive URIs are unwrapped to the archive file itself. When no direct mapping
	 * finds a file, an absolute URI whose scheme has an EFS file store is matched against
	 * workspace locations.
	 */
	private static IFile resolveFile(URI uri, URIConverter converter, boolean deep) {
		IFile file = null;
		if (deep && uri.isArchive()) {
			// resolve the archive's nested URL and look up the archive file itself
			file = resolveFile(URI.createURI(new ArchiveURLConnection(uri.toString()) {
				public String getNestedUriString() {
					try {
						return getNestedURL();
					} catch (IOException e) {
						return "";
					}
				}
			}.getNestedUriString()), converter, deep);
		} else if (uri.isPlatformResource()) {
			Path path = new Path(uri.toPlatformString(true));
			file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
		} else if (uri.isFile() && !uri.isRelative()) {
			file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(uri.toFileString()));
		} else if (converter != null) {
			URI uri2 = converter.normalize(uri);
			// Compared by equals here, so normalizing to an equal URI stops the recursion.
			if (!uri.equals(uri2)) {
				file = resolveFile(uri2, converter, deep);
			}
		}
		// Relative URIs never reach this EFS lookup; a URI that java.net.URI cannot parse leaves
		// the result null.
		if (file == null && !uri.isRelative()) {
			try {
				java.net.URI uri2 = new java.net.URI(uri.toString());
				if (hasFileStore(uri2)) {
					IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(uri2);
					if (files.length > 0) {
						file = files[0];
					}
				}
			} catch (URISyntaxException e) {
			}
		}
		return file;
	}

	/**
	 * EFS.getStore throws CoreException when it cannot provide a store for the URI, and that case
	 * is reported as false.
	 */
	private static boolean hasFileStore(java.net.URI uri2) {
		try {
			return EFS.getStore(uri2) != null;
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * Tries the single workspace file first, then any matching workspace resources, and finally
	 * the converter-normalized URI when the plain URI found nothing.
	 */
	public static IResource[] findResourcesOf(Resource resource) {
		IFile file = getFileOf(resource);
		if (file != null) {
			return new IResource[] {file};
		}
		URI uri = resource.getURI();
		IResource[] resources = findResources(uri);
		if (resources.length == 0) {
			ResourceSet resourceSet = resource.getResourceSet();
			URIConverter converter = resourceSet == null ? null : resourceSet.getURIConverter();
			URI normalizedUri = converter == null ? uri : converter.normalize(uri);
			if (normalizedUri != uri) {
				resources = findResources(normalizedUri);
			}
		}
		return resources;
	}

	public static URIConverter getConverter(Resource resource) {
		ResourceSet resourceSet = resource.getResourceSet();
		return resourceSet == null ? null : resourceSet.getURIConverter();
	}

	public static URIConverter getObjectConverter(EObject object) {
		Resource resource = object.eResource();
		return resource == null ? null : getConverter(resource);
	}

	public static URI getUri(EObject object) {
		URI uri = EcoreUtil.getURI(object);
		return uri == null ? null : uri.trimFragment();
	}

	/**
	 * Uses the object's resource URI with the fragment trimmed; objects without a converter use
	 * the shared domain's converter.
	 */
	public static long getModificationStamp(EObject object) {
		URIConverter converter = getObjectConverter(object);
		return getUriModificationStamp(getUri(object), converter != null ? converter : getDefaultConverter());
	}

	public static  long getResourceModificationStamp(Resource resource) {
		return getUriModificationStamp(resource.getURI(), getConverterOrDefault(resource));
	}

	/**
	 * A workspace file's modification stamp takes priority; otherwise the converter's attribute
	 * map is asked, and -1 means neither source gave a stamp.
	 */
	public static  long getUriModificationStamp(URI uri, URIConverter converter) {
		IFile file = findFile(uri, converter);
		if (file != null) {
			return file.getModificationStamp();
		}
		Long timeStamp = (Long) converter.getAttributes(uri, attributeRequest).get("modificationStamp");
		return timeStamp == null ? -1 : timeStamp;
	}

	public static long getTimeStamp(EObject object) {
		URIConverter converter = getObjectConverter(object);
		return getUriTimeStamp(getUri(object), converter != null ? converter : getDefaultConverter());
	}

	public static long getResourceTimeStamp(Resource resource) {
		return getUriTimeStamp(resource.getURI(), getConverterOrDefault(resource));
	}

	/**
	 * File URIs are read straight from java.io.File, which gives 0 for a missing file, and an
	 * unparsable one raises IllegalArgumentException. Other URIs try the workspace file's local
	 * time stamp, then the converter attributes, then -1.
	 */
	public static long getUriTimeStamp(URI uri, URIConverter converter) {
		if (uri.isFile()) {
			try {
				return (new File(new java.net.URI(uri.toString()))).lastModified();
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException(e);
			}
		}
		IFile file = findFile(uri, converter);
		if (file != null) {
			return file.getLocalTimeStamp();
		}
		Long timeStamp = (Long) converter.getAttributes(uri, attributeRequest).get("timeStamp");
		return timeStamp == null ? -1 : timeStamp;
	}

	public static IPath getWorkingLocation2(EObject object, String id) {
		return getUriWorkingLocation(getUri(object), getObjectConverter(object), id);
	}

	public static IPath getResourceWorkingLocation(Resource resource, String id) {
		return getUriWorkingLocation(resource.getURI(), getConverter(resource), id);
	}

	/**
	 * The id serves both as the key for the project's working location and, when no workspace file
	 * matches, as the symbolic name of the bundle whose state location is returned.
	 */
	public static IPath getUriWorkingLocation(URI uri, URIConverter converter, String id) {
		IFile file = findFile(uri, converter);
		if (file != null) {
			return file.getProject().getWorkingLocation(id);
		}
		return InternalPlatform.getDefault().getStateLocation(Platform.getBundle(id));
	}

	/**
	 * Returns the first root object of the resource that is a UML Package, or null when there is
	 * none.
	 */
	public static org.eclipse.uml2.uml.Package getUmlPackage(Resource resource) {
		EObject object = findObjectByType(resource, UMLPackage.Literals.PACKAGE);
		return object instanceof org.eclipse.uml2.uml.Package ? (org.eclipse.uml2.uml.Package) object : null;
	}

	public static EObject findObjectByType(Resource resource, EClassifier classifier) {
		Object object = EcoreUtil.getObjectByType(resource.getContents(), classifier);
		return object instanceof EObject ? (EObject) object : null;
	}

}
