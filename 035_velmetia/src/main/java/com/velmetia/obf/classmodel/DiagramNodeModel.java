package com.velmetia.obf.classmodel;

import com.velmetia.diagrams.DiagramObject;

/**
 * A plain node of the class diagram, shown by the diagram node edit part.
 */
public interface DiagramNodeModel extends DiagramObject {
}
