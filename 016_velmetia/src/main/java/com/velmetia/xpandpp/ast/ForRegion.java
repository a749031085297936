/*
 * Represents a FOR construct held as a wrapper around an IfStatement, and delegates analysis and
 * evaluation to that if statement. getPlainRegions rewrites the delimiting text as FOR and ENDFOR.
 * getExpandedRegions rewrites it as a type check plus a LET that rebinds this to the variable's
 * type.
 */
package com.velmetia.xpandpp.ast;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.text.regions.TextRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.internal.xpand2.ast.IfStatement;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.ast.StatementWithBody;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.Identifier;
import org.eclipse.xpand2.XpandExecutionContext;
import org.eclipse.xtend.expression.AnalysationIssue;

public class ForRegion extends StatementWithBody implements XpandppSyntaxElement {
	private final Identifier variable;
	private final IfStatement ifStatement;
	
	public ForRegion(Statement[] body, Identifier variable, IfStatement ifStatement){
		super(body);
		this.variable = variable;
		this.ifStatement = ifStatement;
	}

	protected void analyzeInternal(XpandExecutionContext ctx,
			Set<AnalysationIssue> issues) {
		ifStatement.analyzeInternal(ctx, issues);
	}

	protected void evaluateInternal(XpandExecutionContext ctx) {
		ifStatement.evaluateInternal(ctx);
	}

	public IfStatement getIfStatement() {
		return ifStatement;
	}

	@Override
	public List<TextRegion> getPlainRegions() {
		List<TextRegion> regions = new ArrayList<TextRegion>(2);
		
		// The body must contain at least one statement, because both its first and last entries
		// are indexed.
		Statement lastBodyStmt = getBody()[getBody().length-1];

		// FOR <variable>
		regions.add(new TextRegion(ifStatement.getStart(), getBody()[0]
				.getStart(), "FOR " + variable.toString()));
		// ENDFOR
		regions.add(new TextRegion(lastBodyStmt.getEnd(), ifStatement.getEnd(),
				"ENDFOR"));

		return regions;
	}

	@Override
	public List<TextRegion> getExpandedRegions(CodeGenOptions options) {
		
		// Example: variable Foo and separator " " give IF Foo.isInstance(this)» «LET (Foo)this AS
		// this. The » and « close and reopen a tag, so the separator lies between the two
		// statements.
		StringBuilder bStart = new StringBuilder();
		bStart.append("IF ");
		bStart.append(variable.toString());
		bStart.append(".isInstance(this)");
		bStart.append("\u00bb");
		bStart.append(options.getSeparator());
		bStart.append("\u00ab");
		bStart.append("LET (");
		bStart.append(variable.toString());
		bStart.append(")this AS this");
		
		StringBuilder bEnd = new StringBuilder();
		bEnd.append("ENDLET");
		bEnd.append("\u00bb");
		bEnd.append(options.getSeparator());
		bEnd.append("\u00ab");
		bEnd.append("ENDIF");
		
		List<TextRegion> regions = new ArrayList<TextRegion>(2);
		// Uses this statement's own start and end, whereas the plain regions use the wrapped if
		// statement's bounds.
		regions.add(new TextRegion(getStart(),getBody()[0].getStart(),bStart.toString()));
		
		Statement lastBodyStmt = getBody()[getBody().length-1];
		regions.add(new TextRegion(lastBodyStmt.getEnd(),getEnd(),bEnd.toString()));
		
		return regions;
	}

	@Override
	public ISyntaxElement getSyntaxElement() {
		return getIfStatement();
	}

}
