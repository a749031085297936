/*
 * Folds a FILE statement with outlet "buffer", together with the expression that re-indents its
 * buffered output, into one IndentRegion node. It unfolds that node again when formatting. process
 * finds the pattern and swaps the statement range for the region in the parent's body.
 * processWithFormat puts the FILE and end statements back and adds the region's expanded text
 * regions. Both add Replacement entries for the nodes they bring in.
 */
package com.velmetia.obf.rewrite;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.obf.xpand.XpandStatementFactory;
import com.velmetia.text.regions.TextRegion;
import com.velmetia.xpandpp.ast.IndentRegion;

import java.util.Arrays;
import java.util.List;

import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.ExpressionStatement;
import org.eclipse.internal.xpand2.ast.FileStatement;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.ast.StatementWithBody;
import org.eclipse.internal.xpand2.ast.TextStatement;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.OperationCall;
import org.eclipse.internal.xtend.expression.ast.StringLiteral;

public class IndentRegionRewriter extends BaseRewriter implements RewriteHandler {
	@Override
	public boolean process(ISyntaxElement element, ISyntaxElement parent,
			List<TextRegion> textRegions, List<Replacement> replacements,
			XpandStatementFactory stmtFac) {
		if(!(element instanceof FileStatement))
			return false;
		FileStatement fileStmt = (FileStatement)element;
		Statement[] parentBody = null;
		if(parent instanceof Definition) {
			parentBody = ((Definition)parent).getBody();
		} else if(parent instanceof StatementWithBody) {
			parentBody = ((StatementWithBody)parent).getBody();
		}
		Statement end = null;
		Statement[] newStmtList = null;
		if(parentBody != null) {
			int idx = Arrays.asList(parentBody).indexOf(fileStmt);
			// idx + 1 > 0 only checks that the FILE statement was found in the parent's body.
			if(idx + 1 > 0) {
				int endIdx = idx + 1;
				// first statement after the FILE statement that is not plain text
				while(endIdx < parentBody.length) {
					end = parentBody[endIdx++];
					if(end instanceof TextStatement) {
						end = null;
					} else {
						break;
					}
				}
				if(end != null) {
					newStmtList = new Statement[endIdx - idx];
					System.arraycopy(parentBody, idx, newStmtList, 0, newStmtList.length);
				}
			}
		}
		// That statement must have the form getGlobalVar("n").indentWithRanges("chars"), where n
		// equals the FILE statement's literal target name; any other shape returns false.
		if(end != null && "buffer".equals(fileStmt.getOutletName()) && 
				fileStmt.getTargetFileName() instanceof StringLiteral) {
			if(end instanceof ExpressionStatement ) {
				ExpressionStatement exprStmt = (ExpressionStatement)end;
				if(exprStmt.getExpression() instanceof OperationCall) {
					OperationCall callIndent = (OperationCall)exprStmt.getExpression();
					if("indentWithRanges".equals(callIndent.getName().toString()) && 
							callIndent.getParams().length == 1 && callIndent.getParams()[0] instanceof StringLiteral) {
						String indentChars = ((StringLiteral)callIndent.getParams()[0]).getValue();
						if(callIndent.getTarget() instanceof OperationCall) {
							OperationCall callGetVar = (OperationCall)callIndent.getTarget();
							if("getGlobalVar".equals(callGetVar.getName().toString()) && 
									callGetVar.getParams().length == 1 && callGetVar.getParams()[0] instanceof StringLiteral) {
								StringLiteral targetVarName = (StringLiteral)callGetVar.getParams()[0];
								if(((StringLiteral)fileStmt.getTargetFileName()).getValue().equals(targetVarName.getValue())) {
									IndentRegion region = new IndentRegion(fileStmt.getBody(),indentChars,fileStmt,exprStmt);
									region.setFileName(fileStmt.getFileName());
									// The whole range from the FILE statement through the end
									// statement, text statements in between included, is passed to
									// replaceStatements along with the single region.
									replaceStatements(newStmtList, new Statement[]{region},parent);
									textRegions.addAll(region.getPlainRegions());
									replacements.add(new Replacement(region, region.getBody()));
									return true;
								}
							}
						}							
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean processWithFormat(ISyntaxElement element,
			ISyntaxElement parent, CodeGenOptions options,
			List<TextRegion> textRegions, List<Replacement> replacements,
			XpandStatementFactory statementFactory) {
		if(element instanceof IndentRegion) {
			IndentRegion region = (IndentRegion)element;
			// The expanded regions are built from the given format options, whereas process adds
			// the region's plain regions.
			textRegions.addAll(region.getExpandedRegions(options));
			this.replaceStatements(new Statement[] {region}, new Statement[]{region.getFileStatement(),region.getEndStatement()}, parent);
			replacements.add(new Replacement(region.getFileStatement(), region.getFileStatement().getBody()));
			replacements.add(new Replacement(region.getEndStatement(), region.getEndStatement().getExpression()));
			return true;
		}
		return false;
	}
}
