package com.velmetia.diagrams;


/**
 * The model object <b>ConnectionVisual</b> (EClass "ConnectionVisual").
 */
public interface AttributeOwner extends EdgeElement {
	TextContainer getTargetItem();
	void setTargetItem(TextContainer value);
	TextElement getSourceItem();
	void setSourceItem(TextElement value);
}
