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

	/** Set on the body of a recursive definition's separate expansion. */
	private boolean recursive;
	/** Set on the body that an appending outlet's FILE statement writes. */
	private boolean append;
	/** Set on the body an outlet appender builds. */
	private boolean outlet;
	/** Set on the statement template that the template language provider expands for one element. */
	private boolean template;
	/** For an appending body, the body of the FILE statement's caller. */
	private OawSingleLineStatement outputBody;

	public Convention getConvention () {
		return CONVENTION;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	public void setOutlet(boolean outlet) {
		this.outlet = outlet;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	public void setOutputBody(OawSingleLineStatement outputBody) {
		this.outputBody = outputBody;
	}

}
