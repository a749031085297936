package com.velmetia.debug.jdi;

import com.sun.jdi.Field;
import com.sun.jdi.ReferenceType;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;
import com.velmetia.obf.util.EmptyIterator;

import java.util.Collections;
import java.util.Iterator;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.internal.debug.core.model.JDIFieldVariable;
import org.eclipse.jdt.internal.debug.core.model.JDIReferenceType;

/**
 * The {@link FieldHandler} implementation for JDI based strategy.
 *
 */
public abstract class AbstractFieldHandler
    extends AbstractJdiFeature {

    /**
     * Cached instance of this field's class handler.
     *
     * @see #getType()
     */
    private ClassHandler cachedType;

    /**
     * Constructor.
     *
     * @param name the name of the Java class field
     * @param ownerModule the owning module of this handler
     * @throws NoSuchFieldException if no field of the specified name is
     *     declared by the owning type
     */
    AbstractFieldHandler(String name, DebugModuleContext ownerModule)
            throws NoSuchFieldException {
        super (name, ownerModule);
        // fieldByName can also find fields inherited from supertypes. A field declared elsewhere
        // is rejected below, so a handler only exists for fields this type declares itself.
        ReferenceType refType = ownerModule.getReferenceType();
        Field field = refType.fieldByName(name);
        if (field != null) {
            // The field variable also serves as the modifiers source, which getJdiField later
            // casts back.
            IJavaFieldVariable var = new JDIFieldVariable((JDIDebugTarget)getDebugTarget(),
                    field, refType);
            if (var != null && !field.declaringType().equals(refType)) {
                field = null;
            } else {
                this.modifiers = var;
            }
        }
        // Reached both when the name is unknown and when the field is inherited.
        if (field == null) {
            throw new NoSuchFieldException (name);
        }
    }

    /**
     * Overwrites the contents of this variable or field. Note that the
     * semantics of this operation are feature handler dependent. In
     * particular, existing values may or may not be replaced.
     *
     * @param owner object that owns the feature associated with this handler
     * @param name an optional name object yielding an array or map index
     *             associated with the new value
     * @param currentValue an optional parameter object yielding the
     *                     current value
     * @param newValue the parameter object yielding the new value
     *
     * @throws UnsupportedOperationException if the value of this handler
     *     can't be changed
     * @throws InvocationException if the feature value could not be
     *     changed for any reason
     */
    public final void alter(Object owner, Object name, Object currentValue,
                            Object newValue)
            throws UnsupportedOperationException, InvocationException {
        // Every failure, including runtime exceptions from assignValue, surfaces as
        // InvocationException.
        try {
            IJavaFieldVariable field = null;
            // Static fields use the variable built in the constructor. Instance fields are looked
            // up on owner by name and declaring type signature, so a same-named field declared in
            // a subclass is not picked.
            if (isStatic()) {
                field = getJdiField();
            } else {
                String fieldRefSignature = getOwnerModule().getReferenceType().signature();
                IJavaObject jo = toJavaObject(owner);
                field = jo.getField(getName(), fieldRefSignature);
            }
            assignValue(field, name, currentValue, newValue);
        } catch (DebugException ex) {
            throw new InvocationException(ex);
        } catch (Exception e) {
            throw new InvocationException(e);
        }
    }

    /**
     * Assigns the specified value to a Java class field.
     *
     * @param field the field to which the value is to be assigned
     * @param name an optional name name object yielding an array or map
     *             index associated with the new value
     * @param currentValue an optional parameter object yielding the
     *                     current value
     * @param newValue the parameter object yielding the new value
     *
     * @throws ClassNotFoundException if the field is of a class lying
     *            outside the context of this handler
     * @throws NoSuchMethodException if the field isn't directly settable
     *            and no appropriate mutator method could be found
     */
    abstract protected void assignValue(IJavaFieldVariable field, Object name,
                                        Object currentValue, Object newValue)
            throws ClassNotFoundException, NoSuchMethodException,
                   DebugException;

    /**
     * Reads the value of an internal Java class field.
     *
     * @param owningObject object that owns the feature associated with this handler
     *
     * @return the value stored in the CLF feature
     *
     * @throws DebugException if the field value can't be read
     */
    protected IValue readValue(Object owningObject)
            throws DebugException {
        IJavaFieldVariable var = null;
        // Same lookup as in alter; owningObject is ignored for static fields.
        if (isStatic()) {
            var = getJdiField();
        } else {
            String fieldRefSignature = getOwnerModule().getReferenceType().signature();
            IJavaObject javaObject = toJavaObject(owningObject);
            var = javaObject.getField(getName(), fieldRefSignature);
        }
        return var.getValue();
    }

    /**
     * Retrieves the JDI field variable wrapped by this class.
     *
     *
     * @return the field variable wrapped by this handler
     */
    protected IJavaFieldVariable getJdiField() {
        return (IJavaFieldVariable)this.modifiers;
    }

    /**
     * Resolves this field's class name from the field's type name when
     * no generic signature is available.
     *
     * @param fieldName type name of the field associated with this handler
     * @return the name of the type for this field
     */
    abstract protected String resolveTypeName(String fieldName);

    /**
     * Retrieves the field's type as a class name based on it's
     * generic field signature.
     *
     * @param typeName name of generic field associated with this handler's field
     *
     * @return the name of the field's class
     */
    abstract protected String resolveGenericTypeName(String typeName);

    /**
     * Retrieves the type associated with this CLF.
     *
     * @return the class handler for this field's type
     */
    abstract protected ClassHandler resolveType();

    /**
     * Reflects upon the type name first, then falls back to the type signature.
     *
     * @return class handler for this field
     */
    protected ClassHandler resolveTypeFromSignature() {
        // Resolution order: the subclass name hooks first, then the erased field signature, then
        // the generic signature. resolveTypeFromName throws on failure rather than returning null,
        // so the later steps run only when its class handler lookup gives null.
        ClassHandler result = null;
        ClassHandler superType = resolveTypeFromName();
        if (superType != null) return superType;
        try {
            String typeName = JDIReferenceType.getTypeName(getJdiField().getSignature());
            result = TypeNames.findClassHandler(getOwnerModule(), typeName);
        } catch (Exception e) {
            String signature, genericSignature;
            try {
                signature = getJdiField().getSignature();
                genericSignature = getJdiField().getGenericSignature();
            } catch (Exception e2) {
                throw new DebugRuntimeException (e2);
            }
            // Retrying with an identical generic signature cannot give a different result, so the
            // original failure is rethrown instead.
            if (signature.equals(genericSignature))
                throw new DebugRuntimeException(e);
            result = TypeNames.findClassHandler(getOwnerModule(), JDIReferenceType.getTypeName(genericSignature));
        }
        return result;
    }

    /**
     * Resolves the type name through {@link #resolveTypeName(String)} or
     * {@link #resolveGenericTypeName(String)}, falling back to the field signature.
     *
     * @return class handler for this field
     */
    protected ClassHandler resolveTypeFromName() {
        String result = null;
        try {
            // Equal signatures mean the field carries no type arguments, so the raw hook applies;
            // otherwise the generic hook parses them. Exceptions from either hook are dropped, and
            // the erased signature is used instead.
            if (getJdiField().getSignature().equals(getJdiField().getGenericSignature())) {
                result = resolveTypeName(getJdiField().getReferenceTypeName());
            } else {
                result = resolveGenericTypeName(getJdiField().getReferenceTypeName());
            }
        } catch (Exception e) { }
        if (result == null) {
            try {
                result = JDIReferenceType.getTypeName(getJdiField().getSignature());
            } catch (Exception e) {
                throw new DebugRuntimeException (e);
            }
        }
        try {
            return TypeNames.findClassHandler (getOwnerModule(), result);
        } catch (Exception e) {
            throw new DebugRuntimeException (e);
        }
    }

    /**
     * Retrieves the type associated with this CLF, resolving it once
     * and caching it.
     *
     * @return the class handler for this field's type
     */
    public ClassHandler getType() {
        // Resolved once and cached while the result is non-null; a null result is resolved again
        // on the next call.
        if (this.cachedType == null)
            this.cachedType = resolveType();
        return this.cachedType;
    }

    /**
     * Retrieves flag indicating whether this feature is read-only.
     *
     *
     * @return always <code>false</code>
     */
    public boolean isReadOnly() {
        return false;
    }

    /** {@inheritDoc} */
    public Iterator<MethodHandler> iteratorOfDeclaredAccessMethods() {
        // No accessor methods are reported for JDI fields, so this iterator is always empty.
        return Collections.<MethodHandler>emptySet().iterator();
    }

    /**
     * Gets transient.
     * @return Returns a boolean
     */
    public Boolean isTransient() {
        try {
            return getJdiField().isTransient();
        } catch (Exception e) {
            throw new DebugRuntimeException(e);
        }
    }

    protected FeatureHandler findOverriddenField(ClassHandler ctx, FeatureHandler me) {
        return findField(ctx, me);
    }

    /**
     * me must be a FieldHandler. A field missing from ctx yields null rather than an exception.
     */
    protected FieldHandler findField(ClassHandler ctx, FeatureHandler me) {
        FieldHandler f = (FieldHandler)me;
        try {
            return ctx.getField(f.getName());
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    @Override
    public DebugModuleContext getOwnerModule() {
        return super.getOwnerModule();
    }

    @Override
    public ClassHandler getClassHandler() {
        return getOwnerModule();
    }

    @Override
    public Iterator<FieldHandler> iteratorOfOverriddenFeatures() {
        return super.iteratorOfOverriddenFeatures();
    }

    public void setTransient(boolean transientFlag) {
        // The transient flag can be read through this handler but never changed.
        throw new UnsupportedOperationException();
    }

    public Iterator<Annotation> iteratorOfAnnotations() {
        return new EmptyIterator();
    }

    public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
        return new EmptyIterator();    
    }

}
