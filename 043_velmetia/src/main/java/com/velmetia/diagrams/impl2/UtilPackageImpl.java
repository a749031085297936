/*
 * Builds and registers the Ecore metadata for the util model: five classes (Color, Dimension,
 * ModelLocator, Rectangle, Position) and four serializable data types over the same interfaces.
 * init() is the entry point. It reuses or constructs the package, obtains the diagrams, ink and
 * shapes packages, and runs createPackageContents on all four before initializePackageContents on
 * any, so cross-package supertypes and references already exist when they are wired. The typed
 * getters read the classifier fields and index into the feature lists, so before creation they
 * return null or throw. Finally the package is frozen and stored in the global registry under its
 * namespace URI.
 */
package com.velmetia.diagrams.impl2;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.ink.InkPackage;
import com.velmetia.diagrams.shapes.ShapesPackage;
import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.Positioned;
import com.velmetia.diagrams.util.Rectangle;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.diagrams.util.UtilPackage;
import com.velmetia.diagrams.impl.DiagramsPackageImpl;
import com.velmetia.obf.io.InkPackageImpl;
import com.velmetia.shapes.impl.ShapesPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 */
public class UtilPackageImpl extends EPackageImpl implements UtilPackage {
	/**
	 * Classifier handles filled by createPackageContents; each stays null until that method has
	 * run.
	 */
	private EClass colorEClass = null;

	private EClass dimensionEClass = null;

	private EClass modelLocatorEClass = null;

	private EClass positionEClass = null;

	private EClass rectangleEClass = null;

	/**
	 * Data types for value forms of the same interfaces; these too stay null until
	 * createPackageContents.
	 */
	private EDataType colorValueEDataType = null;

	private EDataType dimensionValueEDataType = null;

	private EDataType positionValueEDataType = null;

	private EDataType rectangleValueEDataType = null;

	/**
	 * Creates an instance of the model <b>Package</b>.
	 * <p>Note: the package is meant to be obtained via the static
	 * factory method {@link #init init()}, which also performs
	 * initialization of the package, or returns the registered package,
	 * if one already exists.
	 * @see #init()
	 */
	private UtilPackageImpl() {
		// This URI is also the key init() looks up and registers under, so the strings must stay
		// identical.
		super("http://ns.ixveza-solutions.com/umllab/diagrams/util/1.1.0", UtilFactory.eINSTANCE);
	}

	/**
	 * Whether {@link #init()} has already created the package.
	 */
	private static boolean loaded = false;

	/**
	 * Returns the registered package; on the first call the package is created,
	 * initialized together with the packages it depends on, frozen and registered.
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 */
	public static UtilPackage init() {
		// Once a package has been built, later calls skip all work and return whatever the
		// registry holds for this URI.
		if (loaded)
			return (UtilPackage) EPackage.Registry.INSTANCE
					.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/util/1.1.0");

		// Reuses an instance already registered under this URI, or else constructs one; a registry
		// entry of any other type, such as a descriptor, fails the instanceof test and also leads
		// to a new instance.
		UtilPackageImpl utilPackage = (UtilPackageImpl) (EPackage.Registry.INSTANCE
				.get("http://ns.ixveza-solutions.com/umllab/diagrams/util/1.1.0") instanceof UtilPackageImpl ? EPackage.Registry.INSTANCE
				.get("http://ns.ixveza-solutions.com/umllab/diagrams/util/1.1.0") : new UtilPackageImpl());

		// The flag is set before any dependent package is touched, so if their initialization
		// calls back into init(), that call returns at the guard above instead of building a
		// second instance.
		loaded = true;

		// Each dependency is taken from the registry when its impl class is registered there,
		// otherwise from its eINSTANCE; the cast assumes eINSTANCE is that impl class.
		DiagramsPackageImpl diagramsPackageImpl = (DiagramsPackageImpl) (EPackage.Registry.INSTANCE
				.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/1.1.0") instanceof DiagramsPackageImpl ? EPackage.Registry.INSTANCE
				.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/1.1.0")
				: DiagramsPackage.eINSTANCE);
		InkPackageImpl inkPackageImpl = (InkPackageImpl) (EPackage.Registry.INSTANCE
				.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/ink/1.1.0") instanceof InkPackageImpl ? EPackage.Registry.INSTANCE
				.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/ink/1.1.0")
				: InkPackage.eINSTANCE);
		ShapesPackageImpl shapesPackageImpl = (ShapesPackageImpl) (EPackage.Registry.INSTANCE
				.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/shapes/1.1.0") instanceof ShapesPackageImpl ? EPackage.Registry.INSTANCE
				.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/shapes/1.1.0")
				: ShapesPackage.eINSTANCE);

		// Create package meta-data objects
		utilPackage.createPackageContents();
		// Every package creates its classifiers before any is initialized, because
		// initializePackageContents links to diagrams-package classifiers such as getObjectBase
		// and getDiagram that must already exist.
		diagramsPackageImpl.createPackageContents();
		inkPackageImpl.createPackageContents();
		shapesPackageImpl.createPackageContents();

		// Initialize created meta-data
		utilPackage.initializePackageContents();
		// Runs only after all create calls; this package's isInitialized flag keeps its part from
		// running twice.
		diagramsPackageImpl.initializePackageContents();
		inkPackageImpl.initializePackageContents();
		shapesPackageImpl.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		utilPackage.freeze();

		// Update the registry and return the package
		EPackage.Registry.INSTANCE.put("http://ns.ixveza-solutions.com/umllab/diagrams/util/1.1.0", utilPackage);
		return utilPackage;
	}

	@Override
	public EClass getColorClass() {
		return colorEClass;
	}

	@Override
	public EAttribute getColorRed() {
		// Feature getters rely on list position: index 0 is the first feature created for
		// colorEClass in createPackageContents, so reordering those calls changes what every
		// getter returns.
		return (EAttribute) colorEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getColorGreen() {
		return (EAttribute) colorEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getColorBlue() {
		return (EAttribute) colorEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EClass getDimensionClass() {
		return dimensionEClass;
	}

	@Override
	public EAttribute getDimensionWidth() {
		return (EAttribute) dimensionEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getDimensionHeight() {
		return (EAttribute) dimensionEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getPointClass() {
		return modelLocatorEClass;
	}

	@Override
	public EReference getPointOwner() {
		// Index 0 of this class is a reference, not an attribute, because createEReference is the
		// first call made for it.
		return (EReference) modelLocatorEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getPointX() {
		return (EAttribute) modelLocatorEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getSizeClass() {
		return positionEClass;
	}

	@Override
	public EAttribute getSizeWidth() {
		return (EAttribute) positionEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getSizeHeight() {
		return (EAttribute) positionEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getRectangleClass() {
		return rectangleEClass;
	}

	@Override
	public EDataType getColorDataType() {
		return colorValueEDataType;
	}

	@Override
	public EDataType getDimensionDataType() {
		return dimensionValueEDataType;
	}

	@Override
	public EDataType getPointDataType() {
		return positionValueEDataType;
	}

	@Override
	public EDataType getRectangleDataType() {
		return rectangleValueEDataType;
	}

	@Override
	public UtilFactory getUtilFactory() {
		// The cast holds because the constructor passes UtilFactory.eINSTANCE as the factory.
		return (UtilFactory) getEFactoryInstance();
	}

	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.  This method is
	 * guarded to have no affect on any invocation but its first.
	 */
	public void createPackageContents() {
		// The flag makes the method idempotent, so init() can call it unconditionally even if it
		// already ran through another path.
		if (isCreated)
			return;
		isCreated = true;

		// Create classes and their features
		colorEClass = createEClass(0);
		// The second argument is the feature ID; the order of these calls fixes the list index the
		// getters read.
		createEAttribute(colorEClass, 0);
		createEAttribute(colorEClass, 1);
		createEAttribute(colorEClass, 2);

		dimensionEClass = createEClass(1);
		createEAttribute(dimensionEClass, 0);
		createEAttribute(dimensionEClass, 1);

		// Classifier IDs 0 to 4 must match the case numbers in UtilSwitch, which casts objects by
		// them; for example, ID 3 is cast to Rectangle there.
		modelLocatorEClass = createEClass(2);
		createEReference(modelLocatorEClass, 0);
		createEAttribute(modelLocatorEClass, 1);

		// Rectangle declares no features of its own; it gets them through the two supertypes added
		// in initializePackageContents.
		rectangleEClass = createEClass(3);

		positionEClass = createEClass(4);
		createEAttribute(positionEClass, 0);
		createEAttribute(positionEClass, 1);

		// Create data types
		positionValueEDataType = createEDataType(5);
		// Data type IDs 5 to 8 continue after the class IDs, so classes and data types share one
		// classifier numbering.
		colorValueEDataType = createEDataType(6);
		dimensionValueEDataType = createEDataType(7);
		rectangleValueEDataType = createEDataType(8);
	}

	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.  This
	 * method is guarded to have no affect on any invocation but its first.
	 */
	public void initializePackageContents() {
		// Guarded like createPackageContents; it requires createPackageContents to have run first,
		// since every classifier field is dereferenced below.
		if (isInitialized)
			return;
		isInitialized = true;

		// Initialize package
		setName("util");
		// Name, prefix and URI identify the package; the URI repeats the constructor argument and
		// the registry key.
		setNsPrefix("com.velmetia.diagrams.util");
		setNsURI("http://ns.ixveza-solutions.com/umllab/diagrams/util/1.1.0");

		// Obtain other dependent packages
		DiagramsPackage theDiagramsPackage = (DiagramsPackage) EPackage.Registry.INSTANCE
				.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/1.1.0");

		// Add supertypes to classes
		colorEClass.getESuperTypes().add(theDiagramsPackage.getObjectBase());
		dimensionEClass.getESuperTypes().add(theDiagramsPackage.getObjectBase());
		modelLocatorEClass.getESuperTypes().add(
				theDiagramsPackage.getObjectBase());
		// Rectangle inherits from two classes of this package and gets the features of both;
		// UtilSwitch tries the Dimension case and then the Position case, in the same order.
		rectangleEClass.getESuperTypes().add(this.getDimensionClass());
		rectangleEClass.getESuperTypes().add(this.getSizeClass());
		positionEClass.getESuperTypes().add(theDiagramsPackage.getObjectBase());

		// Initialize classes and features
		initEClass(colorEClass, Color.class, "Color", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Each attribute is optional and single-valued (bounds 0 and 1), has no default, is
		// stored, changeable and not unsettable; the Color features hold ints.
		initEAttribute(getColorRed(), ecorePackage.getEInt(), "blue", null, 0,
				1, Color.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				!IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				IS_ORDERED);
		initEAttribute(getColorGreen(), ecorePackage.getEInt(), "green", null,
				0, 1, Color.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				!IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				IS_ORDERED);
		initEAttribute(getColorBlue(), ecorePackage.getEInt(), "red", null, 0,
				1, Color.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				!IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				IS_ORDERED);

		// Dimension features hold doubles and use the same flag set as Color.
		initEClass(dimensionEClass, Sized.class, "Dimension", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDimensionWidth(), ecorePackage.getEDouble(),
				"height", null, 0, 1, Sized.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDimensionHeight(), ecorePackage.getEDouble(),
				"width", null, 0, 1, Sized.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(modelLocatorEClass, Positioned.class, "ModelLocator",
				!IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// The reference is paired with a diagram feature as its opposite, so EMF keeps both ends
		// in step; it is not containment, does not resolve proxies and is unordered.
		initEReference(getPointOwner(), theDiagramsPackage.getDiagram(),
				theDiagramsPackage.getDiagram_RequiredModelsLocators(),
				"diagram", null, 0, 1, Positioned.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES,
				!IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getPointX(), ecorePackage.getEString(), "location", null,
				0, 1, Positioned.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				IS_ORDERED);

		// No features are initialized here, matching the empty feature list created for Rectangle.
		initEClass(rectangleEClass, Rectangle.class, "Rectangle", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(positionEClass, Located.class, "Position", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getSizeWidth(), ecorePackage.getEDouble(), "x", null, 0,
				1, Located.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				!IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				IS_ORDERED);
		initEAttribute(getSizeHeight(), ecorePackage.getEDouble(), "y", null,
				0, 1, Located.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				IS_ORDERED);

		// Initialize data types
		initEDataType(positionValueEDataType, Located.class,
				"PositionValue", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
		// Data types use the hand-written interfaces as instance classes, not generated ones, and
		// are flagged serializable.
		initEDataType(colorValueEDataType, Color.class, "ColorValue",
				IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
		initEDataType(dimensionValueEDataType, Sized.class,
				"DimensionValue", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
		initEDataType(rectangleValueEDataType, Rectangle.class,
				"RectangleValue", IS_SERIALIZABLE,
				!IS_GENERATED_INSTANCE_CLASS);
	}

}
