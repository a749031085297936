/*
 * XML resource made by ModelResourceFactory; its constructor only passes the URI on.
 */
package com.velmetia.obf.adapters;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

public class ModelXmlResource extends XMLResourceImpl {


	public ModelXmlResource(URI uri) {
		super(uri);
	}
}
