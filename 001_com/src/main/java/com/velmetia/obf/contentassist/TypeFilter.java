package com.velmetia.obf.contentassist;

import com.velmetia.obf.filters.ElementFilter;

import org.eclipse.uml2.uml.Element;

/**
 * Basic filter for UML2 elements, strips our elements not inheriting from one of supplied types.
 */
public class TypeFilter extends ElementFilter {

    public TypeFilter(Class<?>... types) {
        // ANY mode lets an element pass when it is an instance of at least one given type; null is
        // never an instance.
        setMode(FilterMode.ANY);
        for(final Class<?> type : types) {
            addPredicate(new ElementPredicate() {
                
                @Override
                public boolean matches(Element element) {
                    return type.isInstance(element);
                }
            });
        }
    }
}
