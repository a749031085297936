/*
 * Wraps a display label in a small object whose toString returns it. The shared instances are
 * static constants, some labelled from EditorMessages and some with fixed English words.
 */
package com.velmetia.diagram.ui;

import com.velmetia.diagrams.editor.EditorMessages;

public class ElementKind {
    
    /**
     * Creates a new instance on every call, and ElementKind does not override equals. So two kinds
     * with the same label are different objects; compare against the constants, not against
     * fromLabel results.
     */
    public static ElementKind fromLabel(String label) {
        return new ElementKind(label);
    }

    public static final ElementKind KIND_9 = fromLabel(EditorMessages.ElementType_9);
    public static final ElementKind KIND_0 = fromLabel(EditorMessages.ElementType_0);
    public static final ElementKind KIND_1 = fromLabel(EditorMessages.ElementType_1);
    public static final ElementKind KIND_2 = fromLabel(EditorMessages.ElementType_2);

    public static final ElementKind RECTANGLE = fromLabel("Rectangle"); //$NON-NLS-1$
    public static final ElementKind COMMENT = fromLabel("Comment"); //$NON-NLS-1$
    public static final ElementKind DEPENDENCY = fromLabel("Dependency"); //$NON-NLS-1$
    public static final ElementKind USAGE = fromLabel("Usage"); //$NON-NLS-1$
    public static final ElementKind CONNECTION = fromLabel("Connection"); //$NON-NLS-1$
    public static final ElementKind COMMENT_CONNECTION = fromLabel("CommentConnection"); //$NON-NLS-1$
	
	private final String label;
	
	private ElementKind(String label) {
		this.label = label;
	}
	
    @Override
    public String toString() {
    	return label;
    }
}
