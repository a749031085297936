/*
 * Models an automaton transition: a set of character codes leading to a target state, plus the
 * actions run on it. The owning state's table is indexed by character and points at the transition
 * that handles it; splitExcluding and assignTo change the table and the character set together.
 * Changes to the target go through the property binding hooks, which may refuse them. Transitions
 * made without a name are named from a static counter.
 */
package com.velmetia.automaton;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntIterator;
import gnu.trove.TIntProcedure;

import com.velmetia.obf.binding.PropertyBindings;
import com.velmetia.obf.logging.Log;
import com.velmetia.obf.property.Property2;
import com.velmetia.obf.registry.PropertyRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Transition {
	private final State automaton;
	private final String name;
	/**
	 * The counter advances on every construction, even when a name is given.
	 */
	public Transition(State aAutomaton, String aName) {
		super();
		automaton = aAutomaton;
		int id = nextId++;
		name = aName!=null?aName:"NR" + id;
	}
	private List<Action> actions = new ArrayList<Action>();
	private final TIntHashSet characters = new TIntHashSet();
	/**
	 * Descriptor passed to the binding hooks in setIncoming to identify this field.
	 */
	public static final Property2<Transition, State> incomingProperty = PropertyRegistry.getInstance().createProperty(Transition.class, "target", State.class, "incoming");
	private State incoming;
	public final State getIncoming() {
		return incoming;
	}
	/**
	 * The value is stored only when beforeChange returns true; afterChange then receives both old
	 * and new values.
	 */
	public final void setIncoming(State aValue) {
		State oldValue = incoming;
		if(PropertyBindings.beforeChange(this, incomingProperty, oldValue, aValue)) {
			incoming = aValue;
			PropertyBindings.afterChange(this, incomingProperty, oldValue, aValue);
		}
	}
	/**
	 * Returns the live list, which splitExcluding and copyTo fill through addAll.
	 */
	public List<Action> getActions() {
		return actions;
	}
	public void addCharacter(final char aChar) {
		characters.add(aChar);
	}
	/**
	 * The transition this one was split or copied from.
	 */
	private Transition source;
	/**
	 * Moves every character not in aChars into a new transition and points the owning state's
	 * table at it. For characters {a,b,c} with aChars holding only a, the result holds b and c and
	 * this keeps a. It returns null when every character is in aChars. The new transition shares
	 * this target and action entries.
	 */
	public Transition splitExcluding(CharClass aChars) {
		Transition result = null;
		for (TIntIterator it = characters.iterator(); it.hasNext();) {
			char c = (char)it.next();
			if(!aChars.contains(c)) {
				if(result==null) {
					result = new Transition(automaton, "split from " + name);
					result.source = this;
					result.setIncoming(incoming);
					result.getActions().addAll(getActions());
				}
				result.addCharacter(c);
				// Removing through the iterator keeps the ongoing walk over the set valid.
				it.remove();
				automaton.table[c] = result;
			}
		}
		if(result!=null) {
			Log.getInstance().debug(Automaton.LogCategory.class, "splitted: " + result + " from " + this);
		}
		return result;
	}
	/**
	 * Unlike splitExcluding, it writes no table entry, so the caller must place the copy in
	 * aAutomaton's table.
	 */
	public Transition copyTo(State aAutomaton) {
		Transition result = new Transition(aAutomaton, "copy of " + name);
		result.source = this;
		result.getActions().addAll(getActions());
		result.setIncoming(incoming);
		for (TIntIterator it = characters.iterator(); it.hasNext();) {
			char c = (char)it.next();
			result.addCharacter(c);
		}
		return result;
	}
	static int nextId;
	public String toString() {
		StringBuilder result = new StringBuilder("Transition " + name + "; " + "chars: ");
		result.append(getCharacterString());
		result.append(" Actions: ");
		for (Action	action : getActions()) {
			result.append(action +", ");
		}
		return result.toString();
	}
	/**
	 * Codes are sorted first, so {99, 97} becomes the chars a, c.
	 */
	public String getCharacterString() {
		int[] codes = characters.toArray();
		Arrays.sort(codes);
		char[] chars = new char[codes.length];
		for (int i = 0; i < codes.length; i++) {
			chars[i] = (char)codes[i];
		}
		return CharSet.toString(chars);
	}
	/**
	 * The check runs before any change, so a rejected character leaves both the table and the set
	 * untouched.
	 */
	public void assignTo(char s, Transition[] aTable) {
		if(getIncoming()!=null&&getIncoming().isWhitespaceOnly()&&!WhitespaceCharSet.getInstance().contains(s)) {
			throw new IllegalArgumentException("non-whitespace character may not be added to transition into whitespace-only-state!");
		}
		aTable[s] = this;
		addCharacter(s);
	}
	public State getAutomaton() {
		return automaton;
	}
	/**
	 * forEach stops at the first non-whitespace code and returns false; an empty set yields true.
	 */
	public boolean containsOnlyWhitespace() {
		final WhitespaceCharSet ws = WhitespaceCharSet.getInstance();
		return characters.forEach(new TIntProcedure() {
			@Override
			public boolean execute(int value) {
				return ws.contains((char)value);
			}});
	}
}
