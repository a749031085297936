package com.velmetia.diagrams.shapes;

import com.velmetia.shapes.impl.ShapesPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * The metamodel of the shapes subpackage of the diagrams model: the labelled rectangle node.
 */
public interface ShapesPackage extends EPackage {
	String eNAME = "shapes";

	String eNS_URI = "http://ns.ixveza-solutions.com/umllab/diagrams/shapes/1.1.0";

	String eNS_PREFIX = "com.velmetia.diagrams.shapes";

	ShapesPackage eINSTANCE = ShapesPackageImpl.init();

	/**
	 * The RectangleVisual class.
	 */
	EClass getLabeledClass();

	EAttribute getLabelAttribute();

	ShapesFactory getShapesFactory();

	interface Literals {
		EClass LABELED_CLASS = eINSTANCE.getLabeledClass();
	}
}
