package com.velmetia.obf.oawgenerator;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.SingleLineConvention;
import com.velmetia.obf.ast.Template;

/**
 * A call site that always uses one shared single-line convention. The shared instance is static,
 * so it is not serialized.
 */
public class OawSingleLineStatement extends Template {

	private static final long serialVersionUID = 1L;
	private static final SingleLineConvention CONVENTION = new SingleLineConvention();

	public Convention getConvention () {
		return CONVENTION;
	}

}
