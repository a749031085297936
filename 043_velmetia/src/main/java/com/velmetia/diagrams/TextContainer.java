package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

/**
 * The model object <b>CommentableItem</b> (EClass "CommentableItem").
 */
public interface TextContainer extends DiagramObject {
	EList<TextElement> getAttributes();
	EList<AttributeOwner> getOperations();
}
