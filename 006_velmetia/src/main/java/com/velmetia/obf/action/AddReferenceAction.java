/*
 * Puts the parsed reference {elem.getFromStereotypes("name")} in place of, or in front of, a
 * terminal in the template, where the name is typed into the panel's text field. Each accepted
 * keystroke goes through TextFieldKeyListener to update, which stores the stereotype name, so
 * perform uses whatever name was stored last. perform splices the parsed node into the terminal's
 * parent and sibling chain, then adds a binding to the context's processor.
 */
package com.velmetia.obf.action;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.parser.TemplateParser;
import com.velmetia.obf.ui.TextFieldKeyListener;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.SoftBevelBorder;

/**
 * Adds a stereotype reference to the template at the position of a terminal.
 */
public class AddReferenceAction extends AbstractTemplateAction {

    /**
     * The terminal.
     */
    private final TreeNode terminal;
    
    /**
     * The stereotype name.
     */
    private String stereotypeName = DEFAULT_STEREOTYPE;

    /**
     * Whether the terminal is replaced by the reference.
     */
    private final boolean replacing;

    public AddReferenceAction(ResultNode context, TreeNode terminal, boolean replacing) {
        super(context);
        this.terminal = terminal;
        this.replacing = replacing;
    }

    /* (non-Javadoc)
     * @see com.velmetia.obf.action.AbstractTemplateAction#createPanel()
     */
    @Override
    public JPanel createPanel() {
        JPanel result = new JPanel();
        result.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        result.setLayout(new BorderLayout());
        String text = "<html><body><h2>" + this.getClass().getSimpleName() + "</h2>" +
                "<p>Template: '<b>" + getModel().getName() + "</b>'<br/>" +
                		"Add a reference to the template " +
                        "(which is a key-value UMLStereotype).<br/>" +
                        "Please enter a name for the UMLStereotype.</p></body>";
        JLabel label = new JLabel(text);
        result.add(label, BorderLayout.CENTER);
        // The field starts with the default, but the stored name changes only once a word
        // character is typed: typing "X" calls update with "myStereotypeX".
        JTextField field = new JTextField(DEFAULT_STEREOTYPE);
        field.addKeyListener(new TextFieldKeyListener(this, field));
        result.add(field, BorderLayout.SOUTH);
        return result;
    }
    
    @Override
    public void update(String string) {
        setStereotypeName(string);
    }


    /* (non-Javadoc)
     * @see com.velmetia.obf.action.TemplateAction#perform()
     */
    @Override
    public boolean perform() {
        String name = getStereotypeName();
        // Only an empty name falls back to the default; the name is then re-read so the statement
        // uses the stored value.
        if ("".equals(name)) {
        	setStereotypeName(DEFAULT_STEREOTYPE);
        	name = getStereotypeName();
        }
        // With the default name the statement is {elem.getFromStereotypes("myStereotype")}.
        String stmt =
                new StringBuilder()
                    .append("{")
                    .append("elem")
                    .append(".")
                    .append("getFromStereotypes")
                    .append("(\"")
                    .append(name)
                    .append("\")")
                    .append("}")
                    .toString();
        TreeNode ref = TemplateParser.parse(stmt);
        // The parsed node takes the terminal's slot among its parent's children, so the terminal
        // must have a parent.
        getTerminal().getParent().setChildAt(getTerminal().getParent().indexOfChild(getTerminal()), ref);
        // The node before the terminal is relinked to the reference so the sibling chain stays
        // connected.
        TreeNode parent = getTerminal().getPreviousSibling();
        if (parent != null) {
            parent.setNextSibling(ref);
        }
        // When replacing, the reference takes over the terminal's successor and the terminal is
        // disposed; otherwise the terminal is kept only as the reference's next sibling, after it.
        if (isReplacing()) {
            TreeNode next = getTerminal().getNextSibling();
            if (next != null) {
                ref.setNextSibling(next);
            }
            getTerminal().dispose();
        } else {
            ref.setNextSibling(getTerminal());
        }
        // add to context
        SingleVariableAccess ref1 = new SingleVariableAccess();
        // The binding records the stereotype key check as true in the context's processor.
        ref1.setValue(BooleanValue.of(true));
        Expressible expression = createKeyCheck(getStereotypeName()).getOperand();
        Variable evar = (Variable) expression;
        ref1.setTarget(evar);
        getContext().getProcessor().addBinding(ref1);
        return true;
    }

    /**
     * @return the terminal
     */
    public TreeNode getTerminal() {
        return terminal;
    }

    /**
     * @return the name
     */
    public String getStereotypeName() {
        return stereotypeName;
    }

    /**
     * @param name the name to set
     */
    public void setStereotypeName(String name) {
        this.stereotypeName = name;
    }

    /**
     * @return the replacing
     */
    public boolean isReplacing() {
        return replacing;
    }
}
