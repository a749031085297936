package com.velmetia.lexer;

/**
 * Token kinds of the direct edit grammar. tokenImage holds the display text of each kind, used in
 * the messages of parse errors.
 */
public interface ParserConstants {

	/** The end of the edited text. */
	int EOF = 0;

	/** The only lexical state. */
	int DEFAULT = 0;

	String[] tokenImage = {
		"<EOF>", "\" \"", "\"\\t\"", "\"\\n\"", "\"\\r\"", "\":\"", "\";\"", "\".\"", "\",\"", "\"\\'\"",
		"\"\\\"\"", "\">\"", "\"<\"", "\"=\"", "\"(\"", "\")\"", "\"[\"", "\"]\"", "\"class\"", "\"true\"",
		"\"false\"", "\"null\"", "<token 22>", "<token 23>", "<token 24>", "<token 25>", "<token 26>", "<token 27>", "<token 28>", "<token 29>",
		"<token 30>", "<token 31>", "<token 32>", "<token 33>", "<IDENTIFIER>", "<token 35>", "<token 36>", "\"+\"", "\"-\"", "\"#\"",
		"\"~\"", "<MULTIPLICITY>",
	};
}
