/*
 * Exposes the bindings attached to a license object as a list.
 */
package com.velmetia.obf.license;

import java.util.List;

import com.velmetia.obf.binding.Binding;

public interface Bindable {
    
    public List<Binding> getBindings();

}
