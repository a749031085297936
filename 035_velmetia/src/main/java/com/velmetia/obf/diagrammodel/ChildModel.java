package com.velmetia.obf.diagrammodel;

import com.velmetia.diagrams.DiagramObject;

/**
 * A child element listed in a classifier's compartment, shown by the child edit part.
 */
public interface ChildModel extends DiagramObject {
}
