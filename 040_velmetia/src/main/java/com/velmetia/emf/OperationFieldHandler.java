package com.velmetia.emf;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.PlainFieldHandler;
import com.velmetia.features.error.InvocationException;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * A field handler for EMF structural features that falls back to a setter operation for derived, unchangeable
 * features.
 * 
 */
public class OperationFieldHandler extends EmfField implements PlainFieldHandler {
    /**
     * Null unless the feature is derived and unchangeable and a matching operation exists; a
     * non-null value makes the field writable.
     */
    private EOperation setterOperation;

    /**
     * Creates a new {@code OperationFieldHandler} class based on the component handler and {@code EStructuralFeature}
     * class instance.
     * 
     * @param type
     *            the component handler for the class to which the configured class belongs
     * @param feature
     *            the EMF structural feature representing this class
     */
    public OperationFieldHandler(ClassHandlerImpl type, EStructuralFeature feature) {
        super(type, feature);
    }

    /** {@inheritDoc} */
    @Override
    void initialize() {
        super.initialize();
        // Cleared first so a repeated initialize does not keep an operation from an earlier run.
        setterOperation = null;
        if (feature.isDerived() && !feature.isChangeable()) {
            // look for a single-argument "set<Name>" operation, or else a "set<Names>" one, taking the feature's type
            final EList<EOperation> ops = feature.getEContainingClass().getEAllOperations();
            // For a feature "item" this is "setItem"; the second name is "set" plus the
            // capitalized pluralize result.
            final String setterName = new StringBuilder("set").append(DefaultFeatureAccessModule.capitalizeFirstChar(feature.getName())).toString();
            final String setAllName = new StringBuilder("set").append(DefaultFeatureAccessModule.capitalizeFirstChar(pluralize(feature.getName())))
                    .toString();
            // An exact "set<Name>" match ends the loop. A set-all match is kept but a later exact
            // match can still replace it, and among several set-all matches the last wins. The
            // parameter type must be the identical classifier, so a supertype parameter does not
            // match.
            for (EOperation op : ops) {
                if (setterName.equals(op.getName())) {
                    if (op.getEParameters().size() == 1) {
                        if (op.getEParameters().get(0).getEType() == feature.getEType()) {
                            setterOperation = op;
                            break;
                        }
                    }
                } else if (setAllName.equals(op.getName())) {
                    if (op.getEParameters().size() == 1) {
                        if (op.getEParameters().get(0).getEType() == feature.getEType()) {
                            setterOperation = op;
                        }
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    public Object get(Object instance) {
        return ((EObject) instance).eGet(feature);
    }

    /**
     * Sets the field value on the specified instance.
     * 
     * @param instance
     *            the instance to set
     * @param field
     *            not used
     * @param second
     *            not used
     * @param value
     *            the value to set
     * @throws UnsupportedOperationException
     *             if the field is read-only
     * @throws InvocationException
     *             if the field's setter method invocation throws an exception
     * @throws IllegalArgumentException
     *             if {@code instance} is not valid for the component type
     */
    @Override
    public void alter(Object instance, Object field, Object second, Object value) throws UnsupportedOperationException,
            InvocationException {
        set(instance, value);
    }

    /**
     * Sets the field value on the specified instance.
     * 
     * @param instance
     *            the instance to set
     * @param value
     *            the value to set
     * @throws UnsupportedOperationException
     *             if the field is read-only
     * @throws InvocationException
     *             if the field's setter method invocation throws an exception
     * @throws IllegalArgumentException
     *             if {@code instance} is not valid for the component type
     */
    public void set(Object instance, Object value) throws UnsupportedOperationException, InvocationException {
        EObject object = (EObject) instance;
        // The type check runs before any write, so a foreign object fails with
        // IllegalArgumentException even on a read-only field.
        if (!getAccessContext().isInstance(object)) {
            throw new IllegalArgumentException();
        }
        // Changeable features always go through eSet; the operation is used only otherwise.
        if (feature.isChangeable()) {
            object.eSet(feature, value);
        } else if (setterOperation != null) {
            @SuppressWarnings("unchecked")
            EList<?> arguments = (EList<?>) new BasicEList<Object>(1);
            ((EList<Object>) arguments).add(value);
            try {
                object.eInvoke(setterOperation, arguments);
            } catch (InvocationTargetException e) {
                throw new InvocationException(e);
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isReadOnly() {
        // A setter operation makes the field writable whatever the base class reports.
        if (setterOperation == null) {
            if (super.isReadOnly()) {
                return true;
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void attachResource(Resource resource) {
        // An operation that has become a proxy is dropped before the base class handles the
        // resource, so the field becomes read-only unless the base class says otherwise.
        if (setterOperation != null) {
            if (setterOperation.eIsProxy()) {
                setterOperation = null;
            }
        }
        super.attachResource(resource);
    }
}
