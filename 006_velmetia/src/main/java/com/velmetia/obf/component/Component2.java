/*
 * Contract for matcher components: length, nullability, a cached automaton, a per-match stateful
 * object, and per-character matching that gives NONE, ZERO or a count.
 */
package com.velmetia.obf.component;

import com.velmetia.automaton.StateNode;

public interface Component2 {
    int ONE = 1;
    int ZERO = 0;
    int NONE = -1;

    public int getLength();

    public boolean isNullable();

    StateNode getAutomaton();

    public Component2 createStateful();

    int match(char[] chars, int position, char c);
}
