package com.velmetia.diagrams;


/**
 * The model object <b>UMLDiagramEdge</b> (EClass "UMLDiagramEdge").
 */
public interface Cell extends EdgeElement, DiagramElement {
}
