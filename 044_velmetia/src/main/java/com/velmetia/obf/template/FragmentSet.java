package com.velmetia.obf.template;

import org.eclipse.internal.xpand2.model.XpandDefinition;

import com.velmetia.obf.tree.StyleNamed;
import com.velmetia.obf.tree.TreeNode;

/**
 * A node in the tree viewer that is associated with named fragments, grouped by
 * the code style.
 * <p>
 * The parent of this node is a {@link TemplateNode}, its children 
 * are instances of {@link XpandTemplate}.
 */
public class FragmentSet implements TreeNode, StyleNamed {

    /**
     * Fragments that share one code style, in the order the parent collected them.
     */
    private final XpandDefinition[] definitions;
    private final TreeNode parentNode;
    private final String styleName;
    private TreeNode[] childNodes;
    
    FragmentSet(
            XpandDefinition[] definitions, 
            String styleName, 
            TreeNode parentNode) {
        this.definitions = definitions;
        this.styleName = styleName;
        this.parentNode = parentNode;
    }

    /** 
     * @see com.velmetia.obf.tree.TreeNode#getChildNodes()
     */
    public TreeNode[] getChildNodes() {
        // Children are built once on first request and cached. The definitions must not change
        // after construction.
        if (childNodes == null) {
            childNodes = new XpandTemplate[getFragmentCount()];
            for (int i = 0; i < getFragmentCount(); i++) {
                // Every child inherits this set's style name and has this set as its parent.
                childNodes[i] = new XpandTemplate(definitions[i], styleName, this);
            }
        }
        return childNodes;
    }

    /** 
     * @see com.velmetia.obf.tree.TreeNode#getParentNode()
     */
    public TreeNode getParentNode() {
        return parentNode;
    }

    /** 
     * @see com.velmetia.obf.tree.TreeNode#getRootNode()
     */
    public TreeNode getRootNode() {
        // Assumes a non-null parent; the root is reached through the TemplateNode chain.
        return parentNode.getRootNode();
    }

    /** 
     * @see com.velmetia.obf.tree.TreeNode#getValue()
     */
    public Object getValue() {
        // The node itself is the value, so label providers dispatch on its class.
        return this;
    }

    /** 
     * @see com.velmetia.obf.tree.StyleNamed#getStyleName()
     */
    public String getStyleName() {
        return styleName;
    }
    
    public int getFragmentCount() {
        return definitions.length;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("Fragments[ ")
        .append(getFragmentCount())
        .append(" fragments, style ")
        .append(styleName)
        .append(" ]")
        .toString();
    }

}
