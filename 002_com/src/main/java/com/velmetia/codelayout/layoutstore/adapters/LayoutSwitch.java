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

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * The <b>Switch</b> for the model's inheritance hierarchy.
 * It supports the call {@link #doSwitch(EObject) doSwitch(object)}
 * to invoke the <code>caseXXX</code> method for each class of the model,
 * starting with the actual class of the object
 * and proceeding up the inheritance hierarchy
 * until a non-null result is returned,
 * which is the result of the switch.
 * <!-- end-user-doc -->
 * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage
 */
public class LayoutSwitch<T> {
	/**
	 * <!-- begin-user-doc -->
	 * The cached model package
	 * <!-- end-user-doc -->
	 */
	protected static LayoutStorePackage layoutPackage;

	/**
	 * <!-- begin-user-doc -->
	 * Creates an instance of the switch.
	 * <!-- end-user-doc -->
	 */
	public LayoutSwitch() {
		// The package is held in a static field shared by all switches, filled on the first
		// construction. doSwitch compares classes against it by identity.
		if (layoutPackage == null) {
			layoutPackage = LayoutStorePackage.eINSTANCE;
		}
	}

	/**
	 * <!-- begin-user-doc -->
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * <!-- end-user-doc -->
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 */
	public T doSwitch(EObject theEObject) {
		// A null object throws NullPointerException when its class is read.
		return doSwitch(theEObject.eClass(), theEObject);
	}

	/**
	 * <!-- begin-user-doc -->
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * <!-- end-user-doc -->
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 */
	protected T doSwitch(EClass theEClass, EObject theEObject) {
		// Classes owned by this package are dispatched by classifier id. Ownership is checked by
		// identity against the cached package.
		if (theEClass.eContainer() == layoutPackage) {
			return doSwitch(theEClass.getClassifierID(), theEObject);
		}
		else {
			// A class from another package climbs only its first supertype. Later supertypes are
			// never tried. For example, a foreign class whose first supertype is TextBearing is
			// dispatched as TextBearing. A class with no supertypes goes straight to defaultCase.
			List<EClass> eSuperTypes = theEClass.getESuperTypes();
			return
				eSuperTypes.isEmpty() ?
					defaultCase(theEObject) :
					doSwitch(eSuperTypes.get(0), theEObject);
		}
	}

	/**
	 * <!-- begin-user-doc -->
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * <!-- end-user-doc -->
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 */
	protected T doSwitch(int classifierID, EObject theEObject) {
		// Each case tries the exact class first, then its model supertypes from nearest upward,
		// then defaultCase. The first non-null result wins. Each fallback chain is hard-coded
		// here, so it must be kept in step with the model's supertypes. If an object's Java type
		// does not match its classifier id, the cast throws ClassCastException.
		switch (classifierID) {
			case LayoutStorePackage.PAGE: {
				LayoutStore layoutStore = (LayoutStore)theEObject;
				T result = caseLayoutStore(layoutStore);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.CODE_LAYOUT: {
				CodeLayout codeLayout = (CodeLayout)theEObject;
				T result = caseCodeLayout(codeLayout);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.SECTION: {
				SourceFile sourceFile = (SourceFile)theEObject;
				T result = caseSourceFile(sourceFile);
				// SourceFile falls back to LayoutStoreElement, the same as ListLayout below.
				if (result == null) result = caseLayoutStoreElement(sourceFile);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.LAYOUT_STORE_ELEMENT: {
				LayoutStoreElement layoutStoreElement = (LayoutStoreElement)theEObject;
				T result = caseLayoutStoreElement(layoutStoreElement);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.FRAME: {
				NodeRef nodeRef = (NodeRef)theEObject;
				T result = caseNodeRef(nodeRef);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.BLOCK: {
				ListLayout listLayout = (ListLayout)theEObject;
				T result = caseListLayout(listLayout);
				if (result == null) result = caseLayoutStoreElement(listLayout);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.CODE_NODE: {
				CodeNode codeNode = (CodeNode)theEObject;
				T result = caseCodeNode(codeNode);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.TEXT: {
				ReferenceElement referenceElement = (ReferenceElement)theEObject;
				T result = caseReferenceElement(referenceElement);
				if (result == null) result = caseCodeNode(referenceElement);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.IMAGE: {
				SerializedRefElement serializedRefElement = (SerializedRefElement)theEObject;
				T result = caseSerializedRefElement(serializedRefElement);
				if (result == null) result = caseCodeNode(serializedRefElement);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.TABLE: {
				SourceRefElement sourceRefElement = (SourceRefElement)theEObject;
				T result = caseSourceRefElement(sourceRefElement);
				// SourceRefElement falls back to CodeLayout, not to CodeNode.
				if (result == null) result = caseCodeLayout(sourceRefElement);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.ROW: {
				PartIdentifiable partIdentifiable = (PartIdentifiable)theEObject;
				T result = casePartIdentifiable(partIdentifiable);
				// Two fallback levels: for example, a PartIdentifiable with only caseCodeNode
				// overridden gets the CodeNode result.
				if (result == null) result = caseReferenceElement(partIdentifiable);
				if (result == null) result = caseCodeNode(partIdentifiable);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.CELL: {
				CodeBlockElement codeBlockElement = (CodeBlockElement)theEObject;
				T result = caseCodeBlockElement(codeBlockElement);
				if (result == null) result = caseCodeNode(codeBlockElement);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.STYLE: {
				RangeElement rangeElement = (RangeElement)theEObject;
				T result = caseRangeElement(rangeElement);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.CODE_HOLDER: {
				CodeHolder codeHolder = (CodeHolder)theEObject;
				T result = caseCodeHolder(codeHolder);
				if (result == null) result = caseCodeNode(codeHolder);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.LAYOUT: {
				TextBearing textBearing = (TextBearing)theEObject;
				T result = caseTextBearing(textBearing);
				// TextBearing is tried before CodeHolder and CodeNode, so a more specific override
				// always takes precedence.
				if (result == null) result = caseCodeHolder(textBearing);
				if (result == null) result = caseCodeNode(textBearing);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.GROUP: {
				LayoutSequence composite = (LayoutSequence)theEObject;
				T result = caseComposite(composite);
				if (result == null) result = caseCodeHolder(composite);
				if (result == null) result = caseCodeNode(composite);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case LayoutStorePackage.REGION: {
				ElementContainer elementContainer = (ElementContainer)theEObject;
				T result = caseElementContainer(elementContainer);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			// An unknown classifier id goes to defaultCase and does not throw.
			default: return defaultCase(theEObject);
		}
	}


	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'LayoutStore'.
	 */
	public T caseLayoutStore(LayoutStore object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Code Layout'.
	 */
	public T caseCodeLayout(CodeLayout object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Source File'.
	 */
	public T caseSourceFile(SourceFile object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Layout Store Element'.
	 */
	public T caseLayoutStoreElement(LayoutStoreElement object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Node Ref'.
	 */
	public T caseNodeRef(NodeRef object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'List Layout'.
	 */
	public T caseListLayout(ListLayout object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Code Node'.
	 */
	public T caseCodeNode(CodeNode object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Reference Element'.
	 */
	public T caseReferenceElement(ReferenceElement object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Serialized Ref Element'.
	 */
	public T caseSerializedRefElement(SerializedRefElement object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Source Ref Element'.
	 */
	public T caseSourceRefElement(SourceRefElement object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Part Identifiable'.
	 */
	public T casePartIdentifiable(PartIdentifiable object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Code Block Element'.
	 */
	public T caseCodeBlockElement(CodeBlockElement object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Range Element'.
	 */
	public T caseRangeElement(RangeElement object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Code Holder'.
	 */
	public T caseCodeHolder(CodeHolder object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Text Bearing'.
	 */
	public T caseTextBearing(TextBearing object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Composite'.
	 */
	public T caseComposite(LayoutSequence object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This implementation returns null. Returning a non-null result will terminate the switch.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'Element Container'.
	 */
	public T caseElementContainer(ElementContainer object) {
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * This is the default result; it is returned only if no <code>caseXXX</code> call returns a non-null result.
	 * This implementation returns null.
	 * <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of 'EObject'.
	 */
	public T defaultCase(EObject object) {
		// If defaultCase also returns null, doSwitch returns null, so callers must handle a null
		// result.
		return null;
	}

}
