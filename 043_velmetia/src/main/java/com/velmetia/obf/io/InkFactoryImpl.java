/*
 * Factory for the ink model. It maps the classifier IDs 0, 1 and 2 to new InkPartImpl, InkText and
 * InkAssociation objects, and rejects any other ID. getInstance prefers a factory already
 * registered in the global EPackage registry under the package namespace URI.
 */
package com.velmetia.obf.io;

import com.velmetia.diagrams.ink.InkFactory;
import com.velmetia.diagrams.ink.InkNote;
import com.velmetia.diagrams.ink.InkPackage;
import com.velmetia.diagrams.ink.InkPart;
import com.velmetia.diagrams.ink.InkStyle;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * The <b>Factory</b> for the model.
 * It provides a create method for each non-abstract class of the model.
 */
public class InkFactoryImpl extends EFactoryImpl implements InkFactory {
	/**
	 * Returns the registered factory, or creates the default factory
	 * implementation.
	 */
	public static InkFactory getInstance() {
		try {
			InkFactory theInkFactory = (InkFactory) EPackage.Registry.INSTANCE
					.getEFactory("http://ns.ixveza-solutions.com/umllab/diagrams/ink/1.1.0");
			// A failed lookup or cast is logged and not rethrown. A missing entry or an error both
			// fall through to a new, unregistered factory.
			if (theInkFactory != null) {
				return theInkFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new InkFactoryImpl();
	}

	@Override
	public EObject create(EClass eClass) {
		// Dispatches on the classifier ID. For example, an EClass with ID 2 yields an
		// InkAssociation, and ID 3 throws IllegalArgumentException with the class name.
		switch (eClass.getClassifierID()) {
		case 0: return createPart();
		case 1: return createInkNote();
		case 2: return createInkStyle();
		default:
			throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public InkPart createPart() {
		return new InkPartImpl();
	}

	@Override
	public InkNote createInkNote() {
		return new InkText();
	}

	@Override
	public InkStyle createInkStyle() {
		return new InkAssociation();
	}

	@Override
	public InkPackage getInkPackage() {
		return (InkPackage)getEPackage();
	}

	/**
	 * @return the package of this factory.
	 */
	@Deprecated
	public static InkPackage getPackage() {
		// Returns the static package singleton rather than the package this factory instance is
		// bound to.
		return InkPackage.eINSTANCE;
	}

} // InkFactoryImpl
