package com.velmetia.obf.action;

import com.velmetia.obf.ast.Node;
import com.velmetia.codegen.frontend.matching.ResultNode;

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
    private final Node assignment;

    /**
     * The reference name.
     */
    private final String reference;

    public ReferenceAssignmentAction(ResultNode context, Node assignment, String reference) {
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
        String text = "<html><body><h2>" +  this.getClass().getSimpleName() + "</h2><p>" +
                "Template: '<b>" + getModel().getTemplateName() +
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
        // Always returns true; the assignment goes before any statement already at the start.
        Node assignmentStmt = getAssignment();
        // get the start of the template
        Node parent = getModel().getStart();
        // After inserting at index 0, the former first child sits at index 1, so the new statement
        // is linked to it. With an empty start node there is nothing to link.
        parent.insertChild(0, assignmentStmt);
        if (parent.getChildCount() > 1) {
            assignmentStmt
                    .setNext(parent.getChild(1));
        }
        return true;
    }

    /**
     * @return the assignment
     */
    public Node getAssignment() {
        return assignment;
    }
}
