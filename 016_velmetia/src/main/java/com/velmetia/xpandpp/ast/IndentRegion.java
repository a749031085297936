/*
 * Represents an INDENT block whose content is captured by a FILE statement and emitted by an end
 * expression statement. Analysis covers the body, and evaluation runs the file statement and then
 * the end statement. getPlainRegions writes INDENT, an optional quoted indent string and
 * ENDINDENT. getExpandedRegions rewrites the block as a FILE into a named buffer, followed by a
 * call that indents the buffer's contents.
 */
package com.velmetia.xpandpp.ast;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.text.regions.TextRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.internal.xpand2.ast.ExpressionStatement;
import org.eclipse.internal.xpand2.ast.FileStatement;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.ast.StatementWithBody;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.StringLiteral;
import org.eclipse.xpand2.XpandExecutionContext;
import org.eclipse.xtend.expression.AnalysationIssue;

public class IndentRegion extends StatementWithBody implements XpandppSyntaxElement {
	
	/**
	 * Three spaces. A null indent falls back to this value, and the plain form omits the indent
	 * string when the indent equals it.
	 */
	public static final String DEFAULT_INDENT = "   ";

	private final FileStatement fileStatement;
	private final ExpressionStatement endStatement;
	private final String indent;

	public IndentRegion(Statement[] body, String indent, FileStatement fileStatement,
			ExpressionStatement endStatement) {
		super(body);
		this.fileStatement = fileStatement;
		this.endStatement = endStatement;
		this.indent = (indent == null) ? DEFAULT_INDENT : indent;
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
		// In the expanded form the buffer is written inside FILE before getGlobalVar reads it, and
		// the two statements run in that same order here.
		fileStatement.evaluate(ctx);
		endStatement.evaluate(ctx);
	}

	public FileStatement getFileStatement() {
		return fileStatement;
	}

	public ExpressionStatement getEndStatement() {
		return endStatement;
	}

	@Override
	public List<TextRegion> getPlainRegions() {
		List<TextRegion> regions = new ArrayList<TextRegion>(2);

		// INDENT
		regions.add(new TextRegion(fileStatement.getStart(), fileStatement
				.getBody()[0].getStart(), "INDENT"));

		// custom indent string
		if (!DEFAULT_INDENT.equals(indent)){
			// A zero-width insertion with the same end as the INDENT region and a later start, so
			// sorting places it right after INDENT. For example, indent "--" gives INDENT "--".
			regions.add(new TextRegion(fileStatement.getBody()[0].getStart(),
					fileStatement.getBody()[0].getStart(), " \"" + indent + "\""));
		}

		// ENDINDENT
		Statement lastFileStmt = fileStatement.getBody()[fileStatement.getBody().length - 1];

		regions.add(new TextRegion(lastFileStmt.getEnd(), endStatement.getEnd(),
				"ENDINDENT"));

		return regions;
	}

	@Override
	public List<TextRegion> getExpandedRegions(CodeGenOptions options) {

		// buffer name built from the target file name and a hash of the template file name
		String hash = Integer.toHexString(Math.abs(this.getFileName().hashCode()));
		
		// The target file name must be a string literal, or the cast fails. Example: target
		// out.txt and hash 1f3a give the buffer name out.txt_1f3a.
		String bufferName = ((StringLiteral)getFileStatement().getTargetFileName()).getValue() +
			"_" + hash;

		List<TextRegion> regions = new ArrayList<TextRegion>(2);

		String bStart2 = "FILE \"" + bufferName + "\" buffer";

		regions.add(new TextRegion(getStart(), getBody()[0].getStart(), bStart2));

		// Example with separator " " and the default indent: ENDFILE»
		// «getGlobalVar("out.txt_1f3a").indentWithRanges("   "). The indent is placed between the
		// quotes exactly as stored.
		StringBuilder bEnd1 = new StringBuilder();

		bEnd1.append("ENDFILE");
		bEnd1.append("\u00bb");
		bEnd1.append(options.getSeparator());
		bEnd1.append("\u00ab");
		bEnd1.append("getGlobalVar(\"");
		bEnd1.append(bufferName);
		bEnd1.append("\").indentWithRanges(\"");
		bEnd1.append(indent);
		bEnd1.append("\")");

		Statement lastBodyStmt = getBody()[getBody().length - 1];
		regions.add(new TextRegion(lastBodyStmt.getEnd(), getEnd(), bEnd1
				.toString()));

		return regions;
	}

	@Override
	public ISyntaxElement getSyntaxElement() {
		return getFileStatement();
	}

}
