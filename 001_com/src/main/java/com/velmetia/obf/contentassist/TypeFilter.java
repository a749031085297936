package com.velmetia.obf.contentassist;

import com.velmetia.obf.scope.CompositeElementFilter;

import org.eclipse.uml2.uml.Element;

/**
 * Basic filter for UML2 elements, strips our elements not inheriting from one of supplied types.
 */
public class TypeFilter extends CompositeElementFilter {

    public TypeFilter(Class<?>... types) {
        // OR lets an element pass when it is an instance of at least one given type; null is
        // never an instance.
        setOperator(LogicalOperator.OR);
        for(final Class<?> type : types) {
            addFilter(new ElementFilter() {
                
                @Override
                public boolean matches(Element element) {
                    return type.isInstance(element);
                }
            });
        }
    }
}
