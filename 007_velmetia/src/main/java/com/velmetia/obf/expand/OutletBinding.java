/*
 * Pairs a definition with one of its call references, both fixed at construction. The generated
 * outlet template and the statement it belongs to are set later through setters and stay null
 * until then.
 */
package com.velmetia.obf.expand;

import com.velmetia.obf.ast.Template;
import com.velmetia.ast.TreeNode;

public class OutletBinding {
	private final DefinitionInfo template;
	private final DefinitionInfo.CallReference templateRef;
	private Template outlet;
	private TreeNode statement;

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
	
	public void setStatement(TreeNode statement) {
		this.statement = statement;
	}
	
	public TreeNode getStatement() {
		return this.statement;
	}
}
