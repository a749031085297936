/*
 * Stand-in for org.eclipse.uml2.uml.edit.UMLEditPlugin (UML2 edit support, not served): the
 * resource locator of the UML edit plug-in. Images and strings are looked up under this
 * stand-in's own base location; keys it does not hold throw MissingResourceException as with
 * any EMF resource locator.
 */
package org.eclipse.uml2.uml.edit;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;

/**
 * The resource locator of the UML edit plug-in.
 */
public final class UMLEditPlugin extends EMFPlugin {

	public static final UMLEditPlugin INSTANCE = new UMLEditPlugin();

	private UMLEditPlugin() {
		super(new ResourceLocator[0]);
	}

	@Override
	public ResourceLocator getPluginResourceLocator() {
		return null;
	}
}
