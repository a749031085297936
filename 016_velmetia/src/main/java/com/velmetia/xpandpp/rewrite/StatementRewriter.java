/*
 * Turns plain Xpand statements into the extended region nodes when the file's factory can build
 * one: an if becomes an optional, a for-each or let a group, and a file statement an indent
 * region. A conversion swaps the new node into the parent, records its plain regions in changes
 * and visits its body with the new node as parent. Without a conversion, if, for-each, let and
 * definitions are offered to the phase handlers without options and, in the rewrite phase, fall
 * back to the default visit; a file statement goes straight to the default visit. The visit
 * methods for extended nodes return null, so their contents are not visited here.
 */
package com.velmetia.xpandpp.rewrite;

import com.velmetia.obf.rewrite.Replacement;
import com.velmetia.obf.rewrite.RewriteHandler;
import com.velmetia.obf.xpand.XpandStatementFactory;
import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.xpandpp.ast.ForRegion;
import com.velmetia.xpandpp.ast.FragmentDefinition;
import com.velmetia.xpandpp.ast.GroupStatement;
import com.velmetia.xpandpp.ast.IndentRegion;
import com.velmetia.xpandpp.ast.OptionalStatement;

import java.util.List;

import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.FileStatement;
import org.eclipse.internal.xpand2.ast.ForEachStatement;
import org.eclipse.internal.xpand2.ast.IfStatement;
import org.eclipse.internal.xpand2.ast.LetStatement;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.ast.StatementWithBody;
import org.eclipse.internal.xpand2.ast.TextStatement;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.SyntaxElement;

public class StatementRewriter extends AbstractRewriter implements IXpandPPVisitor<Object> {	
	public StatementRewriter(CodeGenOptions options) {
		super(options);
	}

	public Object rewriteIf(IfStatement iff, ISyntaxElement reference) {
		XpandStatementFactory fact = getFactory(iff);
		OptionalStatement replacement = fact.optionalFromIf(iff);
		// No optional could be made: try the handlers, and only in the rewrite phase visit the if
		// normally when none matched.
		if (null == replacement) {
			Object result = rewriteElement(iff, reference);
			return (result == noMatch && isRewriting()) ? super.visitIfStatement(iff, reference) : result;
		}

		changes.addAll(replacement.getPlainRegions());	
		replaceStatement(iff, replacement, reference);
		return dispatchAll( replacement, replacement.getBody(), reference);
	}
	
	public Object rewriteForEach(ForEachStatement forEach, ISyntaxElement reference) {		
		XpandStatementFactory fact = getFactory(forEach);
		GroupStatement replacement = fact.groupFromStatement(forEach);
		
		if (null == replacement) {
			Object result = rewriteElement(forEach, reference);
			return (result == noMatch && isRewriting()) ? super.visitForEachStatement(forEach, reference) : result;
		}

		changes.addAll(replacement.getPlainRegions());
		replaceStatement(forEach, replacement, reference);
		
		// Each branch is visited with the group as parent, so nested replacements land in that
		// branch's array; the results are discarded and null is returned.
		for (Statement[] stmt:replacement.getBranches())
			dispatchAll( replacement, stmt, reference);
		return null;
	}
	
	public Object rewriteLet(LetStatement let, ISyntaxElement reference) {
		XpandStatementFactory fact = getFactory(let);
		GroupStatement replacement = fact.groupFromStatement(let);
		
		if (null == replacement) {
			Object result = rewriteElement(let, reference);
			return (result == noMatch && isRewriting()) ? super.visitLetStatement(let, reference) : result;
		}

		changes.addAll(replacement.getPlainRegions());
		replaceStatement(let, replacement, reference);
		
		for (Statement[] stmt:replacement.getBranches())
			dispatchAll( replacement, stmt, reference);
		return null;
	}
	
	/**
	 * Converts a file statement only inside a definition or a statement body, and only when a
	 * non-text statement follows it; that statement is passed to the factory.
	 */
	public Object rewriteFile(FileStatement file, ISyntaxElement reference) {
		List<Statement> parent = null;
		if (reference instanceof Definition) {
			parent = ((Definition)reference).getBodyAsList();
		} else if (reference instanceof StatementWithBody) {
			parent = ((StatementWithBody)reference).getBodyAsList();
		}
		// first statement after the file statement that is not plain text
		SyntaxElement body = null;
		if (parent != null) {
			// indexOf gives -1 when file is absent, which makes start 0 and skips the search.
			int start = parent.indexOf(file) + 1;
			if (start > 0) {
				// For a body [text, file, text, if] the search starts at 2, skips the text and
				// stops at the if; if only text follows, body ends up null.
				for (int pos = start;pos < parent.size(); pos++) {
					body = parent.get(pos);
					if (!(body instanceof TextStatement))
						break;
					else body = null;
				}
				
			}
		}
		IndentRegion replacement = null;
		if (null != body) {
			XpandStatementFactory fact = getFactory(file);
			replacement = fact.indentRegionFromStatement(file,body);
		}
		// Unlike the other rewrites, no handler is tried here before the default visit.
		if (null == replacement) {
			return super.visitFileStatement(file, reference);
		}
		replaceStatement(file, replacement, reference);
		changes.addAll(replacement.getPlainRegions());
		return dispatchAll(replacement, replacement.getBody(), reference);
	}

	public Object rewriteDefinition(Definition definition, ISyntaxElement reference) {
		Object result = rewriteElement(definition, reference);
		return (result == noMatch && isRewriting()) ? super.visitDefinition(definition, reference) : result;
	}

	/**
	 * Already-extended nodes are left alone, and their children are not visited.
	 */
	public Object visitOptionalStatement(OptionalStatement optionalStatement,
			Object context) {
		return null;
	}

	public Object visitGroupStatement(GroupStatement groupStatement,
			Object context) {
		return null;
	}

	public Object visitIndentRegion(IndentRegion indentRegion, Object context) {
		return null;
	}

	public Object visitFragmentDefinition(FragmentDefinition fragmentDefinition,
			Object context) {
		return null;
	}

	public Object visitForRegion(ForRegion forRegion, Object context) {
		return null;
	}

	@Override
	protected boolean applyRule(ISyntaxElement contents,
			ISyntaxElement reference, List<Replacement> rep,
			XpandStatementFactory fact, RewriteHandler rule) {
		// Handlers here get no options, unlike in RegionRewriter.
		return rule.process(contents,reference,changes,rep,fact);
	}

	@Override
	public Object visitFileStatement(FileStatement statement, ISyntaxElement ctx) {
		return rewriteFile(statement,ctx);
	}

	@Override
	public Object visitLetStatement(LetStatement statement, ISyntaxElement ctx) {
		return rewriteLet(statement,ctx);
	}

	@Override
	public Object visitDefinition(Definition definition, ISyntaxElement ctx) {
		return rewriteDefinition(definition,ctx);
	}

	@Override
	public Object visitForEachStatement(ForEachStatement forEachStatement, ISyntaxElement ctx) {
		return rewriteForEach(forEachStatement,ctx);
	}

	@Override
	public Object visitIfStatement(IfStatement ifStatement, ISyntaxElement ctx) {
		return rewriteIf(ifStatement,ctx);
	}

}
