/*
 * Builds and registers the shapes metamodel: a class named RectangleVisual with one string
 * attribute, label, extending DiagramNode from the diagrams package. init runs once, obtains this
 * package and the packages it depends on, fills them in two passes, freezes this package and puts
 * it in the global registry. Each pass is guarded by its own flag, so a repeated call does
 * nothing.
 */
package com.velmetia.shapes.impl;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.ink.InkPackage;
import com.velmetia.diagrams.shapes.Labeled;
import com.velmetia.diagrams.shapes.ShapesFactory;
import com.velmetia.diagrams.shapes.ShapesPackage;
import com.velmetia.diagrams.util.UtilPackage;
import com.velmetia.diagrams.impl.DiagramsPackageImpl;
import com.velmetia.obf.io.InkPackageImpl;
import com.velmetia.diagrams.impl2.UtilPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public class ShapesPackageImpl extends EPackageImpl implements ShapesPackage {

	private EClass rectangleVisualClass = null;

	private ShapesPackageImpl() {
		super("http://ns.ixveza-solutions.com/umllab/diagrams/shapes/1.1.0", ShapesFactory.eINSTANCE);
	}

	private static boolean isInited = false;

	public static ShapesPackage init() {
		if (isInited)
			return (ShapesPackage) EPackage.Registry.INSTANCE
					.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/shapes/1.1.0");

		// A package already registered under the namespace is reused only if it is of this type;
		// otherwise a new one is made.
		ShapesPackageImpl theShapesPackage = (ShapesPackageImpl) (EPackage.Registry.INSTANCE
				.get("http://ns.ixveza-solutions.com/umllab/diagrams/shapes/1.1.0") instanceof ShapesPackageImpl ? EPackage.Registry.INSTANCE
				.get("http://ns.ixveza-solutions.com/umllab/diagrams/shapes/1.1.0") : new ShapesPackageImpl());

		// Set before the dependent packages are touched, so a nested call to init during their
		// setup takes the early return instead of building a second instance.
		isInited = true;

		// Dependent packages are taken from the registry if already present
		DiagramsPackageImpl theDiagramsPackage = (DiagramsPackageImpl) (EPackage.Registry.INSTANCE
				.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/1.1.0") instanceof DiagramsPackageImpl ? EPackage.Registry.INSTANCE
				.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/1.1.0") : DiagramsPackage.eINSTANCE);
		UtilPackageImpl theUtilPackage = (UtilPackageImpl) (EPackage.Registry.INSTANCE
				.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/util/1.1.0") instanceof UtilPackageImpl ? EPackage.Registry.INSTANCE
				.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/util/1.1.0") : UtilPackage.eINSTANCE);
		InkPackageImpl theInkPackage = (InkPackageImpl) (EPackage.Registry.INSTANCE
				.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/ink/1.1.0") instanceof InkPackageImpl ? EPackage.Registry.INSTANCE
				.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/ink/1.1.0") : InkPackage.eINSTANCE);

		// Every package creates its classes before any of them initializes, because initialization
		// links across packages, such as the DiagramNode super type below, which must already
		// exist.
		theShapesPackage.createPackageContents();

		theDiagramsPackage.createPackageContents();
		theUtilPackage.createPackageContents();
		theInkPackage.createPackageContents();

		theShapesPackage.initializePackageContents();

		theDiagramsPackage.initializePackageContents();
		theUtilPackage.initializePackageContents();
		theInkPackage.initializePackageContents();

		theShapesPackage.freeze();

		EPackage.Registry.INSTANCE.put("http://ns.ixveza-solutions.com/umllab/diagrams/shapes/1.1.0",
				theShapesPackage);
		return theShapesPackage;
	}

	@Override
	public EClass getLabeledClass() {
		return rectangleVisualClass;
	}

	@Override
	public EAttribute getLabelAttribute() {
		// Index 0 is the label, the only feature createPackageContents adds to the class.
		return (EAttribute) rectangleVisualClass.getEStructuralFeatures()
				.get(0);
	}

	@Override
	public ShapesFactory getShapesFactory() {
		return (ShapesFactory) getEFactoryInstance();
	}

	private boolean isCreated = false;

	public void createPackageContents() {
		if (isCreated)
			return;
		isCreated = true;

		// IDs 0 and 7 must agree with the switch, the factory and the feature ID used in
		// RectangleVisualImpl.
		rectangleVisualClass = createEClass(0);
		createEAttribute(rectangleVisualClass, 7);
	}

	private boolean isInitialized = false;

	public void initializePackageContents() {
		if (isInitialized)
			return;
		isInitialized = true;

		setName("shapes");
		setNsPrefix("com.velmetia.diagrams.shapes");
		setNsURI("http://ns.ixveza-solutions.com/umllab/diagrams/shapes/1.1.0");

		// The diagrams package must already be in the registry, since its DiagramNode class is
		// read from it next.
		DiagramsPackage theDiagramsPackage = (DiagramsPackage) EPackage.Registry.INSTANCE
				.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/1.1.0");

		rectangleVisualClass.getESuperTypes().add(
				theDiagramsPackage.getDiagramNode());

		initEClass(rectangleVisualClass, Labeled.class, "RectangleVisual", false, false,
				true);

		// String type, no default, multiplicity 0..1; the flags make it not transient, not
		// volatile, changeable, not unsettable, not an ID, unique, not derived and ordered.
		initEAttribute(getLabelAttribute(), ecorePackage.getEString(), "label", null, 0, 1,
				Labeled.class, false, false, true, false, false, true,
				false, true);
	}

}
