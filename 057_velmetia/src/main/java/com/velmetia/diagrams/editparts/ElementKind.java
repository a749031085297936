/*
 * Wraps a display string from EditorMessages as a typed constant. The four shared instances are
 * built once when the class loads, and toString returns the wrapped string unchanged.
 */
package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.editor.EditorMessages;

public class ElementKind {
	
	/**
	 * Each call makes a new instance, so two kinds with equal text are still different objects
	 * under ==.
	 */
	public static ElementKind of(String element) {
		return new ElementKind(element);
	}
	
	public static final ElementKind elementKind9= of(EditorMessages.ElementType_9);

	public static final ElementKind elementKind0= of(EditorMessages.ElementType_0);

	public static final ElementKind elementKind1= of(EditorMessages.ElementType_1);

	public static final ElementKind elementKind2= of(EditorMessages.ElementType_2);

	private final String value;

	private ElementKind(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
