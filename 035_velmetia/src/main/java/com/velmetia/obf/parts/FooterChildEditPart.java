package com.velmetia.obf.parts;

/**
 * Marks a child edit part of a classifier node whose figure goes into the node's footer pane
 * (see ClassifierEditPart#getContentPaneFor).
 */
public interface FooterChildEditPart {

}
