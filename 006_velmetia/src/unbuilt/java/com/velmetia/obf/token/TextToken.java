/*
 * A token with changeable text and flags for comment skipping, whitespace and emptiness.
 * prependString and appendString grow the text. duplicate carries over the text, all four flags
 * and a recursive copy of the rest of the chain. toString escapes the text and then lists the set
 * flags.
 */
package com.velmetia.obf.token;

import com.velmetia.obf.util.GraphPrinter;

public class TextToken extends Token {
    private static final long serialVersionUID = 1L;
    public static final String SKIP_MARKER = "#%";
    private final boolean skipComments;
    private final boolean anyWhitespaces;
    private String text;
    private boolean skipCommentOptionally;
    private boolean mayBeEmpty;

    public TextToken(String text, boolean skipComments, boolean anyWhitespaces) {
        this.text = text;
        this.skipComments = skipComments;
        this.anyWhitespaces = anyWhitespaces;
    }

    @Override
    public Token duplicate() {
        TextToken token = new TextToken(this.text, this.skipComments, this.anyWhitespaces);
        token.setSkipCommentOptionally(this.skipCommentOptionally);
        token.setMayBeEmpty(this.mayBeEmpty);
        Token next = this.getNext();
        if (next != null) {
            token.setNext(next.duplicate());
        }

        return token;
    }

    public void prependString(String prefix) {
        // String.valueOf turns a null prefix into "null", so "ab" becomes "nullab". appendString
        // adds "null" for a null ending in the same way.
        this.text = new StringBuilder(String.valueOf(prefix)).append(this.text).toString();
    }

    public void appendString(String ending) {
        String text = this.text;
        this.text = new StringBuilder(String.valueOf(text)).append(ending).toString();
    }

    public void setMayBeEmpty(boolean mayBeEmpty) {
        this.mayBeEmpty = mayBeEmpty;
    }

    public boolean isMayBeEmpty() {
        return this.mayBeEmpty;
    }

    public boolean isSkipComments() {
        return this.skipComments;
    }

    @Override
    public boolean isAnyWhitespaces() {
        return this.anyWhitespaces;
    }

    public void setSkipCommentOptionally(boolean skipCommentOptionally) {
        this.skipCommentOptionally = skipCommentOptionally;
    }

    public boolean isSkipCommentOptionally() {
        return this.skipCommentOptionally;
    }

    @Override
    public String getStringRepresentation() {
        return this.text;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("'").append(GraphPrinter.escape(this.text)).append("'");
        // For example, text a with anyWhitespaces and mayBeEmpty set renders as
        // 'a'(anyWhitespaces)(mayBeEmpty), subject to GraphPrinter.escape.
        if (this.anyWhitespaces) {
            sb.append("(anyWhitespaces)");
        }

        if (this.mayBeEmpty) {
            sb.append("(mayBeEmpty)");
        }

        if (this.skipCommentOptionally) {
            sb.append("(skipCommentOptionally)");
        }

        return sb.toString();
    }
}
