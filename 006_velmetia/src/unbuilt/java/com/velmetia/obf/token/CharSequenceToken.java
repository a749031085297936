/*
 * A token over a fixed char array whose text is built once in the constructor. duplicate shares
 * that array with the new token and duplicates the rest of the chain recursively. It never counts
 * as whitespace.
 */
package com.velmetia.obf.token;

public class CharSequenceToken extends Token {
    private static final long serialVersionUID = 1L;

    private final char[] chars;

    private final String text;

    public CharSequenceToken(char[] chars) {
        this.chars = chars;
        // new String copies the characters, so later changes to the array returned by getChars do
        // not change the text.
        this.text = new String(chars);
    }

    @Override
    public Token duplicate() {
        CharSequenceToken token = new CharSequenceToken(this.chars);
        Token next = getNext();
        if (next != null) {
            token.setNext(next.duplicate());
        }

        return token;
    }

    public char[] getChars() {
        return this.chars;
    }

    @Override
    public boolean isAnyWhitespaces() {
        return false;
    }

    @Override
    public String getStringRepresentation() {
        return this.text;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("'").append(this.text).append("'");
        return sb.toString();
    }
}
