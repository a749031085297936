package com.velmetia.obf.automaton;

import com.velmetia.obf.constraints.LoggerRegistry;
import com.velmetia.obf.events.RelationEvents;
import com.velmetia.obf.meta.Relation;
import com.velmetia.obf.model.Relations;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntIterator;
import gnu.trove.TIntProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <pre>
 * source               target   char    transition
 * state1               state2   'a'     transition1
 *
 * state1.transitions['a'] = transition1;
 * transition1.owner = state1
 * transition1.target = state2
 * state2.incoming contains transition1
 * </pre>
 */

public class Transition2 {

    public Transition2(State owner, String name) {
        this.owner = owner;
        final int id = nextId++;

        this.name = name != null ? name : "NR" + id;

    }

    /**
     * This name doesn't have to be unique!
     */
    private final String name;;

    private List<Transition> actions = new ArrayList<Transition>();

    private final TIntHashSet chars = new TIntHashSet();

    /**
     * At the time of the transition, the new state becomes {@code target}
     */
    public static final Relation<Transition2, State> incomingProperty = Relations.getInstance().define(Transition2.class, "target",
            State.class, "incoming");

    private State target;

    /**
     * {@link State} whose transitions contain this transition
     */
    private final State owner;

    /**
     * The transition this one was split or copied from, see {@link #split(CharMatcher)} and
     * {@link #copy(State)}
     */
    private Transition2 parent;

    public final State getTarget() {
        return this.target;
    }

    /**
     * Define the new state of the state machine, when this transition is executed.
     * Will NOT update owner.transitions!
     */
    public final void setTarget(State transition) {
        State oldValue = this.target;
        if (RelationEvents.fireBeforeChange(this, incomingProperty, oldValue, transition)) {
            this.target = transition;
            RelationEvents.fireAfterChange(this, incomingProperty, oldValue, transition);
        }
    }

    public List<Transition> getActions() {
        return actions;
    }

    /**
     * Will NOT update owner.transitions!
     */
    public void addChar(char ch) {
        this.chars.add(ch);
    }

    /**
     * Moves the chars not matched by the matcher into a new transition.
     * Copies the target & actions.
     * 
     * @return the new transition, or null if all chars are matched
     */
    public Transition2 split(CharMatcher filteredMatcher) {
        Transition2 splittedTransition = null;
        TIntIterator it = this.chars.iterator();
        while(it.hasNext()) {
            final char ch = (char) it.next();
            if(!filteredMatcher.matches(ch)) {
                if(splittedTransition == null) {
                    splittedTransition = new Transition2(this.owner, "split from " + this.name);
                    splittedTransition.parent = this;

                    // also copy the target
                    splittedTransition.setTarget(this.target);
                    splittedTransition.getActions().addAll(this.getActions());
                }
                splittedTransition.addChar(ch);
                it.remove(); // remove from this
                this.owner.transitions[ch] = splittedTransition;
            }
        }
        if(splittedTransition != null) {
            LoggerRegistry.getInstance().debug(
                    StateMachine.LogCategory.class,
                    "splitted: " + splittedTransition + " from " + this);
        }
        return splittedTransition;
    }

    /**
     * Copy this transition with newOwner as owner. The copy will also
     * copy {@link #target} and {@link #actions}, and into {@link #parent} will save this.
     */
    public Transition2 copy(State newOwner) {
        Transition2 tr = new Transition2(newOwner, "copy of " + this.name);
        tr.parent = this;
        // actions
        tr.getActions().addAll(this.getActions());
        // target
        tr.setTarget(this.target);
        // char
        TIntIterator it = this.chars.iterator();
        while(it.hasNext()) {
            tr.addChar((char) it.next());
        }
        return tr;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Transition " + this.name + "; chars: ");
        sb.append(getCharsText());
        sb.append(" Actions: ");
        for (final Transition action : getActions()) {
            sb.append(action + ", ");
        }
        return sb.toString();
    }

    public String getCharsText() {
        final int[] arr = this.chars.toArray();
        Arrays.sort(arr);
        final char[] carr = new char[arr.length];

        for (int i = 0; i < arr.length; i++) {
            carr[i] = (char) arr[i];
        }
        // content: chars as string
        return CharArraySet.toRangeString(carr);

    }

    public void registerChar(char ch, Transition2[] transitions2) {
        if(getTarget() != null && getTarget().isWhitespaceTarget() && !WhitespaceCharSet.getInstance().matches(ch)) {
            throw new IllegalArgumentException("non-whitespace character may not be added to transition into whitespace-only-state!");
        }
        // register execution
        transitions2[ch] = this;
        // register char to the transition
        addChar(ch);
    }

    public State getOwner() {
        return this.owner;
    }


    public boolean isWhitespaceOnly() {
        final WhitespaceCharSet whitespace = WhitespaceCharSet.getInstance();
        return this.chars.forEach(new TIntProcedure() {

            @Override
            public boolean execute(int value) {
                return whitespace.matches((char)value);
            }
            
        });
    }
    
    static int nextId = 0;
}
