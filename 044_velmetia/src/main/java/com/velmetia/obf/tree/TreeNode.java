package com.velmetia.obf.tree;

/**
 * An element in a tree viewer has a value and possibly a number of children.
 * <br>
 * This interface allows us to work on the tree structure itself, independent
 * of the layout.
 */
public interface TreeNode {

    /**
     * Callers read the array length, so a leaf returns an empty array, not null.
     */
    TreeNode[] getChildNodes();

    TreeNode getParentNode();
    
    TreeNode getRootNode();

    Object getValue();
}
