package com.velmetia.diagrams.util;

import com.velmetia.diagrams.impl2.UtilFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * The factory of the util subpackage of the diagrams model.
 */
public interface UtilFactory extends EFactory {
	UtilFactory eINSTANCE = UtilFactoryImpl.init();

	Color createColor();

	Sized createSized();

	/**
	 * Creates a model locator.
	 */
	Positioned createSize();

	Rectangle createRectangle();

	Located createLocated();

	UtilPackage getUtilPackage();
}
