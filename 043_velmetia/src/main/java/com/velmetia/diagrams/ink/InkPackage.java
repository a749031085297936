package com.velmetia.diagrams.ink;

import com.velmetia.obf.io.InkPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The metamodel of the ink subpackage of the diagrams model: free-hand strokes (Ink) grouped into
 * handwriting and gestures that may be attached to a diagram item.
 */
public interface InkPackage extends EPackage {
	String eNAME = "ink";

	String eNS_URI = "http://ns.ixveza-solutions.com/umllab/diagrams/ink/1.1.0";

	String eNS_PREFIX = "com.velmetia.diagrams.ink";

	InkPackage eINSTANCE = InkPackageImpl.init();

	/**
	 * The Ink class.
	 */
	EClass getInkClass();

	EReference getInkPoints();

	EReference getInkCompound();

	/**
	 * The Handwriting class.
	 */
	EClass getHandwritingClass();

	EAttribute getHandwritingText();

	/**
	 * The Compound class.
	 */
	EClass getCompoundClass();

	EReference getCompoundParts();

	EReference getCompoundAssociatedVisual();

	EAttribute getCompoundAssociatedPart();

	/**
	 * The Gesture class.
	 */
	EClass getGestureClass();

	InkFactory getInkFactory();

	interface Literals {
		EClass INK_CLASS = eINSTANCE.getInkClass();

		EClass HANDWRITING_CLASS = eINSTANCE.getHandwritingClass();

		EClass COMPOUND_CLASS = eINSTANCE.getCompoundClass();

		EClass GESTURE_CLASS = eINSTANCE.getGestureClass();
	}
}
