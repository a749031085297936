/*
 * Keeps a node of type T together with its own copies of a fragment list and a list of rule
 * bodies, and adds mutable state: a content flag, an optional end delimiter and the delimiter's
 * index. Subclasses supply the StateNode through getRule. The constructor sets the content flag by
 * scanning the fragments, and setHasContent can replace that value later. toString renders the
 * fragments and, when an index has been set, the delimiter index.
 */
package com.velmetia.obf.fragment;

import com.velmetia.obf.ast.Body;
import com.velmetia.obf.ast.EndDelimiter;
import com.velmetia.obf.ast.Node;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.nodes.WhitespaceNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for a sequence of fragments.
 * 
 * @param <T>
 *          type of the node
 */
public abstract class AbstractFragment<T extends Node> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A null or empty argument becomes Collections.emptyList(), which rejects modification. A
     * non-empty argument is copied into a new ArrayList, so later changes to the caller's list do
     * not reach this object. hasContent keeps its default of false unless the scan below finds a
     * qualifying fragment.
     */
    public AbstractFragment(T node, List<Fragment<?>> fragments, List<Body> rules) {
        this.node = node;
        if (fragments == null || fragments.size() == 0) {
            this.fragments = Collections.emptyList();
        } else {
            this.fragments = new ArrayList<Fragment<?>>(fragments);
            // the sequence has content once it holds a non-empty whitespace fragment
            for (Fragment<?> fragment : fragments) {
                // The scan stops at the first qualifying fragment. Fragments that are not
                // WhitespaceNode instances are skipped, whatever they hold.
                if ((fragment instanceof WhitespaceNode)
                    && ((WhitespaceNode) fragment).isEmpty() == false) {
                    hasContent = true;
                    break;
                }
            }
        }
        if (rules == null || rules.size() == 0) {
            this.rules = Collections.emptyList();
        } else {
            this.rules = new ArrayList<Body>(rules);
        }
    }

    /**
     * Subclasses decide the rule; the end-of-file sequence returns null here.
     */
    public abstract StateNode getRule();

    public T getNode() {
        return node;
    }

    public List<Fragment<?>> getFragments() {
        return fragments;
    }

    public List<Body> getRules() {
        return rules;
    }

    /**
     * Overwrites the value the constructor derived from the fragments.
     */
    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }

    public boolean isHasContent() {
        return hasContent;
    }

    private final T node;

    private final List<Fragment<?>> fragments;

    private final List<Body> rules;

    private boolean hasContent;

    public void setDelimiterIndex(int delimiterIndex) {
        this.delimiterIndex = delimiterIndex;
    }

    public int getDelimiterIndex() {
        return delimiterIndex;
    }

    /**
     * -1 means no index has been set; toString leaves out the delimiter part in that case.
     */
    private int delimiterIndex = -1;

    public void setDelimiter(EndDelimiter delimiter) {
        this.delimiter = delimiter;
    }

    public EndDelimiter getDelimiter() {
        return delimiter;
    }

    private EndDelimiter delimiter;

    /**
     * Example: fragments rendering as "a" and "b" with index 2 give "[a], [b], Delimiter #2".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Iterator<Fragment<?>> iterator = fragments.iterator(); iterator.hasNext();) {
            Fragment<?> node = (Fragment<?>) iterator.next();
            builder.append("[");
            builder.append(node.toString());
            builder.append("]");
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        if (delimiterIndex != -1) {
            builder.append(", Delimiter #");
            builder.append(delimiterIndex);
        }

        return builder.toString();
    }

}
