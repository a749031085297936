/*
 * Pairs a definition with the kind of call that reached it, both fixed at construction. It also
 * carries an output template and a body expression, which stay null until their setters are
 * called.
 */
package com.velmetia.obf.templating;

import com.velmetia.obf.expand.DefinitionInfo;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.statements.Expression2;

public class TemplateBinding {

	private final DefinitionInfo template;
	private final DefinitionInfo.CallReference extensionKind;
	private Template output;
	private Expression2 body;

	public TemplateBinding(DefinitionInfo template, DefinitionInfo.CallReference kind) {
		this.template = template;
		this.extensionKind = kind;
	}

	public DefinitionInfo getTemplate() {
		return template;
	}

	public DefinitionInfo.CallReference getKind() {
		return extensionKind;
	}

	public void setOutput(Template output) {
		this.output = output;
	}

	public Template getOutput() {
		return output;
	}

	public void setBody(Expression2 newBody) {
		this.body = newBody;
	}

	public Expression2 getBody() {
		return body;
	}

}
