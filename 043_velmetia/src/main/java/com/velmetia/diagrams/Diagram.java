package com.velmetia.diagrams;


/**
 * The model object <b>VisualAttributeProperties</b> (EClass "VisualAttributeProperties").
 */
public interface Diagram extends VisualStyle {
}
