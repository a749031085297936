package com.velmetia.diagrams.shapes;

import com.velmetia.shapes.impl.ShapesFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * The factory of the shapes subpackage of the diagrams model.
 */
public interface ShapesFactory extends EFactory {
	ShapesFactory eINSTANCE = ShapesFactoryImpl.getInstance();

	Labeled createLabeled();

	ShapesPackage getShapesPackage();
}
