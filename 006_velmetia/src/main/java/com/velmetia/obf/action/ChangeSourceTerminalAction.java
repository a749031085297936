/*
 * Describes a change to one terminal literal at a given position in the source, holding the
 * position and the old and new text. The inherited panel shows toString, an HTML text in which
 * both literals are passed through TemplateUtil.escapeControlChars. perform returns false, so the
 * template is reported as unchanged. getLine and getColumn always return -1, since both fields are
 * fixed at that value.
 */
package com.velmetia.obf.action;

import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.constraints.TemplateUtil;

/**
 * Changes an existing terminal in the source model.
 */
public class ChangeSourceTerminalAction extends AbstractTemplateAction {

    /**
     * The position.
     */
    private final int position;

    /**
     * The line.
     */
    private final int line = -1;

    /**
     * The column.
     */
    private final int column = -1;

    /**
     * The new literal.
     */
    private final String newLiteral;

    /**
     * The old literal.
     */
    private final String oldLiteral;

    public ChangeSourceTerminalAction(
            ResultNode context,
            int position,
            String newLiteral,
            String oldLiteral) {
        super(context);
        this.position = position;
        this.newLiteral = newLiteral;
        this.oldLiteral = oldLiteral;
    }

    /* (non-Javadoc)
     * @see com.velmetia.obf.action.TemplateAction#perform()
     */
    @Override
    public boolean perform() {
        return false;
    }

    /**
     * @return the position
     */
    public int getPosition() {
        return position;
    }

    /**
     * @return the line
     */
    public int getLine() {
        return line;
    }

    /**
     * @return the column
     */
    public int getColumn() {
        return column;
    }

    /**
     * @return the new literal
     */
    public String getNewLiteral() {
        return newLiteral;
    }

    /**
     * @return the old literal
     */
    public String getOldLiteral() {
        return oldLiteral;
    }

    @Override
    public String toString() {
        // These locals shadow the fields and hold the escaped forms; the getters still return the
        // raw literals.
        String oldLiteral = TemplateUtil.escapeControlChars(getOldLiteral());
        String newLiteral = TemplateUtil.escapeControlChars(getNewLiteral());
        // For position 4 the text reads "Change (in the source!) the terminal ... on position 4 to
        // ...", with both literals in italics.
        StringBuilder builder = new StringBuilder()
                .append("<html><body><h2>")
                .append(this.getClass().getSimpleName())
                .append("</h2>")
                .append("<p>Change (in the source!) the terminal '<i>")
                .append(oldLiteral)
                .append("</i>' on position ")
                .append(getPosition())
                .append(" to '<i>")
                .append(newLiteral)
                .append("</i>'.")
                .append("</p></body>");
        return builder.toString();
    }
}
