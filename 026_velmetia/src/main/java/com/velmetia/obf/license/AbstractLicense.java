/*
 * Base for licenses that carry a fixed, read-only list of bindings, which getBindings returns.
 */
package com.velmetia.obf.license;

import java.util.Collections;
import java.util.List;

import com.velmetia.obf.binding.Binding;

abstract class AbstractLicense implements Bindable {
    
    private final List<Binding> bindings;
    
    /**
     * The raw Collections.EMPTY_LIST cannot be typed as List<Binding> without an unchecked
     * assignment.
     */
    @SuppressWarnings("unchecked")
    protected AbstractLicense(final List<Binding> bindings) {
        // A null argument becomes the empty list, so getBindings never returns null.
        if (bindings == null) {
            this.bindings = Collections.EMPTY_LIST;
        } else {
            // This is a read-only view, not a copy: later changes to the caller's list show
            // through, and changes made through getBindings throw UnsupportedOperationException.
            this.bindings = Collections.unmodifiableList(bindings);
        }
    }

    @Override
    public List<Binding> getBindings() {
        return this.bindings;
    }
    
}
