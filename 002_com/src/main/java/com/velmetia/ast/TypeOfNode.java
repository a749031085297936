/*
 * An instruction that binds a type name to a class name and sends visitors to its own overload;
 * getText prefers the inherited text and otherwise builds one from the two names.
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class TypeOfNode extends Instruction {
	
	private static final long serialVersionUID = 1L;

	private String className;
	@Override
	public <T extends Visitable> void accept(Visitor<T> visitor, T argument) {
		visitor.visit(this, argument);
	}

	public void setClassName(String className0) {
		className = className0;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public String getText() {
		// With no inherited text, typeName T and className java.lang.String give "# TypeOf[ T ] :=
		// java.lang.String"; a name that was never set appears as null.
		if (super.getText() == null) {
			return "# TypeOf[ " + typeName + " ] := " + className;
		} else {
			return super.getText();
		}
	}

	private String typeName;

	public void setTypeName(String typeName1) {
		typeName = typeName1;
	}

	public String getTypeName() {
		return typeName;
	}
}
