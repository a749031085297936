package com.velmetia.lexer;

import com.velmetia.editing.parse.ParseNode;
import com.velmetia.obf.assist.ProposalSource;

import java.io.StringReader;

/**
 * The text of a direct edit in a class diagram, read by the declaration grammar of the parser: the
 * parse node of the attribute, operation or name that it declares.
 */
public class TextValue implements ProposalSource {

	private final Parser parser;

	public TextValue(String text) {
		parser = new Parser(new StringReader(text));
	}

	public ParseNode pollHandler(boolean consume) throws Exception {
		return parser.parse(false);
	}

	public void reset(String value) {
		parser.ReInit(new StringReader(value));
	}
}
