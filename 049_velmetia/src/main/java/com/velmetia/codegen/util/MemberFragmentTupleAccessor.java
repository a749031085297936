/*
 * Creates, recognizes and compares dynamic UMLLabProfile::MemberFragmentTuple objects, each
 * pairing an element with an integer part id. It also finds the Utility method that lists such
 * tuples. All handlers come from the registry's feature access module and are looked up lazily and
 * cached. asTuple decides whether an object is a tuple by comparing class handlers. containsTuple
 * builds on it to test membership by element and part id rather than by object identity. Wrappers
 * made here call back into this accessor for their field handlers.
 */
package com.velmetia.codegen.util;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.registry.ModelRegistry;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.uml2.uml.Classifier;

//
// Looks up the UMLLabProfile::MemberFragmentTuple class, its fields and
// the tuple list method of Utility.
//
public class MemberFragmentTupleAccessor {
	
	/**
	 * Sentinel part id; nothing in this class sets or checks it.
	 */
	public static final int UNDEFINED_PART_ID = -42;

	/**
	 * Feature names of the tuple class, passed to getField.
	 */
	private static final String ELEMENT = "element";
	private static final String PART_ID_FEATURE = "partId";
	/**
	 * Method name looked up on Utility by getTupleListMethod.
	 */
	private static final String TUPLE_LIST_METHOD = "getListOfMemberFragmentTuple";
	
	private final FeatureAccessModule featureAccessModule;
	
	private ClassHandler tupleClassHandler;
	
	private FieldHandler elementField;
	
	private FieldHandler partIdField;
	
	private MethodHandler tupleListMethod;

	public MemberFragmentTupleAccessor() {
		
		this.featureAccessModule = ModelRegistry.getInstance().getFeatureAccessModule();
	}
	
	public ClassHandler getTupleClassHandler() {
		// A failed lookup is rethrown unchecked and leaves the cache null, so the next call
		// retries.
		if (this.tupleClassHandler == null) {
			try {
				this.tupleClassHandler = this.featureAccessModule.getClassHandler("UMLLabProfile::MemberFragmentTuple");
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return this.tupleClassHandler;
	}
	
	public FieldHandler getElementField() {
		if (this.elementField == null) {
			try {
				this.elementField = getTupleClassHandler().getField(ELEMENT);
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
		}
		return this.elementField;
	}
	
	public FieldHandler getPartIdField() {
		if (this.partIdField == null) {
			try {
				this.partIdField = getTupleClassHandler().getField(PART_ID_FEATURE);
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
		}
		return this.partIdField;
	}
	
	public MemberFragmentTupleWrapper createTuple(EObject element, int partId) {
		
		try {
			
			final EObject newEO = ((EObject)getTupleClassHandler().newInstance());
			// The new object is wrapped first so that both features can be written through the
			// wrapper's field handlers.
			final MemberFragmentTupleWrapper thisTuple = new MemberFragmentTupleWrapper(newEO, this);
			thisTuple.setElement(element);
			thisTuple.setPartId(partId);
			
			return thisTuple;
			
		} catch (Exception e) {
			
			// Any failure, including one from the two setters, becomes a RuntimeException carrying
			// this message.
			throw new RuntimeException("Problems creating MemberFragmentTuple", e);
		}
	}
	
	public MemberFragmentTupleWrapper asTuple(final Object els) {
		
		// Only DynamicEObjectImpl instances can be tuples; null and any other object give null.
		if (els instanceof DynamicEObjectImpl) {
			
			final DynamicEObjectImpl theEO = (DynamicEObjectImpl)els;
			try {
				
				// Compares the handler for the object's EClass with the tuple class handler; a
				// dynamic object of another class gives null, not an exception.
				if (!getTupleClassHandler().equals(this.featureAccessModule.getClassHandlerForType(theEO.eClass()))) {
					return null;
				}
				
			} catch (Exception e) {
				
				// Any exception from either handler lookup is wrapped unchecked here.
				throw new RuntimeException("Classloader problems?!", e);
			}
			
			return new MemberFragmentTupleWrapper(theEO, this);
		}
		return null;
	}
	
	public boolean containsTuple(final Collection<?> tuples, final Object els) {
		
		final MemberFragmentTupleWrapper mem = asTuple(els);
		if (mem != null) {
			
			final EObject thisEl = mem.getElement();
			
			// A tuple with no element never matches, even if the collection holds an equal-looking
			// tuple.
			if (thisEl == null)
				return false;
			
			final int partId = mem.getPartId();
			
			// Linear scan in which entries that are not tuples are skipped. Example: els with
			// element E and part id 3 matches a listed tuple with an equal element and part id 3,
			// but not one with part id 4.
			for (final Iterator<?> itRes = tuples.iterator(); itRes.hasNext(); ) {
				
				final MemberFragmentTupleWrapper thisTuple = asTuple(itRes.next());
				if (thisTuple != null) {
					
					final EObject curEl = thisTuple.getElement();
					final int curId = thisTuple.getPartId();
					// Elements are compared with equals, and part ids as unboxed ints with ==.
					if (thisEl.equals(curEl) && partId == curId)
						return true;
				}
			}
		}
		return false;
	}
	
	public MethodHandler getTupleListMethod() {
		if (this.tupleListMethod == null) {
			try {
				// Parameter types are given as class names and must match
				// getListOfMemberFragmentTuple(Classifier, String) in Utility.
				String[] argClasses = {Classifier.class.getName(), String.class.getName()};
				// Utility's own class handler is fetched by its fully qualified name before the
				// method is looked up on it.
				this.tupleListMethod = this.featureAccessModule.getClassHandler(Utility.class.getName()).getMethod(TUPLE_LIST_METHOD, argClasses);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
		return this.tupleListMethod;
	}
}
