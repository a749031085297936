package com.velmetia.diagrams.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/**
 * The resource factory of diagram files; registered for their extension.
 */
public class DiagramsResourceFactory extends ResourceFactoryImpl {
	@Override
	public Resource createResource(URI uri) {
		return new DiagramsResource2(uri);
	}
}
