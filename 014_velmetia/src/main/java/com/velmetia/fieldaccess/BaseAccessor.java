/*
 * Accesses a field of an owner object through a getter method and an optional setter method rather
 * than through the field itself. Construction finds the getter first, by accessor-kind lookup or
 * by the "get" and "is" names, and fails without one. The setter lookup then uses the getter's
 * return type for its argument signature, so that order must be kept. Subclasses decide the
 * argument arrays through buildGetterArgs and buildSetterArgs, which both the lookups and the
 * invocations share. A missing setter makes the field read-only, and the field's type, visibility
 * and static flag all come from the getter.
 */
package com.velmetia.fieldaccess;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.error.AlreadyUpperCaseException;
import com.velmetia.features.error.ReadOnlyFieldException;
import com.velmetia.obf.access.AccessorKind;
import com.velmetia.obf.handlers.FeatureException;

public abstract class BaseAccessor extends AbstractReferenceField
{
    /** accessor method to write field */
    protected final MethodHandler setter;
    /** accessor method to read field */
    protected final MethodHandler getter;

    /** shared exception thrown when a field has no getter method */
    protected final static NoSuchFieldException MISSING_GETTER = new NoSuchFieldException();
    
    /** type of accessed field */
    ClassHandler type;
    
    /** creates a new accessor looking up its accessor methods */
    protected BaseAccessor(AnnotatedFieldResolver resolver, String owner, FieldHandler annotationSource)
    throws NoSuchFieldException
    {
        super(resolver, owner, annotationSource);
        
        // A ClassNotFoundException from either lookup is rethrown unchecked, so
        // NoSuchFieldException is the only checked failure callers see.
        try
        {
            // The getter must be found and assigned before findSetter runs, because the setter
            // lookup reads this.getter's type.
            MethodHandler found = this.findGetter();
            if (found == null)
            {
                if (getOwnerClassHandler().getFeatureAccessModule().isDebuggingEnabled())
                    throw new NoSuchFieldException(toString() + ": no getter method found!");
                else
                    throw BaseAccessor.MISSING_GETTER;
            }
            this.getter = found;
            addAccessMethod(found);
        
            this.setter = this.findSetter();
            addAccessMethod(this.setter);
        }
        catch (ClassNotFoundException ex2)
        {
            /* when there's a classnotfound exception here, there must be
             * something wrong with the classloader
             */
            throw new RuntimeException("Classloader Problem?", ex2);
        }
    }
    
    /** creates a new accessor using explicit accessor methods */
    protected BaseAccessor(AnnotatedFieldResolver resolver, String owner, FieldHandler annotationSource, MethodHandler getter, MethodHandler setter)
    throws NoSuchFieldException
    {
        // Takes both methods as given, with no lookup; a null setter makes isReadOnly report true.
        super(resolver, owner, annotationSource);
        
        this.getter = getter;
        addAccessMethod(getter);
        
        this.setter = setter;
        addAccessMethod(setter);
    }
    
    protected String buildSetterName()
    throws AlreadyUpperCaseException
    {
        return "set" + DefaultFeatureAccessModule.capitalizeFirstStrict(getName(), true);
    }
    
    /**
     * Looks first for a method marked with the SETTER accessor kind, then for one named by
     * buildSetterName. Both lookups are matched against arguments built from a null key and the
     * getter's return type as the value. It returns null when the name builder throws
     * AlreadyUpperCaseException; otherwise the result of the lookup by name is returned as it is.
     */
    protected MethodHandler findSetter()
    throws ClassNotFoundException,
    NoSuchFieldException
    {
        String methodName;
        try
        {
            methodName = buildSetterName();
        }
        catch (AlreadyUpperCaseException ex)
        {
            return null;
        }
        Object[] args = buildSetterArgs(null, this.getter.getType());
        MethodHandler result = findAccessMethodByKind(AccessorKind.SETTER, args);
        if (result != null)
            return result;
        return findAccessMethod(methodName, args);
    }
    
    /**
     * Tries three lookups in order, each with the arguments for a null key: a method marked with
     * the GETTER accessor kind, then the name from buildGetterName, then the name from
     * buildBooleanGetterName. The "get" name and the "is" name share the same capitalized suffix.
     * If any name builder throws AlreadyUpperCaseException, the result is null.
     */
    protected MethodHandler findGetter()
    throws ClassNotFoundException,
    NoSuchFieldException
    {
        MethodHandler result = null;
        String methodName;
        try
        {
            methodName = buildGetterName();
        }
        catch (AlreadyUpperCaseException ex)
        {
            return null;
        }
        Object[] args = buildGetterArgs(null); 
        result = findAccessMethodByKind(AccessorKind.GETTER, args);
        
        if (result == null)
            result = findAccessMethod(methodName, args);
        
        if (result == null)
        {
            try
            {
                methodName = buildBooleanGetterName();
            }
            catch (AlreadyUpperCaseException ex)
            {
                return null;
            }
            
            // An override that returns null here skips the boolean lookup and leaves the result
            // null.
            if (methodName != null) // no boolean accessor in some cases.
                result = findAccessMethod(methodName, args);
        }
        
        return result;
    }
    
    protected String buildGetterName() throws AlreadyUpperCaseException
    {
        return "get" + DefaultFeatureAccessModule.capitalizeFirstStrict(getName(), true);
    }
    
    protected String buildBooleanGetterName() throws AlreadyUpperCaseException
    {
        return "is" + DefaultFeatureAccessModule.capitalizeFirstStrict(getName(), true);
    }
    
    /**
     * Fails with ReadOnlyFieldException whenever no setter was found, before any arguments are
     * built; otherwise the subclass lays out key and value for the setter call on owner.
     */
    protected void store(Object owner, Object key, Object value)
    throws ReadOnlyFieldException
    {
        if (!isReadOnly())
        {
            Object[] args = buildSetterArgs(key, value);
            this.setter.invoke(owner, args);
        }
        else
            throw new ReadOnlyFieldException(this);
    }
    
    /**
     * The key passes through buildGetterArgs, so whether it reaches the getter depends on the
     * subclass.
     */
    protected Object invokeGetter(Object owner, Object key)
    {
        return this.getter.invoke(owner, buildGetterArgs(key));
    }
    
    /**
     * Subclasses define the argument layout. The same builders serve the lookups in findGetter and
     * findSetter, with a null key, and the calls in store and invokeGetter, so lookup signatures
     * and invocation arrays stay aligned.
     */
    protected abstract Object[] buildSetterArgs(Object key, Object value);
    protected abstract Object[] buildGetterArgs(Object key);
    
    @Override
    public ClassHandler getType()
    {
        // Resolved once and cached; a ClassNotFoundException is rethrown as the unchecked
        // FeatureException.
        if (this.type == null)
        {
            try
            {
                this.type = loadType();
            }
            catch (ClassNotFoundException e)
            {
                throw new FeatureException("Classloader problems?", e);
            }
        }
        return this.type;
    }
    
    protected ClassHandler loadType()
    throws ClassNotFoundException
    {
        // Looks the handler up again through loadClassHandler, by the name of the getter's return
        // type.
        return loadClassHandler(this.getter.getType().getName());
    }
    
    @Override
    public Visibility getVisibility()
    {
        return getter.getVisibility();
    }
    
    @Override
    public boolean isStatic()
    {
        return this.getter.isStatic();
    }

    /** determines if this feature is read-only over the reflective api.<br>
     * 
     * @return <code>true</code> if this field can be read but not written
     *  by simple means */
    @Override
    public boolean isReadOnly()
    {
        if (this.setter == null)
            return true;
        return false;
    }
}
