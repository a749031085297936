package com.velmetia.diagrams.ink;

import com.velmetia.obf.io.InkFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * The factory of the ink subpackage of the diagrams model.
 */
public interface InkFactory extends EFactory {
	InkFactory eINSTANCE = InkFactoryImpl.getInstance();

	InkPart createPart();

	InkNote createInkNote();

	InkStyle createInkStyle();

	InkPackage getInkPackage();
}
