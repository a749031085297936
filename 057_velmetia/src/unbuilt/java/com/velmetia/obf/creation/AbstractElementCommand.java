/*
 * Fixes the context type to ElementKind and offers three constructors. The first passes a null
 * context, the second takes a kind and uses the editor's resolved diagram as element, and the
 * third takes a kind together with an explicit element.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.ElementKind;

import org.eclipse.emf.ecore.EObject;

public abstract class AbstractElementCommand<T> extends AbstractDiagramCommand<T, ElementKind> {
    
    public AbstractElementCommand(String label, DiagramEditor editor) {
        
        super(label, editor);
    }
    
    public AbstractElementCommand(String label, DiagramEditor editor, ElementKind kind, EObject element) {
        
        super(label, editor, kind, element);
    }
    
    public AbstractElementCommand(String label, DiagramEditor editor, ElementKind kind) {
        
        super(label, editor, kind);
    }
}
