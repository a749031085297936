package com.velmetia.codelayout.layoutstore.adapters;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeHolder;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeNode;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeBlockElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.RangeElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ReferenceElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ElementContainer;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStore;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.NodeRef;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceFile;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ListLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutSequence;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.PartIdentifiable;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SerializedRefElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceRefElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.TextBearing;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * The <b>Adapter Factory</b> for the model.
 * It provides an adapter <code>createXXX</code> method for each class of the model.
 * <!-- end-user-doc -->
 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage
 */
public class LayoutAdapterFactory extends AdapterFactoryImpl {
	/**
	 * <!-- begin-user-doc -->
	 * The cached model package.
	 * <!-- end-user-doc -->
	 */
	protected static LayoutStorePackage layoutPackage;

	/**
	 * <!-- begin-user-doc -->
	 * Creates an instance of the adapter factory.
	 * <!-- end-user-doc -->
	 */
	public LayoutAdapterFactory() {
		// The package is held in a static field shared by every factory instance. The first
		// constructor call fills it, and later calls reuse it.
		if (layoutPackage == null) {
			layoutPackage = LayoutStorePackage.eINSTANCE;
		}
	}

    /**
	 * <!-- begin-user-doc -->
	 * Returns whether this factory is applicable for the type of the object.
	 * This implementation returns <code>true</code> if the object is either the model's package or is an instance object of the model.
	 * <!-- end-user-doc -->
	 * @return whether this factory is applicable for the type of the object.
	 */
    public boolean isFactoryForType(Object object) {
		// The package object itself is accepted, so the factory can be asked about the model as a
		// whole.
		if (object == layoutPackage) return true;
		if (object instanceof EObject) {
			// An instance qualifies only when its own EClass belongs to this exact package,
			// compared by identity. An object whose class is defined in another package is
			// rejected, even if that class extends a model class.
			return ((EObject)object).eClass().getEPackage() == layoutPackage;
		}
		// Anything that is not an EObject is never handled by this factory.
		return false;
	}

	/**
	 * <!-- begin-user-doc -->
	 * The switch that delegates to the <code>createXXX</code> methods.
	 * <!-- end-user-doc -->
	 */
	protected LayoutSwitch<Adapter> layoutSwitch =
		new LayoutSwitch<Adapter>() {
			// Each case ignores its argument and calls the matching create method. A null result
			// lets the switch go on to the supertype cases and then to defaultCase.
			public Adapter caseLayoutStore(LayoutStore object) {
				return createLayoutStoreAdapter();
			}
			public Adapter caseCodeLayout(CodeLayout object) {
				return createCodeLayoutAdapter();
			}
			public Adapter caseSourceFile(SourceFile object) {
				return createSourceFileAdapter();
			}
			public Adapter caseLayoutStoreElement(LayoutStoreElement object) {
				return createLayoutStoreElementAdapter();
			}
			public Adapter caseNodeRef(NodeRef object) {
				return createNodeRefAdapter();
			}
			public Adapter caseListLayout(ListLayout object) {
				return createListLayoutAdapter();
			}
			public Adapter caseCodeNode(CodeNode object) {
				return createCodeNodeAdapter();
			}
			public Adapter caseReferenceElement(ReferenceElement object) {
				return createReferenceElementAdapter();
			}
			public Adapter caseSerializedRefElement(SerializedRefElement object) {
				return createSerializedRefElementAdapter();
			}
			public Adapter caseSourceRefElement(SourceRefElement object) {
				return createSourceRefElementAdapter();
			}
			public Adapter casePartIdentifiable(PartIdentifiable object) {
				return createPartIdentifiableAdapter();
			}
			public Adapter caseCodeBlockElement(CodeBlockElement object) {
				return createCodeBlockElementAdapter();
			}
			public Adapter caseRangeElement(RangeElement object) {
				return createRangeElementAdapter();
			}
			public Adapter caseCodeHolder(CodeHolder object) {
				return createCodeHolderAdapter();
			}
			public Adapter caseTextBearing(TextBearing object) {
				return createTextBearingAdapter();
			}
			public Adapter caseComposite(LayoutSequence object) {
				return createCompositeAdapter();
			}
			public Adapter caseElementContainer(ElementContainer object) {
				return createElementContainerAdapter();
			}
			// Reached when every case on the object's chain returned null.
			public Adapter defaultCase(EObject object) {
				return createDefaultAdapter();
			}
		};

	/**
	 * <!-- begin-user-doc -->
	 * Creates an adapter for the <code>target</code>.
	 * <!-- end-user-doc -->
	 * @param target the object to adapt.
	 * @return the adapter for the <code>target</code>.
	 */
	public Adapter createAdapter(Notifier target) {
		// The target must be an EObject, otherwise this cast throws ClassCastException. A null
		// result means no adapter is created for this target.
		return layoutSwitch.doSwitch((EObject)target);
	}


	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStore
	 */
	public Adapter createLayoutStoreAdapter() {
		// All create methods return null here, so this factory yields no adapters until a subclass
		// overrides at least one of them.
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout
	 */
	public Adapter createCodeLayoutAdapter() {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceFile
	 */
	public Adapter createSourceFileAdapter() {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreElement
	 */
	public Adapter createLayoutStoreElementAdapter() {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.NodeRef
	 */
	public Adapter createNodeRefAdapter() {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.ListLayout
	 */
	public Adapter createListLayoutAdapter() {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeNode
	 */
	public Adapter createCodeNodeAdapter() {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.ReferenceElement
	 */
	public Adapter createReferenceElementAdapter() {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.SerializedRefElement
	 */
	public Adapter createSerializedRefElementAdapter() {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceRefElement
	 */
	public Adapter createSourceRefElementAdapter() {
		// If this stays null, SourceRefElement objects fall back to the CodeLayout adapter, not
		// the CodeNode one.
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.PartIdentifiable
	 */
	public Adapter createPartIdentifiableAdapter() {
		// If this stays null, PartIdentifiable objects fall back to the ReferenceElement adapter
		// and then to the CodeNode adapter.
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeBlockElement
	 */
	public Adapter createCodeBlockElementAdapter() {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.RangeElement
	 */
	public Adapter createRangeElementAdapter() {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeHolder
	 */
	public Adapter createCodeHolderAdapter() {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.TextBearing
	 */
	public Adapter createTextBearingAdapter() {
		// If this stays null, TextBearing objects fall back to the CodeHolder adapter and then to
		// the CodeNode adapter.
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutSequence
	 */
	public Adapter createCompositeAdapter() {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is a default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.ElementContainer
	 */
	public Adapter createElementContainerAdapter() {
		// ElementContainer objects have no fallback between this method and createDefaultAdapter.
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is the default implementation that can be overridden in sub-classes.
	 * This default creates and returns null each time it is called.
	 * <!-- end-user-doc -->
	 * @return an adapter instance or null.
	 */
	public Adapter createDefaultAdapter() {
		// Last fallback for every object of this model. Overriding it gives every model object an
		// adapter, even when all specific methods return null.
		return null;
	}

}
