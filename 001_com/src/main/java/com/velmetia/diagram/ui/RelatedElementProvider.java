/*
 * Callback that supplies the diagram elements related to a given element.
 */
package com.velmetia.diagram.ui;

import java.util.List;

import com.velmetia.diagrams.DiagramObject;

public interface RelatedElementProvider {
    List<DiagramObject> getRelatedElements(DiagramObject diagramElement);
}
