package com.velmetia.persistency.propertysheet;

import com.velmetia.obf.sections.AbstractPropertySection;
import com.velmetia.obf.sections.PropertySectionFactory;

/**
 * Every call returns a new section, because each section holds its own controls and input.
 */
public class OverridesPropertySectionFactory implements
        PropertySectionFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractPropertySection createSection() {
        return new OverridesPropertySection();
    }

}
