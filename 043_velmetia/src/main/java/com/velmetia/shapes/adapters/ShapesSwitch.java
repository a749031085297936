/*
 * Dispatches an EObject to type-specific case methods and walks from its class toward more general
 * types until a case returns non-null. Classes of this package are dispatched by classifier ID;
 * classes from other packages climb their super type chain until a class of this package is
 * reached. Every case here returns null, so subclasses override the ones they need, and
 * defaultCase is the last resort.
 */
package com.velmetia.shapes.adapters;

import com.velmetia.diagrams.Annotation;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.Removable;
import com.velmetia.diagrams.shapes.Labeled;
import com.velmetia.diagrams.shapes.ShapesPackage;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;

public class ShapesSwitch<T> {
	protected static ShapesPackage modelPackage;
    
	public ShapesSwitch() {
		if (modelPackage == null) {
			modelPackage = ShapesPackage.eINSTANCE;
		}
	}

	public T doSwitch(EObject theEObject) {
		return doSwitch(theEObject.eClass(), theEObject);
	}

	// Classes from other packages are dispatched via their first super type
	protected T doSwitch(EClass theEClass, EObject theEObject) {
		// An EClass's container is its package, so this identity check tells whether the
		// classifier ID belongs to this package.
		if (theEClass.eContainer() == modelPackage) {
			return doSwitch(theEClass.getClassifierID(), theEObject);
		} else {
			List<EClass> eSuperTypes = theEClass.getESuperTypes();
			// Only the first super type is followed; a chain that ends at a class with no super
			// types ends in defaultCase.
			return
				eSuperTypes.isEmpty() ?
					defaultCase(theEObject) :
					doSwitch(eSuperTypes.get(0), theEObject);
		}
	}

	protected T doSwitch(int classifierID, EObject theEObject) {
		switch (classifierID) {
			// Classifier 0 is the only class this package creates. Cases run from most specific to
			// most general, each only while the result so far is null: if caseRectangleVisual
			// gives null and caseElementVisual gives x, x is returned and no later case is called.
			case 0: {
				Labeled labeled = (Labeled)theEObject;
				T result = caseRectangleVisual(labeled);
				if (result == null) result = caseElementVisual((DiagramNode)labeled);
				if (result == null) result = caseTextVisual((DiagramObject)labeled);
				if (result == null) result = caseInkVisual((Annotation)labeled);
				if (result == null) result = caseEModelElement(labeled);
				if (result == null) result = caseNodeVisual((Removable)labeled);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			// Any other ID skips the cases and goes straight to defaultCase.
			default: return defaultCase(theEObject);
		}
	}

	public T caseRectangleVisual(Labeled object) {
		return null;
	}

	public T caseEModelElement(EModelElement object) {
		return null;
	}

	public T caseNodeVisual(Removable object) {
		return null;
	}

	public T caseInkVisual(Annotation object) {
		return null;
	}

	public T caseTextVisual(DiagramObject object) {
		return null;
	}

	public T caseElementVisual(DiagramNode object) {
		return null;
	}

	public T defaultCase(EObject object) {
		return null;
	}

}
