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
	EClass getGroupClass();

	EReference getGroupParts();

	EReference getGroupSource();

	/**
	 * The Handwriting class.
	 */
	EClass getPartClass();

	EAttribute getPartText();

	/**
	 * The Compound class.
	 */
	EClass getNoteClass();

	EReference getNoteFirst();

	EReference getNoteSecond();

	EAttribute getNoteText();

	/**
	 * The Gesture class.
	 */
	EClass getStyleClass();

	InkFactory getInkFactory();

	interface Literals {
		EClass GROUP_CLASS = eINSTANCE.getGroupClass();

		EClass PART_CLASS = eINSTANCE.getPartClass();

		EClass NOTE_CLASS = eINSTANCE.getNoteClass();

		EClass STYLE_CLASS = eINSTANCE.getStyleClass();
	}
}
