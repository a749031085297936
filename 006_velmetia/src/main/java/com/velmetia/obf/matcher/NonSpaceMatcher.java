/*
 * Shared stateless matcher for a run of printable characters that may also be empty. The automaton
 * either goes straight from its start to the end node or enters a printable-char state that loops
 * on itself, and match rejects any character at or below space.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.PrintableCharSet;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.StatelessComponent;

public final class NonSpaceMatcher extends StatelessComponent implements Skippable {
	
	private static final long serialVersionUID = 1L;
	
	public static final Component2 INSTANCE = new NonSpaceMatcher(); 
	
	private NonSpaceMatcher() {}

	@Override
	protected StateNode createAutomaton() {
		// The start node has a null char set and links directly to EndNode, so an empty path
		// exists beside the printable run.
		StateNode f1 = new StateNode(null);
		f1.addChild(EndNode.getInstance());
		StateNode f2 = new StateNode(PrintableCharSet.getInstance());
		f1.addChild(f2);
		f2.addChild(f2);
		f2.addChild(EndNode.getInstance());
		return f1;
	}

	@Override
	public final int match(char[] chars, int index, char c) {
		// This covers space and every control char, since their codes are all <= 0x20; '\t' (9)
		// returns NONE, while 'x' returns 0.
		if (c <= ' ') {
			return NONE;
		}
		
		return 0;
	}
	
	@Override
	public final int getLength() {
		return 0;
	}

	@Override
	public boolean isNullable() {
		return false;
	}
}
