/*
 * Shared base for the template-editing actions. It holds the ResultNode an action belongs to and
 * reaches the Template through that node's mapping rule. The default panel is a raised-bevel label
 * showing toString, which subclasses either replace or fill with HTML. createKeyCheck builds the
 * call elem.hasKeyInStereotypes(key) as AST nodes, which subclasses turn into conditions and
 * bindings. update is the hook that TextFieldKeyListener calls with each new text.
 */
package com.velmetia.obf.action;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.Method;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.Variable;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.builder.TemplateBuilder;
import com.velmetia.obf.frontend.ResultNode;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.SoftBevelBorder;

/**
 * Abstract base class.
 */
public abstract class AbstractTemplateAction implements TemplateAction {

    /**
     * Initial text of the name fields, and the fallback when the entered name is empty.
     */
    public static final String DEFAULT_STEREOTYPE = "myStereotype";

    private final ResultNode context;

    public AbstractTemplateAction(ResultNode context) {
        this.context = context;
    }

    @Override
    public ResultNode getContext() {
        return context;
    }

    public Template getModel() {
        return getContext().getMapping().getRule();
    }

    /* (non-Javadoc)
     * @see com.velmetia.obf.action.TemplateAction#createPanel()
     */
    @Override
    public JPanel createPanel() {
        JPanel result = new JPanel();
        result.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        result.setLayout(new BorderLayout());
        result.add(new JLabel(this.toString()), BorderLayout.CENTER);
        return result;
    }

    /**
     * Builds the expression elem.hasKeyInStereotypes(keyName).
     */
    protected TermWrapper createKeyCheck(String keyName) {
        Method methodCall = new Method();
        methodCall.setName("hasKeyInStereotypes");
        StringValueNode literalNode = new StringValueNode();
        // The key becomes a child of the string node, built from keyName by TemplateBuilder; with
        // "myStereotype" the call reads elem.hasKeyInStereotypes("myStereotype").
        literalNode.addChild(TemplateBuilder.build(keyName, null, null));
        methodCall.addChild(literalNode);
        // Each part is added both as a tree child and in its role: as the parameter here, and as
        // the receiver below.
        methodCall.addParameter((Expressible) literalNode);
        Variable elem = new Variable();
        elem.setName("elem");
        methodCall.addChild(elem);
        methodCall.setReceiver(elem);
        TermWrapper expressionWrapper = new TermWrapper();
        expressionWrapper.setOperand(methodCall);
        expressionWrapper.addChild(methodCall);
        return expressionWrapper;
    }

    /**
     * Does nothing here; subclasses that have a name field override it to store the typed text.
     */
    public void update(String string) {
    }
}
