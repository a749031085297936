/*
 * Treats a collection-valued field of a remote object as a collection, running reads, iteration,
 * membership tests, additions, removals and counts as remote calls of the java.util.Collection
 * methods. Each remote method is looked up through the Collection class handler that TypeNames
 * finds, then cached in a field. read turns the remote collection into a RemoteIterator before
 * converting it. Assignment changes the collection's contents instead of replacing the field. Most
 * checked failures, DebugException among them, are rethrown as DebugRuntimeException.
 */
package com.velmetia.debug.jdi;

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

public class CollectionFieldAccessor extends AbstractFieldHandler implements
		CollectionFieldHandler {

	/**
	 * Each handler starts null and is filled by its matching getter on first use, so each lookup
	 * runs once per accessor.
	 */
	private MethodHandler addMethodHandler;
	private MethodHandler containsMethodHandler;
	private MethodHandler iteratorMethodHandler;
	private MethodHandler removeMethodHandler;
	private MethodHandler sizeMethodHandler;

	public CollectionFieldAccessor(String name, DebugModuleContext moduleContext)
			throws NoSuchFieldException {
		super(name, moduleContext);
	}

	/**
	 * Reads the collection stored in the target's field, asks it for a remote iterator, and
	 * converts that iterator through the feature access module, so callers receive the converted
	 * iterator rather than the collection.
	 */
	public Object read(Object target) throws UnsupportedOperationException {
		try {
			return convertValue(getOwnerModule().getFeatureAccessModule(),
					iterator(readValue(target)));
		} catch (DebugException e) {
			throw new DebugRuntimeException(e);
		}
	}
	

	public Iterator iterator(Object collection) {
		// A null remote collection returns null instead of invoking iterator on a null reference;
		// any other object, whether an IJavaValue or not, goes to the remote call unchanged.
		if (collection instanceof IJavaValue) {
			IJavaValue value = (IJavaValue) collection;
			if (value.isNull())
				return null;
		}
		try {
			FeatureAccessModule accessModule = this.getOwnerModule().getFeatureAccessModule();
			// The RemoteIterator constructor looks up a class handler for the returned iterator
			// object; that lookup is where the class and method lookup exceptions come from.
			return new RemoteIterator(this.getIteratorMethod().invoke(collection),accessModule);
		} catch (ClassNotFoundException e) {
			throw new DebugRuntimeException(e);
		} catch (NoSuchMethodException e){
			throw new DebugRuntimeException(e);
		}
	}

	/**
	 * Unlike add, remove and size, this uses the collection argument as given rather than reading
	 * it through readValue, and it unboxes the remote Boolean result.
	 */
	public boolean contains(Object collection, Object object) {
		return (Boolean) this.getContainsMethod().invoke(collection, object);
	}

	private MethodHandler getAddMethod() {
		// Looks up add with a single Object parameter; the other getters follow the same pattern
		// with their own name and parameter list.
		if (this.addMethodHandler == null) {
			ClassHandler collectionHandler = this.getCollectionClassHandler();
			try {
				this.addMethodHandler = collectionHandler.getMethod("add",
						new String[] { Object.class.getName() });
			} catch (NoSuchMethodException e) {
				throw new DebugRuntimeException(e);
			}
		}
		return this.addMethodHandler;
	}

	private MethodHandler getContainsMethod() {
		if (this.containsMethodHandler == null) {
			ClassHandler collectionHandler = this.getCollectionClassHandler();
			try {
				this.containsMethodHandler = collectionHandler.getMethod(
						"contains", new String[] { Object.class.getName() });
			} catch (NoSuchMethodException e) {
				throw new DebugRuntimeException(e);
			}
		}
		return this.containsMethodHandler;
	}

	private MethodHandler getIteratorMethod() {
		if (this.iteratorMethodHandler == null) {
			ClassHandler collectionHandler = this.getCollectionClassHandler();
			try {
				// iterator and size take no parameters, hence the empty type array.
				this.iteratorMethodHandler = collectionHandler.getMethod(
						"iterator", new String[] {});
			} catch (NoSuchMethodException e) {
				throw new DebugRuntimeException(e);
			}
		}
		return this.iteratorMethodHandler;
	}

	private MethodHandler getRemoveMethod() {
		if (this.removeMethodHandler == null) {
			ClassHandler collectionHandler = this.getCollectionClassHandler();
			try {
				this.removeMethodHandler = collectionHandler.getMethod(
						"remove", new String[] { Object.class.getName() });
			} catch (NoSuchMethodException e) {
				throw new DebugRuntimeException(e);
			}
		}
		return this.removeMethodHandler;
	}

	private MethodHandler getSizeMethod() {
		if (this.sizeMethodHandler == null) {
			ClassHandler collectionHandler = this.getCollectionClassHandler();
			try {
				this.sizeMethodHandler = collectionHandler.getMethod("size",
						new String[] {});
			} catch (NoSuchMethodException e) {
				throw new DebugRuntimeException(e);
			}
		}
		return this.sizeMethodHandler;
	}

	private ClassHandler getCollectionClassHandler() {
		// The Collection handler is resolved again on every call; only the method handlers are
		// cached.
		String collectionClassName = Collection.class.getName();
		ClassHandler collectionHandler = TypeNames.findClassHandler(
				this.getOwnerModule(), collectionClassName);
		return collectionHandler;
	}

	public void add(Object collectionObject, Object object) {
		try {
			// readValue yields the remote collection stored in the owner's field; the boolean that
			// add returns remotely is discarded.
			getAddMethod().invoke(readValue(collectionObject), object);
		} catch (InvocationException e) {
			throw new DebugRuntimeException(e);
		} catch (DebugException e) {
			throw new DebugRuntimeException(e);
		}
	}

	public void remove(Object collectionObject, Object object) {
		try {
			getRemoveMethod().invoke(readValue(collectionObject), object);
		} catch (InvocationException e) {
			throw new DebugRuntimeException(e);
		} catch (DebugException e) {
			throw new DebugRuntimeException(e);
		}
	}

	public int size(Object collection) {
		try {
			return (Integer) getSizeMethod().invoke(readValue(collection));
		} catch (InvocationException e) {
			throw new DebugRuntimeException(e);
		} catch (DebugException e) {
			throw new DebugRuntimeException(e);
		}
	}

	/**
	 * No local Collection view is offered, so callers must go through iterator, contains, add,
	 * remove and size instead.
	 */
	public Collection getCollection(Object owner)
			throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The previous element is removed before the new one is added, so an equal element stays in a
	 * set. A null on either side skips that step, so a null newObject only removes.
	 */
	@Override
	protected void assignValue(
			IJavaFieldVariable variable, Object owner, Object previousObject,
			Object newObject) throws ClassNotFoundException,
			NoSuchMethodException, DebugException {
		if(previousObject != null){
			getRemoveMethod().invoke(variable.getValue(), previousObject);
		} 
		if(newObject != null){
			getAddMethod().invoke(variable.getValue(), newObject);
		}
	}
	
		
	@Override
	protected String resolveTypeName(String typeName) {
		// Ignores the declared name, so at this level the element type is always Object.
		String name = Object.class.getName(); 
		return name;
	}
	
	@Override
	protected String resolveGenericTypeName(String typeName) {
		// For example, java.util.List<java.lang.String> yields java.lang.String once its handler
		// has been looked up; a name without angle brackets yields null.
		String extractTypeArgument = TypeNames.extractTypeArgument(typeName);
		if(extractTypeArgument != null){
			// makes sure a handler for the element type is available
			TypeNames.findClassHandler(this.getOwnerModule(), extractTypeArgument);
			return extractTypeArgument;
		} 
		return null;
	}
	
	@Override
	protected ClassHandler resolveType() {
		// The type comes from the field signature through the inherited resolveTypeFromSignature,
		// not from resolveTypeName.
		return resolveTypeFromSignature();
	}

}
