/*
 * Inserts a prepared assignment node as the first child of the template's layout and reports
 * success. The panel only explains which reference the assignment is for. It has no text field,
 * and update keeps the inherited empty body.
 */
package com.velmetia.obf.action;

import com.velmetia.ast.TreeNode;
import com.velmetia.obf.frontend.ResultNode;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.SoftBevelBorder;

/**
 * Adds a reference assignment to the start of the template.
 */
public class ReferenceAssignmentAction extends AbstractTemplateAction {

    /**
     * The assignment to insert.
     */
    private final TreeNode assignment;

    /**
     * The reference name.
     */
    private final String reference;

    /**
     * The reference name is used only in the panel text.
     */
    public ReferenceAssignmentAction(ResultNode context, TreeNode assignment, String reference) {
        super(context);
        this.assignment = assignment;
        this.reference = reference;
    }

    /* (non-Javadoc)
     * @see com.velmetia.obf.action.AbstractTemplateAction#createPanel()
     */
    @Override
    public JPanel createPanel() {
        JPanel result = new JPanel();
        result.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        result.setLayout(new BorderLayout());
        // The reference name is shown as given, inside single quotes.
        String text = "<html><body><h2>" +  this.getClass().getSimpleName() + "</h2><p>" +
                "Template: '<b>" + getModel().getName() +
                "</b>'<br/>An MutableAssignmentConstraint will be added for the " +
                "reference '" + reference + "'. " +
                "Please review template!</p></body>";
        JLabel label = new JLabel(text);
        result.add(label, BorderLayout.CENTER);
        return result;
    }

    /* (non-Javadoc)
     * @see com.velmetia.obf.action.TemplateAction#perform()
     */
    @Override
    public boolean perform() {
        TreeNode assignmentStmt = getAssignment();
        // get the start of the template
        TreeNode parent = getModel().getLayout();
        // Existing children shift right: a layout with children a and b becomes assignment, a, b.
        parent.insertChildAt(0, assignmentStmt);
        // The assignment is linked to the old first child, a in the example; in a layout that was
        // empty it is the only child and gets no next link.
        if (parent.getChildCount() > 1) {
            assignmentStmt
                    .setNextSibling(parent.getChildAt(1));
        }
        return true;
    }

    /**
     * @return the assignment
     */
    public TreeNode getAssignment() {
        return assignment;
    }
}
