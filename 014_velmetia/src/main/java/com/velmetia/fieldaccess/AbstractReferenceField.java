/*
 * Models a reference-style field of a class that can wrap an optional Java field handler, the
 * delegate, and gathers the methods that access the field. The reference metadata is partner
 * reference, kind, adornment and derived flag. It is read lazily, on the first call to one of the
 * matching getters. If the owner's annotated property spec has an entry for this field, only that
 * entry is used. Otherwise AccessDescriptor annotations on the delegate and on every access method
 * are merged, and the first value of each attribute wins. Subclasses find accessors either by
 * annotated kind (findAccessMethodByKind) or by name and argument compatibility
 * (findAccessMethod).
 */
package com.velmetia.fieldaccess;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.AbstractFieldHandler;
import com.velmetia.features.Adornment;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.features.ReferenceKind;
import com.velmetia.features.annotation.AnnotatedElement;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.fieldaccess.AnnotatedFieldResolver.PropertySpec;
import com.velmetia.obf.access.AccessDescriptor;
import com.velmetia.obf.access.AccessorKind;
import com.velmetia.obf.handlers.FeatureException;
import com.velmetia.obf.handlers.FieldFeatureHandler;
import com.velmetia.obf.handlers.ReflectiveClassHandler;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Abstract base implementation for all {@link ReferenceHandler} 
 */
public abstract class AbstractReferenceField extends AbstractFieldHandler implements ReferenceHandler, FieldFeatureHandler {
    
    /**
     * The Java field handler
     */
    private final FieldHandler delegate;
    
    /**
     * Transient attribute override
     */
    private Boolean transientOverride = null;
    
    /**
     * Flag set once {@link #ensureAnnotationsRead()} has examined annotations.
     */
    private boolean annotationsRead = false;
    
    /**
     * All 'declared' access methods
     */
    private Set<MethodHandler> declaredAccessMethods;
    
    /**
     * All access methods
     */
    private List<MethodHandler> allAccessMethods;
    
    /**
     * The adornment of this reference
     */
    private Adornment adornment = Adornment.UNKNOWN;
    
    /**
     * Optional flag that indicates whether the value held in this field is derived
     */
    private Boolean derived;
    
    /**
     * Optional 'partner' reference
     */
    private ReferenceHandler associatedReference = null;
    
    /**
     * Optional 'kind'
     */
    private ReferenceKind referenceKind = ReferenceKind.UNKNOWN;
    
    /**
     * Registers each MethodHandler listed in the owner's property spec as a declared access
     * method. annotationsRead is still false here, so addAccessMethod does not read their
     * annotations yet; that happens later in ensureAnnotationsRead.
     */
    protected AbstractReferenceField(AnnotatedFieldResolver classHandler, String name, FieldHandler delegate) {
        super(classHandler, name);
        this.delegate = delegate;
        // Runs before any access method is registered.
        inheritSuperFields();
        PropertySpec fieldSpec = classHandler.getAnnotatedProperties().get(name);
        if (fieldSpec != null) {
            for (FeatureHandler handler : fieldSpec.handlers) {
                if (handler instanceof MethodHandler) {
                    addAccessMethod((MethodHandler) handler);
                }
            }
        }
    }

    /**
     * May be null; every use of the delegate in this class checks for that first.
     */
    protected FieldHandler getDelegate() {
        return delegate;
    }
    
    @Override
    public Field getField2() {
        // Only a delegate that also implements FieldFeatureHandler can supply the reflective
        // Field. Otherwise the exception message says whether the delegate is missing or is of
        // another kind.
        if (delegate != null && delegate instanceof FieldFeatureHandler) {
            return ((FieldFeatureHandler) delegate).getField2();
        }
        throw new UnsupportedOperationException("Unable to find java field: " + ((delegate == null) ? "delegate FieldHandler not set" : "no ReflectFieldHandler"));
    }

    /**
     * Sets the flag before applying anything for two reasons. applyAnnotation calls
     * getReferenceKind, getAdornment and isDerived, which call back into this method and must
     * return at once instead of recursing. applyAnnotations also does nothing until the flag is
     * true. After this runs once, addAccessMethod applies a new method's annotations immediately.
     */
    protected void ensureAnnotationsRead() {
        if (!annotationsRead) {
            annotationsRead = true;
            // A property spec takes precedence: when one exists, annotations on the delegate and
            // on the access methods are never examined.
            PropertySpec fieldSpec = getOwnerClassHandler().getAnnotatedProperties().get(getName());
            if (fieldSpec == null) {
                if (delegate != null) {
                    applyAnnotations(delegate);
                }
                // Uses all access methods, including those inherited from overridden fields, and
                // so builds and caches allAccessMethods as a side effect.
                Iterator<MethodHandler> methodIterator = iteratorOfAllAccessMethods();
                while (methodIterator.hasNext()) {
                    MethodHandler methodHandler = methodIterator.next();
                    applyAnnotations(methodHandler);
                }
            } else {
                applyAnnotation(fieldSpec.partner, fieldSpec.kind, fieldSpec.adornment, fieldSpec.derived);
            }
        }
    }
    
    /**
     * Looks only at annotations whose name equals the AccessDescriptor class name; each one is
     * merged through applyAnnotation. The early return keeps methods added during construction
     * from being processed before the first metadata read.
     */
    private void applyAnnotations(AnnotatedElement annotatedElement) {
        if (!annotationsRead) {
            return;
        }
        Iterator<Annotation> annotationIterator = annotatedElement.iteratorOfAnnotations();
        while (annotationIterator.hasNext()) {
            Annotation annotation = annotationIterator.next();
            if (AccessDescriptor.class.getName().equals(annotation.getName())) {
                applyAnnotation((String) annotation.get("partner"), 
                    (ReferenceKind) annotation.get("kind"),
                    (Adornment) annotation.get("adornment"),
                    (Boolean) annotation.get("derived"));
            }
        }
    }

    /**
     * Merge rules: a null or empty partner, a null or UNKNOWN kind or adornment, and a null
     * derived flag are ignored. The first concrete value is stored, an equal value is accepted
     * again, and a different value is only logged. For example, if the delegate declares kind A
     * and an access method declares B, a warning is logged and the kind stays A.
     */
    private void applyAnnotation(String partnerName, ReferenceKind newKind, Adornment newAdornment, 
        Boolean newDerived) {
        // Looks the partner up by name as a field of this reference's target type. If the lookup
        // fails, the field is not a ReferenceHandler, or the type is unknown, a warning is logged
        // and the partner stays unset.
        if (partnerName != null && partnerName.length() > 0) {
            if (getType() != null) {
                try {
                    setAssociatedReference((ReferenceHandler) getType().getField(partnerName));
                } catch (NoSuchFieldException nex) {
                    FeatureAccessModule.LOG.log(Level.WARNING, "Partner '" + partnerName 
                        + "' declared by " + this + " not found in target " 
                        + getType() + "!");
                } catch (ClassCastException ccex) {
                    FeatureAccessModule.LOG.log(Level.WARNING, "Partner '" + partnerName 
                        + "' declared by " + this + " not a reference!");
                }
            } else {
                FeatureAccessModule.LOG.log(Level.WARNING, "Partner '" + partnerName 
                    + "' declared by " + this 
                    + " could not be set as targte class was not identified!");
            }
        }
        if (newKind != null && newKind != ReferenceKind.UNKNOWN) {
            if (getReferenceKind() != ReferenceKind.UNKNOWN 
                && getReferenceKind() != newKind) {
                FeatureAccessModule.LOG.log(Level.WARNING, "Kind declared by " + this 
                    + " clashes with former annotation (" 
                    + newKind + " vs " + getReferenceKind() + ")!");
            } else {
                setReferenceKind(newKind);
            }
        }
        if (newAdornment != null && newAdornment != Adornment.UNKNOWN) {
            // A value stored earlier through setAdornment counts like an earlier annotation, so a
            // differing annotated adornment is only logged.
            if (getAdornment() != Adornment.UNKNOWN 
                && getAdornment() != newAdornment) {
                FeatureAccessModule.LOG.log(Level.WARNING, "Adornment declared by " + this 
                    + " clashes with former annotation (" 
                    + newAdornment + " vs " + getAdornment() + ")!");
            } else {
                setAdornment(newAdornment);
            }
        }
        // isDerived throws while derived is still null, so the catch block is the path that stores
        // the first declared value. Later values are only compared against it, and a mismatch is
        // logged.
        try {
            if (newDerived != null && (isDerived() != newDerived.booleanValue())) {
                FeatureAccessModule.LOG.log(Level.WARNING, "Derived flag declared by " + this 
                    + " clashes with former annotation!");
            }
        } catch (UnsupportedOperationException unsex) {
            setDerived(newDerived);
        }
    }

    /**
     * The constructor passes an AnnotatedFieldResolver to the superclass, and this cast relies on
     * getting that same handler back.
     */
    public AnnotatedFieldResolver getOwnerClassHandler() {
        return (AnnotatedFieldResolver) super.getClassHandler();
    }
    
    // ================================================== Access methods
    
    /**
     * Checks whether this field has at least one declared access method.
     * <p>
     * If no declared access method exists, the access methods are reset and a
     * {@link NoSuchFieldException} is thrown.
     *
     * @throws NoSuchFieldException This field has no access method.
     */
    protected void checkHasAccessMethod() throws NoSuchFieldException {
        // Without debugging, the shared AbstractClassHandler instance is thrown, so its message does not
        // name this field.
        if (countDeclaredAccessMethods() == 0) {
            resetAccessMethods();
            if (getOwnerClassHandler().getFeatureAccessModule().isDebuggingEnabled()) {
                throw new NoSuchFieldException(toString() + ": no declared access method found!");
            } else {
                throw AbstractClassHandler.noSuchFieldException;
            }
        }
    }
    
    /**
     * Accepts a method only when its accessed field is unset or is this field. Returns false for
     * null, for a method bound to another field, and for a duplicate. Annotations are applied
     * immediately only after the first metadata read.
     */
    protected boolean addAccessMethod(MethodHandler method) {
        if (method != null
            && (method.getAccessedField() == null || method.getAccessedField() == this)
            && (method.getAccessedField() == null || method.getAccessedField() == this)) {
            applyAnnotations(method);
            return addDeclaredAccessMethod(method);
        }
        return false;
    }

    /**
     * Looks up a field of the same name in every superclass. The returned handlers are discarded,
     * and superclasses without such a field are skipped silently.
     */
    private void inheritSuperFields() {
        Iterator<ClassHandler> scIter = getOwnerClassHandler().iteratorOfSuperClasses();
        while (scIter.hasNext()) {
            ClassHandler sc = scIter.next();
            try {
                sc.getField(getName());
            } catch (NoSuchFieldException noser) {
                // nothing to be done
            }
        }
    }

    /**
     * Scans the owner's methods in iteration order and returns the first one that matches the
     * name, parameter count and accessibility, and accepts every argument. Otherwise it returns
     * null. A ClassHandler argument must be assignable to the parameter type. A parameter typed as
     * Map.Entry or a subtype accepts only a Map.Entry argument. A Class argument must fit a
     * reflective parameter's class, except Object.class, which fits any. Example: arguments {null}
     * against iteratorOfFoo(Object) pass every check, so that method is returned.
     */
    protected MethodHandler findAccessMethod(String methodName, Object[] parameters) {
        MethodHandler result = null;
        // A null array is treated as zero arguments, so only parameterless methods can match.
        int nrOfParams = parameters != null ? parameters.length : 0;
        Iterator<MethodHandler> methodIter = getOwnerClassHandler().iteratorOfMethods();
        nextMethodHandler:
        while (methodIter.hasNext()) {
            MethodHandler mh = methodIter.next();
            if (mh.getName().equals(methodName)
                    && mh.sizeOfParameterTypes() == nrOfParams
                    && getOwnerClassHandler().isAccessibleFrom(mh)) {
                Iterator<ClassHandler> paramIter = mh.iteratorOfParameterTypes();
                // The parameter iterator is advanced in step with the arguments; the size check
                // above guarantees the two have the same length.
                for (int j = 0; parameters != null && j < parameters.length; j++) {
                    ClassHandler paramType = paramIter.next();
                    try {
                        if (parameters[j] instanceof ClassHandler) {
                            // the 'value' is a class node itself
                            if (!paramType.isAssignableFrom((ClassHandler) parameters[j])) {
                                continue nextMethodHandler;
                            }
                        } else {
                            if (getEntryClassHandler().isAssignableFrom(paramType) 
                                    && !(parameters[j] instanceof Map.Entry)) {
                                continue nextMethodHandler;
                            } else {
                                if (parameters[j] instanceof Class && paramType instanceof ReflectiveClassHandler) {
                                    final Class valueClass = (Class) parameters[j];
                                    ReflectiveClassHandler cHandler;
                                    if (!valueClass.equals(Object.class) 
                                            && !(cHandler = (ReflectiveClassHandler) paramType).getOwnerClass().isAssignableFrom(valueClass)) {
                                        // the 'value' is a class parameter in any other case
                                        continue nextMethodHandler;
                                    }
                                }
                            }
                        }
                    } catch (UnsupportedOperationException unsosex) {
                        continue nextMethodHandler;
                    }
                }
                result = mh;
                break;
            }
        }
        return result;
    }
    
    /**
     * Resolves the Map.Entry handler once, through the feature access module, and caches it. A
     * ClassNotFoundException is turned into the unchecked FeatureException.
     */
    private ClassHandler getEntryClassHandler() {
        if (entryClassHandler == null) {
            try {
                entryClassHandler = getOwnerClassHandler().getFeatureAccessModule().getClassHandlerForType(Map.Entry.class);
            } catch (ClassNotFoundException ex) {
                throw new FeatureException("Map.Entry not found!");
            }
        }
        return entryClassHandler;
    }
    /**
     * Cache for getEntryClassHandler; null until the first parameter check needs it.
     */
    ClassHandler entryClassHandler;
    

    /**
     * Adds an access method to the set of <em>declared</em> access methods.
     * <p>
     * Duplicates are not allowed. Thus, if the given method is already recognized as an access
     * method of this field, this method call has no effect.
     * <p>
     * If the method is a {@link SpecConfigurable}, its owner will be set to this field.
     * 
     * @param accessMethod The method node to be added
     * @return <code>true</code> if the given method node could be added to the set of declared access
     *   methods, <code>false</code> if the method has not been added.
     */
    boolean addDeclaredAccessMethod(MethodHandler accessMethod) {
        boolean result = false;
        if (accessMethod != null) {
            // Created on first insertion, so a field without access methods keeps null here; every
            // reader treats null as empty. The LinkedHashSet keeps insertion order and rejects
            // duplicates.
            if (declaredAccessMethods == null) {
                declaredAccessMethods = new LinkedHashSet<MethodHandler>();
            }
            if (result = declaredAccessMethods.add(accessMethod)) {
                if (accessMethod instanceof SpecConfigurable) {
                    ((SpecConfigurable) accessMethod).setOwner(this);
                }
            }
        }
        return result;
    }
    
    /**
     * @return An iterator of the declared access methods of this field.
     * @see #iteratorOfAllAccessMethods()
     */
    public Iterator<MethodHandler> iteratorOfDeclaredAccessMethods() {
        // Returns an empty iterator when no declared method was ever added.
        if (declaredAccessMethods == null) {
            return Collections.emptyIterator();
        }
        return declaredAccessMethods.iterator();
    }
    
    /**
     * All access methods of this field, declared ones and inherited ones
     */
    public Iterator<MethodHandler> iteratorOfAllAccessMethods() {
        // Built on the first call and reused afterwards; methods added or removed later do not
        // change this list. Declared methods come first. Then, for each overridden field that is
        // an AbstractReferenceField, its complete list is added recursively, keeping only the
        // methods that this class does not override.
        if (allAccessMethods == null) {
            allAccessMethods = new LinkedList<MethodHandler>();
            if (declaredAccessMethods != null) {
                allAccessMethods.addAll(declaredAccessMethods);
            }
            ClassHandler owner = getOwnerClassHandler();
            Iterator<FieldHandler> fIter = iteratorOfOverriddenFeatures();
            while (fIter.hasNext()) {
                // take those parent access methods that have the same signature also here
                FieldHandler superField = fIter.next();
                if (superField instanceof AbstractReferenceField) {
                    Iterator<MethodHandler> parentMethodIter = ((AbstractReferenceField) superField).iteratorOfAllAccessMethods();
                    while (parentMethodIter.hasNext()) {
                        MethodHandler parentMH = parentMethodIter.next();
                        try {
                            // Looking the parent method up by name and parameter types on the
                            // owner gives the implementation that applies here. Only when that
                            // equals the parent's handler is the method inherited unchanged. The
                            // lookup is not expected to fail: the assert fires if assertions are
                            // enabled, and otherwise the method is skipped.
                            MethodHandler mh = owner.getMethod(parentMH.getName(), parentMH.getParameterTypes());
                            if (mh.equals(parentMH)) {
                                allAccessMethods.add(mh);
                            }
                        } catch (NoSuchMethodException ex) {
                            assert false;
                        }
                    }
                }
            }
        }
        return allAccessMethods.iterator();
    }

    /**
     * <code>null</code> by default, which indicates, that the transient state of the associated Java field should be used.
     */
    @Override
    public Boolean isTransient() {
        if (transientOverride == null) {
            // Without an override, the delegate decides; with no delegate either, the state is
            // unknown and null is returned.
            return delegate != null ? delegate.isTransient() : null;
        }
        return transientOverride;
    }

    /**
     * Overrides attribute {@link #isTransient() transient} of the delegate Java field.
     */
    @Override
    public void setTransient(boolean isTransient) {
        // Once an override has been set, this setter cannot restore the delegate-driven null
        // state.
        transientOverride = isTransient;
    }
    
    /**
     * Removes an access method from the set of declared access methods, if present.
     * 
     * @param accessMethod The method node to be removed
     * @return The result of {@link Set#remove(Object)} on the set of access methods.
     */
    boolean removeDeclaredAccessMethod(MethodHandler accessMethod) {
        // The SpecConfigurable owner is cleared only when the method was actually in the set, so
        // removing a foreign method leaves its owner untouched.
        boolean result = false;
        if (declaredAccessMethods != null && accessMethod != null) {
            if (result = declaredAccessMethods.remove(accessMethod)) {
                if (accessMethod instanceof SpecConfigurable) {
                    ((SpecConfigurable) accessMethod).setOwner((AbstractReferenceField) null);
                }
            }
        }
        return result;
    }
    
    /**
     * Removes all declared access methods
     */
    void clearDeclaredAccessMethods() {
        // Iterates over a copy because removeDeclaredAccessMethod changes the set; iterating the
        // set itself while removing from it would fail with a ConcurrentModificationException.
        Iterator<MethodHandler> iter = declaredAccessMethods == null ? Collections.<MethodHandler>emptyIterator() : new LinkedList<MethodHandler>(declaredAccessMethods).iterator();
        while (iter.hasNext()) {
            removeDeclaredAccessMethod(iter.next());
        }
    }
    
    /**
     * @return The number of declared access methods.
     */
    public int countDeclaredAccessMethods() {
        return declaredAccessMethods == null ? 0 : declaredAccessMethods.size();
    }
    
    /**
     * Removes all declared access methods.
     */
    void resetAccessMethods() {
        clearDeclaredAccessMethods();
    }

    @Override
    public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
        // Annotations come only from the delegate; without one, the field reports none.
        if (delegate != null) {
            return delegate.iteratorOfDeclaredAnnotations();
        } 
        return Collections.emptyIterator();
    }

    @Override
    public Adornment getAdornment() {
        // Like every metadata getter, it triggers the one-time read first. The setters skip it, so
        // a value set before the first read is kept over a conflicting annotated value.
        ensureAnnotationsRead();
        return adornment;
    }
    
    public void setAdornment(Adornment adornment) {
        this.adornment = adornment;
    }
    
    @Override
    public boolean isDerived() {
        ensureAnnotationsRead();
        // Callers must expect UnsupportedOperationException while no source has declared the flag;
        // applyAnnotation depends on that behaviour.
        if (derived == null) {
            throw new UnsupportedOperationException("It is not known whether " + this + " is derived or not");
        }
        return derived;
    }
    
    public void setDerived(Boolean derived) {
        this.derived = derived;
    }
    
    @Override
    public ReferenceHandler getAssociatedReference() {
        ensureAnnotationsRead();
        // With no partner known yet, a reflective owner is prepared, and the field is then read
        // again. The result can still be null.
        if (associatedReference == null) {
           if(getOwnerClassHandler() instanceof ReflectiveClassHandler) {
        	   ((ReflectiveClassHandler)getOwnerClassHandler()).prepare();
           }
        }
        return associatedReference;
    }
    
    public void setAssociatedReference(ReferenceHandler associatedPartner) {
        this.associatedReference = associatedPartner;
    }
    
    @Override
    public ReferenceKind getReferenceKind() {
        ensureAnnotationsRead();
        return referenceKind;
    }
    
    public void setReferenceKind(ReferenceKind kind) {
        this.referenceKind = kind;
    }
    
    /**
     * Retrieves the annotated access method of the specified kind and checks its parameter count.
     * If <code>parameters</code> is <code>null</code>, parameter count 0 is assumed.
     */
    protected MethodHandler findAccessMethodByKind(AccessorKind kind, Object[] parameters) throws NoSuchFieldException {
        // Consults only the annotated property spec. It returns null when there is no spec or the
        // fragment for this kind is not a method, so callers can fall back to a name search. A
        // wrong parameter count throws instead: for example, asking for CONTAINS_ENTRY with two
        // arguments when the annotated method takes one.
        MethodHandler result = null;
        final PropertySpec propertySpec = getOwnerClassHandler().getAnnotatedProperties().get(getName());
        if (propertySpec != null) {
            FeatureHandler handler = propertySpec.getFragmentHandler(kind);
            if (handler instanceof MethodHandler) {
                final MethodHandler method = (MethodHandler) handler;
                if (method.sizeOfParameterTypes() == (parameters != null ? parameters.length : 0)) {
                    result = method;
                } else {
                    throw new NoSuchFieldException("Accessor " + kind + " for " + this 
                        + " does not have the expected parameter count of " 
                        + (parameters != null ? parameters.length : 0));
                }
            }
        }
        return result;
    }
    
    // =========================================== Access members
    
    @Override
    public AccessibleObject getAccessibleObject() {
        // Throws UnsupportedOperationException, via getField2, when the delegate cannot supply a
        // reflective Field.
        return getField2();
    }

    @Override
    public ClassHandler getClassHandler() {
        // Returns the owner with its AnnotatedFieldResolver type.
        return getOwnerClassHandler();
    }
    
}
