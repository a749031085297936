package com.velmetia.lexer;

/**
 * Source of the tokens of an edited text; the last token of the text has kind 0.
 */
public interface TokenManager {

	Token getNextToken();
}
