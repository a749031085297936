package com.velmetia.obf.templating;

import com.velmetia.obf.members.MemberInfo;
import com.velmetia.obf.statements.Expression2;

/**
 * Pairs a template with its kind, both fixed at construction. output and body stay null until
 * their setters are called.
 */
public class TemplateBinding {

	private final TemplateDefinition template;
	private final TemplateDefinition.Kind extensionKind;
	private MemberInfo output;
	private Expression2 body;

	public TemplateBinding(TemplateDefinition template, TemplateDefinition.Kind kind) {
		this.template = template;
		this.extensionKind = kind;
	}

	public TemplateDefinition getTemplate() {
		return template;
	}

	public TemplateDefinition.Kind getKind() {
		return extensionKind;
	}

	public void setOutput(MemberInfo output) {
		this.output = output;
	}

	public MemberInfo getOutput() {
		return output;
	}

	public void setBody(Expression2 newBody) {
		this.body = newBody;
	}

	public Expression2 getBody() {
		return body;
	}

}
