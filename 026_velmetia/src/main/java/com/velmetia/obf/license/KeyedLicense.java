/*
 * Pairs a Key with a read-only list of bindings that it takes from its base class.
 */
package com.velmetia.obf.license;

import java.util.List;

import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.key.Key;

public class KeyedLicense extends AbstractLicense implements Bindable {
    
    private final Key key;
    
    public KeyedLicense(final Key key) {
        // Passing null makes the base class supply an empty bindings list.
        this(key, null);
    }
    
    public KeyedLicense(final Key key, final List<Binding> bindings) {
        super(bindings);
        this.key = key;
    }

    public Key getKey() {
        return this.key;
    }

}
