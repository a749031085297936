/*
 * Unchecked exception for parse failures, carrying a message and the cause.
 */
package com.velmetia.editing.parse;

/**
 * An exception thrown by parsers.
 */
public class ParseException
        extends RuntimeException {

    /**
     * Fixed serial version for serializing this exception.
     */
    private static final long serialVersionUID = -4470078014553626609L;

    /**
     * ParsingCellEditor.handleDefaultSelection catches this type and shows its message in the
     * error tooltip.
     */
    public ParseException(String text, Throwable e) {
        super(text, e);
    }

}
