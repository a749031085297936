/*
 * Locates the add, remove, read and size methods of a collection property, first by accessor kind
 * and then by the names addTo, removeFrom, iteratorOf and sizeOf followed by the capitalised
 * property name. Subclasses set the argument layout through readArguments, addArguments and
 * removeArguments; when fed Class objects, the same methods also yield the parameter types used in
 * the lookup. The constructor rejects a property that has an adder without a remover or the
 * reverse, or that has neither getter nor adder, and registers the methods it finds as access
 * methods. The element type comes from the adder's parameter, and without an adder the field is
 * read-only.
 */
package com.velmetia.fieldaccess;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.error.AlreadyUpperCaseException;
import com.velmetia.features.error.ReadOnlyFieldException;
import com.velmetia.obf.access.AccessorKind;
import com.velmetia.obf.handlers.FeatureException;
import com.velmetia.obf.handlers.ReflectiveClassHandler;
import com.velmetia.serial.primitive.IntegerSerializer;

import java.util.Iterator;

/**
 * Finds and manages collection field accessor methods (add, remove, get) by
 * name.
 * <p>
 * For types, the argument of the add-accessor is taken.
 * </p>
 */
public abstract class CollectionHandlerBase extends AbstractReferenceField
{
    /**
     * All four are found once in the constructor: adder and remover are both null or both set, and
     * at least one of getter and adder is set.
     */
    protected final MethodHandler adder;
    protected final MethodHandler remover;
    protected final MethodHandler getter;
    protected final MethodHandler sizer;
    /**
     * Taken from the adder's parameter in findAdder; it stays null when there is no adder.
     */
    ClassHandler elementType;

    protected CollectionHandlerBase(AnnotatedFieldResolver resolver,
            String name, FieldHandler declaredField) throws NoSuchFieldException
    {
        super(resolver, name, declaredField);
        try {
            this.adder = findAdder();
            this.remover = findRemover();
            
            // Finding exactly one of adder and remover rejects the property, with a descriptive
            // message in debugging mode and the inherited exception instance otherwise.
            if ((remover != null) != (adder != null)) {
                if (getOwnerClassHandler().getFeatureAccessModule().isDebuggingEnabled())
                    throw new NoSuchFieldException(toString()
                            + ": no remover method found, though adder was found!");
                else
                    throw AbstractClassHandler.noSuchFieldException; 
            }
                
            this.getter = findGetter();
            if (getter == null && adder == null) {
                if (getOwnerClassHandler().getFeatureAccessModule().isDebuggingEnabled())
                    throw new NoSuchFieldException(toString()
                            + ": no getter method found!");
                else
                    throw AbstractClassHandler.noSuchFieldException; 
            }
            // The sizer is optional and does not affect whether the property is accepted.
            this.sizer = findSizer();
            
            addAccessMethod(adder);
            addAccessMethod(remover);
            addAccessMethod(getter);
            addAccessMethod(sizer);
        }
        catch (ClassNotFoundException e) {
            // A ClassNotFoundException from findGetter is rethrown unchecked.
            throw new RuntimeException("Classloader Problem?", e);
        }
    }

    protected String getAdderName()
    throws AlreadyUpperCaseException
    {
        // For a property named items this gives addToItems; when capitalizeFirstStrict throws
        // AlreadyUpperCaseException, callers treat the naming convention as unavailable.
        return "addTo"
                + DefaultFeatureAccessModule.capitalizeFirstStrict(getName(),
                        true);
    }

    protected String getRemoverName()
    throws AlreadyUpperCaseException
    {
        return "removeFrom"
                + DefaultFeatureAccessModule.capitalizeFirstStrict(getName(),
                        true);
    }

    protected MethodHandler findAdder() throws NoSuchFieldException
    {
        MethodHandler methodHandler;
        // These types are computed while elementType is still null, so getElementClass contributes
        // Object.class; with CollectionFieldAccessor the lookup therefore searches for one Object
        // parameter.
        Class<?>[] parameterTypes = getAddParameterTypes();
        
        // A method found by AccessorKind.ADDER takes priority over the addTo naming convention.
        methodHandler = findAccessMethodByKind(AccessorKind.ADDER,
                parameterTypes);
        
        if (methodHandler == null) {
            try {
                methodHandler = findAccessMethod(getAdderName(), parameterTypes);
            }
            catch (AlreadyUpperCaseException e) {
                // OK to fail.
                methodHandler = null;
            }
        }
        
        if (methodHandler != null ) {
            // Walks the found method's parameters in step with the searched types; the parameter
            // at each non-null position becomes elementType, and the last such position wins.
            final Iterator typeIterator = methodHandler.iteratorOfParameterTypes();
            
            for (int i = 0; parameterTypes != null && i < parameterTypes.length; i++) {
                ClassHandler paramTypeHandler = (ClassHandler) typeIterator.next();
                
                if (parameterTypes[i] != null) {
                    // assuming that only one parameter has a non-null parameter type
                    elementType = paramTypeHandler;
                }
            }
        }
        
        return methodHandler;
    }

    protected MethodHandler findRemover() throws NoSuchFieldException
    {
        MethodHandler methodHandler;
        
        // The kind lookup passes null parameter types, while the name lookup uses the subclass's
        // remove layout.
        methodHandler = findAccessMethodByKind(AccessorKind.REMOVE_ENTRY, null);
        
        if (methodHandler != null)
            return methodHandler;
        
        try {
            methodHandler = findAccessMethod(getRemoverName(),
                    getRemoveParameterTypes());
        }
        catch (AlreadyUpperCaseException e) {
            methodHandler = null;
        }

        return methodHandler;
    }

    protected MethodHandler findGetter() throws ClassNotFoundException,
            NoSuchFieldException
    {
        try {
            // The iterator name is built before the kind lookup, so a name that
            // capitalizeFirstStrict rejects returns null even when a GETTER-kind method exists.
            String iteratorName = getIteratorName();
            
            Class[] paramTypes = getReadParameterTypes();
            
            MethodHandler result = findAccessMethodByKind(AccessorKind.GETTER, paramTypes);
            if (result != null)
                return result;
            else
                return findAccessMethod(iteratorName, paramTypes);
        }
        catch (AlreadyUpperCaseException e) {
            return null;
        }
    }

    protected MethodHandler findSizer() throws NoSuchFieldException
    {
        String sizeName = null;
        try {
            // As in findGetter, a rejected name returns null before any lookup by kind.
            sizeName = getSizeName();
        }
        catch (AlreadyUpperCaseException e) {
            return null;
        }
        
        MethodHandler result = findAccessMethodByKind(AccessorKind.SIZE, null);
        if (result == null)
            result = findAccessMethod(sizeName, null);
        
        // The found method is kept only when the class of its return type handler is
        // IntegerSerializer or a subclass of it; otherwise the field has no sizer.
        if (result == null
                || !IntegerSerializer.class.isAssignableFrom(
                        result.getType().getClass())
                )
            return null;
        else
            return result;
    }

    protected String getIteratorName() throws AlreadyUpperCaseException
    {
        return "iteratorOf"
                + DefaultFeatureAccessModule.capitalizeFirstStrict(getName(),
                        true);
    }

    protected String getSizeName() throws AlreadyUpperCaseException
    {
        return "sizeOf"
                + DefaultFeatureAccessModule.capitalizeFirstStrict(getName(),
                        true);
    }
    
    public void addElement(Object target, Object key, Object tobeAdded)
    {
        if (isReadOnly())
            throw new ReadOnlyFieldException(this);
        
        // The key fills the first slot of addArguments, and an IllegalArgumentException from the
        // call is wrapped in a FeatureException that names this field.
        Object[] parameters = addArguments(key, tobeAdded);
        try {
            adder.invoke(target, parameters);
        }
        catch (IllegalArgumentException e) {
            throw new FeatureException("failed to add to "+this, e);
        }
    }
    
    public void remove(Object target, Object key, Object toRemove)
    {
        if (isReadOnly())
            throw new ReadOnlyFieldException(this);
        
        Object[] parameters = removeArguments(key, toRemove);
        // Unlike addElement, exceptions from the remover pass through unwrapped.
        remover.invoke(target, parameters);
    }
    
    public Object readValue(Object target, Object key)
    {
        if (getter != null) {
            return getter.invoke(target, readArguments(key));
        }
        else
            throw new UnsupportedOperationException("reading not supported: "
                    + this);
    }

    public int size(Object target)
    {
        if (sizer == null)
            throw new UnsupportedOperationException();
        
        Integer count = (Integer) sizer.invoke(target, new Object[0]);
        // A null count from the sizer is treated as 0.
        return count != null ? count.intValue() : 0;
    }

    protected abstract Object[] readArguments(Object key);

    protected Class[] getReadParameterTypes()
    {
        // The argument builders double as parameter-type builders: given the owner and element
        // classes, every element they return must be a Class, or the cast throws
        // ClassCastException; a null result means no parameter types.
        Object[] args = readArguments(getOwnerType());
        if (args != null) {
            Class[] result = new Class[args.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = (Class) args[i];
            }
            return result;
        }
        else
            return null;
    }
    
    protected abstract Object[] addArguments(Object target, Object entry);

    protected Class[] getAddParameterTypes()
    {
        Object[] args = addArguments(getOwnerType(), getElementClass());
        if (args != null) {
            Class[] result = new Class[args.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = (Class) args[i];
            }
            return result;
        }
        else
            return null;
    }
    
    /**
     * Object.class unless a subclass narrows it.
     */
    protected Class getOwnerType()
    {
        return Object.class;
    }
    
    protected Class getElementClass()
    {
        // Falls back to Object.class when no element type is known or when the handler is not a
        // ReflectiveClassHandler.
        ClassHandler elementTypeHandler = getType();
        if (elementTypeHandler == null)
            return Object.class;
        else {
            if (elementTypeHandler instanceof ReflectiveClassHandler) {
                return ((ReflectiveClassHandler) elementTypeHandler)
                        .getOwnerClass();
            }
            else
                return Object.class;
        }
    }
    
    protected abstract Object[] removeArguments(Object target, Object entry);

    protected Class[] getRemoveParameterTypes()
    {
        Object[] args = removeArguments(getOwnerType(), getElementClass());
        if (args != null) {
            Class[] result = new Class[args.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = (Class) args[i];
            }
            return result;
        }
        else
            return null;
    }

    public ClassHandler getType()
    {
        return elementType;
    }

    public Visibility getVisibility()
    {
        // The constructor guarantees that getter or adder is non-null, so the adder is consulted
        // only when there is no getter.
        return getter != null ? getter.getVisibility() : adder.getVisibility();
    }

    public boolean isStatic()
    {
        return getter != null ? getter.isStatic() : adder.isStatic();
    }
    
    public boolean isReadOnly()
    {
        // Read-only means there is no adder, and by the pair check in the constructor there is
        // then no remover either.
        return adder==null;
    }
}
