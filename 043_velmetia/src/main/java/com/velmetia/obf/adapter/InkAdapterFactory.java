package com.velmetia.obf.adapter;

import com.velmetia.diagrams.Annotation;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.Removable;
import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.diagrams.ink.InkNote;
import com.velmetia.diagrams.ink.InkPackage;
import com.velmetia.diagrams.ink.InkPart;
import com.velmetia.diagrams.ink.InkStyle;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * The <b>Adapter Factory</b> for the model.
 * It provides an adapter <code>createXXX</code> method for each class of the model.
 * <!-- end-user-doc -->
 * @see com.velmetia.diagrams.ink.InkPackage
 */
public class InkAdapterFactory extends AdapterFactoryImpl {

	/**
	 * Shared by all instances and filled on first construction.
	 */
	protected static InkPackage inkPackage;

	/** Creates an instance of the adapter factory. */
	public InkAdapterFactory() {
		if (inkPackage == null) {
			inkPackage = InkPackage.eINSTANCE;
		}
	}

	@Override
	public boolean isFactoryForType(Object object) {
		// True for the package itself, or for an object whose class is declared in this package.
		// Subclasses from other packages and non-EObjects give false.
		if (object == inkPackage) {
			return true;
		}
		if (object instanceof EObject) {
			return ((EObject)object).eClass().getEPackage() == inkPackage;
		}
		return false;
	}

	/** The switch that delegates to the <code>createXXX</code> methods. */
	protected InkSwitch<Adapter> switchAdapter =
		new InkSwitch<Adapter>() {

			@Override
			public Adapter caseInk(InkPart object) {
				return createInkAdapter();
			}

			@Override
			public Adapter caseHandwriting(InkNote object) {
				return createHandwritingAdapter();
			}

			@Override
			public Adapter caseGesture(InkStyle object) {
				return createGestureAdapter();
			}

			@Override
			public Adapter caseCompound(InkGroup object) {
				return createCompoundAdapter();
			}

			@Override
			public Adapter caseEModelElement(EModelElement object) {
				return createEModelElementAdapter();
			}

			@Override
			public Adapter caseRemovable(Removable object) {
				return createRemovableAdapter();
			}

			@Override
			public Adapter caseAnnotation(Annotation object) {
				return createAnnotationAdapter();
			}

			@Override
			public Adapter caseDiagramObject(DiagramObject object) {
				return createDiagramObjectAdapter();
			}

			@Override
			public Adapter caseDiagramNode(DiagramNode object) {
				return createDiagramNodeAdapter();
			}

			@Override
			public Adapter defaultCase(EObject object) {
				return createEObjectAdapter();
			}

		};

	@Override
	public Adapter createAdapter(Notifier target) {
		// The target must be an EObject, or the cast throws ClassCastException. A null result
		// means no adapter is created for this target.
		return switchAdapter.doSwitch((EObject)target);
	}


	/**
	 * Returns null, so the switch goes on to caseCompound-level or inherited cases. Override this
	 * to adapt Ink objects.
	 */
	public Adapter createInkAdapter() {
		return null;
	}

	public Adapter createHandwritingAdapter() {
		return null;
	}

	public Adapter createGestureAdapter() {
		return null;
	}

	/**
	 * Also reached for Handwriting and Gesture objects whose own create method returned null.
	 */
	public Adapter createCompoundAdapter() {
		return null;
	}

	/** @return null because subclasses should implement this. */
	public Adapter createEModelElementAdapter() {
		return null;
	}

	/** @return null because subclasses should implement this. */
	public Adapter createRemovableAdapter() {
		return null;
	}

	/** @return null because subclasses should implement this. */
	public Adapter createAnnotationAdapter() {
		return null;
	}

	/** @return null because subclasses should implement this. */
	public Adapter createDiagramObjectAdapter() {
		return null;
	}

	/** @return null because subclasses should implement this. */
	public Adapter createDiagramNodeAdapter() {
		return null;
	}

	/** @return null because subclasses should implement this. */
	public Adapter createEObjectAdapter() {
		return null;
	}

}
