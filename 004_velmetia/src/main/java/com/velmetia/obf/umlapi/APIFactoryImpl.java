package com.velmetia.obf.umlapi;

import com.velmetia.umllab.api.APIFactory;
import com.velmetia.umllab.api.APIPackage;
import com.velmetia.umllab.api.UMLLabAPI;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 */
public class APIFactoryImpl extends EFactoryImpl implements APIFactory {
	/**
	 * Creates the default factory implementation.
	 */
	public static APIFactory getFactory() {
		// Prefers the factory registered under the namespace URI. A new instance is returned when
		// none is registered or the lookup throws; the exception is logged, not rethrown.
		try {
			APIFactory theAPIFactory = (APIFactory)EPackage.Registry.INSTANCE.getEFactory("http://velmetia.com/umllab/api"); 
			if (theAPIFactory != null) {
				return theAPIFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new APIFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 */
	public APIFactoryImpl() {
		super();
	}

	/**
	 * Creates an instance of the model object for the given class.
	 */
	@Override
	public EObject create(EClass eClass) {
		// Classifier ID 0 is the only class, created as createEClass(0) in APIPackageImpl. Any
		// other ID is rejected.
		switch(eClass.getClassifierID()) {
			case 0: return getUMLLabAPI();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	/**
	 * Each call builds a new instance; nothing here caches it.
	 */
	public UMLLabAPI getUMLLabAPI() {
		return new UMLLabAPIImpl();
	}

	public APIPackage getAPIPackage() {
		return (APIPackage)getEPackage();
	}

	@Deprecated
	public static APIPackage getPackage() {
		return APIPackage.eINSTANCE;
	}

} //APIFactoryImpl
