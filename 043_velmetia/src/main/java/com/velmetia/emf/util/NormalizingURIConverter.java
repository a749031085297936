/*
 * Extends EMF URI normalization with two rewrites that apply when the standard mappings change
 * nothing. An archive URI gets its inner authority URI normalized recursively, and an absolute
 * file URI that resolves to a workspace file becomes a platform:/resource URI. When neither
 * applies, the components are percent-encoded instead. Any changed URI goes through normalize
 * again, so mappings can chain. The internal URI map falls back to a shared registry map for
 * lookups it cannot answer itself.
 */
package com.velmetia.emf.util;

import java.net.URISyntaxException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;
import org.eclipse.emf.ecore.resource.impl.URIMappingRegistryImpl;

import com.velmetia.uml.messages.UriMappingRegistry;

public class NormalizingURIConverter extends ExtensibleURIConverterImpl {

	/**
	 * Can be null outside a running workspace, and the file-to-workspace rewrite is then skipped.
	 */
	private static final IWorkspaceRoot workspaceRoot = EcorePlugin.getWorkspaceRoot();
	
	@Override
	public URI normalize(URI uri) {
		URI normalizedURI = super.normalize(uri);
		// The standard normalization returns the same instance when no mapping applied, so a
		// different instance means a mapping matched and is returned as is.
		if (normalizedURI != uri) {
			return normalizedURI;
		}
		
		// URI substitutions for file: and archive: URIs
		
		URI result = normalizedURI;
		if (result.isArchive()) {
			String authority = result.authority();
			if (authority != null) {
				// determine the scheme and map that authority
				boolean endsWithBang = false;
				// The authority of an archive URI ends with "!", as in "file:/ws/lib.zip!". The
				// "!" is stripped so the inner URI parses and is appended again when the URI is
				// rebuilt.
				if (authority.endsWith("!")) {
					authority = authority.substring(0, authority.length() - 1);
					endsWithBang = true;
				}
				// If the authority cannot be parsed, createURI throws and the archive URI is left
				// unchanged.
				try {
					URI authorityURI = URI.createURI(authority);
					// Only an authority with a scheme is normalized; a relative one is kept as it
					// is.
					if (authorityURI.scheme() != null) {
						URI normalizedAuthority = normalize(authorityURI);
						if (normalizedAuthority != authorityURI) {
							result = URI.createHierarchicalURI
								(result.scheme(),
								 endsWithBang ? normalizedAuthority.toString() + "!" : normalizedAuthority.toString(),
								 null,
								 result.segments(),
								 result.query(),
								 result.fragment());
						}
					}
				}
				catch (IllegalArgumentException iae) {
					// Ignore
				}
			}
		}
		if (result.isFile() && result.hasAbsolutePath() && workspaceRoot != null) {
			try {
				// java.net.URI normalization removes "." and ".." segments before the workspace
				// lookup. A string that java.net.URI rejects skips this rewrite.
				java.net.URI javaURI = new java.net.URI(result.toString()).normalize();
				IFile[] files = workspaceRoot.findFilesForLocationURI(javaURI);
				IFile file = null;
				// Stops at the first file that exists. If none exists, the last candidate is kept,
				// and an empty array leaves file null.
				for (int i = 0; i < files.length ; i++) {
					file = files[i];
					if (file.exists()) {
						break;
					}
				}
				if (file != null) {
					// The flag encodes the workspace path, so spaces and similar characters become
					// valid URI text.
					result = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
				}
			}
			catch (URISyntaxException e) {
			}
		}
		// No rewrite happened, so encoding is the last chance to change the URI. An encoded URI is
		// normalized again, and the recursion ends once mapping, rewriting and encoding all leave
		// it unchanged.
		if (result == normalizedURI || result.equals(normalizedURI)) {
			result = encodeComponents(normalizedURI);
			if (result == normalizedURI || result.equals(normalizedURI)) {
				return encodeComponents(normalizedURI);
			}
		}
		return normalize(result);
	}
	
	/**
	 * Passing true keeps existing %xx escapes, so already encoded parts are not encoded twice. The
	 * same instance is returned when nothing changes, which the identity checks in normalize
	 * depend on.
	 */
	private URI encodeComponents(URI uri) {
		boolean componentsChanged = false;
		String fragment = uri.fragment();
		if (fragment != null) {
			String encodedFragment = URI.encodeFragment(fragment, true);
			if (!encodedFragment.equals(fragment)) {
				fragment = encodedFragment;
				componentsChanged = true;
			}
		}
		if (uri.isHierarchical()) {
			String query = uri.query();
			if (query != null) {
				String encodedQuery = URI.encodeQuery(query, true);
				if (!encodedQuery.equals(query)) {
					query = encodedQuery;
					componentsChanged = true;
				}
			}
			String[] segments = uri.segments();
			for (int i = 0; i < segments.length; ++i) {
				String segment = segments[i];
				String encodedSegment = URI.encodeSegment(segment, true);
				if (!encodedSegment.equals(segment)) {
					segments[i] = encodedSegment;
					componentsChanged = true;
				}
			}
			String authority = uri.authority();
			if (authority != null) {
				String encodedAuthority = URI.encodeAuthority(authority, true);
				if (!encodedAuthority.equals(authority)) {
					authority = encodedAuthority;
					componentsChanged = true;
				}
			}
			if (componentsChanged) {
				return URI.createHierarchicalURI(uri.scheme(), authority, uri.device(), segments, query, fragment);
			}
			return uri;
		}
		// An opaque URI has no segments, query or authority; only its opaque part and fragment are
		// encoded.
		String opaquePart = uri.opaquePart();
		if (opaquePart != null) {
			String encodedOpaquePart = URI.encodeOpaquePart(opaquePart, true);
			if (!encodedOpaquePart.equals(opaquePart)) {
				opaquePart = encodedOpaquePart;
				componentsChanged = true;
			}
		}
		if (componentsChanged) {
			return URI.createGenericURI(uri.scheme(), opaquePart, fragment);
		}
		return uri;
	}
	
	protected URIMap getInternalURIMap() {
		// Built lazily into the inherited uriMap field on first use and reused after that.
		if (uriMap == null) {
			uriMap = (URIMap) new URIMappingRegistryImpl() {
				private static final long serialVersionUID = 1L;
				private final URIMap uriMapDelegate = UriMappingRegistry.getInstance().getUriMap();

				@Override
				protected URI delegatedGetURI(URI key) {
					return uriMapDelegate.getURI(key);
				}

			}.map();
		}
		return uriMap;
	}

}
