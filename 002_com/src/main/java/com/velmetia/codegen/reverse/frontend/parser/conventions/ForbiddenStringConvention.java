/*
 * Content convention holding a forbidden character sequence. createComponent wraps that sequence
 * in a SuffixMatcher, and equivalence and description both depend on it.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.SuffixMatcher;
import com.velmetia.obf.ast.Template;
import java.util.Arrays;

public class ForbiddenStringConvention extends Convention implements ContentConvention {

	private static final long serialVersionUID = 1L;
	private char[] forbidden;

	@Override
	public Component createComponent(Template template) {
		return new SuffixMatcher(this.getForbidden());
	}

	public void setForbidden(char[] text) {
		// Keeps the caller's array itself, so later edits to that array change this convention.
		this.forbidden = text;
	}

	public char[] getForbidden() {
		return this.forbidden;
	}

	@Override
	public boolean isEquivalentTo(Convention object) {
		boolean flag = false;
		if (super.isEquivalentTo(object)) {
			flag = true;
			if (object instanceof ForbiddenStringConvention) {
				ForbiddenStringConvention other = (ForbiddenStringConvention)object;
				// Arrays.equals compares contents, and two null arrays count as equal.
				flag = flag && Arrays.equals(other.getForbidden(), this.getForbidden());
			} else {
				flag = false;
			}
		}

		return flag;
	}

	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("[ ");
		// Characters "abc" render as [ abc ]; null renders as "[  ]".
		sb.append(this.forbidden != null ? String.valueOf(this.forbidden) : "");
		sb.append(" ]");
		return sb.toString();
	}

}
