package com.velmetia.fieldaccess;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.error.AlreadyUpperCaseException;
import com.velmetia.features.error.ReadOnlyFieldException;
import com.velmetia.obf.access.AccessorKind;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Finds and manages the access methods of a qualified field, whose values are reached by key.
 * Each method is the one declared for its {@link AccessorKind}, else the one named by convention;
 * for a field <code>foo</code>:
 * <ul>
 * <li>getter: <code>iteratorOfFoo(key)</code>, the values under a key</li>
 * <li>adder: <code>addToFoo(key, value)</code>, else the fallback <code>putFoo(key, value)</code></li>
 * <li>key remover: <code>removeKeyFromFoo(key)</code></li>
 * <li>value iterator: <code>iteratorOfFoo()</code></li>
 * <li>key iterator: <code>keysOfFoo()</code></li>
 * </ul>
 * The lookups run in this order in the constructor; subclasses may change names and arguments.
 */
public abstract class AccessorBase extends AbstractReferenceField
{
    /**
     * Whether the access methods take the key. Subclasses may switch this off while looking up
     * their methods.
     */
    protected boolean keyed = true;

    /**
     * Whether the access methods are called on the owner, so the owner is not passed as an
     * argument.
     */
    protected boolean ownerless = true;

    /** method reading the value (or the values) under a key */
    protected MethodHandler qualifiedGetter;
    /** method storing a value under a key */
    protected MethodHandler adder;
    /** method removing a key and its value */
    protected MethodHandler remover;
    /** method iterating through the values */
    protected MethodHandler iteratorMethod;
    /** method iterating through the keys */
    protected MethodHandler keyMap;

    /** type of the values; set from the getter by subclasses */
    ClassHandler type;

    protected AccessorBase(AnnotatedFieldResolver resolver, String name, FieldHandler declaredField)
            throws NoSuchFieldException
    {
        super(resolver, name, declaredField);
        try
        {
            this.qualifiedGetter = findGetter();
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException("Classloader Problem?", e);
        }
        addAccessMethod(qualifiedGetter);
        this.remover = findRemover();
        addAccessMethod(remover);
        this.adder = findAdder();
        addAccessMethod(adder);
        this.iteratorMethod = findIteratorMethod();
        addAccessMethod(iteratorMethod);
        this.keyMap = findKeyIteratorMethod();
        addAccessMethod(keyMap);
    }

    protected String capitalizedName() throws AlreadyUpperCaseException
    {
        return DefaultFeatureAccessModule.capitalizeFirstStrict(getName(), true);
    }

    protected String buildGetterName() throws AlreadyUpperCaseException
    {
        return "iteratorOf" + capitalizedName();
    }

    protected String buildValueSetterName() throws AlreadyUpperCaseException
    {
        return "addTo" + capitalizedName();
    }

    protected String buildFallbackMethodName() throws AlreadyUpperCaseException
    {
        return "put" + capitalizedName();
    }

    protected String getQualifiedRemoverName() throws AlreadyUpperCaseException
    {
        return "removeKeyFrom" + capitalizedName();
    }

    protected String getRemoverName() throws AlreadyUpperCaseException
    {
        return getQualifiedRemoverName();
    }

    /**
     * Arguments of a call that passes a key: the key, preceded by the owner unless the methods are
     * called on it. Lookups pass <code>null</code>s, which fit any parameter.
     */
    protected Object[] buildKeyArgs(Object owner, Object key)
    {
        return ownerless ? new Object[] {key} : new Object[] {owner, key};
    }

    /**
     * Arguments of a call that passes a key and a value.
     */
    protected Object[] buildKeyValueArgs(Object owner, Object key, Object value)
    {
        Object[] keyArgs = buildKeyArgs(owner, key);
        Object[] result = new Object[keyArgs.length + 1];
        System.arraycopy(keyArgs, 0, result, 0, keyArgs.length);
        result[keyArgs.length] = value;
        return result;
    }

    protected Object[] removeArguments(Object owner, Object key)
    {
        return buildKeyArgs(owner, key);
    }

    protected MethodHandler findGetter() throws NoSuchFieldException, ClassNotFoundException
    {
        Object[] params = buildKeyArgs(null, null);
        MethodHandler result = findAccessMethodByKind(AccessorKind.GETTER, params);
        if (result == null)
        {
            try
            {
                result = findAccessMethod(buildGetterName(), params);
            }
            catch (AlreadyUpperCaseException e)
            {
                result = null;
            }
        }
        return result;
    }

    protected MethodHandler findAdder() throws NoSuchFieldException
    {
        Object[] params = buildKeyValueArgs(null, null, null);
        MethodHandler result = findAccessMethodByKind(AccessorKind.ADDER, params);
        if (result == null)
        {
            try
            {
                result = findAccessMethod(buildValueSetterName(), params);
            }
            catch (AlreadyUpperCaseException e)
            {
                result = null;
            }
        }
        if (result == null)
        {
            result = findFallbackMethod();
        }
        return result;
    }

    protected MethodHandler findFallbackMethod() throws NoSuchFieldException
    {
        try
        {
            return findAccessMethod(buildFallbackMethodName(), buildKeyValueArgs(null, null, null));
        }
        catch (AlreadyUpperCaseException e)
        {
            return null;
        }
    }

    protected MethodHandler findRemover() throws NoSuchFieldException
    {
        Object[] params = removeArguments(null, null);
        MethodHandler result = findAccessMethodByKind(AccessorKind.REMOVE_KEY, params);
        if (result == null)
        {
            try
            {
                result = findAccessMethod(getRemoverName(), params);
            }
            catch (AlreadyUpperCaseException e)
            {
                result = null;
            }
        }
        return result;
    }

    protected MethodHandler findIteratorMethod() throws NoSuchFieldException
    {
        MethodHandler result = findAccessMethodByKind(AccessorKind.ITERATOR_VALUES, null);
        if (result == null)
        {
            try
            {
                result = findAccessMethod("iteratorOf" + capitalizedName(), null);
            }
            catch (AlreadyUpperCaseException e)
            {
                result = null;
            }
        }
        return result;
    }

    protected MethodHandler findKeyIteratorMethod() throws NoSuchFieldException
    {
        MethodHandler result = findAccessMethodByKind(AccessorKind.ITERATOR_KEYS, null);
        if (result == null)
        {
            try
            {
                result = findAccessMethod("keysOf" + capitalizedName(), null);
            }
            catch (AlreadyUpperCaseException e)
            {
                result = null;
            }
        }
        return result;
    }

    /**
     * @return the type of the key, taken from the adder's key parameter, or <code>null</code>
     */
    protected ClassHandler findParameterType()
    {
        if (adder != null && adder.sizeOfParameterTypes() > 1)
        {
            return adder.iteratorOfParameterTypes().next();
        }
        return null;
    }

    /**
     * @return the name of the key, taken from the adder's key parameter, or <code>null</code>
     */
    protected String findParameterName()
    {
        if (adder != null && adder.sizeOfParameterTypes() > 1)
        {
            Iterator<String> names = adder.iteratorOfParameterNames();
            if (names != null && names.hasNext())
            {
                return names.next();
            }
        }
        return null;
    }

    public ClassHandler getKeyType()
    {
        return findParameterType();
    }

    public String getKeyName()
    {
        return findParameterName();
    }

    protected MethodHandler getRemover()
    {
        return remover;
    }

    /**
     * @return the value under key
     * @throws UnsupportedOperationException if there is no getter
     */
    protected Object invokeGetter(Object owner, Object key)
    {
        if (qualifiedGetter == null)
        {
            throw new UnsupportedOperationException("reading not supported: " + this);
        }
        return qualifiedGetter.invoke(ownerless ? owner : null, buildKeyArgs(owner, key));
    }

    /**
     * @throws ReadOnlyFieldException if there is no adder
     */
    public void addElement(Object owner, Object key, Object value)
    {
        if (adder == null)
        {
            throw new ReadOnlyFieldException(this);
        }
        adder.invoke(ownerless ? owner : null, buildKeyValueArgs(owner, key, value));
    }

    /**
     * Stores value under key.
     */
    public void store(Object owner, Object key, Object value)
    {
        addElement(owner, key, value);
    }

    /**
     * Removes key and its value.
     *
     * @throws UnsupportedOperationException if there is no remover
     */
    public void removeKey(Object owner, Object key) throws UnsupportedOperationException
    {
        MethodHandler method = getRemover();
        if (method == null)
        {
            throw new UnsupportedOperationException("removeKey method for " + this + " not found");
        }
        method.invoke(ownerless ? owner : null, removeArguments(owner, key));
    }

    public abstract boolean containsEntry(Object owner, Object key, Object value);

    /**
     * Removes value from under key, if it is there.
     */
    protected void removeValue(Object owner, Object key, Object value)
    {
        if (containsEntry(owner, key, value))
        {
            removeKey(owner, key);
        }
    }

    protected void removeEntry(Object owner, Object key, Object value)
    {
        removeValue(owner, key, value);
    }

    public void remove(Object owner, Object key, Object value)
    {
        removeEntry(owner, key, value);
    }

    /**
     * Stores value under key: the same as {@link #store(Object, Object, Object)}.
     */
    public void write(Object owner, Object key, Object value)
    {
        store(owner, key, value);
    }

    /**
     * @return the value under key
     */
    public Object read2(Object owner, Object key)
    {
        return invokeGetter(owner, key);
    }

    /**
     * Adds value under key.
     */
    public void assign(Object owner, Object key, Object value)
    {
        addElement(owner, key, value);
    }

    /**
     * The key and the old value are passed on: a <code>null</code> new value removes the old one.
     */
    public void alter(Object owner, Object key, Object oldValue, Object newValue)
    {
        if (newValue == null)
        {
            remove(owner, key, oldValue);
        }
        else
        {
            store(owner, key, newValue);
        }
    }

    /**
     * @return an iterator through the values
     * @throws UnsupportedOperationException if there is no value iterator method
     */
    public Iterator iterator(Object owner) throws UnsupportedOperationException
    {
        if (iteratorMethod == null)
        {
            throw new UnsupportedOperationException("method iterator through values of " + this + " not found");
        }
        return (Iterator) iteratorMethod.invoke(ownerless ? owner : null, ownerless ? new Object[0] : new Object[] {owner});
    }

    /**
     * @return an iterator through the keys
     * @throws UnsupportedOperationException if there is no key iterator method
     */
    public Iterator iteratorOfKeys(Object owner) throws UnsupportedOperationException
    {
        if (keyMap == null)
        {
            throw new UnsupportedOperationException("method iterator through keys of " + this + " not found");
        }
        return (Iterator) keyMap.invoke(ownerless ? owner : null, ownerless ? new Object[0] : new Object[] {owner});
    }

    /**
     * @return the keys, each with the value the getter reads for it
     */
    public Iterator<Map.Entry> iteratorOfEntries(final Object owner) throws UnsupportedOperationException
    {
        final Iterator keys = iteratorOfKeys(owner);
        return new Iterator<Map.Entry>()
        {
            public boolean hasNext()
            {
                return keys.hasNext();
            }

            public Map.Entry next()
            {
                Object key = keys.next();
                return new AbstractMap.SimpleEntry(key, invokeGetter(owner, key));
            }

            public void remove()
            {
                keys.remove();
            }
        };
    }

    /**
     * @return the number of keys
     */
    public int size(Object owner) throws UnsupportedOperationException
    {
        int size = 0;
        for (Iterator keys = iteratorOfKeys(owner); keys.hasNext(); keys.next())
        {
            size++;
        }
        return size;
    }

    /**
     * All entries are read through the getter, so the field holds no value of its own.
     *
     * @return an iterator through the values
     */
    public Object read(Object owner) throws UnsupportedOperationException
    {
        return iterator(owner);
    }

    @Override
    public ClassHandler getType()
    {
        return type;
    }

    @Override
    public Visibility getVisibility()
    {
        MethodHandler method = qualifiedGetter != null ? qualifiedGetter : adder;
        return method != null ? method.getVisibility() : Visibility.UNKNOWN;
    }

    @Override
    public boolean isStatic()
    {
        MethodHandler method = qualifiedGetter != null ? qualifiedGetter : adder;
        return method != null && method.isStatic();
    }

    @Override
    public boolean isReadOnly()
    {
        return adder == null;
    }
}
