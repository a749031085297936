/*
 * Represents a GROUP construct: alternative branches of statements plus an optional separator,
 * backed by a loop statement that does the evaluation. getPlainRegions writes GROUP, NEXT and
 * ENDGROUP around the branches. getExpandedRegions turns the construct into a FOREACH over branch
 * indices with an IF/ELSE chain selecting each branch, wrapped in a LET when the loop is a
 * LetStatement. The branch position helpers map empty branches to neighbouring positions so every
 * region gets usable bounds.
 */
package com.velmetia.xpandpp.ast;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.text.regions.TextRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xpand2.ast.ForEachStatement;
import org.eclipse.internal.xpand2.ast.LetStatement;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.ast.StatementWithBody;
import org.eclipse.internal.xtend.expression.ast.Expression;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.StringLiteral;
import org.eclipse.xpand2.XpandExecutionContext;
import org.eclipse.xtend.expression.AnalysationIssue;

public class GroupStatement extends Statement implements XpandppSyntaxElement {

	/**
	 * One array per branch in input order; a branch may be empty.
	 */
	private final Statement[][] branches;
	private final StatementWithBody loop;
	private final Expression separator;

	/**
	 * Flattened list built and cached by getAllStatements.
	 */
	private List<Statement> allStatements = null;
	
	public GroupStatement(List<List<Statement>> branches, Expression separator, 
			StatementWithBody loop) {
		this.branches = toStatementArrays(branches);
		this.separator = separator;
		this.loop = loop;
	}

	private Statement[][] toStatementArrays(List<List<Statement>> branches){
		Statement[][] result = new Statement[branches.size()][];
		
		int i = 0;
		for (List<Statement> branch : branches){
			result[i] = branch.toArray(new Statement[branch.size()]);
			i++;
		}
		
		return result;
	}

	@Override
	protected void analyzeInternal(XpandExecutionContext ctx,
			Set<AnalysationIssue> issues) {
		for (Statement[] branch : branches){
			for (Statement stmt : branch){
				stmt.analyze(ctx, issues);
			}
		}
	}

	@Override
	protected void evaluateInternal(XpandExecutionContext ctx) {
		// Only the loop is evaluated; the branches are analyzed above but not evaluated separately
		// here.
		loop.evaluate(ctx);
	}

	public StatementWithBody getLoop() {
		return loop;
	}
	
	@Override
	public List<TextRegion> getExpandedRegions(CodeGenOptions options) {
		final String sep = options.getSeparator();
		List<TextRegion> regions = new ArrayList<TextRegion>();

		ForEachStatement foreach = null;
		// A LetStatement's first body statement must be the ForEachStatement. Any loop type other
		// than LetStatement or ForEachStatement yields null instead of regions.
		if (loop instanceof LetStatement){
			LetStatement loopLet = (LetStatement)loop;
			
			foreach = (ForEachStatement) loop.getBody()[0];
			
			// Zero-width insertions. This one shares its start with the FOREACH region but has a
			// smaller end, so sorting puts the LET first; the ENDLET sorts after ENDFOREACH
			// because their ends match and its start is later.
			regions.add(new TextRegion(getStart(), getStart(), "LET true AS " + loopLet.getVarName().toString() + 
					"\u00bb" + sep + "\u00ab"));
			regions.add(new TextRegion(getEnd(), getEnd(), "\u00bb" + sep + "\u00ab" + "ENDLET"));
		}
		else if (loop instanceof ForEachStatement){
			foreach = (ForEachStatement)loop;
		}
		else
			return null;
		
		StringBuilder foreachRegion = new StringBuilder(70);
		
		// Example: three branches and variable i give FOREACH getIntListAlias(0.upTo(2)) AS i, so
		// i takes 0, 1 and 2, one value per branch.
		foreachRegion.append("FOREACH getIntListAlias(0.upTo(")
			.append(Integer.toString(getBranchCount()-1))
			.append(")) AS ")
			.append(foreach.getVariable().toString());

		// Only a string literal separator is carried over; any other separator expression is
		// dropped.
		if (foreach.getSeparator() instanceof StringLiteral)
			foreachRegion.append(" SEPARATOR ").append(((StringLiteral)foreach.getSeparator()).getLiteralValue().toString());
		
		foreachRegion.append("\u00bb").append(sep).append("\u00ab");
		
		// opening FOREACH over the branch indices
		regions.add(new TextRegion(this.getStart(), expandedBranchStart(0), foreachRegion.toString()));
		
		int lastBranchEnd = expandedBranchEnd(this.getBranchCount()-1);
		
		// closing ENDIF of the last branch and ENDFOREACH
		regions.add(new TextRegion(lastBranchEnd, this.getEnd(), "ENDIF" +
				"\u00bb" + sep + "\u00ab" + "ENDFOREACH"));
		
		// IF <variable> == n before each branch, ELSE between consecutive branches
		int quantity = 0;
		// The ELSE region [end of branch 0, start of branch 1) sorts before the insertion at the
		// start of branch 1. When there is no gap, the stable sort keeps ELSE first because it was
		// added earlier. Either way, ELSE precedes IF i == 1 in the output.
		for (Statement[] branch : branches){
			int branchPos = expandedBranchStart(quantity);
			regions.add(new TextRegion(branchPos, branchPos, 
					"IF " + foreach.getVariable().toString() + " == " + Integer.toString(quantity)));
			
			int prevBranchEnd = expandedBranchEnd(quantity);
			if (quantity < (branches.length - 1))
				regions.add(new TextRegion(prevBranchEnd, expandedBranchStart(quantity+1), "ELSE"));				
		
			quantity++;
		}
		
		return regions;
	}

	@Override
	public List<TextRegion> getPlainRegions() {
		List<TextRegion> regions = new ArrayList<TextRegion>();
		
		// With a separator, the keyword region stops at the separator expression so its text is
		// kept, and the gap from the separator to the first branch is deleted.
		if (this.separator != null){
			regions.add(new TextRegion(loop.getStart(), separator.getStart(), "GROUP SEPARATOR "));
			regions.add(new TextRegion(separator.getEnd(), branchStart(0), ""));
		}
		else
			regions.add(new TextRegion(loop.getStart(), branchStart(0), "GROUP"));
		
		// The gap text between each pair of neighbouring branches becomes NEXT.
		for (int i=0; i<branches.length-1; i++)
			regions.add(new TextRegion(branchEnd(i), branchStart(i+1), "NEXT"));
		
		regions.add(new TextRegion(branchEnd(branches.length-1), loop.getEnd(), "ENDGROUP"));
		
		return regions;
	}
	
	public int getBranchCount(){
		return branches.length;
	}
	
	public List<Statement> getBranch(int branchNo){
		// Returns a fixed-size list view backed by the branch's array.
		return Arrays.asList(branches[branchNo]);
	}
	
	public Statement[][] getBranches(){
		return branches;
	}
	
	public Expression getSeparator(){
		return separator;
	}

	public List<Statement> getAllStatements(){
		if (allStatements == null){
			allStatements = new LinkedList<Statement>();
			for (Statement[] branch : getBranches()){
				for (Statement stmt : branch){
					allStatements.add(stmt);
				}
			}
			// Built once and exposed read-only; the branch arrays are never reassigned.
			allStatements = Collections.unmodifiableList(allStatements);
		}
		return allStatements;
	}

	@Override
	public void setContainingDefinition(AbstractDefinition def) {
		super.setContainingDefinition(def);
		// Also hands the definition to each statement in each branch.
		for (int i=0; i<branches.length; i++)
			for (int j=0; j<branches[i].length; j++)
				branches[i][j].setContainingDefinition(def);
	}

	/**
	 * Position of the branch's first statement. An empty branch takes the next branch's start, and
	 * an empty last branch takes the loop end; an index out of range gives -1.
	 */
	private int branchStart(int which){
		
		if (which >= branches.length || which < 0)
			return -1;
		
		if (branches[which].length == 0){
			if (which < branches.length - 1)
				return branchStart(which+1);
			else
				return loop.getEnd();
		}
		else
			return branches[which][0].getStart();
		
	}
	
	/**
	 * Mirrors branchStart. An empty branch takes the previous branch's end, and an empty first
	 * branch takes the separator end, or the loop start when there is no separator.
	 */
	private int branchEnd(int which){
		
		if (which >= branches.length || which < 0)
			return -1;
		
		Statement[] branch = branches[which];
		if (branch.length == 0){
			if (which > 0)
				return branchEnd(which-1);
			else
				return this.separator == null ? loop.getStart() : separator.getEnd();
		}
		else
			return branch[branch.length-1].getEnd();
		
	}
	
	/**
	 * Branch start for expanded regions. Trailing empty branches sit at the end of the previous
	 * content instead of the loop end.
	 */
	private int expandedBranchStart(int which){
		// Example: with branches [a], [], [], branchStart of the second branch falls through to
		// the loop end, so this returns branchEnd, which falls back to a's end; both empty
		// branches get their IF at a's end.
		if (branches[which].length == 0 && branchStart(which) == loop.getEnd())
			return branchEnd(which);
		return branchStart(which);
	}

	/**
	 * Branch end for expanded regions. An empty branch ends where it starts.
	 */
	private int expandedBranchEnd(int which){
		Statement[] branch = branches[which];
		return branch.length == 0 ? expandedBranchStart(which) : branch[branch.length-1].getEnd();
	}
	
	@Override
	public ISyntaxElement getSyntaxElement() {
		return getLoop();
	}

}
