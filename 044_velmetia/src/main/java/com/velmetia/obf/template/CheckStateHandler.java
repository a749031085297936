package com.velmetia.obf.template;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;

import com.velmetia.obf.tree.TreeNode;

/**
 * Observes check state changes in a {@link CheckboxTreeViewer}. In particular,
 * ensures that only one style node can be checked at a time within a 
 * {@link TemplateNode} and that (grand-)children follow the check state of
 * their node.
 */
public final class CheckStateHandler implements ICheckStateListener {

    /** 
     * @see org.eclipse.jface.viewers.ICheckStateListener#checkStateChanged(org.eclipse.jface.viewers.CheckStateChangedEvent)
     */
    public void checkStateChanged(CheckStateChangedEvent event) {
        // Assumes the listener is registered only on a CheckboxTreeViewer; any other source fails
        // the cast.
        CheckboxTreeViewer source = (CheckboxTreeViewer) event.getSource();
        if (event.getElement() instanceof TreeNode) {
            propagateCheck(
                    (TreeNode)event.getElement(), 
                    event.getChecked(), 
                    false, 
                    source);
        }
    }
    
    private void propagateCheck(
            TreeNode node, 
            boolean checked,
            boolean checkOnly,
            CheckboxTreeViewer viewer) {
        // The clicked node already holds its new state, so only propagated nodes are set here.
        if (checkOnly) {
            viewer.setChecked(node, checked);
        }
        // Checking a template node checks its first style child and unchecks the rest, so exactly
        // one style stays checked. Unchecking it clears all children through the general branch.
        if (checked && node instanceof TemplateNode) {
            TreeNode[] children = node.getChildNodes();
            if (children.length > 0) {
                propagateCheck(children[0], true, true, viewer);
                for (int i = 1; i < children.length; i++) {
                    propagateCheck(children[i], false, true, viewer);
                }
            }
        }
        else {
            // A user check on a style node unchecks its siblings and checks its own subtree.
            if (checked && !checkOnly && node.getParentNode() instanceof TemplateNode) {
                for (TreeNode sibling : node.getParentNode().getChildNodes()) {
                    if (node != sibling)
                        propagateCheck(sibling, false, true, viewer);
                }
                for (TreeNode child : node.getChildNodes()) {
                    propagateCheck(child, checked, true, viewer);
                }
            }
            else {
                // propagate the check state to all children
                for (TreeNode child : node.getChildNodes()) {
                    propagateCheck(child, checked, true, viewer);
                }
            }
        }
    }
}
