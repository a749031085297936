/*
 * Picks the property source for the sheet in OverridesPropertySection. An Overrides object, or a
 * collection whose first element is one, gets an OverridesPropertySource. Anything else goes to a
 * transactional default provider built from the editing domain and the section's adapter factory
 * and undo context.
 */
package com.velmetia.persistency.propertysheet;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.labelprovider.TransactionalPropertySourceProvider;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.ocl.util.CollectionUtil;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySourceProvider;

class OverridesPropertySourceProvider implements IPropertySourceProvider {

    private final OverridesPropertySection page;

    private TransactionalPropertySourceProvider defaultProvider;

    public OverridesPropertySourceProvider(OverridesPropertySection page) {
        this.page = page;
        // Built once in the constructor, so it keeps the adapter factory and undo context the
        // section had at that moment.
        defaultProvider =
            new TransactionalPropertySourceProvider(
                TransactionUtils.getEditingDomain(),
                this.page.getAdapterFactory(),
                this.page.getUndoContext());
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public IPropertySource getPropertySource(Object object) {

        Object target = object;

        // A collection is reduced to its first element, and the rest are ignored.
        if (object instanceof Collection) {
            target = CollectionUtil.first((Collection<?>) object);
        }

        // Matches on the EClass name alone, the same test the section's setInput uses.
        if ( (target instanceof EObject)
          && "Overrides".equals(((EObject) target).eClass().getName())) {

            return new OverridesPropertySource((EObject) target, page.getAdapterFactory());

        } else {

            return defaultProvider.getPropertySource(target);
        }
    }
}
