package com.velmetia.obf.action;

import com.velmetia.obf.ast.Condition;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.ExpressionWrapper;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Rule;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.binding.Pending;
import com.velmetia.codegen.frontend.matching.ResultNode;
import com.velmetia.obf.parser.TemplateParser;
import com.velmetia.obf.ui.TextFieldKeyListener;
import com.velmetia.values.AssignmentState;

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
    private final Node terminal;

    /**
     * The reference name.
     */
    private final String referenceName;

    /**
     * The stereotype name.
     */
    private String stereotypeName = DEFAULT_STEREOTYPE;

    /**
     * When true, the terminal is moved inside the new condition; when false, the condition is
     * placed before it.
     */
    private final boolean conditional;

    public ConditionalTerminalAction(
            ResultNode context,
            Node terminal,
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
                "<p>Template: '<b>" + getModel().getTemplateName() + "</b>'<br/>" +
                "Add a conditional terminal to the template which is activated by an UMLStereotype." +
                "<br/>" + "Please enter a name for the UMLStereotype.</p></body>";
        JLabel label = new JLabel(text);
        result.add(label, BorderLayout.CENTER);
        // The field starts at the default, matching the initial stereotypeName, so perform works
        // even if nothing is typed.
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
        // Only the empty string falls back to the default name.
        if ("".equals(getStereotypeName())) {
            setStereotypeName(DEFAULT_STEREOTYPE);
        }
        // The same key check wrapper feeds the condition and, below, the binding, so both use one
        // expression object.
        ExpressionWrapper expressionWrapper = createKeyCheck(getStereotypeName());
        Node cond = TemplateParser.createCondition(expressionWrapper, getReferenceName());
        getTerminal().getParent().replaceChild(getTerminal(), cond);
        Node parent = getTerminal().getPrevious();
        if (parent != null) {
            parent.setNext(cond);
        }
        // The terminal is nested as cond, Condition, Rule, terminal. Its previous link is cleared
        // because it now starts the rule, and cond takes over its successor.
        if (isConditional()) {
            Condition condition = new Condition();
            cond.addChild(condition);
            Rule rule = new Rule();
            condition.addChild(rule);
            getTerminal().setPrevious(null);
            Node next = getTerminal().getNext();
            if (next != null) {
                cond.setNext(next);
            }
            rule.addChild(getTerminal());
        } else {
            // The terminal stays in the outer sequence, linked after the condition.
            cond.setNext(getTerminal());
        }
        // Marks the key check as true in the context fragment.
        Pending ref = new Pending();
        ref.setValue(AssignmentState.of(true));
        Expressible expression = expressionWrapper.getExpression();
        Variable evar = (Variable) expression;
        ref.setVariable(evar);
        getContext().getFragment().addBinding(ref);
        return true;
    }

    /**
     * @return the terminal
     */
    public Node getTerminal() {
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
