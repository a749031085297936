/*
 * Reads and writes one EMF structural feature of EObjects through the reflective API, with a
 * fallback for derived features that cannot be changed. initialize searches the containing class's
 * operations for a one-parameter setter named after the feature. set uses eSet for changeable
 * features, otherwise invokes that operation through eInvoke, and otherwise throws. isReadOnly and
 * loadResource both depend on whether that operation is currently held.
 */
package com.velmetia.obf.ecore;

import com.velmetia.features.PlainFieldHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.error.InvocationException;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EParameter;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;

public class DerivedFieldHandler extends EcoreFieldHandler implements PlainFieldHandler {
    private EOperation setterOperation;

    /**
     * Constructor of DerivedFieldHandler.
     * 
     * @param ownerClass
     * @param EFeature
     */
    public DerivedFieldHandler(final EClassHandler ownerClass, final EStructuralFeature EFeature) {
        super(ownerClass, EFeature);
    }

    @Override
    void initialize() {
        super.initialize();
        // Reset first, so a repeated initialize never keeps an operation found by an earlier run.
        this.setterOperation = null;
        if (this.eFeature.isDerived() && !this.eFeature.isChangeable()) {
            final EList eAllOperations = this.eFeature.getEContainingClass().getEAllOperations();
            final String singular = "set" + DefaultFeatureAccessModule.capitalizeFirstChar(this.eFeature.getName());
            final String plural = "set" + DefaultFeatureAccessModule.capitalizeFirstChar(pluralize(this.eFeature.getName()));
            final Iterator iterator = eAllOperations.iterator();
            // A singular setter wins; a plural one is only kept as fallback
            while (iterator.hasNext()) {
                final EOperation operation = (EOperation) iterator.next();
                if (singular.equals(operation.getName())) {
                    // The parameter type is compared by identity, so an operation taking a
                    // supertype or subtype of the feature's type is not accepted.
                    if ((operation.getEParameters().size() == 1)
                            && (operation.getEParameters().get(0).getEType() == this.eFeature.getEType())) {
                        this.setterOperation = operation;
                        break;
                    }
                } else if (plural.equals(operation.getName())) {
                    if ((operation.getEParameters().size() == 1)
                            && (operation.getEParameters().get(0).getEType() == this.eFeature.getEType())) {
                        // There is no break here, so a later singular match still replaces this
                        // one and a later plural match overwrites an earlier one.
                        this.setterOperation = operation;
                    }
                }
            }
        }
    }

    @Override
    public Object get(final Object object) {
        return ((EObject) object).eGet(this.eFeature);
    }

    @Override
    public void set(final Object object, final Object value) throws UnsupportedOperationException, InvocationException {
        final EObject eObject = (EObject) object;
        // A non-EObject argument already fails with ClassCastException on the cast above; an
        // EObject outside the owner class is rejected before any write.
        if (!getOwnerClass().isInstance(eObject)) {
            throw new IllegalArgumentException();
        }
        if (this.eFeature.isChangeable()) {
            eObject.eSet(this.eFeature, value);
        } else if (this.setterOperation != null) {
            // Holds one argument, matching the single parameter that initialize required of the
            // operation.
            final EList args = new BasicEList<>(1);
            args.add(value);
            try {
                eObject.eInvoke(this.setterOperation, args);
            } catch (final InvocationTargetException e) {
                throw new InvocationException(e);
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * index and addFlag are ignored; the whole value is replaced through set, with the same checks
     * and exceptions.
     */
    @Override
    public void alter(final Object object, final Object index, final Object addFlag, final Object value) throws UnsupportedOperationException, InvocationException {
        set(object, value);
    }

    @Override
    public boolean isReadOnly() {
        // A found setter makes the handler writable even when the superclass reports it read-only.
        if ((this.setterOperation == null) && super.isReadOnly()) {
            return true;
        }
        return false;
    }

    @Override
    public void loadResource(final Resource resource) {
        // A setter that has become a proxy is dropped before the superclass loads the resource, so
        // set then throws UnsupportedOperationException and isReadOnly follows the superclass.
        if ((this.setterOperation != null) && this.setterOperation.eIsProxy()) {
            this.setterOperation = null;
        }
        super.loadResource(resource);
    }
}
