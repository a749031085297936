package com.velmetia.diagrams;


/**
 * The model object <b>KeywordVisual</b> (EClass "KeywordVisual").
 */
public interface Keyword extends DiagramElement {
	String getKeyword();
	void setKeyword(String value);
	KeywordContainer getDiagramItem();
	void setDiagramItem(KeywordContainer value);
}
