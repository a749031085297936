package com.velmetia.obf.umlapi;

import com.velmetia.umllab.api.APIFactory;
import com.velmetia.umllab.api.APIPackage;
import com.velmetia.umllab.api.UMLLabAPI;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.uml2.uml.UMLPackage;

public class APIPackageImpl extends EPackageImpl implements APIPackage {
	private EClass apiClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>.
	 * <p>Note: the package is created via the static
	 * factory method {@link #init init()}, which also performs
	 * initialization of the package, or returns the registered package, if one already exists.
	 * @see org.eclipse.emf.ecore.EPackage.Registry
	 * @see #init()
	 */
	private APIPackageImpl() {
		super("http://velmetia.com/umllab/api", APIFactory.eINSTANCE);
	}

	private static boolean initialized;

	/**
	 * Creates, initializes and registers the package, or returns the registered one.
	 */
	public static APIPackage init() {

		// After the first call this only looks the package up in the global registry.
		if(initialized) 
			return (APIPackage)EPackage.Registry.INSTANCE.getEPackage("http://velmetia.com/umllab/api");

		// Obtain or create package
		APIPackageImpl theAPIPackage = (APIPackageImpl)(EPackage.Registry.INSTANCE.get("http://velmetia.com/umllab/api") instanceof APIPackageImpl ? EPackage.Registry.INSTANCE.get("http://velmetia.com/umllab/api") : new APIPackageImpl());

		// Set before the contents are built. A nested call to init() during setup then returns
		// what the registry holds instead of building a second package.
		initialized = true;

		// Initialize simple dependencies
		UMLPackage.eINSTANCE.eClass();

		// Create package meta-data objects
		theAPIPackage.createPackageContents();

		// Initialize created meta-data
		theAPIPackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theAPIPackage.freeze();


		// Update the registry and return the package
		EPackage.Registry.INSTANCE.put("http://velmetia.com/umllab/api", theAPIPackage);
		return theAPIPackage;
	}

	public EClass getAPIClass() {
		return apiClass;
	}

	public APIFactory getAPIFactory() {
		return (APIFactory)getEFactoryInstance();
	}

	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.  This method is
	 * guarded to have no affect on any invocation but its first.
	 */
	public void createPackageContents() {
		// Guarded so a second call cannot replace apiClass with a new EClass.
		if(isCreated)
			return;
		isCreated = true;

		// ID 0 must match the classifier ID used in APIFactoryImpl.create and APISwitch.doSwitch.
		apiClass = createEClass(0);
	}

	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.  This
	 * method is guarded to have no affect on any invocation but its first.
	 */
	public void initializePackageContents() {
		if(isInitialized)
			return;
		// Set first so a repeated call cannot initialise the class twice.
		isInitialized = true;

		// Initialize package
		setName("api");
		setNsPrefix("");
		// Must match the URI under which init() registers the package and APIFactoryImpl looks up
		// the factory.
		setNsURI("http://velmetia.com/umllab/api");

		// Initialize classes
		initEClass(apiClass, UMLLabAPI.class, "UMLLabAPI", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		// Create resource
		createResource("http://velmetia.com/umllab/api");
	}

}
