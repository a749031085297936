package com.velmetia.obf.classmodel;

import com.velmetia.diagrams.DiagramObject;

/**
 * A data type or primitive type node of the class diagram, shown by the data type edit part.
 */
public interface DataTypeModel extends DiagramObject {
}
