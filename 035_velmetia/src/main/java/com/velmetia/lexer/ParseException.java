package com.velmetia.lexer;

/**
 * Thrown when the edited text does not follow the direct edit grammar. It names the last token read
 * successfully and the token sequences that would have been accepted after it.
 */
@SuppressWarnings("serial")
public class ParseException extends Exception {

	/** The last token read successfully; its next token is the one that does not fit. */
	public Token currentToken;

	public int[][] expectedTokenSequences;

	public String[] tokenImage;

	public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
		super(message(currentToken, expectedTokenSequences, tokenImage));
		this.currentToken = currentToken;
		this.expectedTokenSequences = expectedTokenSequences;
		this.tokenImage = tokenImage;
	}

	public ParseException() {
		super();
	}

	public ParseException(String message) {
		super(message);
	}

	private static String message(Token currentToken, int[][] expected, String[] tokenImage) {
		StringBuilder text = new StringBuilder("Encountered \"");
		Token tok = currentToken.next;
		if (tok != null) {
			text.append(tok.kind == 0 ? tokenImage[0] : tok.image);
			text.append("\" at line ").append(tok.beginLine).append(", column ").append(tok.beginColumn);
		} else {
			text.append('"');
		}
		text.append('.');
		if (expected.length > 0) {
			text.append(expected.length == 1 ? " Was expecting:" : " Was expecting one of:");
			for (int[] sequence : expected) {
				text.append(' ');
				for (int i = 0; i < sequence.length; i++) {
					text.append(i == 0 ? "" : " ").append(tokenImage[sequence[i]]);
				}
			}
		}
		return text.toString();
	}
}
