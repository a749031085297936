/*
 * Accesses a keyed field whose value is read with a key argument, by default through a method
 * named "getFrom" plus the capitalized field name. If no keyed fallback method exists, the
 * accessor switches to a value-only mode. After that, getter and setter names use plain "get" and
 * "set", key arguments are replaced by null, and key removal goes through the remover with a null
 * value. Storing a null value removes the key and any other value adds an element. Entry checks
 * and entry removal compare the getter's current result for the key.
 */
package com.velmetia.fieldaccess;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.pg.SingleValueIterator;

import java.util.Iterator;

public class QualifiedAccessor extends AccessorBase implements com.velmetia.features.ValueFieldHandler
{
    /**
     * Set only by the retry in findFallbackMethod and never reset. It has no initializer, so a
     * value assigned while the superclass constructor runs is kept.
     */
    private boolean valueOnly;
    
    @Override
    protected MethodHandler findGetter()
    throws NoSuchFieldException, ClassNotFoundException
    {
        // A keyed field without a getter is rejected, while an unkeyed one may go without. In
        // debug mode the exception names this accessor; otherwise the shared
        // AbstractClassHandler.noSuchFieldException is thrown.
        MethodHandler result = super.findGetter();
        if (result != null)
            return result;
        if (this.keyed)
        {
            if (getOwnerClassHandler().getFeatureAccessModule().isDebuggingEnabled())
                throw new NoSuchFieldException(toString() + ": no getter method found and only value used to add/remove!");
            throw AbstractClassHandler.noSuchFieldException;
        }
        return null;
    }
    
    @Override
    protected MethodHandler findFallbackMethod()
    throws NoSuchFieldException
    {
        // If the keyed lookup finds nothing, the accessor switches to value-only mode and repeats
        // the lookup. The switch stays even when the second lookup also returns null, and it
        // changes every name and key array built afterwards.
        MethodHandler result = super.findFallbackMethod();
        if (result == null)
        {
            // retry without a key, treating the field as value only
            this.keyed = false;
            this.valueOnly = true;
            result = super.findFallbackMethod();
        }
        return result;
    }
    
    @Override
    protected MethodHandler findAdder()
    throws NoSuchFieldException
    {
        if (!this.keyed)
        {
            return this.remover;
        }
        return super.findAdder();
    }
    
    @Override
    protected MethodHandler findRemover()
    throws NoSuchFieldException
    {
        if (this.keyed)
        {
            return this.remover;
        }
        return super.findRemover();
    }
    
    @Override
    protected ClassHandler findParameterType()
    {
        // When the superclass finds no parameter type, the first parameter type of the qualified
        // getter is used, for example the key type of a getter taking one argument.
        ClassHandler result = super.findParameterType();
        if (result == null && qualifiedGetter != null && qualifiedGetter.sizeOfParameterTypes() > 0)
            return qualifiedGetter.iteratorOfParameterTypes().next();
        return result;
    }
    
    @Override
    protected String findParameterName() 
    {
        // Same fallback as findParameterType, taking the first parameter name of the qualified
        // getter.
        String result = super.findParameterName();
        if (result == null && qualifiedGetter != null && qualifiedGetter.sizeOfParameterTypes() > 0)
            return qualifiedGetter.iteratorOfParameterNames().next();
        return result;
    }
    
    public QualifiedAccessor(AnnotatedFieldResolver resolver, String owner, FieldHandler annotationSource)
    throws NoSuchFieldException
    {
        super(resolver, owner, annotationSource);
        // Uses the qualified getter's return type when no type was set while the superclass was
        // constructed.
        if (type == null && qualifiedGetter != null)
            type = qualifiedGetter.getType();
    }
    
    @Override
    public String toString()
    {
        return "qualified " + super.toString();
    }
    
    @Override
    protected String buildGetterName()
    throws com.velmetia.features.error.AlreadyUpperCaseException
    {
        // Value-only mode reads through the plain "get" name; otherwise it reads through "getFrom"
        // followed by the same capitalized name.
        if (!this.valueOnly)
            return "getFrom" + com.velmetia.features.DefaultFeatureAccessModule.capitalizeFirstStrict(getName(), true);
        else
            return "get" + com.velmetia.features.DefaultFeatureAccessModule.capitalizeFirstStrict(getName(), true);
    }
    
    @Override
    protected Object[] buildKeyArgs(Object owner, Object key)
    {
        // In value-only mode the key is dropped: every call yields {owner, null}.
        if (!this.keyed && this.valueOnly)
            return new Object[] {owner, null};
        else
            return super.buildKeyArgs(owner, key);
    }
    
    @Override
    protected String buildFallbackMethodName()
    throws com.velmetia.features.error.AlreadyUpperCaseException
    {
        // In value-only mode the fallback method searched for is the plain "set" method.
        if (!this.keyed && this.valueOnly)
            return "set" + com.velmetia.features.DefaultFeatureAccessModule.capitalizeFirstStrict(getName(), true);
        else
            return super.buildFallbackMethodName();
    }
    
    @Override
    protected String buildValueSetterName()
    throws com.velmetia.features.error.AlreadyUpperCaseException
    {
        if (!this.valueOnly)
            return super.buildValueSetterName();
        return "set" + com.velmetia.features.DefaultFeatureAccessModule.capitalizeFirstStrict(getName(), true);
    }
    
    @Override
    public void store(Object owner, Object key, Object value)
    {
        // Null means removal: store(o, k, null) calls removeKey(o, k), and any other value goes to
        // addElement, so a null value is never stored.
        if (value == null)
            removeKey(owner, key);
        else
            addElement(owner, key, value);
    }
    
    @Override
    public void removeKey(Object owner, Object key)
    throws UnsupportedOperationException
    {
        // In value-only mode the remover is called with the key and a null second argument; a
        // missing remover is reported as UnsupportedOperationException.
        if (this.valueOnly)
        {
            if (this.remover == null)
                throw new UnsupportedOperationException("removeKey method for " +
                		this + " not found");
            this.remover.invoke(owner, new Object[]{key, null});
        }
        else
            super.removeKey(owner,  key);
    }

    @Override
    public Iterator iterator(Object owner)
    throws UnsupportedOperationException
    {
        // Without an iterator method, only a qualified getter taking no parameters can serve, and
        // its single result is wrapped in a SingleValueIterator. A getter with parameters, or no
        // getter at all, makes iteration unsupported.
        if (this.iteratorMethod == null)
            if (this.qualifiedGetter == null || this.qualifiedGetter.sizeOfParameterTypes() != 0)
                throw new UnsupportedOperationException("method iterator through values of " +
                		this + " not found");
            else
                return new SingleValueIterator(this.qualifiedGetter.invoke(owner, new Object[0]));
        else
            return super.iterator(owner);
    }

    @Override
    public boolean containsEntry(Object owner, Object key, Object value)
    {
        // Compares by identity first, so a null value matches a null current value; otherwise
        // equals on the current value decides.
        Object current = invokeGetter(owner, key);
        return (current == value || (current != null && current.equals(value)));
    }
    
    @Override
    protected void removeEntry(Object owner, Object key, Object value)
    {
        // The key is removed only while containsEntry finds exactly this value under it, so a
        // stale value leaves the entry in place.
        if (containsEntry(owner, key, value))
            removeKey(owner, key);
    }
}
