/*
 * Returns a new OverridesPropertySection on each request, so every caller gets its own section and
 * widgets.
 */
package com.velmetia.persistency.propertysheet;

import com.velmetia.properties.ProfileSectionProvider;
import com.velmetia.properties.TabbedContentViewer;

public class OverridesPropertySectionFactory implements
        ProfileSectionProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public TabbedContentViewer getSectionDescriptor() {
        return new OverridesPropertySection();
    }

}
