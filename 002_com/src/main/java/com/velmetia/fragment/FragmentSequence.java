/*
 * Holds an ordered list of parsing fragments, the definition node they belong to and a list of
 * macro invocations, plus a few values that are set after construction. The constructor copies
 * each non-empty incoming list into a new ArrayList, so later changes to the caller's lists don't
 * reach this object. Subclasses provide the grammar automaton node through getGrammar. The
 * delimiter index and the parent owner are filled in later through their setters.
 */
package com.velmetia.fragment;

import com.velmetia.ast.FragmentOwner;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.TreeNode;
import com.velmetia.grammar.rule.WhitespaceRule;
import com.velmetia.obf.automaton.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class FragmentSequence<T extends TreeNode> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final T definition;
    private final List<Fragment<?>> fragments;
    private final List<MacroInvocation> includes;
    private boolean nonEmpty;

    public FragmentSequence(T definition, List<Fragment<?>> fragmentsX, List<MacroInvocation> includesX) {
        this.definition = definition;
        // A null or empty argument is replaced by the immutable empty list, so getFragments may
        // then return a list that rejects add.
        if (fragmentsX == null || fragmentsX.size() == 0) {
            this.fragments = Collections.emptyList();
        } else {
            this.fragments = new ArrayList<>(fragmentsX);
            // The sequence is non-empty as soon as one whitespace fragment is non-empty
            for (Fragment<?> fragment : fragments) {
                // Only WhitespaceRule fragments are inspected here; a list of other fragment kinds
                // leaves nonEmpty false until setNonEmpty is called.
                if (fragment instanceof WhitespaceRule) {
                    WhitespaceRule w = (WhitespaceRule) fragment;
                    if (!w.isEmpty()) {
                        nonEmpty = true;
                        break;
                    }
                }
            }
        }
        if (includesX == null || includesX.size() == 0) {
            this.includes = Collections.emptyList();
        } else {
            this.includes = new ArrayList<>(includesX);
        }
    }

    public abstract Node getGrammar();

    public T getDefinition() {
        return definition;
    }

    public List<Fragment<?>> getFragments() {
        return fragments;
    }

    public List<MacroInvocation> getIncludes() {
        return includes;
    }

    public void setNonEmpty(boolean nonEmpty) {
        this.nonEmpty = nonEmpty;
    }

    public boolean isNonEmpty() {
        return nonEmpty;
    }

    /**
     * -1 means no delimiter has been set; toString appends the index only when it differs from -1.
     */
    private int delimiter = -1;
    private FragmentOwner parent;

    public void setDelimiter(int index) {
        this.delimiter = index;
    }

    public int getDelimiter() {
        return delimiter;
    }

    public void setParent(FragmentOwner parent) {
        this.parent = parent;
    }

    public FragmentOwner getParent() {
        return parent;
    }

    /**
     * Returns a string representation of this grammar fragment.
     */
    @Override
    public String toString() {
        // Two fragments a and b with delimiter 3 render as "[a], [b], Delimiter #3"; an empty list
        // with no delimiter renders as an empty string.
        StringBuilder builder = new StringBuilder();
        Iterator<Fragment<?>> iter = fragments.iterator();
        while (iter.hasNext()) {
            Fragment<?> fragment = iter.next();
            builder.append("[");
            builder.append(fragment.toString());
            builder.append("]");
            if (iter.hasNext()) {
                builder.append(", ");
            }
        }
        if (delimiter != -1) {
            builder.append(", ");
            builder.append("Delimiter");
            builder.append(" #");
            builder.append(delimiter);
        }
        return builder.toString();
    }

}
