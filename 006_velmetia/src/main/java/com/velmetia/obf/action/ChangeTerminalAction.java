/*
 * Swaps one text node of the template for another in place. The target takes the source's slot
 * among the parent's children and its place in the sibling chain, and then the source is disposed.
 * toString gives the HTML shown by the inherited panel, naming the template and both escaped
 * literals.
 */
package com.velmetia.obf.action;

import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.obf.frontend.ResultNode;

/**
 * Changes an existing terminal.
 */
public class ChangeTerminalAction extends AbstractTemplateAction {

    /**
     * The old literal.
     */
    private final TextNode source;

    /**
     * The new literal.
     */
    private final TextNode target;

    public ChangeTerminalAction(ResultNode context, TextNode source, TextNode target) {
        super(context);
        this.source = source;
        this.target = target;
    }

    /* (non-Javadoc)
     * @see com.velmetia.obf.action.TemplateAction#perform()
     */
    @Override
    public boolean perform() {
        // The neighbours and parent are read before any relinking, so they still describe the
        // source's original position.
        TreeNode prev = getSource().getPreviousSibling();
        TreeNode next = getSource().getNextSibling();
        TreeNode parent = getSource().getParent();
        if (prev != null) {
            prev.setNextSibling(getTarget());
        }
        // The source must have a parent; a null parent throws NullPointerException here.
        parent.setChildAt(parent.indexOfChild(getSource()), getTarget());
        if (next != null) {
            // With no successor, the target keeps whatever next link it already had.
            getTarget().setNextSibling(next);
        }
        // delete the old terminal from the template
        getSource().dispose();
        return true;
    }

    /**
     * @return the source
     */
    public TextNode getSource() {
        return source;
    }

    /**
     * @return the target
     */
    public TextNode getTarget() {
        return target;
    }

    @Override
    public String toString() {
        // Only escaped copies of the literals go into the HTML; the source and target nodes
        // themselves are not modified.
        String oldLiteral = TemplateUtil.escapeControlChars(getSource().getLiteral());
        String newLiteral = TemplateUtil.escapeControlChars(getTarget().getLiteral());
        StringBuilder builder = new StringBuilder()
                .append("<html><body><h2>")
                .append(this.getClass().getSimpleName())
                .append("</h2>")
                .append("<p>Template: '<b>")
                .append(getModel().getName())
                .append("</b>'<br/>")
                .append("Change the terminal '<i>")
                .append(oldLiteral)
                .append("</i>'  to '<i>")
                .append(newLiteral)
                .append("</i>'.")
                .append("</p></body>");
        return builder.toString();
    }
}
