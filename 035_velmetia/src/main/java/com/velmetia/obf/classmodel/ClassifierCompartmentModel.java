package com.velmetia.obf.classmodel;

import com.velmetia.diagrams.DiagramObject;

/**
 * A compartment of a classifier node, shown by the classifier compartment edit part.
 */
public interface ClassifierCompartmentModel extends DiagramObject {
}
