/*
 * Turns the extended region nodes back into plain Xpand statements: an optional becomes its if
 * statement, a group its loop and an indent region its file statement. Each is swapped into the
 * parent, and then the new statement's body is visited. Each conversion appends the node's
 * expanded regions, computed with the options, to changes. Definitions, fragments and for-regions
 * are instead offered to the phase handlers, which here receive the options through
 * processWithFormat. The visit methods only cast the context and forward to the matching rewrite
 * method.
 */
package com.velmetia.xpandpp.rewrite;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.obf.rewrite.Replacement;
import com.velmetia.obf.rewrite.RewriteHandler;
import com.velmetia.obf.xpand.XpandStatementFactory;
import com.velmetia.xpandpp.ast.ForRegion;
import com.velmetia.xpandpp.ast.FragmentDefinition;
import com.velmetia.xpandpp.ast.GroupStatement;
import com.velmetia.xpandpp.ast.IndentRegion;
import com.velmetia.xpandpp.ast.OptionalStatement;

import java.util.List;

import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

public class RegionRewriter extends AbstractRewriter implements IXpandPPVisitor {
	public RegionRewriter(CodeGenOptions options) {
		super(options);
	}

	public Object rewriteOptional(OptionalStatement optionalStatement, ISyntaxElement reference) {
		// The reference is the direct parent, because the dispatchAll override passes each parent
		// as its children's context.
		changes.addAll(optionalStatement.getExpandedRegions(options));
		replaceStatement(optionalStatement, optionalStatement.getIfStatement(), reference);
		Statement[] body = optionalStatement.getIfStatement().getBody();
		// Children are visited with the if statement as parent, so nested regions are swapped
		// inside it rather than inside the old optional.
		return dispatchAll(optionalStatement.getIfStatement(), body, reference);
	}

	public Object rewriteGroup(GroupStatement groupStatement, ISyntaxElement reference) {
		changes.addAll(groupStatement.getExpandedRegions(options));
		replaceStatement(groupStatement, groupStatement.getLoop(), reference);
		Statement[] body = groupStatement.getLoop().getBody();
		return dispatchAll(groupStatement.getLoop(), body, reference);
	}

	public Object rewriteIndent(IndentRegion indentRegion,ISyntaxElement reference) {
		changes.addAll(indentRegion.getExpandedRegions(options));
		replaceStatement(indentRegion, indentRegion.getFileStatement(), reference);
		Statement[] body = indentRegion.getFileStatement().getBody();
		return dispatchAll(indentRegion.getFileStatement(), body, reference);
	}

	public Object rewriteFragment(FragmentDefinition fragment, ISyntaxElement reference) {
		Object result = rewriteElement(fragment, reference);
		// Outside the rewrite phase noMatch itself is returned; in it, an unmatched fragment is
		// visited as an ordinary definition.
		return (result == noMatch && isRewriting()) ? super.visitDefinition(fragment, reference) : result;
	}

	public Object rewriteDefinition(Definition definition, ISyntaxElement reference) {
		Object result = rewriteElement(definition, reference);
		return (result == noMatch && isRewriting()) ? super.visitDefinition(definition, reference) : result;
	}

	public Object rewriteForRegion(ForRegion forRegion,ISyntaxElement reference) {
		Object result = rewriteElement(forRegion, reference);
		// An unmatched for-region in the rewrite phase yields null, and its children are not
		// visited.
		return (result == noMatch && isRewriting()) ? null : result;
	}

	@Override
	protected boolean applyRule(ISyntaxElement contents,
			ISyntaxElement reference, List<Replacement> rep,
			XpandStatementFactory fact, RewriteHandler rule) {
		return rule.processWithFormat(contents,reference,options,changes,rep,fact);
	}

	@Override
	public Object visitGroupStatement(GroupStatement statement, Object ctx) {
		// Throws ClassCastException if the context is not a syntax element.
		return rewriteGroup(statement,(ISyntaxElement)ctx);
	}

	@Override
	public Object visitFragmentDefinition(FragmentDefinition fragmentDefinition,Object ctx) {
		return rewriteFragment(fragmentDefinition,(ISyntaxElement)ctx);
	}

	@Override
	public Object visitForRegion(ForRegion forRegion, Object ctx) {
		return rewriteForRegion(forRegion,(ISyntaxElement)ctx);
	}

	@Override
	public Object visitOptionalStatement(OptionalStatement optionalStatement,Object ctx) {
		return rewriteOptional(optionalStatement,(ISyntaxElement)ctx);
	}

	@Override
	public Object visitDefinition(Definition definition, ISyntaxElement ctx) {
		return rewriteDefinition(definition,ctx);
	}

	@Override
	public Object visitIndentRegion(IndentRegion indentRegion, Object ctx) {
		return rewriteIndent(indentRegion,(ISyntaxElement)ctx);
	}
}
