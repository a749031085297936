/*
 * A special convention that offers no component. createComponent returns null for any template, so
 * any caller turning conventions into components must handle a null result.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.obf.ast.Template;

public class JavaGenericsStringConvention extends Convention implements SpecialConvention {
    private static final long serialVersionUID = 1L;

    public JavaGenericsStringConvention() {
    }

	// no matcher is provided for this convention
	@Override
    public Component createComponent(final Template template) {
	    return null;
	}
}
