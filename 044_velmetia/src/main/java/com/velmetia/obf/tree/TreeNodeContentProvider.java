/*
 * Adapts TreeNode to the JFace tree viewer: children and parents come straight from the node, and
 * the input itself must be a TreeNode whose children form the top level. Any other object makes
 * these methods throw IllegalArgumentException.
 */
package com.velmetia.obf.tree;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The content provider of this tree viewer expects input as an array of 
 * {@link TreeNode} instances.
 */
public class TreeNodeContentProvider implements ITreeContentProvider {

    /** 
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
     */
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof TreeNode)
            return ((TreeNode)parentElement).getChildNodes();
        throw new IllegalArgumentException();
    }

    /** 
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
     */
    public Object getParent(Object element) {
        if (element instanceof TreeNode)
            return ((TreeNode)element).getParentNode();
        throw new IllegalArgumentException();
    }

    /** 
     * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
     */
    public boolean hasChildren(Object element) {
        // Answering this builds the node's children, since the node types shown create them on
        // first request and cache them.
        if (getChildren(element).length > 0)
            return true;
        return false;
    }

    /** 
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getElements(java.lang.Object)
     */
    public Object[] getElements(Object inputElement) {
        return getChildren(inputElement);
    }

    /** 
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    public void dispose() {
    }

    /** 
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Refreshing on every input change makes the viewer rebuild its items for the new input.
        viewer.refresh();
    }
}
