/*
 * Parse step for whitespace text. Executing it appends a LiteralElement to the parse context right
 * after the current cursor and makes that element the new cursor. An empty node adds a zero-length
 * marker; otherwise the node consumes whitespace from the shared buffer cursor and advances that
 * cursor.
 */
package com.velmetia.obf.nodes;

import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.util.GraphPrinter;
import com.velmetia.obf.parsetree.LiteralElement;
import com.velmetia.obf.parsetree.ParseElement;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.obf.walker.WalkContext;
import com.velmetia.regex.search.impl.SkippingSearcher;

public class WhitespaceNode implements Fragment {
	private static final long serialVersionUID = 1L;
	private final Literal text;
	private final boolean empty;

	public WhitespaceNode(Literal text, boolean empty) {
		this.text = text;
		this.empty = empty;
	}

	@Override
	public void execute(ParseContext pc, WalkContext walkContext)
			throws RuleException {
		LiteralElement element = new LiteralElement();
		element.setRule(getText());
		ParseElement previous = pc.getCursor();
		// Starts where the cursor element ends, or at the context's start position when there is
		// no cursor yet.
		int position = previous != null ? previous.getPosition()
				+ previous.getLength() : pc.getContext().getStartPosition();
		element.setPosition(position);
		element.setPrevious(previous);
		if (empty) { // zero-length marker, nothing is consumed from the buffer
			element.setLength(0);
		} else { // consume the whitespace at the buffer cursor and move the
					// cursor past it
			LiteralElement bufferCursor = pc.getBuffer();
			char[] chars = walkContext.getFormat().getChars();
			int i = bufferCursor.getPosition();
			// Skips whitespace from the buffer position to the end of the format text. For
			// example, with the buffer at 10 and spaces at 10, 11 and 12, the end is 13 and the
			// length is 3; the buffer then moves to 13 and its length drops by 3.
			int endPosition = SkippingSearcher.skipWhitespace(chars, i,
					chars.length);
			int skipLength = endPosition - i;
			element.setLength(skipLength);
			// The element's position is reset to the buffer position, replacing the one taken from
			// the cursor.
			element.setPosition(i);
			bufferCursor.setPosition(endPosition);
			bufferCursor.setLength(bufferCursor.getLength() - skipLength);
		}
		pc.getContext().add(element);
		pc.setCursor(element);
	}

	public Literal getText() {
		return text;
	}

	public boolean isEmpty() {
		return empty;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("Whitespace Text '");
		result.append(GraphPrinter.escape(getText().getLiteral()));
		result.append("'");
		if (empty) {
			result.append("(empty)");
		} else {
			result.append("(non-empty)");
		}
		return result.toString();
	}

	@Override
	public Node getNode() {
		return getText();
	}

}
