/*
 * Collects distinct literal strings and turns them into a matcher: a single value gives a literal
 * matcher, and any other number of values gives a string-set matcher. Values arrive one at a time
 * through addValue, which skips repeats. isEquivalent compares the two value sets without regard
 * to order, and getDescription renders the values as a quoted list.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.LiteralMatcher;
import com.velmetia.obf.matcher.StringSetMatcher;
import com.velmetia.obf.model.ConnectionGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AbsoluteValueConvention extends ContentConvention2 implements ContentConvention {
    private static final long serialVersionUID = 1L;
    
    /**
     * Kept as char arrays in insertion order, and addValue keeps any two entries from holding the
     * same text.
     */
    private final List<char[]> values = new ArrayList<>();

    public AbsoluteValueConvention() {
        super();
    }

    @Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
        // LiteralMatcher, with false as its second argument, is used only for exactly one value,
        // so an empty list still reaches StringSetMatcher.
        if (this.values.size() == 1) {
            return new LiteralMatcher(this.values.get(0), false);
        }
        return new StringSetMatcher(this.values);
    }

    public void addValue(final String string) {
        // duplicates are ignored
        for (final char[] chars : this.values) {
            // Each stored array is turned back into a String for the text comparison, so every add
            // scans the whole list.
            if (string.equals(new String(chars))) {
                return;
            }
        }
        this.values.add(string.toCharArray());
    }

    @Override
    public boolean isEquivalent(final ContentConvention2 convention) {
        if (!super.isEquivalent(convention)) {
            return false;
        }
        // The cast relies on super.isEquivalent having passed; a convention of another class
        // reaching here would throw ClassCastException.
        final AbsoluteValueConvention other = (AbsoluteValueConvention) convention;
        // Equal sizes plus every other value found in this set proves equality as long as neither
        // list holds repeats, e.g. [a, b] and [b, a] are equivalent.
        if (this.values.size() != other.values.size()) {
            return false;
        }
        final Set<String> stringSet = new HashSet<>();
        for (final char[] chars : this.values) {
            stringSet.add(new String(chars));
        }
        for (final char[] chars : other.values) {
            if (!stringSet.contains(new String(chars))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getDescription() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        // Values "a" and "b" give [ "a", "b" ], and an empty list gives "[  ]".
        for (final Iterator<char[]> iter = this.values.iterator(); iter.hasNext();) {
            sb.append("\"");
            sb.append(new String(iter.next()));
            sb.append("\"");
            if (iter.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append(" ]");
        return sb.toString();
    }

    public List<char[]> getValues() {
        return values;
    }
}
