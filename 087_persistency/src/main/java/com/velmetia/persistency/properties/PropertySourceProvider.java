/*
 * Chooses the property source for each object shown by OverridesPropertySheet: Overrides
 * stereotype applications get an OverridesPropertySource, anything else the transactional default.
 * A collection is reduced to its first element before the choice.
 */
package com.velmetia.persistency.properties;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.labelprovider.TransactionalPropertySourceProvider;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.ocl.util.CollectionUtil;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySourceProvider;

class PropertySourceProvider implements IPropertySourceProvider {
    
    private final OverridesPropertySheet page;
    private TransactionalPropertySourceProvider defaultSource;
    public PropertySourceProvider(final OverridesPropertySheet page) {
        this.page = page;
        // Built once per provider from the editing domain of TransactionUtils and the page's
        // adapter factory and undo context as they are at construction.
        defaultSource = 
            new TransactionalPropertySourceProvider(TransactionUtils.getEditingDomain(), 
                    this.page.getAdapterFactory(), 
                    this.page.getUndoContext());
    }
    
    public IPropertySource getPropertySource(final Object object) {
        Object source = object;
        if (source instanceof Collection<?>) { 
            source = CollectionUtil.first((Collection<?>) object);
        }
        // Matching is by EClass name only, the same test OverridesPropertySheet.setInput uses
        // before adapting.
        if (source instanceof EObject && 
                "Overrides".equals(((EObject) source).eClass().getName())) {
            return new OverridesPropertySource((EObject) source, page.getAdapterFactory());
        } else {
            return defaultSource.getPropertySource(source);
        }
            
            
    }
    
}
