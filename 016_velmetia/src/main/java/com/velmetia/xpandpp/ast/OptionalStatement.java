/*
 * Represents an OPTIONAL or SKIP block held as an IfStatement; the flag selects both the keyword
 * and the boolean used in the expanded form. Analysis covers the block's own body, and evaluation
 * delegates to the if statement. Plain regions restore the keyword pair, and expanded regions
 * produce an IF on getBooleanAlias with the flag's value.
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
import org.eclipse.internal.xtend.expression.ast.Expression;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.xpand2.XpandExecutionContext;
import org.eclipse.xtend.expression.AnalysationIssue;

public class OptionalStatement extends StatementWithBody implements
		XpandppSyntaxElement {
	
	public static final String KEYWORD_SKIP = "SKIP";
	public static final String KEYWORD_OPTIONAL = "OPTIONAL";

	private final boolean optional;
	private final IfStatement ifStatement;
	
	public OptionalStatement(boolean optional, Statement[] body, IfStatement ifStmt){
		super(body);
		this.optional = optional;
		this.ifStatement = ifStmt;
	}

	@Override
	protected void analyzeInternal(XpandExecutionContext ctx,
			Set<AnalysationIssue> issues) {
		for (Statement stmt : body){
			stmt.analyze(ctx, issues);	
		}
	}

	@Override
	protected void evaluateInternal(XpandExecutionContext ctx) {
		ifStatement.evaluate(ctx);
	}

	public StatementWithBody getIfStatement() {
		return this.ifStatement;
	}

	@Override
	public List<TextRegion> getPlainRegions() {
		List<TextRegion> regions = new ArrayList<TextRegion>(2);
		
		String keyword = this.optional ? KEYWORD_OPTIONAL : KEYWORD_SKIP;
		
		Expression cond = ifStatement.getCondition();
		Statement[] body = ifStatement.getBody();
		
		// OPTIONAL or SKIP, then ENDOPTIONAL or ENDSKIP
		regions.add(new TextRegion(ifStatement.getStart(), cond.getEnd(),keyword));
		// With an empty body, the closing region starts right after the condition.
		regions.add(new TextRegion(
				body.length > 0 ? body[body.length-1].getEnd() : cond.getEnd(),
				ifStatement.getEnd(), "END" + keyword));

		return regions;
	}

	@Override
	public List<TextRegion> getExpandedRegions(CodeGenOptions options) {

		List<TextRegion> regions = new ArrayList<TextRegion>(2);
		Statement[] body = getBody();

		StringBuilder b1 = new StringBuilder(34);
		StringBuilder b2 = new StringBuilder(9);

		// With an empty body both anchors collapse to getEnd: the opening region covers the whole
		// statement and ENDIF is inserted at its end.
		int start = body.length == 0 ? this.getEnd() : body[0].getStart();
		int end = body.length == 0 ? this.getEnd() : body[body.length - 1].getEnd();

		// For example, an OPTIONAL block gives IF getBooleanAlias(true) and a SKIP block gives IF
		// getBooleanAlias(false).
		b1.append("IF getBooleanAlias(")
			.append(Boolean.toString(this.optional))
			.append(")");

		regions.add(new TextRegion(getStart(), start, b1.toString()));

		b2.append("ENDIF");

		regions.add(new TextRegion(end, getEnd(), b2.toString()));

		return regions;
	}
	
	@Override
	public ISyntaxElement getSyntaxElement() {
		return getIfStatement();
	}

}
