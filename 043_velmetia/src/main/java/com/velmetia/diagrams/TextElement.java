package com.velmetia.diagrams;


/**
 * The model object <b>CommentVisual</b> (EClass "CommentVisual").
 */
public interface TextElement extends DiagramNode {
	AttributeOwner getSourceConnectionVisual();
	void setSourceConnectionVisual(AttributeOwner value);
	String getText();
	void setText(String value);
	TextContainer getItem();
	void setItem(TextContainer value);
}
