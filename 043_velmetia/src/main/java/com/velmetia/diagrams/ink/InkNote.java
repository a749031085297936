package com.velmetia.diagrams.ink;


/**
 * The model object <b>Handwriting</b> (EClass "Handwriting").
 */
public interface InkNote extends InkGroup {
	String getText();
	void setText(String value);
}
