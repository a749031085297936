package com.velmetia.obf.profilemanagers;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * <!-- begin-user-doc -->
 * The <b>Resource Factory</b> associated with the package.
 * <!-- end-user-doc -->
 * @see com.velmetia.obf.profilemanagers.ManagersXMLResource
 */
public class ManagersResourceFactory extends ResourceFactoryImpl {
	
	/**
	 * Creates an instance of the resource factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	public ManagersResourceFactory() {
		super();
	}

	/**
	 * @return a new XML Resource that can be used to load or
	 *         save managers model objects
	 */
	public Resource createResource(URI uri) {
		// Each resource gets its own default option maps, so changing them on one resource does
		// not affect others.
		XMLResource result = new ManagersXMLResource(uri);
		// Load and save share the extended metadata and encoded attribute settings, so a file
		// written here reads back the same way. Schema location only matters on save, and the
		// lexical handler only on load.
		result.getDefaultSaveOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		result.getDefaultLoadOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		result.getDefaultSaveOptions().put(XMLResource.OPTION_SCHEMA_LOCATION, Boolean.TRUE);
		result.getDefaultLoadOptions().put(XMLResource.OPTION_USE_ENCODED_ATTRIBUTE_STYLE, Boolean.TRUE);
		result.getDefaultSaveOptions().put(XMLResource.OPTION_USE_ENCODED_ATTRIBUTE_STYLE, Boolean.TRUE);
		result.getDefaultLoadOptions().put(XMLResource.OPTION_USE_LEXICAL_HANDLER, Boolean.TRUE);
		return result;
	}

}
