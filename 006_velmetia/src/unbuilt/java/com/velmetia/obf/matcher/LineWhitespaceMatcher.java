/*
 * Shared stateless matcher for the rest of a line. Its automaton allows an empty match or a loop
 * over non-newline characters, and match stops only at '\n'. How whitespace is scored depends on
 * the generator settings' whitespace mode, which is read once when the shared instance is built.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.NonNewlineCharSet;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.StatelessComponent;
import com.velmetia.obf.reverse.persistence.ReversePlugin;

public final class LineWhitespaceMatcher extends StatelessComponent implements Skippable {
	
	private static final long serialVersionUID = 1L;
	
	public static final Component2 INSTANCE = new LineWhitespaceMatcher(); 
	
	/**
	 * Read while INSTANCE is constructed at class load, so later changes to the setting are not
	 * seen by this matcher.
	 */
	private final int whitespaceMode = ReversePlugin.getInstance().getGeneratorContext().getSettings().getWhitespaceMode();
	
	private LineWhitespaceMatcher() {
	}

	@Override
	protected StateNode createAutomaton() {
		StateNode start = new StateNode(null);
		start.addChild(EndNode.getInstance());
		NonNewlineCharSet nonNewline = NonNewlineCharSet.getInstance();
		StateNode f2 = new StateNode(nonNewline);
		start.addChild(f2);
		f2.addChild(f2);
		f2.addChild(EndNode.getInstance());
		return start;
	}

	@Override
	public final int match(char[] chars, int index, final char c) {
		// Newline is the only rejected char; in mode 1, other chars at or below space such as '\t'
		// return 1, and everything else returns 0.
		if (c == '\n') {
			return -1;
		} else if (whitespaceMode == 1 && c <= ' ') {
			return 1;
		}
		return 0;
	}
	
	@Override
	public final int getLength() {
		return 0;
	}

	@Override
	public boolean isNullable() {
		return true;
	}
}
