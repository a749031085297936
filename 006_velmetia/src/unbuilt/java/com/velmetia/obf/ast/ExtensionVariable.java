/*
 * A method call named "if" that holds a Conditional whose Rule gives the value to use in its
 * place. replaceSelf puts that value into the parent's child list, its sibling chain and the
 * parent's typed slot, then registers it. describe renders the call in the template syntax "${if
 * cond then a else b}". copy and both duplicate methods share one path.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.context.VisitContext;
import com.velmetia.codegen.reverse.messages.TemplateErrorCode;
import com.velmetia.obf.symbol.Registry;
import com.velmetia.obf.util.GraphPrinter;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

import java.util.Iterator;

public class ExtensionVariable extends MethodCall {
    private static final long serialVersionUID = 1L;

    private Conditional dynamicValue;

    public ExtensionVariable() {
        super();
        setName("if");
    }

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T data) {
        visitor.visit(this, data);
    }

    public ExtensionVariable copy() {
        // The cast needs super.duplicateStatement() to build an ExtensionVariable; the dynamic
        // value is then copied deeply.
        ExtensionVariable copy = (ExtensionVariable) super.duplicateStatement();
        if (dynamicValue != null) {
            copy.setDynamicValue(dynamicValue.copy());
        }
        return copy;
    }

    public void setDynamicValue(Conditional dynamicValue) {
        this.dynamicValue = dynamicValue;
        // Passing null clears the field without detaching the old Conditional child.
        if (this.dynamicValue != null) {
            attachChild(this.dynamicValue);
        }
    }

    public Conditional getDynamicValue() {
        return dynamicValue;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ExtensionVariable#").append(Integer.toHexString(hashCode())).append(" ").append(getLiteral3());
        return sb.toString();
    }

    // Puts the value of the dynamic rule in this node's place within its parent.
    public void replaceSelf(VisitContext vc) {
        Node cn = getParentNode();
        // A LiteralNode parent keeps this node as it is, and nothing is registered.
        if (cn instanceof LiteralNode) {
            return;
        }
        Rule rule = dynamicValue.getRule();
        final Expressible beam;
        // A Rule with more than one element, or whose first element is not Expressible, is wrapped
        // in a new LiteralNode. For example, three elements become one LiteralNode with three
        // children. A single Expressible element is used directly.
        if (rule.size() > 1 || !(rule.getFirst() instanceof Expressible)) {
            LiteralNode concatenation = new LiteralNode();
            Iterator<?> links = rule.iterator();
            while (links.hasNext()) {
                concatenation.addChild((Node) links.next());
            }
            beam = concatenation;
        } else {
            beam = (Expressible)rule.getFirst();
        }
        // The siblings are read before replaceChild so they can be moved onto the new node.
        Node ln = getPreviousNode();
        Node rn = getNextNode();
        cn.replaceChild(this, (Node)beam);
        ((Node)beam).setPreviousNode(ln);
        ((Node)beam).setNextNode(rn);
        // The typed reference is set after the child list, for each parent kind: an Assignment2
        // expression, a matching side of a BinaryExpression, a MethodCall receiver or argument, or
        // a Variable receiver.
        if (cn instanceof Assignment2) {
            ((Assignment2)cn).setExpression(beam);
        } else if (cn instanceof BinaryExpression) {
            BinaryExpression be = (BinaryExpression)cn;
            if (be.getLeft() == this) {
                be.setLeft(beam);
            } else if (be.getRight() == this) {
                be.setRight(beam);
            }
        } else if (cn instanceof MethodCall) {
            MethodCall mc = (MethodCall)cn;
            if (mc.getReceiver() == this) {
                mc.setReceiver(beam);
            } else if (mc.containsArgument((Expressible) this)) {
                mc.replaceArgument(mc.indexOf((Expressible) this), beam);
                mc.removeArgument((Expressible) this);
            }
        } else if (cn instanceof Variable) {
            Variable variable = (Variable)cn;
            if (variable.getReceiver() == this) {
                variable.setReceiver(beam);
            }
        } else {
            // An unknown parent type is only reported. By then the child list has already been
            // replaced, and the value is still registered below.
            String displayView = GraphPrinter.describe(this);
            vc.getReporter().report(TemplateErrorCode.UNSUPPORTED_PARENT_WHILE_REPLACING_EXTENSION_, new Object[] { cn, this, displayView });
        }
        Registry.getInstance().register(beam);
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("${").append(getName()).append(" ");
        // A Variable condition is shown in parentheses. A missing condition gives "(<<missing>>)".
        Expressible cn = getFirstArgument();
        if (cn != null) {
            if (cn instanceof Variable) {
                sb.append("(").append(cn.getLiteral3()).append(")");
            } else {
                sb.append(cn.getLiteral3());
            }
        } else {
            sb.append("(<<missing>>)");
        }
        sb.append(" then ");
        boolean first = true;
        // Children from index 1 on are joined by " else ". A Variable condition "x" with later
        // children "a" and "b" gives "${if (x) then a else b}".
        for (Iterator<?> it = childrenFrom(1); it.hasNext(); ) {
            if (!first) {
                sb.append(" else ");
            }
            cn = (Expressible)it.next();
            sb.append(cn.getLiteral3());
            first = false;
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public void removeYou() {
        // The base teardown runs first, then the dynamic value reference is dropped.
        super.removeYou();
        dynamicValue = null;
    }

    @Override
    public Expressible duplicateExpression() {
        return copy();
    }

    @Override
    public MethodCall duplicateStatement() {
        return copy();
    }
}
