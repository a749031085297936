/*
 * Reads and changes collection-valued fields of objects in the debugged VM by calling
 * java.util.Collection methods on the remote collection. Each method handler (add, contains,
 * iterator, remove, size) is looked up once from the Collection class handler and then kept in its
 * field. Reading fetches the field value, wraps the remote iterator in an ObjectIterator and
 * unwraps that through the feature access module. Writing removes the old element and then adds
 * the new one. Lookup and debug failures come out as unchecked DebugWrapperException.
 */
package com.velmetia.debug.js;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.error.InvocationException;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaValue;

public class CollectionFieldAccessor extends AbstractFieldHandler
		implements CollectionFieldHandler {

	public CollectionFieldAccessor(String fieldName, JdiClassHandler owningClassHandler)
			throws NoSuchFieldException {

		super(fieldName, owningClassHandler);
	}

	public Object read(Object instance) throws UnsupportedOperationException {
		try {
			IJavaValue collectionValue = (IJavaValue) getFieldValue(instance);
			FeatureAccessModule fam = getOwnerAccessModule().getFeatureAccessModule();
			Iterator iterator = iterator(collectionValue);
			return unwrapValue(fam,iterator);
		} catch (DebugException e) {
			throw new DebugWrapperException(e);
		}
	}

	public Iterator iterator(Object collValue) {
		// A remote null collection gives a null iterator instead of a remote call; every other
		// value goes to the remote iterator method.
		if (collValue instanceof IJavaValue && ((IJavaValue)collValue).isNull()) {
			return null;
		}
		try {
			FeatureAccessModule accessModule = getOwnerAccessModule().getFeatureAccessModule();
			Object javaIterator = getIteratorMethod().invoke(collValue);
			return new ObjectIterator(javaIterator, accessModule);
		} catch (ClassNotFoundException e) {
			throw new DebugWrapperException(e);
		} catch (NoSuchMethodException e) {
			throw new DebugWrapperException(e);
		}

	}

	/**
	 * Unlike add, remove and size, this takes the collection value itself rather than the owning
	 * object, and casts the remote result to Boolean.
	 */
	public boolean contains(Object collection, Object element) {
		return  (Boolean) getContainsMethod().invoke(collection, element);
	}

	/**
	 * Cached method handlers, each filled on first use by its getter; a failed lookup leaves the
	 * field null, so the next call tries again.
	 */
	private MethodHandler addMethod;

	private MethodHandler containsMethod;

	private MethodHandler iteratorMethod;

	private MethodHandler removeMethod;

	private MethodHandler sizeMethod;

	private MethodHandler getAddMethod() {
		if (addMethod==null) {
			ClassHandler collectionClassHandler = getCollectionClassHandler();
			try {
				String name = "add";
				addMethod = collectionClassHandler.getMethod(
						name,Object.class.getName());
			} catch (NoSuchMethodException e) {
				throw new DebugWrapperException(e);
			}
		}
		return addMethod;
	}

	private MethodHandler getContainsMethod() {
		if (containsMethod==null) {
			ClassHandler collectionClassHandler = getCollectionClassHandler();
			try {
				String name = "contains";
				containsMethod = collectionClassHandler.getMethod(
						name,Object.class.getName());
			} catch (NoSuchMethodException e) {
				throw new DebugWrapperException(e);
			}
		}
		return containsMethod;
	}

	private MethodHandler getIteratorMethod() {
		if (iteratorMethod==null) {
			ClassHandler collectionClassHandler = getCollectionClassHandler();
			try {
				String name = "iterator";
				iteratorMethod = collectionClassHandler.getMethod(name);
			} catch (NoSuchMethodException e) {
				throw new DebugWrapperException(e);
			}
		}
		return iteratorMethod;
	}

	private MethodHandler getRemoveMethod() {
		if (removeMethod==null) {
			ClassHandler collectionClassHandler = getCollectionClassHandler();
			try {
				String name = "remove";
				removeMethod = collectionClassHandler.getMethod(
						name, Object.class.getName());
			} catch (NoSuchMethodException e) {
				throw new DebugWrapperException(e);
			}
		}
		return removeMethod;
	}

	private MethodHandler getSizeMethod() {
		if (sizeMethod==null) {
			ClassHandler collectionClassHandler = getCollectionClassHandler();
			try {
				String name = "size";
				sizeMethod = collectionClassHandler.getMethod(name);
			} catch (NoSuchMethodException e) {
				throw new DebugWrapperException(e);
			}
		}
		return sizeMethod;
	}


	/**
	 * Resolved on every call, through the owner's factory first and its feature access module
	 * second; only the method handlers are cached.
	 */
	private ClassHandler getCollectionClassHandler() {
		String collectionName = Collection.class.getName();
		return TypeNames.findClassHandler(getOwnerAccessModule(), collectionName);
	}

	/**
	 * The first argument is the object that owns the field; its field value is the remote
	 * collection the element goes into.
	 */
	public void add(Object collection, Object element) {
		try {
			getAddMethod().invoke(getFieldValue(collection), element);
		} catch (com.velmetia.features.error.InvocationException e) {
			throw new DebugWrapperException(e);
		} catch (DebugException e) {
			throw new DebugWrapperException(e);
		}
	}

	public void remove(Object collection, Object element) {
		try {
			getRemoveMethod().invoke(getFieldValue(collection), element);
		} catch (com.velmetia.features.error.InvocationException e) {
			throw new DebugWrapperException(e);
		} catch (DebugException e) {
			throw new DebugWrapperException(e);
		}
	}

	public int size(Object collection) {
		try {
			// The unboxing cast relies on the remote size coming back from invoke as an Integer.
			return (Integer) getSizeMethod().invoke(getFieldValue(collection));
		} catch (com.velmetia.features.error.InvocationException e) {
			throw new DebugWrapperException(e);
		} catch (DebugException e) {
			throw new DebugWrapperException(e);
		}
	}

	/**
	 * Always throws UnsupportedOperationException; the contents are reached through read or
	 * iterator instead.
	 */
	public Collection getCollection(Object instance) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Removes the old value before adding the new one, so an equal value stays in a set. Either
	 * value may be null, and then that step is skipped.
	 */
	@Override
	protected void writeField(IJavaFieldVariable fieldVariable, Object instance, Object oldValue, Object newValue) throws ClassNotFoundException, NoSuchMethodException, DebugException {
			// remove old ...
		if (oldValue!=null) {
			getRemoveMethod().invoke(fieldVariable.getValue(), oldValue);
		}
			// add newValue
		if (newValue!=null) {
			getAddMethod().invoke(fieldVariable.getValue(), newValue);
		}
	}

	@Override
	protected String resolveSimpleType(String genericTypeName) {
		// Elements are typed as Object for the simple type, whatever name is passed in.
		return Object.class.getName();
	}

	@Override
	protected String resolveGenericType(String genericTypeName) {
		// For "java.util.List<java.lang.String>" this yields "java.lang.String"; a name without
		// brackets gives null.
		String rf = TypeNames.getGenericArgument(genericTypeName);
		if (rf!=null) {
			// makes sure a handler for the element type can be found
			TypeNames.findClassHandler(getOwnerAccessModule(), rf);
			return rf;
		} else {
			return null;
		}
	}

	@Override
	protected ClassHandler computeType() {
		return resolveFieldType();
	}
}
