package com.velmetia.diagrams.util;

import com.velmetia.diagrams.impl2.UtilPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The metamodel of the util subpackage of the diagrams model: colours, dimensions, positions,
 * rectangles and the locators of the models a diagram requires, with their value data types.
 */
public interface UtilPackage extends EPackage {
	String eNAME = "util";

	String eNS_URI = "http://ns.ixveza-solutions.com/umllab/diagrams/util/1.1.0";

	String eNS_PREFIX = "com.velmetia.diagrams.util";

	UtilPackage eINSTANCE = UtilPackageImpl.init();

	EClass getColorClass();

	EAttribute getColorRed();

	EAttribute getColorGreen();

	EAttribute getColorBlue();

	EClass getDimensionClass();

	EAttribute getDimensionWidth();

	EAttribute getDimensionHeight();

	/**
	 * The ModelLocator class.
	 */
	EClass getPointClass();

	EReference getPointOwner();

	EAttribute getPointX();

	/**
	 * The Position class.
	 */
	EClass getSizeClass();

	EAttribute getSizeWidth();

	EAttribute getSizeHeight();

	EClass getRectangleClass();

	EDataType getColorDataType();

	EDataType getDimensionDataType();

	EDataType getPointDataType();

	EDataType getRectangleDataType();

	UtilFactory getUtilFactory();

	interface Literals {
		EClass COLOR_CLASS = eINSTANCE.getColorClass();

		EClass DIMENSION_CLASS = eINSTANCE.getDimensionClass();

		EClass POINT_CLASS = eINSTANCE.getPointClass();

		EClass SIZE_CLASS = eINSTANCE.getSizeClass();

		EClass RECTANGLE_CLASS = eINSTANCE.getRectangleClass();
	}
}
