/*
 * Base type for character tests: matches checks a single character, and applyTo adds the
 * transitions for a pattern node to a state of the machine. The constants name characters that
 * subclasses test.
 */
package com.velmetia.obf.automaton;

import com.velmetia.ast.TreeNode;
import com.velmetia.fragment.FragmentSequence;

public abstract class CharMatcher {

	public static final char NUL = 0;

	public static final char ZERO = '0';

	public static final char NINE = '9';

	public static final char SPACE = ' ';

	public static final char NEWLINE = '\n';

	public abstract void applyTo(StateMachine machine, State state,
			TreeNode start, Node node, TreeNode end,
			FragmentSequence<?> transition);

	public abstract boolean matches(char candidate);
}
