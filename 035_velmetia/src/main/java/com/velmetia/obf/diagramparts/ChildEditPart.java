package com.velmetia.obf.diagramparts;

import com.velmetia.obf.editparts.PlaceholderEditPart;

/**
 * Edit part of a child element in a classifier's compartment: its name on a named label, edited
 * in place.
 */
@SuppressWarnings("deprecation")
public class ChildEditPart extends PlaceholderEditPart {
}
