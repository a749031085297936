/*
 * Gives indexed element access to an array that each subclass extracts from the owner object
 * through getArray; reads, writes and length go through java.lang.reflect.Array.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.AbstractIndexedFieldHandler;
import com.velmetia.features.ClassHandler;

import java.lang.reflect.Array;

public abstract class ArrayElementAccess extends AbstractIndexedFieldHandler
{
    public ArrayElementAccess(ClassHandler owner, String name)
    {
        super(owner, name);
    }

    protected abstract Object getArray(Object owner);
    
    @Override
    public Object get(Object owner, int index)
    throws UnsupportedOperationException
    {
        return Array.get(getArray(owner), index);
    }

    @Override
    public void set(Object owner, int index, Object element)
    throws UnsupportedOperationException
    {
        // Primitive arrays are unwrapped, so setting an Integer into an int[] works. An
        // incompatible element throws IllegalArgumentException and a bad index throws
        // ArrayIndexOutOfBoundsException.
        Array.set(getArray(owner), index, element);
    }

    @Override
    public int size(Object owner)
    {
        Object array = getArray(owner);
        // A null array counts as empty, while get and set on it throw NullPointerException.
        if (array == null)
            return 0;
        return Array.getLength(array);
    }
}
