/*
 * Gives access to a field whose getter returns a whole java.util.Collection. Add, remove,
 * contains, size, iteration and alter all fetch that collection through the getter and then work
 * on it directly. When the getter yields null, reads return empty or zero results and writes do
 * nothing. The second constructor turns a plain field handler of collection type into this handler
 * and takes over its getter, setter and declared access methods. Elements are always reported as
 * typed Object.
 */
package com.velmetia.fieldaccess;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.error.InvocationException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Default implementation of a collection field with access methods for accessing all elements.
 */
public class DefaultCollectionFieldHandler extends BaseAccessor implements CollectionFieldHandler {
    
    public DefaultCollectionFieldHandler(AnnotatedFieldResolver ownerClassHandler, String name, FieldHandler delegate) throws NoSuchFieldException {
        super(ownerClassHandler, name, delegate);
    }

    /**
     * Transfers the access methods from the given handler to a new one which inherits the
     * associated java field as delegate.
     * 
     * @param handler The plain field handler whose access methods are taken over
     * @throws java.lang.NoSuchFieldException The given handler is not of a collection type
     */
    public DefaultCollectionFieldHandler(DefaultPlainFieldHandler handler) throws NoSuchFieldException {
        // The type check runs as the first superclass argument, so a non-collection handler is
        // rejected before anything is detached. The arguments are evaluated left to right: the
        // getter is detached from the plain handler before the setter, and both are handed to the
        // new handler.
        super(requireCollectionHandler(handler).getOwnerClassHandler(), 
            handler.getName(), handler.getDelegate(), 
            detachAccessMethod(handler.getter, handler), detachAccessMethod(handler.setter, handler));
        // Moves the remaining declared methods over, then clears the plain handler's declared set
        // so that no method stays registered with both handlers.
        copyAccessMethods(handler);
        handler.resetAccessMethods();
    }

    private void copyAccessMethods(DefaultPlainFieldHandler originHandler) {
        Iterator<MethodHandler> mhIter = originHandler.iteratorOfDeclaredAccessMethods();
        while (mhIter.hasNext()) {
            MethodHandler mHandler = mhIter.next();
            originHandler.removeDeclaredAccessMethod(mHandler);
            // addAccessMethod takes the method only if its accessed field is unset or is this
            // handler.
            addAccessMethod(mHandler);
        }
    }

    /**
     * Removes the method from the origin only if it reports the origin as its accessed field. The
     * method is returned in every case, including null.
     */
    private static MethodHandler detachAccessMethod(MethodHandler methodHandler, AbstractReferenceField originHandler) {
        if (methodHandler != null && methodHandler.getAccessedField() == originHandler) {
            originHandler.removeDeclaredAccessMethod(methodHandler);
        }
        return methodHandler;
    }

    private static DefaultPlainFieldHandler requireCollectionHandler(DefaultPlainFieldHandler newHandler) throws NoSuchFieldException {
        if (isCollectionHandler(newHandler)) {
            return newHandler;
        }
        // Without debugging, the shared MISSING_GETTER instance is thrown, so its message does not
        // name this field.
        if (newHandler.getOwnerClassHandler().getFeatureAccessModule().isDebuggingEnabled()) {
            throw new NoSuchFieldException(newHandler.toString() + ": wrong type for DefaultGetCollectionFieldHandler!");
        } else {
            throw MISSING_GETTER;
        }
    }
    
    @Override
    protected Object[] buildGetterArgs(Object primaryArg) {
        // The collection getter takes no arguments.
        return null;
    }

    @Override
    protected Object[] buildSetterArgs(Object primaryArg, Object newValue) {
        // The setter receives the new value as its only argument; primaryArg is not used.
        return new Object[] { newValue };
    }

    @Override
    protected MethodHandler findGetter() throws ClassNotFoundException, NoSuchFieldException {
        // getters which do not return a collection are excluded
        MethodHandler getter = super.findGetter();
        // A missing getter passes through as null. A getter whose type is not a Collection is
        // treated as if it were missing.
        if (getter == null || isCollectionHandler(getter)) {
            return getter;
        }
        return null;
    }
    
    /**
     * True only if the handler's type is assignable to Collection. If the Collection handler
     * cannot be loaded, the result is false.
     */
    private static boolean isCollectionHandler(FeatureHandler methodAccessor) {
        try {
            return methodAccessor.getClassHandler().getFeatureAccessModule().getClassHandlerForType(Collection.class)
            .isAssignableFrom(methodAccessor.getType());
        } catch (ClassNotFoundException ex) {
            ; // fallthrough
        }
        return false;
    }

    @Override
    public void add(Object owner, Object element) throws UnsupportedOperationException {
        // Works on the live collection returned by the getter. An unmodifiable collection throws
        // UnsupportedOperationException here.
        Collection coll = getCollection(owner);
        if (coll != null) {
            coll.add(element);
        }
    }

    public boolean contains(Object owner, Object element) {
        Collection c = getCollection(owner);
        if (c != null && c.contains(element)) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves the entire collection.
     * 
     * @return The collection of values or <code>null</code>.
     */
    public Collection getCollection(Object owner) throws UnsupportedOperationException {
        return (Collection) invokeGetter(owner, null);
    }

    /**
     * Unqualified iterator.
     * <p>
     * Iterates over all elements.
     */
    public Iterator iterator(Object owner) {
        Collection coll = getCollection(owner);
        // A null collection iterates as empty instead of throwing.
        return (coll == null)
            ? Collections.EMPTY_SET.iterator() 
            : coll.iterator();
    }

    @Override
    public void remove(Object owner, Object element) throws UnsupportedOperationException {
        Collection coll = getCollection(owner);
        if (coll != null) {
            coll.remove(element);
        }
    }

    public int size(Object owner) {
        Collection coll = getCollection(owner);
        return (coll == null)
            ? 0
            : coll.size();
    }

    @Override
    public void alter(Object owner, Object propertyId, Object oldValue, Object newValue) throws UnsupportedOperationException, InvocationException {
        Collection coll = getCollection(owner);
        // propertyId is ignored. The old value is removed before the new one is added, and null
        // values are skipped. Example with a list [a, c], old a and new b: first [c], then [c, b].
        if (oldValue != null && coll != null) {
            coll.remove(oldValue);
        }
        if (newValue != null && coll != null) {
            coll.add(newValue);
        }
    }

    public Iterator iteratorOfValues(Object owner) throws UnsupportedOperationException {
        return iterator(owner);
    }

    /**
     * In this kind of collection access, we assume that elements are typed as Object.
     * 
     * @return The node representing the class of any object
     * @throws java.lang.ClassNotFoundException If the module was unable to load its own type
     */
    @Override
    protected ClassHandler loadType() throws ClassNotFoundException {
        // Element type is always Object, whatever the field's generic declaration says.
        return getOwnerClassHandler().getFeatureAccessModule()
            .getClassHandlerForType(Object.class);
    }

    /**
     * Returns the class name, or the raw type's name for a parameterized type. Any other Type,
     * such as a wildcard or a type variable, gives null.
     */
    private String typeName(Type type) {
        if (type instanceof Class) {
            return ((Class) type).getName();
        } else if (type instanceof ParameterizedType) {
            return typeName(((ParameterizedType) type).getRawType());
        }
        return null;
    }

    @Override
    public Object read(Object owner) throws UnsupportedOperationException {
        // Returns an iterator over the elements, not the collection itself.
        return iteratorOfValues(owner);
    }
    
}
