package com.velmetia.obf.io;

import com.velmetia.diagrams.ink.InkPackage;
import com.velmetia.diagrams.ink.InkStyle;

import org.eclipse.emf.ecore.EClass;

/**
 * Ink element implementing {@link InkStyle}.
 */
public class InkAssociation extends AbstractInkElement implements InkStyle {
	/**
	 * Instances are created by the factory.
	 */
	protected InkAssociation() {
	}
	
	/**
	 * @return {@link InkPackage.Literals#GESTURE_CLASS}.
	 */
	@Override
	protected EClass eStaticClass() {
		// All inherited features keep their IDs 7 to 9, so GESTURE_CLASS must declare them at the
		// same IDs.
		return InkPackage.Literals.GESTURE_CLASS;
	}
} // InkAssociation
