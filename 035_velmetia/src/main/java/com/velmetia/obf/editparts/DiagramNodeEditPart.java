package com.velmetia.obf.editparts;

/**
 * Edit part of a plain diagram node: the node's name on a named label, edited in place.
 */
@SuppressWarnings("deprecation")
public class DiagramNodeEditPart extends PlaceholderEditPart {
}
