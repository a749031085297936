/*
 * Creates a new APIXMLResource for every URI it is given, with no check of scheme or file
 * extension.
 */
package com.velmetia.obf.emfadapter;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/**
 * Resource factory creating {@link APIXMLResource}s.
 */
public class ResourceFactory extends ResourceFactoryImpl {
	@Override
	public Resource createResource(URI uri) {
		return new APIXMLResource(uri);
	}
}
