/*
 * Treats a collection property as one-argument add and remove methods plus a getter that returns
 * either an Iterator or an array, relying on the accessor lookup in CollectionHandlerBase. Reads
 * produce iterators, and size comes from the sizer or from the array length. getCollection wraps
 * an owner object in a live Collection view whose operations call back into this handler, falling
 * back to iteration-based AbstractCollection behaviour when the handler throws
 * UnsupportedOperationException.
 */
package com.velmetia.fieldaccess;

import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.collections.ArrayIterator;

import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Accesses the underlying field of a collection accessor via generic
 * access methods.
 */
public class CollectionFieldAccessor
        extends CollectionHandlerBase
        implements CollectionFieldHandler
{
    /**
     * For the convention to be used see {@link CollectionHandlerBase}.
     * 
     * @param name
     *  the name of the collection field
     * @throws NoSuchFieldException
     *  If no accessor methods are found for the given field name
     */
    public CollectionFieldAccessor(AnnotatedFieldResolver resolver,
        String name, FieldHandler declaredField)
        throws NoSuchFieldException
    {
        super(resolver, name, declaredField);
    }

    public String toString()
    {
        return "collection "+super.toString();
    }
    
    /**
     * The key is ignored: a replacement removes the old entry and then adds the new one, and each
     * step is skipped when its value is null.
     */
    public void alter(Object source, Object key, Object oldEntry, Object entry)
    {
        if (oldEntry != null) {
            remove(source, oldEntry);
        }
        if (entry != null) {
            add(source, entry);
        }
    }
    
    /**
     * The getter takes no arguments, so the read parameter types the base class derives from this
     * are null.
     */
    protected Object[] readArguments(Object key)
    {
        return null;
    }

    /**
     * Returns one argument, the entry; when the base class passes Class objects, the adder lookup
     * searches for a single parameter.
     */
    protected Object[] addArguments(Object target, Object entry)
    {
        return new Object[] {entry};
    }

    protected Object[] removeArguments(Object target, Object entry)
    {
        return new Object[] {entry};
    }
    
    public boolean contains(Object source, Object value)
    {
        // Always unsupported, so ManagedCollectionView.contains iterates instead.
        throw new UnsupportedOperationException();
    }

    public Iterator iterator(Object source)
    {
        // The getter result is returned as is when it is an Iterator and wrapped in an
        // ArrayIterator when it is an array; anything else, including null, is unsupported.
        Object value = readValue(source, null);

        if (value instanceof Iterator)
            return (Iterator) value;
        else if (value != null && value.getClass().isArray()) {
            return new ArrayIterator(value);
        }
        else
            throw new UnsupportedOperationException(
                    "no iterator for "+this+" found.");
    }

    public int size(Object source)
    {
        // The sizer is preferred; without one, only an array result from the getter gives a size.
        if (sizer != null)
            return super.size(source);
        else {
            Object value = readValue(source, null);
            
            if (value != null && value.getClass().isArray())
                return Array.getLength(value);
            else
                throw new UnsupportedOperationException();
                
        }
    }
    
    public void add(Object source, Object entry)
    {
        addElement(source, null, entry);
    }

    public void remove(Object source, Object entry)
    {
        remove(source, null, entry);
    }

    public Object read(Object source) throws UnsupportedOperationException
    {   
        // read returns an iterator, not a collection.
        return iterator(source);
    }
    
    public Collection getCollection(Object source)
        throws UnsupportedOperationException
    {
        // The view is live over owner and nothing is copied.
        return new ManagedCollectionView(source);
    }
    
    protected class IterableCollectionView
            extends AbstractCollection<Object>
    {
        final Object owner;

        public IterableCollectionView(Object owner)
        {
            this.owner = owner;
        }

        public Iterator<Object> iterator()
        {
            return CollectionFieldAccessor.this.iterator(owner);
        }

        public int size()
        {
            // Counts by walking the iterator, so each size request costs a full getter call and
            // iteration.
            int size = 0;
            for (Iterator it = iterator(); it.hasNext();) {
                size++;
                it.next();
            }
            return size;
        }
        
    }
    
    protected class ManagedCollectionView
            extends IterableCollectionView
    {
        public ManagedCollectionView(Object owner)
        {
            super(owner);
        }

        public boolean add(Object value)
        {
            CollectionFieldAccessor.this.add(owner, value);
            return true;
        }

        public void clear()
        {
            // clear first tries AbstractCollection.clear, which removes through the iterator. If
            // that is unsupported, the elements are first copied into a LinkedList snapshot so
            // that removal through the accessor does not happen while the getter's iterator is
            // still being walked.
            if (isReadOnly())
                throw new UnsupportedOperationException();
            try {
                super.clear();
            }
            catch (UnsupportedOperationException e2) {
                for (Iterator it = new LinkedList(this).iterator(); it.hasNext();) {
                    CollectionFieldAccessor.this.remove(owner, it.next());
                }
            }
        }

        public boolean contains(Object value)
        {
            try {
                return CollectionFieldAccessor.this.contains(owner, value);
            } catch (UnsupportedOperationException e) {
                // Falls back to AbstractCollection.contains, a linear search over iterator().
                return super.contains(value);
            }
        }

        public boolean remove(Object value)
        {
            try {
                CollectionFieldAccessor.this.remove(owner, value);
                // Returns true as soon as the remover call returns, whether or not the value was
                // present.
                return true;
            } catch (UnsupportedOperationException e) {
                return super.remove(value);
            }
        }

        public int size()
        {
            try {
                // Asks the handler first and counts by iteration when the handler reports the
                // operation unsupported.
                return CollectionFieldAccessor.this.size(owner);
            }
            catch (UnsupportedOperationException e) {
                return super.size();
            }
        }
        
    }
}
