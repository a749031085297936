/*
 * Fixes the context type of a connection command to ElementKind, which subclasses pass as the kind
 * of connector they create.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.ElementKind;

public abstract class AbstractConnectorCommand<T> extends AbstractConnectionCommand<T, ElementKind> {
    
    public AbstractConnectorCommand(String label, DiagramEditor editor, ElementKind kind) {
        
        super(label, editor, kind);
    }
}
