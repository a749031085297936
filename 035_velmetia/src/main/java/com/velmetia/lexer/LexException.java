package com.velmetia.lexer;

/**
 * Thrown by the direct edit lexers on a character that starts no token, or on an invalid lexical
 * state. errorLine and errorColumn tell where the character stands.
 */
@SuppressWarnings("serial")
public class LexException extends Error {

	/** The reason: 0 for a lexical error, 2 for an invalid lexical state. */
	public final int errorCode;

	public int errorLine;

	public int errorColumn;

	public LexException(String message, int reason) {
		super(message);
		this.errorCode = reason;
	}

	public LexException(boolean eofSeen, int lexState, int errorLine, int errorColumn, String errorAfter, char curChar, int reason) {
		this("Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
				+ (eofSeen ? "<EOF> " : "\"" + curChar + "\" (" + (int) curChar + "), ") + "after : \"" + errorAfter + "\"", reason);
		this.errorLine = errorLine;
		this.errorColumn = errorColumn;
	}
}
