/*
 * Wraps a terminal in a condition, or places a condition in front of it.
 * TemplateParser.createCondition builds the condition from the key check
 * elem.hasKeyInStereotypes(name) and a reference name. The stereotype name arrives through update,
 * which TextFieldKeyListener calls for each word character typed into the panel's field. perform
 * puts the condition in the terminal's slot and then either nests the terminal inside it or leaves
 * the terminal after it. Finally it adds a binding to the context's processor.
 */
package com.velmetia.obf.action;

import com.velmetia.ast.Block2;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.TermWrapper;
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
 * Adds a conditional terminal, activated by a stereotype, to the template.
 */
public class ConditionalTerminalAction extends AbstractTemplateAction {

    /**
     * The terminal.
     */
    private final TreeNode terminal;

    /**
     * The reference name.
     */
    private final String referenceName;

    /**
     * The stereotype name.
     */
    private String stereotypeName = DEFAULT_STEREOTYPE;

    /**
     * When true the terminal is moved inside the condition; when false the condition is placed
     * before it.
     */
    private final boolean conditional;

    public ConditionalTerminalAction(
            ResultNode context,
            TreeNode terminal,
            String referenceName,
            boolean conditional) {
        super(context);
        this.terminal = terminal;
        this.referenceName = referenceName;
        this.conditional = conditional;
    }

    /* (non-Javadoc)
     * @see com.velmetia.obf.action.AbstractTemplateAction#createPanel()
     */
    @Override
    public JPanel createPanel() {
        JPanel result = new JPanel();
        result.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        result.setLayout(new BorderLayout());
        String text = "<html><body><h2>" +  this.getClass().getSimpleName() + "</h2>" +
                "<p>Template: '<b>" + getModel().getName() + "</b>'<br/>" +
                "Add a conditional terminal to the template which is activated by an UMLStereotype." +
                "<br/>" + "Please enter a name for the UMLStereotype.</p></body>";
        JLabel label = new JLabel(text);
        result.add(label, BorderLayout.CENTER);
        // The field starts with the default text, and the stored name stays the default until a
        // word character is typed; typing "s", for example, gives "myStereotypes".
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
        // Only the empty string is replaced by the default; the same name then feeds both the
        // condition and the binding.
        if ("".equals(getStereotypeName())) {
            setStereotypeName(DEFAULT_STEREOTYPE);
        }
        TermWrapper expressionWrapper = createKeyCheck(getStereotypeName());
        // The condition is built from the key-check wrapper and the reference name given at
        // construction.
        TreeNode cond = TemplateParser.createCondition(expressionWrapper, getReferenceName());
        // The condition takes the terminal's slot among its parent's children, so the terminal
        // must have a parent.
        getTerminal().getParent().setChildAt(getTerminal().getParent().indexOfChild(getTerminal()), cond);
        // The terminal's former predecessor now points to the condition, which keeps the sibling
        // chain connected.
        TreeNode parent = getTerminal().getPreviousSibling();
        if (parent != null) {
            parent.setNextSibling(cond);
        }
        // The terminal is nested as cond, else pair, block, terminal. Its previous link is cleared
        // because it now starts the rule, and cond takes over its successor.
        if (isConditional()) {
            // The pair and block are created fresh for this terminal, and the terminal's successor
            // moves to the condition before the terminal is added to the block.
            LinkedPair condition = new LinkedPair();
            cond.addChild(condition);
            Block2 rule = new Block2();
            condition.addChild(rule);
            getTerminal().setPreviousSibling(null);
            TreeNode next = getTerminal().getNextSibling();
            if (next != null) {
                cond.setNextSibling(next);
            }
            rule.addChild(getTerminal());
        } else {
            // When not conditional, the condition sits before the terminal, which is kept only as
            // its next sibling.
            cond.setNextSibling(getTerminal());
        }
        // Records the key check as true in the context's processor.
        SingleVariableAccess ref = new SingleVariableAccess();
        ref.setValue(BooleanValue.of(true));
        Expressible expression = expressionWrapper.getOperand();
        Variable evar = (Variable) expression;
        ref.setTarget(evar);
        getContext().getProcessor().addBinding(ref);
        return true;
    }

    /**
     * @return the terminal
     */
    public TreeNode getTerminal() {
        return terminal;
    }

    /**
     * @return the referenceName
     */
    public String getReferenceName() {
        return referenceName;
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
     * @return the conditional
     */
    public boolean isConditional() {
        return conditional;
    }
}
