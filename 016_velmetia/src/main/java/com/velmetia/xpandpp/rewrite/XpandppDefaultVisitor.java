/*
 * Gives the extended region nodes a default traversal that visits what each one wraps. Optional
 * statements visit their body, and groups visit every statement of all branches as one flat array.
 * Indent and for-regions visit the body of the file or if statement they wrap, with that statement
 * as parent.
 */
package com.velmetia.xpandpp.rewrite;

import com.velmetia.codegen.oaw.visitor.TemplateVisitor;
import com.velmetia.xpandpp.ast.ForRegion;
import com.velmetia.xpandpp.ast.FragmentDefinition;
import com.velmetia.xpandpp.ast.GroupStatement;
import com.velmetia.xpandpp.ast.IndentRegion;
import com.velmetia.xpandpp.ast.OptionalStatement;

import java.util.List;

import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

public class XpandppDefaultVisitor extends TemplateVisitor<Object> implements
		IXpandPPVisitor<Object> {

	public Object visitOptionalStatement(OptionalStatement optionalStatement,
			Object context) {
		return dispatchAll(optionalStatement, optionalStatement.getBody(), context);
	}

	public Object visitGroupStatement(GroupStatement groupStatement,
			Object context) {
		List<Statement> all = groupStatement.getAllStatements();
		ISyntaxElement[] body = all.toArray(new ISyntaxElement[all.size()]);
		return dispatchAll(groupStatement,body,context);
	}

	public Object visitIndentRegion(IndentRegion indentRegion, Object context) {
		return dispatchAll(indentRegion.getFileStatement(), indentRegion.getFileStatement().getBody(), context);
	}

	public Object visitFragmentDefinition(FragmentDefinition fragment, Object context) {
		// The target type name is visited first, with the fragment as context, and then the
		// fragment is walked as an ordinary definition.
		visitIdentifier(fragment.getTargetTypeName(),fragment);
		return visitDefinition(fragment, context);
	}

	public Object visitForRegion(ForRegion forRegion, Object context) {
		return dispatchAll(forRegion.getIfStatement(), forRegion.getIfStatement().getBody(), context);
	}

}
