package com.velmetia.obf.labels;

import java.util.Collection;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Gives the labels of a diagram element (such as a connection's end and middle labels) with their
 * bounds, for placing them.
 */
public interface LabelProvider2 {

	Collection<LabelEntry<GraphicalEditPart>> getLabels();
}
