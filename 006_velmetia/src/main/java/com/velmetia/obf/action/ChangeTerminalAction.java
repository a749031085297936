package com.velmetia.obf.action;

import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.Node;
import com.velmetia.codegen.frontend.matching.ResultNode;
import com.velmetia.obf.util.GraphPrinter;

/**
 * Changes an existing terminal.
 */
public class ChangeTerminalAction extends AbstractTemplateAction {

    /**
     * The old literal.
     */
    private final Literal source;

    /**
     * The new literal.
     */
    private final Literal target;

    public ChangeTerminalAction(ResultNode context, Literal source, Literal target) {
        super(context);
        this.source = source;
        this.target = target;
    }

    /* (non-Javadoc)
     * @see com.velmetia.obf.action.TemplateAction#perform()
     */
    @Override
    public boolean perform() {
        // Neighbours and parent are read before the source is replaced and removed. The source
        // must have a parent.
        Node prev = getSource().getPrevious();
        Node next = getSource().getNext();
        Node parent = getSource().getParent();
        // The target takes the source's position: the predecessor points to it, it replaces the
        // source in the parent, and it inherits the source's successor.
        if (prev != null) {
            prev.setNext(getTarget());
        }
        parent.replaceChild(getSource(), getTarget());
        if (next != null) {
            getTarget().setNext(next);
        }
        // delete the old terminal from the template
        getSource().removeYou();
        return true;
    }

    /**
     * @return the source
     */
    public Literal getSource() {
        return source;
    }

    /**
     * @return the target
     */
    public Literal getTarget() {
        return target;
    }

    @Override
    public String toString() {
        // Literals are escaped before they go into the HTML label.
        String oldLiteral = GraphPrinter.escape(getSource().getLiteral());
        String newLiteral = GraphPrinter.escape(getTarget().getLiteral());
        StringBuilder builder = new StringBuilder()
                .append("<html><body><h2>")
                .append(this.getClass().getSimpleName())
                .append("</h2>")
                .append("<p>Template: '<b>")
                .append(getModel().getTemplateName())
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
