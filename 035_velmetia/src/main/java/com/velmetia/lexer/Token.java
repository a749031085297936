package com.velmetia.lexer;

/**
 * A token read by the direct edit lexers: its kind (an index into the token images of
 * ParserConstants), its text and where it stands in the edited text. The parser links the tokens it
 * has read through next.
 */
public class Token {

	public int kind;

	public int beginLine;

	public int beginColumn;

	public int endLine;

	public int endColumn;

	public String image;

	public Token next;

	public Token() {
	}

	public Token(int kind, String image) {
		this.kind = kind;
		this.image = image;
	}

	public static Token newToken(int ofKind, String image) {
		return new Token(ofKind, image);
	}

	@Override
	public String toString() {
		return image;
	}
}
