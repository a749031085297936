package com.velmetia.util.adapter;

import com.velmetia.diagrams.Removable;
import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.Positioned;
import com.velmetia.diagrams.util.Rectangle;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilPackage;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * The <b>Adapter Factory</b> for the model.
 * It provides an adapter <code>createXXX</code> method for each class of the model.
 * @see com.velmetia.diagrams.util.UtilPackage
 */
public class UtilAdapterFactory extends AdapterFactoryImpl {
	/**
	 * Static and shared by all instances; the first constructor call fills it.
	 */
	protected static UtilPackage modelPackage;

	/**
	 * Creates an instance of the adapter factory.
	 */
	public UtilAdapterFactory() {
		if (modelPackage == null) {
			modelPackage = UtilPackage.eINSTANCE;
		}
	}

	/**
	 * Returns whether this factory is applicable for the type of the object.
	 * @return whether this factory is applicable for the type of the object.
	 */
	@Override
	public boolean isFactoryForType(Object object) {
		// The package object itself also counts as a matching type.
		if (object == modelPackage) {
			return true;
		}
		if (object instanceof EObject) {
			// Only objects whose class lies directly in this package match. Subclasses from other
			// packages return false.
			return ((EObject) object).eClass().getEPackage() == modelPackage;
		}
		return false;
	}

	/**
	 * The switch that delegates to the <code>createXXX</code> methods.
	 */
	protected UtilSwitch<Adapter> modelSwitch = new UtilSwitch<Adapter>() {
		// Each case delegates to an overridable create method. A null result lets the switch go on
		// to the supertype cases and finally defaultCase.
		@Override
		public Adapter caseColor(Color object) {
			return createColorAdapter();
		}

		@Override
		public Adapter caseDimension(Sized object) {
			return createDimensionAdapter();
		}

		@Override
		public Adapter caseModelLocator(Positioned object) {
			return createModelLocatorAdapter();
		}

		@Override
		public Adapter caseRectangle(Rectangle object) {
			return createRectangleAdapter();
		}

		@Override
		public Adapter casePosition(Located object) {
			return createPositionAdapter();
		}

		@Override
		public Adapter caseDiagram(Removable object) {
			return createDiagramAdapter();
		}

		@Override
		public Adapter defaultCase(EObject object) {
			return createEObjectAdapter();
		}
	};

	/**
	 * Creates an adapter for the <code>target</code>.
	 * @param target the object to adapt.
	 * @return the adapter for the <code>target</code>.
	 */
	public Adapter createAdapter(Notifier target) {
		// The target must be an EObject; any other Notifier fails the cast.
		return modelSwitch.doSwitch((EObject) target);
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.diagrams.util.Color <em>Color</em>}'.
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * @return the new adapter.
	 * @see com.velmetia.diagrams.util.Color
	 */
	public Adapter createColorAdapter() {
		// Returning null passes a Color on to createDiagramAdapter and then createEObjectAdapter.
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.diagrams.util.Sized <em>Dimension</em>}'.
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * @return the new adapter.
	 * @see com.velmetia.diagrams.util.Sized
	 */
	public Adapter createDimensionAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.diagrams.util.Positioned <em>ModelLocator</em>}'.
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * @return the new adapter.
	 * @see com.velmetia.diagrams.util.Positioned
	 */
	public Adapter createModelLocatorAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.diagrams.util.Rectangle <em>Rectangle</em>}'.
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * @return the new adapter.
	 * @see com.velmetia.diagrams.util.Rectangle
	 */
	public Adapter createRectangleAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.diagrams.util.Located <em>Position</em>}'.
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * @return the new adapter.
	 * @see com.velmetia.diagrams.util.Located
	 */
	public Adapter createPositionAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.diagrams.Removable}'.
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * @return the new adapter.
	 * @see com.velmetia.diagrams.Removable
	 */
	public Adapter createDiagramAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for the default case.
	 * This default implementation returns null.
	 * @return the new adapter.
	 */
	public Adapter createEObjectAdapter() {
		// Last fallback of the switch; returning null means the object gets no adapter from this
		// factory.
		return null;
	}

}
