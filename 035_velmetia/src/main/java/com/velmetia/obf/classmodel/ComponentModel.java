package com.velmetia.obf.classmodel;

import com.velmetia.diagrams.DiagramObject;

/**
 * A component node of the class diagram, shown by the component edit part.
 */
public interface ComponentModel extends DiagramObject {
}
