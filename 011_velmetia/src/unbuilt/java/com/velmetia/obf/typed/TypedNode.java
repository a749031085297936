/*
 * Extends TemplateBase with an element type given at construction. The field is transient, so
 * default Java serialization leaves it null on a deserialized node.
 */
package com.velmetia.obf.typed;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.statements.Expression2;

import org.eclipse.xtend.typesystem.Type;

public class TypedNode extends TemplateBase {
	private static final long serialVersionUID = 1L;
	private transient Type elementType;

	public TypedNode(Expression2 expression, ClassHandler handler,
			Type elementType) {
		super(expression, handler);
		this.elementType = elementType;
	}

	public TypedNode(Expression2 expression, FeatureHandler handler,
			ClassHandler handler1, Type elementType) {
		super(expression, handler, handler1);
		this.elementType = elementType;
	}

	/**
	 * Rebuilds the node through the class-handler constructor from the first expression, the class
	 * handler and the element type. It then copies metadata and location onto the new node.
	 */
	public TemplateBase copy() {
		TemplateBase result = new TypedNode(
				(Expression2) this.getExpressions().get(0), this.getClassHandler(),
				this.getElementType());
		result.setMetadata(this.getMetadata());
		result.setLocation(this.getLocation());
		return result;
	}

	public Type getElementType() {
		return elementType;
	}
}
