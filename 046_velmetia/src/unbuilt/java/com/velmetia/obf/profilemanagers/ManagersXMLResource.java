package com.velmetia.obf.profilemanagers;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * XML resource used for managers model files.
 */
public class ManagersXMLResource extends XMLResourceImpl {

	/**
	 * Constructor that takes a URI.
	 * @param uri the URI of the file that is being read or written to
	 */
	public ManagersXMLResource(URI uri) {
		// Adds nothing to XMLResourceImpl; its options come from ManagersResourceFactory.
		super(uri);
	}
}
