package com.velmetia.obf.expand;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.expression.Argument;

/**
 * Template and call reference are fixed at construction. Outlet and statement stay null until
 * their setters are called.
 */
public class OutletBinding {
	private final DefinitionInfo template;
	private final DefinitionInfo.CallReference templateRef;
	private Template outlet;
	private Argument statement;

	public OutletBinding(DefinitionInfo template,
			DefinitionInfo.CallReference templateRef) {
		this.template = template;
		this.templateRef = templateRef;
	}

	public DefinitionInfo getTemplate() {
		return this.template;
	}
	
	public DefinitionInfo.CallReference getTemplateRef() {
		return this.templateRef;
	}

	public void setOutlet(Template outlet) {
		this.outlet = outlet;
	}

	public Template getOutlet() {
		return this.outlet ;
	}
	
	public void setStatement(Argument statement) {
		this.statement = statement;
	}
	
	public Argument getStatement() {
		return this.statement;
	}
}
