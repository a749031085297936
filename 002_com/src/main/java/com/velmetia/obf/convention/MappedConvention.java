/*
 * Wraps another convention so that its component is returned inside a MappedMatchResult tagged
 * with a case mode; both are fixed at construction.
 */
package com.velmetia.obf.convention;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.conventions.rules.CaseConversionRule;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.MappedMatchResult;
import com.velmetia.obf.ast.Template;

public class MappedConvention extends Convention
{
    private static final long serialVersionUID = 1L;
	private final Convention inner;
	private final CaseConversionRule.CaseMode kind;
	
	public MappedConvention(CaseConversionRule.CaseMode kind, Convention inner)
	{
		this.kind = kind;
		this.inner = inner;
	}
	
	@Override
	public Component createComponent(Template template)
	{
		// The wrapper is created whatever the inner convention returns, null included, unlike the
		// AND and OR composites, which return null.
		Component matchResult = this.inner.createComponent(template);
		return new MappedMatchResult(this.kind, matchResult);
	}
}
