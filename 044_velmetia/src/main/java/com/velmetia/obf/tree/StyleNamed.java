package com.velmetia.obf.tree;

/**
 * An element in a tree is associated with a code style.
 */
public interface StyleNamed {
    
    /**
     * Sibling nodes are ordered by where this name sits in the stereotype hierarchy.
     */
    String getStyleName();

}
