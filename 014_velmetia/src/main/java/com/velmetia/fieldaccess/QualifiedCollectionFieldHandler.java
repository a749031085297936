package com.velmetia.fieldaccess;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.CollectionFieldHandler2;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.error.AlreadyUpperCaseException;
import com.velmetia.obf.access.AccessorKind;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Accessor for qualified collections.
 * <p>
 * This implementation works based on an <em>iterator-per-key</em> method.
 */
public class QualifiedCollectionFieldHandler extends AccessorBase implements CollectionFieldHandler2 {
    
    /**
     * A method that is used to receive an iterator to the elements within a key,
     * e.g. <code>iteratorOf&lt;Field&gt;(Object)</code>.
     * <p>
     * Null if not defined.
     */
    protected final MethodHandler iteratorPerKeyMethod;
    
    /**
     * (Optional, NULL) A method that is used to get the number of elements within a certain key of this
     * qualified collection
     */
    protected final MethodHandler sizePerKeyMethod;
    
    /**
     * An optional method that finds out whether an element exists in this collection under a given
     * key.
     * <p>
     * Null if not defined.
     */
    protected final MethodHandler containsEntryMethod = findContainsEntryMethod();

    /**
     * containsEntryMethod is set by its field initializer, which runs right after super() returns;
     * the other two are found here. addAccessMethod ignores null, so missing optional methods do
     * no harm.
     */
    public QualifiedCollectionFieldHandler(AnnotatedFieldResolver ownerClassHandler, String name, FieldHandler delegate) throws NoSuchFieldException {
        super(ownerClassHandler, name, delegate);
        addAccessMethod(containsEntryMethod);
        iteratorPerKeyMethod = findIteratorPerKeyMethod();
        addAccessMethod(iteratorPerKeyMethod);
        sizePerKeyMethod = findSizePerKeyMethod();
        addAccessMethod(sizePerKeyMethod);
    }
    
    /**
     * Finds a 'containsEntry' method.
     * <p>
     * This method is either declared for {@link AccessorKind#CONTAINS_ENTRY} or named
     * <code>hasIn&lt;FieldName&gt;</code>, with one parameter each for the key and the
     * element to be found.
     * <p>
     * @return An appropriate method handler or <code>null</code> if a containsEntry method is not
     *   found.
     * @throws NoSuchFieldException The declared containsEntry method has an unexpected parameter count
     */
    protected MethodHandler findContainsEntryMethod() 
        throws NoSuchFieldException {
        MethodHandler result = null;
        // Only the array length counts. Null values fit any parameter not typed as Map.Entry, so
        // this asks for the two-parameter form (key, element).
        Object[] params = new Object[2];
        // A method declared for the kind wins. The naming convention is tried only when none is
        // declared, and a declared method with the wrong parameter count throws instead.
        if ((result = findAccessMethodByKind(AccessorKind.CONTAINS_ENTRY, params)) != null) {
        } else {
            try {
                result = findAccessMethod(containsEntryMethodName(), params);
            } catch (AlreadyUpperCaseException alrex) {
                result = null;
            }
        }
        return result;
    }
    
    protected String containsEntryMethodName() throws AlreadyUpperCaseException {
        return "hasIn" + DefaultFeatureAccessModule.capitalizeFirstStrict(getName(), true);
    }
    
    protected MethodHandler findIteratorPerKeyMethod() 
        throws NoSuchFieldException {
        MethodHandler result = null;
        // One parameter: the key.
        Object[] params = new Object[1];
        if ((result = findAccessMethodByKind(AccessorKind.ITERATOR_PER_KEY, params)) != null) {
        } else {
            try {
                result = findAccessMethod(iteratorPerKeyMethodName(), params);
            } catch (AlreadyUpperCaseException alrex) {
                result = null;
            }
        }
        return result;
    }
    
    protected String iteratorPerKeyMethodName() throws AlreadyUpperCaseException {
        return "iteratorOf" + DefaultFeatureAccessModule.capitalizeFirstStrict(getName(), true);
    }
    
    protected MethodHandler findSizePerKeyMethod() 
        throws NoSuchFieldException {
        MethodHandler result = null;
        // One parameter: the key.
        Object[] params = new Object[1];
        if ((result = findAccessMethodByKind(AccessorKind.SIZE_PER_KEY, params)) != null) {
        } else {
            try {
                result = findAccessMethod(sizePerKeyMethodName(), params);
            } catch (AlreadyUpperCaseException alrex) {
                result = null;
            }
        }
        return result;
    }
    
    protected String sizePerKeyMethodName() throws AlreadyUpperCaseException {
        return "sizeOf" + DefaultFeatureAccessModule.capitalizeFirstStrict(getName(), true);
    }

    @Override
    protected MethodHandler findGetter() throws ClassNotFoundException, NoSuchFieldException {
        // Unlike the per-key methods, a getter is required here. Without debugging, the shared
        // AbstractClassHandler instance is thrown.
        MethodHandler result = super.findGetter();
        if (result == null) {
            if (getOwnerClassHandler().getFeatureAccessModule().isDebuggingEnabled()) {
                throw new NoSuchFieldException(toString() + ": no getter method found");
            } else {
                throw AbstractClassHandler.noSuchFieldException;
            }
        }
        return result;
    }
    
    /**
     * Removes the old element under the given key if it is not <code>null</code>, then adds the
     * new element if it is not <code>null</code>.
     */
    @Override
    public void alter(Object owner, Object propertyId, Object oldValue, Object newValue) {
        if (oldValue != null) {
            // remove oldValue from collection
            remove(owner, propertyId, oldValue);
        }
        if (newValue != null) {
            // add newValue to collection
            addElement(owner, propertyId, newValue);
        }
    }
    
    @Override
    public String toString() {
        return "qualified collection " + super.toString();
    }
    
    /**
     * Since this collection is qualified by at least one key, the (un-)qualified iterator will
     * collect the mappings of all keys.
     */
    @Override
    public Iterator iterator(Object owner) throws UnsupportedOperationException {
        // Without a value iterator method, the elements of each key from iteratorOfKeys(owner)
        // are chained.
        if (iteratorMethod == null) {
            return new FlatteningIterator(owner, iteratorOfKeys(owner));
        } else {
            return super.iterator(owner);
        }
    }
    
    /**
     * Walks inner iterators in turn and skips empty ones. remove acts on the iterator that
     * supplied the last element, so it stays correct after hasNext has moved on. Example: for
     * inners [a], [], [b], next returns a, hasNext then moves to [b], and remove still removes a
     * from the first.
     */
    private class FlatteningIterator implements Iterator {
        
        private final Object owner;
        private final Iterator keyIterator;
        // iterator that supplied the element last returned to the user
        private Iterator lastIterator;
        
        FlatteningIterator(Object owner, Iterator keyIterator) {
            // take the owner and the key iterator
            this.owner = owner;
            this.keyIterator = keyIterator;
        }

        @Override
        public boolean hasNext() {
            return (currentIterator != null && currentIterator.hasNext()) 
                || advance();
        }

        @Override
        public Object next() {
            if ((currentIterator != null && currentIterator.hasNext()) || advance()) {
                lastIterator = currentIterator;
                return currentIterator.next();
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            // Calling remove before any next throws IllegalStateException.
            if (lastIterator == null) {
                throw new IllegalStateException();
            }
            lastIterator.remove();
        }
        
        private boolean advance() {
            // Skips exhausted inner iterators and null items. Returns false once the keys are used
            // up and nothing is left.
            while (keyIterator.hasNext() && (currentIterator == null || !currentIterator.hasNext())) {
                currentIterator = iteratorPerKey(owner, keyIterator.next());
            }
            return currentIterator != null && currentIterator.hasNext();
        }
        
        /**
         * Current second-level iterator that has been set by {@link #advance()}; it is
         * <code>null</code> initially.
         */
        private Iterator currentIterator;
    }

    @Override
    public Iterator iteratorPerKey(Object owner, Object key) throws UnsupportedOperationException {
        // The iterator-per-key method takes the key as its argument; without one, the getter does.
        if (iteratorPerKeyMethod != null) {
            return (Iterator) iteratorPerKeyMethod.invoke(owner, new Object[] { key });
        }
        return (Iterator) invokeGetter(owner, key);
    }

    @Override
    public int size(Object owner, Object key) throws UnsupportedOperationException {
        // The per-key size method is optional; a null result counts as 0.
        if (sizePerKeyMethod == null) {
            throw new UnsupportedOperationException();
        }
        Integer size = (Integer) sizePerKeyMethod.invoke(owner, new Object[] { key });
        return size != null ? size.intValue() : 0;
    }
    
    @Override
    protected Object[] removeArguments(Object owner, Object key) {
        // When ownerless is set, the owner is left out and only the key is passed.
        return ownerless 
            ? new Object[] { key }
            : new Object[] { owner, key };
    }
    
    @Override
    protected String getRemoverName() throws AlreadyUpperCaseException {
        return getQualifiedRemoverName();
    }

    @Override
    protected MethodHandler getRemover() {
        return remover;
    }

    @Override
    public boolean containsEntry(Object owner, Object key, Object value) {
        // A dedicated method is preferred, and a null result means false. Otherwise the key's
        // elements are scanned: null matches only null, and any other value matches by identity or
        // equals.
        if (containsEntryMethod != null) {
            Boolean result = (Boolean) containsEntryMethod.invoke(owner, new Object[] { key, value } );
            return result != null ? result.booleanValue() : false;
        }
        if (value == null) {
            Iterator iter = iteratorPerKey(owner, key);
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj == null) {
                    return true;
                }
            }            
        } else {
            Iterator iter = iteratorPerKey(owner, key);
            while (iter.hasNext()) {
                Object obj = iter.next();
                if ((obj == value) || value.equals(obj)) {
                    return true;
                }
            }            
        }
        return false;
    }

    @Override
    protected void removeValue(Object owner, Object key, Object value) {
        // Removes only the first match, through the iterator's remove, so the per-key iterator
        // must support removal.
        if (value == null) {
            Iterator iter = iteratorPerKey(owner, key);
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj == null) {
                    iter.remove();
                    break;
                }
            }            
        } else {
            Iterator iter = iteratorPerKey(owner, key);
            while (iter.hasNext()) {
                Object obj = iter.next();
                if ((obj == value) || value.equals(obj)) {
                    iter.remove();
                    break;
                }
            }            
        }
    }
    
}
