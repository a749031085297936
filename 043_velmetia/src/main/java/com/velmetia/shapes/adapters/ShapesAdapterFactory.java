/*
 * Builds EMF adapters for objects of the shapes package. createAdapter hands each target to a
 * ShapesSwitch whose overrides map each case to a matching create method, and the first case that
 * returns non-null wins. Every create method here returns null, so each case falls through to the
 * next and ends at createEObjectAdapter, which also gives null unless a subclass overrides one of
 * them. The package reference sits in a static field shared by every instance.
 */
package com.velmetia.shapes.adapters;

import com.velmetia.diagrams.Annotation;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.Removable;
import com.velmetia.diagrams.shapes.Labeled;
import com.velmetia.diagrams.shapes.ShapesPackage;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;

public class ShapesAdapterFactory extends AdapterFactoryImpl {
	protected static ShapesPackage modelPackage;

	public ShapesAdapterFactory() {
		if (modelPackage == null) {
			modelPackage = ShapesPackage.eINSTANCE;
		}
	}

	@Override
	public boolean isFactoryForType(Object object) {
		if (object == modelPackage) {
			return true;
		}
		if (object instanceof EObject) {
			return ((EObject) object).eClass().getEPackage() == modelPackage;
		}
		return false;
	}

	/**
	 * Each override forwards to its create method, so overriding only that create method in a
	 * subclass is enough to supply an adapter for that case.
	 */
	protected ShapesSwitch<Adapter> modelSwitch = new ShapesSwitch<Adapter>() {
		@Override
		public Adapter caseRectangleVisual(Labeled object) {
			return createRectangleVisualAdapter();
		}

		@Override
		public Adapter caseEModelElement(EModelElement object) {
			return createEModelElementAdapter();
		}

		@Override
		public Adapter caseNodeVisual(Removable object) {
			return createNodeVisualAdapter();
		}

		@Override
		public Adapter caseInkVisual(Annotation object) {
			return createInkVisualAdapter();
		}

		@Override
		public Adapter caseTextVisual(DiagramObject object) {
			return createTextVisualAdapter();
		}

		@Override
		public Adapter caseElementVisual(DiagramNode object) {
			return createElementVisualAdapter();
		}

		@Override
		public Adapter defaultCase(EObject object) {
			return createEObjectAdapter();
		}
	};

	@Override
	public Adapter createAdapter(Notifier target) {
		// The target must be an EObject; any other Notifier makes the cast throw
		// ClassCastException.
		return modelSwitch.doSwitch((EObject) target);
	}

	public Adapter createRectangleVisualAdapter() {
		return null;
	}

	public Adapter createEModelElementAdapter() {
		return null;
	}

	public Adapter createNodeVisualAdapter() {
		return null;
	}

	public Adapter createInkVisualAdapter() {
		return null;
	}

	public Adapter createTextVisualAdapter() {
		return null;
	}

	public Adapter createElementVisualAdapter() {
		return null;
	}

	public Adapter createEObjectAdapter() {
		return null;
	}

}
