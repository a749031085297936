/*
 * Builds, wires and registers the Ecore metadata for the ink model. Its four classes, Ink,
 * Handwriting, Gesture and Compound, have their features, supertypes and bidirectional references
 * set up here. Callers go through init(), which gets this package and the diagrams, util and
 * shapes packages it depends on. It first creates the contents of all four packages, then
 * initializes them, freezes this one and stores it in the global registry. The getters read
 * feature lists by position, so they are only valid after createPackageContents has run.
 */
package com.velmetia.obf.io;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.ink.InkFactory;
import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.diagrams.ink.InkNote;
import com.velmetia.diagrams.ink.InkPackage;
import com.velmetia.diagrams.ink.InkPart;
import com.velmetia.diagrams.ink.InkStyle;
import com.velmetia.diagrams.shapes.ShapesPackage;
import com.velmetia.diagrams.util.UtilPackage;
import com.velmetia.diagrams.impl.DiagramsPackageImpl;
import com.velmetia.diagrams.impl2.UtilPackageImpl;
import com.velmetia.shapes.impl.ShapesPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Internal implementation for the Ink package
 */
public class InkPackageImpl extends EPackageImpl implements InkPackage {

	/**
	 * Private so that instances come only from init, which reuses one already in the registry
	 * before constructing a new one.
	 */
	private InkPackageImpl() {
		super("http://ns.ixveza-solutions.com/umllab/diagrams/ink/1.1.0", InkFactory.eINSTANCE);
	}

	/**
	 * Each of the four classes stays null until createPackageContents runs; every getter that
	 * reads a feature list needs it set.
	 */
	private EClass inkClass = null;
	private EClass handwritingClass = null;
	private EClass compoundClass = null;
	private EClass gestureClass = null;

	private static boolean initialized = false;
	public static InkPackage init() {
		// A repeat call skips all setup and returns whatever the global registry holds under this
		// package's namespace URI.
		if (initialized) return (InkPackage)EPackage.Registry.INSTANCE.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/ink/1.1.0");

		InkPackageImpl inkPackage = 
			(InkPackageImpl)(EPackage.Registry.INSTANCE.get("http://ns.ixveza-solutions.com/umllab/diagrams/ink/1.1.0") instanceof InkPackageImpl
			? EPackage.Registry.INSTANCE.get("http://ns.ixveza-solutions.com/umllab/diagrams/ink/1.1.0") 
			: new InkPackageImpl());       

		// Set before the imported packages are fetched, so any call to init after this point takes
		// the early return.
		initialized = true;

		// Load the imported packages.
		DiagramsPackageImpl diagramsPackage = (DiagramsPackageImpl)
			(EPackage.Registry.INSTANCE.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/1.1.0") instanceof DiagramsPackageImpl
			? EPackage.Registry.INSTANCE.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/1.1.0") 
			: com.velmetia.diagrams.DiagramsPackage.eINSTANCE);

		// As with the diagrams package, a registered implementation is reused, otherwise the
		// package's eINSTANCE is cast to its implementation class.
		UtilPackageImpl utilPackage = (UtilPackageImpl)
			(EPackage.Registry.INSTANCE.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/util/1.1.0") instanceof UtilPackageImpl
			? EPackage.Registry.INSTANCE.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/util/1.1.0")
			: com.velmetia.diagrams.util.UtilPackage.eINSTANCE);

		ShapesPackageImpl shapesPackage = (ShapesPackageImpl)
			(EPackage.Registry.INSTANCE.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/shapes/1.1.0") instanceof ShapesPackageImpl
			? EPackage.Registry.INSTANCE.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/shapes/1.1.0")
			: com.velmetia.diagrams.shapes.ShapesPackage.eINSTANCE);

		// Every package creates its contents before any is initialized, because
		// initializePackageContents looks up classes such as DiagramItem and the Size class in the
		// other packages, and those must already exist.
		inkPackage.createPackageContents();
		diagramsPackage.createPackageContents();
		utilPackage.createPackageContents();
		shapesPackage.createPackageContents();

		inkPackage.initializePackageContents();
		diagramsPackage.initializePackageContents();
		utilPackage.initializePackageContents();
		shapesPackage.initializePackageContents();

		// Only this package is frozen here; the three imported packages are left as they are.
		inkPackage.freeze();

		EPackage.Registry.INSTANCE.put("http://ns.ixveza-solutions.com/umllab/diagrams/ink/1.1.0", inkPackage);
		return inkPackage;
	}

	@Override
	public EClass getInkClass() {
		return inkClass;
       }

	@Override
       public EReference getInkPoints() {
               // Index 0 is the reference created with feature ID 6 and named "points" at 531;
               // index 1 is the one with ID 7, named "compound".
               return (EReference)inkClass.getEStructuralFeatures().get(0);
       }
	
	@Override
       public EReference getInkCompound() {
               return (EReference)inkClass.getEStructuralFeatures().get(1);
       }
	
	@Override
	public EClass getHandwritingClass() {
		return handwritingClass;
       }

	@Override
       public EAttribute getHandwritingText() {
               // Handwriting declares one feature of its own, so index 0 is the attribute with ID
               // 10.
               return (EAttribute)handwritingClass.getEStructuralFeatures().get(0);
       }

	@Override
	public EClass getCompoundClass() {
		return compoundClass;
       }

	@Override
	public EReference getCompoundParts() {
		// Indices follow creation order in createPackageContents: 0 is the reference with ID 7, 1
		// the attribute with ID 8, 2 the reference with ID 9. getCompoundAssociatedPart therefore uses 1
		// and getCompoundAssociatedVisual uses 2.
		return (EReference)compoundClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getCompoundAssociatedVisual() {
		return (EReference)compoundClass.getEStructuralFeatures().get(2);
	}

	@Override
       public EAttribute getCompoundAssociatedPart() {
               return (EAttribute)compoundClass.getEStructuralFeatures().get(1);
       }

	@Override
	public EClass getGestureClass() {
		return gestureClass;
       }

	@Override
	public InkFactory getInkFactory() {
		return (InkFactory)getEFactoryInstance();
	}

	private boolean isCreated = false;

	public void createPackageContents() {
		// The flag makes repeat calls do nothing, so no second set of classes or features is
		// created.
		if (isCreated) return;
		isCreated = true;

		// Feature IDs follow the features inherited from the supertypes.
		inkClass = createEClass(0); 
		createEReference(inkClass, 6);
		createEReference(inkClass, 7);

		// Class IDs 0 to 3 are the values that InkSwitch's doSwitch(int, EObject) branches on, so
		// Ink, Handwriting, Gesture and Compound must keep them.
		handwritingClass = createEClass(1); 
		createEAttribute(handwritingClass, 10);

		gestureClass = createEClass(2);

		compoundClass = createEClass(3); 
		createEReference(compoundClass, 7);
		createEAttribute(compoundClass, 8);
		createEReference(compoundClass, 9);
	}

	private boolean isInitialized = false;

	public void initializePackageContents() {
		// As with isCreated, repeat calls return at once, so supertypes and features are not added
		// a second time.
		if (isInitialized) return;
		isInitialized = true;

		setName("ink");
		setNsPrefix("com.velmetia.diagrams.ink");
		setNsURI("http://ns.ixveza-solutions.com/umllab/diagrams/ink/1.1.0");

		// Both packages are read from the registry, so they must be registered before this runs;
		// init fetches them first.
		DiagramsPackage diagramsPackage = (DiagramsPackage)EPackage.Registry.INSTANCE.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/1.1.0");
		UtilPackage utilPackage = (UtilPackage)EPackage.Registry.INSTANCE.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/util/1.1.0");

		inkClass.getESuperTypes().add(diagramsPackage.getDiagramItem());
		// Handwriting and Gesture both extend Compound, which extends DiagramNode. The switch
		// walks that same chain when it falls back from caseHandwriting or caseGesture.
		handwritingClass.getESuperTypes().add(getCompoundClass());
		gestureClass.getESuperTypes().add(getCompoundClass());
		compoundClass.getESuperTypes().add(diagramsPackage.getDiagramNode());

		// Initialize classes and features; add operations and parameters
		initEClass(inkClass, InkPart.class, "Ink", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Containment list with no upper bound (-1): the Ink part owns its Size points, kept in
		// insertion order.
		initEReference(getInkPoints(), utilPackage.getSizeClass(), null, "points", null, 0, -1, InkPart.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Opposite of "parts" at 540. Setting a part's compound updates that compound's parts
		// list, and the reverse also holds; at most one compound per part.
		initEReference(getInkCompound(), this.getCompoundClass(), this.getCompoundParts(), "compound", null, 0, 1, InkPart.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(handwritingClass, InkNote.class, "Handwriting", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getHandwritingText(), ecorePackage.getEString(), "text", null, 0, 1, InkNote.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(gestureClass, InkStyle.class, "Gesture", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		// Abstract, so only Handwriting or Gesture objects carry these three features.
		initEClass(compoundClass, InkGroup.class, "Compound", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCompoundParts(), this.getInkClass(), this.getInkCompound(), "parts", null, 0, -1, InkGroup.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getCompoundAssociatedPart(), ecorePackage.getEString(), "associatedPart", null, 0, 1, InkGroup.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The only reference in this package that resolves proxies, so its target may be in
		// another resource. Its opposite is DiagramItem's DisplayedBy reference.
		initEReference(getCompoundAssociatedVisual(), diagramsPackage.getDiagramItem(), diagramsPackage.getDiagramItem_DisplayedBy(), "associatedVisual", null, 0, 1, InkGroup.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
	}
}
