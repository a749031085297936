/*
 * Holds forbidden characters, supplied through setForbiddenChars, and wraps them in a new
 * SuffixMatcher on each createMatcher call. Equivalence first defers to the base check and then
 * needs element-wise equal character arrays. The description prints the characters between
 * brackets.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.SuffixMatcher;
import com.velmetia.obf.model.ConnectionGroup;

import java.util.Arrays;

public class ForbiddenStringConvention extends ContentConvention2 implements ContentConvention {
    private static final long serialVersionUID = 1L;
    /**
     * Null until setForbiddenChars runs; the setter stores the array reference itself, so later
     * changes to the caller's array show through.
     */
    private char[] forbiddenChars;

    public ForbiddenStringConvention() {
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    return new SuffixMatcher(getForbiddenChars());
	}

    public void setForbiddenChars(final char[] chars) {
        this.forbiddenChars = chars;
    }

    public char[] getForbiddenChars() {
        return this.forbiddenChars;
    }

	@Override
	public boolean isEquivalent(final ContentConvention2 convention) {
		if (!super.isEquivalent(convention)) {
			return false;
		}
		
		boolean sameContent = false;
		ForbiddenStringConvention forbiddenConvention = (convention instanceof ForbiddenStringConvention) ? (ForbiddenStringConvention) convention : null;
		sameContent = (forbiddenConvention != null);
		// The && short-circuits, so getForbiddenChars is only called when the cast succeeded, and
		// Arrays.equals treats two null arrays as equal.
		sameContent = sameContent && Arrays.equals(forbiddenConvention.getForbiddenChars(), this.getForbiddenChars());
		return sameContent;
	}

	@Override
	public String getDescription() {
		final StringBuilder sb = new StringBuilder();
		sb.append("[ ");
		// Characters ';' and ',' give "[ ;, ]", and an unset array gives "[  ]".
		sb.append(forbiddenChars != null ? String.valueOf(forbiddenChars) : "");
		sb.append(" ]");
		return sb.toString();
	}
}
