package com.velmetia.umllab.api;

import com.velmetia.obf.umlapi.APIPackageImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * Defines a package for the **com.velmetia.umllab.api** module.
 *
 * @see #eNS_URI
 * @see APIFactory
 * @model kind="package"
 */
public interface APIPackage
		extends EPackage {
	/**
	 * The package name.
	 */
	String eNAME = "api";
	/**
	 * The package namespace URI.
	 */
	String eNS_URI = "http://velmetia.com/umllab/api";
	/**
	 * The package namespace prefix.
	 */
	String eNS_PREFIX = "";
	/**
	 * The singleton instance of the package.
	 */
	APIPackage eINSTANCE = APIPackageImpl.init();
	/**
	 * The ID of the '<em>API</em>' class.
	 */
	int apiClassIdFeature = 0;
	/**
	 * The number of structural features of the '<em>API</em>' class.
	 */
	int apiFeatureCount = 0;

	/**
	 * Returns the factory that creates the instances of this package.
	 *
	 * @return the factory of this package.
	 */
	APIFactory getAPIFactory();

	/**
	 * Returns the meta object for class '<em>API</em>'.
	 *
	 * @return the meta object for class '<em>API</em>'.
	 */
	EClass getAPIClass();

	/**
	 * Returns the meta object literals for the classes defined by this
	 * package.
	 */
	interface Literals {

		/**
		 * The meta object literal for the '<em>API</em>' class.
		 */
		EClass apiClass = APIPackage.eINSTANCE.getAPIClass();
	}

}
