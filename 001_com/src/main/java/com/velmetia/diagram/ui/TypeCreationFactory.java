/*
 * Creation factory that reports the object type passed to its constructor.
 */
package com.velmetia.diagram.ui;

import org.eclipse.gef.requests.CreationFactory;

public class TypeCreationFactory implements CreationFactory {
    private Object type;

    public TypeCreationFactory(Object type) {
        this.type = type;
    }

    public Object getNewObject() {
        return null;
    }

    public Object getObjectType() {
        return this.type;
    }
}
