/*
 * Creates shape model objects, reusing the factory registered for the package's namespace when
 * there is one.
 */
package com.velmetia.shapes.impl;

import com.velmetia.diagrams.shapes.Labeled;
import com.velmetia.diagrams.shapes.ShapesFactory;
import com.velmetia.diagrams.shapes.ShapesPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

public class ShapesFactoryImpl extends EFactoryImpl implements ShapesFactory {
	public static ShapesFactory getInstance() {
		// A registered factory of another type makes the cast throw; the exception is logged, and
		// then, as when nothing is registered, a new factory is returned.
		try {
			ShapesFactory theShapesFactory = (ShapesFactory) EPackage.Registry.INSTANCE
					.getEFactory("http://ns.ixveza-solutions.com/umllab/diagrams/shapes/1.1.0");
			if (theShapesFactory != null) {
				return theShapesFactory;
			}
		} catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new ShapesFactoryImpl();
	}

	@Override
	public EObject create(EClass eClass) {
		// Only classifier ID 0 is known, matching the one class the package creates; any other
		// class throws IllegalArgumentException naming it.
		switch (eClass.getClassifierID()) {
		case 0:
			return createLabeled();
		default:
			throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public Labeled createLabeled() {
		return new RectangleVisualImpl();
	}

	@Override
	public ShapesPackage getShapesPackage() {
		return (ShapesPackage) getEPackage();
	}

	@Deprecated
	public static ShapesPackage getDefaultPackage() {
		return ShapesPackage.eINSTANCE;
	}

}
