package com.velmetia.obf.emfadapter;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * Plain XML resource created by {@link ResourceFactory}.
 */
public class APIXMLResource extends XMLResourceImpl {
	/**
	 * Adds nothing to XMLResourceImpl beyond its URI.
	 */
	public APIXMLResource(URI uri) {
		super(uri);
	}
}
