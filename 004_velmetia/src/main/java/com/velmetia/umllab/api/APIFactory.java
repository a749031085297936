package com.velmetia.umllab.api;

import com.velmetia.obf.umlapi.APIFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * Defines a factory for the types in APIPackage.
 */
public interface APIFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 */
	APIFactory eINSTANCE = APIFactoryImpl.getFactory();

	/**
	 * Gets an instance of {@link UMLLabAPI} for the UMLLab plugin.
	 *
	 * @return an instance of {@link UMLLabAPI}
	 */
	UMLLabAPI getUMLLabAPI();

	/**
	 * Gets the {@link APIPackage} supported by this factory.
	 * 
	 * @return an instance of {@link APIPackage}
	 */
	APIPackage getAPIPackage();
}
