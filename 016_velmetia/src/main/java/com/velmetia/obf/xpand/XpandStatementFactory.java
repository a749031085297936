/*
 * Builds Xpand syntax-tree nodes for extension constructs: optional statements, groups, indent
 * regions, fragment definitions and for regions. Each extension node is paired with a plain Xpand
 * statement tree that stands in for it, called its replacement. Going the other way,
 * optionalFromIf, groupFromStatement and indentRegionFromStatement recognise plain statements of
 * the shapes the create methods emit and rebuild the extension node, returning null when the shape
 * does not match. Group and indent-region names come from per-instance counters, so they are
 * unique only within one factory. Most results are passed through the inherited handle method
 * before they are returned.
 */
package com.velmetia.obf.xpand;

import com.velmetia.xpandpp.ast.ForRegion;
import com.velmetia.xpandpp.ast.FragmentDefinition;
import com.velmetia.xpandpp.ast.GroupStatement;
import com.velmetia.xpandpp.ast.IndentRegion;
import com.velmetia.xpandpp.ast.OptionalStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.ExpressionStatement;
import org.eclipse.internal.xpand2.ast.FileStatement;
import org.eclipse.internal.xpand2.ast.ForEachStatement;
import org.eclipse.internal.xpand2.ast.IfStatement;
import org.eclipse.internal.xpand2.ast.LetStatement;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.ast.StatementWithBody;
import org.eclipse.internal.xpand2.ast.TextStatement;
import org.eclipse.internal.xpand2.parser.XpandFactory;
import org.eclipse.internal.xtend.expression.ast.BooleanLiteral;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.internal.xtend.expression.ast.Expression;
import org.eclipse.internal.xtend.expression.ast.FeatureCall;
import org.eclipse.internal.xtend.expression.ast.Identifier;
import org.eclipse.internal.xtend.expression.ast.IntegerLiteral;
import org.eclipse.internal.xtend.expression.ast.Literal;
import org.eclipse.internal.xtend.expression.ast.OperationCall;
import org.eclipse.internal.xtend.expression.ast.StringLiteral;
import org.eclipse.internal.xtend.expression.ast.SyntaxElement;

public class XpandStatementFactory extends XpandFactory
{

	public XpandStatementFactory(String file)
	{
		super(file);
	}

	/**
	 * Outlet name for an indent region's FILE statement; indentRegionFromStatement accepts only
	 * FILE statements that write to this outlet.
	 */
	public static final String BUFFER = "buffer";

	/**
	 * Operation whose single boolean argument marks an if as an optional statement;
	 * createOptionalStatement emits it and optionalFromIf looks for it.
	 */
	public static final String BOOLEAN_ALIAS = "getBooleanAlias";
	/**
	 * Operation that wraps the 0.upTo(n) list of a group loop; groupFromStatement requires an
	 * untargeted call to it as the loop target.
	 */
	public static final String INT_LIST_ALIAS = "getIntListAlias";

	public OptionalStatement createOptionalStatement(List<Statement> body,
			boolean required)
	{
		// The literal's text is "true" or "false", which optionalFromIf later reads back with
		// Boolean.valueOf.
		BooleanLiteral reqLit = createBooleanLiteral(createIdentifier(Boolean
				.toString(required)));
		IfStatement replacement = createIfStatement(createOperationCall(
				createIdentifier(BOOLEAN_ALIAS), reqLit), body);
		// A null body gives the extension node an empty statement array, while the replacement if
		// still receives the null body.
		Statement[] stats = body != null ? body.toArray(new Statement[body
				.size()]) : new Statement[0];
		return handle(new OptionalStatement(required,
				stats, replacement));
	}

	/**
	 * Only an if with no else or else-if qualifies, and its condition must be an untargeted
	 * getBooleanAlias call with exactly one boolean literal argument. The matched if becomes the
	 * replacement, and its containing definition is copied onto the new node.
	 */
	public OptionalStatement optionalFromIf(IfStatement stat)
	{
		if ((stat.getCondition() instanceof OperationCall)
				&& (stat.getElseIf() == null) && (!stat.isElse())
				&& (!stat.isElseIf()))
		{
			OperationCall opc = (OperationCall) stat.getCondition();

			if (opc.getTarget() == null
					&& BOOLEAN_ALIAS.equals(opc.getName().toString())
					&& opc.getParams().length == 1
					&& (opc.getParams()[0] instanceof BooleanLiteral))
			{
				// Boolean.valueOf yields true only for the text "true" (ignoring case), so this
				// reads back the flag that createOptionalStatement wrote.
				boolean optional = Boolean
						.valueOf(((BooleanLiteral) opc.getParams()[0])
								.getLiteralValue().toString()).booleanValue();

				OptionalStatement opt = handle(new OptionalStatement(
						optional, stat.getBody(), stat));
				opt.setContainingDefinition(stat.getContainingDefinition());
				return opt;
			}
		}
		return null;
	}

	/**
	 * Numbers loop variables so that groups built by the same factory get distinct names, starting
	 * with groupCounter0.
	 */
	private int groupCounter = 0;

	// Builds a loop over getIntListAlias(0.upTo(n)) that picks one alternative
	// per counter value
	@SuppressWarnings("unchecked")
	public GroupStatement createGroupStatement(
			List<List<Statement>> alternatives, Expression listCall)
	{

		String counterVarName = "groupCounter" + groupCounter++;

		// One if/else-if branch per alternative, testing the counter
		IfStatement firstIf = null;
		IfStatement previousIf = null;
		int count = 0;

		for (List<Statement> body : alternatives)
		{
			IntegerLiteral val = createIntegerLiteral(createIdentifier(Integer
					.toString(count)));
			FeatureCall var = createFeatureCall(createIdentifier(counterVarName),
					null);

			// The counter becomes the target of an == operation; for the third alternative the
			// test reads groupCounterN == 2.
			OperationCall opp = createOperationCall(createIdentifier("=="), val);
			opp.setTarget(var);

			IfStatement currentIf = createIfStatement(opp, body);

			// Links the ifs into one else-if chain, so the first if is the only statement the loop
			// body needs.
			if (firstIf == null)
			{
				firstIf = previousIf = currentIf;
			} else
			{
				previousIf.setElseIf(currentIf);
				previousIf = currentIf;
			}

			count++;
		}

		// For three alternatives the loop target becomes getIntListAlias(0.upTo(3)), and listCall
		// is passed in the foreach separator position.
		IntegerLiteral startVal = createIntegerLiteral(createIdentifier(Integer
				.toString(0)));
		IntegerLiteral endVal = createIntegerLiteral(createIdentifier(Integer
				.toString(alternatives.size())));

		OperationCall upToCall = createOperationCall(createIdentifier("upTo"), endVal);
		upToCall.setTarget(startVal);

		ForEachStatement foreach = createForEachStatement(createOperationCall(
				createIdentifier(INT_LIST_ALIAS), upToCall),
				createIdentifier(counterVarName), listCall, null,
				Collections.singletonList((Statement) firstIf));

		// Wrap the loop in a let statement binding
		//   "omitSeperatorOnEmptyIteration" to true
		BooleanLiteral key = createBooleanLiteral(createIdentifier("true"));
		List<Statement> statements = Collections.singletonList((Statement) foreach);
		// The let binds that name to the literal true around the loop; groupFromStatement accepts
		// a let only when its value is literal true.
		LetStatement let = createLetStatement(key, createIdentifier("omitSeperatorOnEmptyIteration"), statements);
		
		return handle(new GroupStatement(alternatives,
				listCall, let));
	}

	/**
	 * Accepts either a bare foreach, or a let whose value is true and whose body holds a foreach
	 * followed only by text statements. The loop must iterate over getIntListAlias(a.upTo(b)) with
	 * integer literals. Each if in the chain that compares the loop variable with an integer
	 * literal, in either order, fills the slot at that integer plus the start value.
	 */
	public GroupStatement groupFromStatement(Statement current)
	{
		ForEachStatement foreach = null;

		// A loop wrapped in a let statement
		if (current instanceof LetStatement)
		{
			LetStatement let = (LetStatement) current;
			
			// The let statement's value is the boolean literal true
			if (let.getVarValue() instanceof BooleanLiteral 
				&& Boolean.valueOf(((BooleanLiteral) let.getVarValue()).getLiteralValue().toString()))
			{
				for (Statement stat : let.getBody())
				{
					// Only text statements may follow the loop
					if (foreach != null && !(stat instanceof TextStatement))
					{
						foreach = null;
						break;
					}
					if (stat instanceof ForEachStatement)
					{
						foreach = (ForEachStatement) stat;
					}
				}
			}
			
			// A plain loop
		} 
		else if (current instanceof ForEachStatement)
		{
			foreach = (ForEachStatement) current;
		}

		if (foreach == null)
		{
			return null;
		}

		if (!(foreach.getTarget() instanceof OperationCall))
		{
			return null;
		}

		List<List<Statement>> bodies = new ArrayList<List<Statement>>();
		OperationCall opc = (OperationCall) foreach.getTarget();

		// The loop must iterate over a getIntListAlias call
		if (opc.getTarget() != null
				|| !INT_LIST_ALIAS.equals(opc.getName().toString())
				|| opc.getParams().length <= 0)
		{
			return null;
		}

		OperationCall start = null;

		if (opc.getParams()[0] instanceof OperationCall)
		{
			start = (OperationCall) opc.getParams()[0];
		} 
		else
		{
			return null;
		}

		int upTo = 0;

		if (start.getTarget() instanceof IntegerLiteral
				&& "upTo".equals(start.getName().toString())
				&& start.getParams().length == 1
				&& start.getParams()[0] instanceof IntegerLiteral)
		{
			// upTo is read from the call's target, the start literal, not from its argument. For
			// 0.upTo(3) it holds 0, so slots stay at the tested integers.
			upTo = Integer.parseInt(((Literal) start.getTarget())
					.getLiteralValue().toString());
		}
		else
		{
			return null;
		}

		// The loop body holds a single if/else-if chain; anything else
		//   must be a text statement
		boolean foundIf = false;

		for (Statement stat : foreach.getBody())
		{
			if (stat instanceof IfStatement && !foundIf)
			{
				foundIf = true;

				IfStatement parent = (IfStatement) stat;

				while (parent != null)
				{
					if (!(parent.getCondition() instanceof OperationCall))
					{
						return null;
					}

					OperationCall parentCall = (OperationCall) parent
							.getCondition();

					Integer testInt = null;
					String testVar = null;

					Expression target = parentCall.getTarget();
					Expression param = parentCall.getParams()[0];

					// A FeatureCall on either side is taken as the variable; branches testing some
					// other variable leave no slot.
					if (target instanceof IntegerLiteral 
							&& param instanceof FeatureCall)
					{
						testInt = new Integer(((Literal) target)
								.getLiteralValue().toString());
						testVar = ((FeatureCall) param).getName().toString();

					} else if (param instanceof IntegerLiteral
							&& target instanceof FeatureCall)
					{
						testInt = new Integer(((Literal) param)
								.getLiteralValue().toString());
						testVar = ((FeatureCall) target).getName().toString();

					}

					if (testInt != null
							&& foreach.getVariable().toString().equals(testVar))
					{
						// Pads the list with nulls so that set can reach the index. With start 0
						// and tests 0 and 2, bodies becomes [b0, null, b2].
						while (testInt.intValue() + upTo >= bodies.size())
						{
							bodies.add(null);
						}

						bodies.set(testInt.intValue() + upTo, parent
								.getBodyAsList());
					}

					parent = parent.getElseIf();
				}

			} else
			{
				// Not an if or a text element.  Fail.
				if (!(stat instanceof TextStatement))
				{
					return null;
				}
			}
		}

		// Drops the padding gaps, so the example above yields [b0, b2]. Missing indices are
		// therefore closed up rather than rejected.
		for (Iterator iter = bodies.iterator(); iter.hasNext();)
		{
			Object item = iter.next();
			
			if (item == null)
			{
				iter.remove();
			}
		}

		// Fails when no branch of the chain tested the loop variable.
		if (bodies.isEmpty() || bodies.indexOf(null) != -1)
		{
			// No alternatives found, fail.
			return null;
		}

		// The whole input statement, whether a let or a bare loop, becomes the replacement. The
		// loop separator is handed back in the list-call position, mirroring createGroupStatement.
		GroupStatement ret = handle(new GroupStatement(bodies,
				foreach.getSeparator(), (StatementWithBody) current));

		ret.setContainingDefinition(current.getContainingDefinition());
		return ret;
	}

	/**
	 * Numbers buffer file names indentRegion0, indentRegion1 and so on, per factory instance.
	 */
	private int indentRegionCounter = 0;

	public IndentRegion createIndentRegion(Token tok,
			List<Statement> body)
	{
		// Drops the token text's first and last character to get the prefix; without a token the
		// prefix is three spaces.
		String prefix = tok != null ? tok.getText().substring(1,
				tok.getText().length() - 1) : "   ";

		String fileName = "indentRegion"
				+ Integer.toString(indentRegionCounter++);

		// The body goes to a file of the generated name in the buffer outlet;
		// getGlobalVar(name).indentWithRanges(prefix) then runs as a separate expression
		// statement.
		FileStatement stat = createFileStatement(quotedStringLiteral(fileName),
				createIdentifier(BUFFER), body);

		OperationCall getGlobalVar = createOperationCall(createIdentifier("getGlobalVar"), Collections.singletonList(quotedStringLiteral(fileName)));
		
		// The prefix is quoted so that it forms the literal's text.
		OperationCall indent = createOperationCall(createIdentifier("indentWithRanges"), Collections.singletonList(quotedStringLiteral(prefix)));
		indent.setTarget(getGlobalVar);
		
		ExpressionStatement exec = createExpressionStatement(indent);

		return handle(new IndentRegion(body
				.toArray(new Statement[body.size()]), prefix, stat, exec));
	}

	/**
	 * Returns null unless stat and exec have exactly the shape createIndentRegion emits and the
	 * file-name literal equals the getGlobalVar argument. The prefix is read back from the
	 * indentWithRanges argument.
	 */
	public IndentRegion indentRegionFromStatement(FileStatement stat, SyntaxElement exec)
	{
		if (BUFFER.equals(stat.getOutletName())
				&& stat.getTargetFileName() instanceof StringLiteral
				&& exec instanceof ExpressionStatement)
		{
			ExpressionStatement expression = (ExpressionStatement) exec;
			if (expression.getExpression() instanceof OperationCall)
			{
				OperationCall async = (OperationCall) expression.getExpression();

				if ("indentWithRanges".equals(async.getName().toString())
						&& async.getParams().length == 1
						&& async.getParams()[0] instanceof StringLiteral)
				{
					String prefix = ((StringLiteral) async.getParams()[0]).getValue();

					if (async.getTarget() instanceof OperationCall)
					{
						OperationCall targetOp = (OperationCall) async.getTarget();

						if ("getGlobalVar".equals(targetOp.getName().toString())
								&& targetOp.getParams().length == 1
								&& targetOp.getParams()[0] instanceof StringLiteral)
						{
							StringLiteral var = (StringLiteral) targetOp.getParams()[0];

							if (((StringLiteral) stat.getTargetFileName())
									.getValue().equals(var.getValue()))
							{
								return handle(new IndentRegion(
										stat.getBody(), prefix, stat, expression));
							}
						}
					}
				}
			}
		}

		return null;
	}

	public Definition createFragmentDefinition(Identifier name,
			List<DeclaredParameter> parameters, Identifier returnType,
			List<Statement> body, Identifier fragmentName, Token configPartEndTok, Token fragmentTok)
	{
		// When configPartEndTok is given, the last parameter's end moves to that token's start
		// index, so parameters must then be non-empty.
		if (configPartEndTok != null)
		{
			CommonToken endTok = (CommonToken) configPartEndTok;
			DeclaredParameter param = parameters.get(parameters.size() - 1);
			param.setEnd(endTok.getStartIndex());
		}

		// Without a fragment name the result is an ordinary definition.
		if (fragmentName == null)
		{
			return super.createDefinition(name, parameters, returnType, body);
		}

		if (fragmentTok != null)
		{
			CommonToken startTok = (CommonToken) fragmentTok;
			fragmentName.setStart(startTok.getStartIndex());
		}

		// The fragment node gets arrays from the filtered lists, while the inner definition
		// receives the unfiltered lists.
		List<DeclaredParameter> filteredParams = nonNull(parameters);
		DeclaredParameter[] params = filteredParams
				.toArray(new DeclaredParameter[filteredParams.size()]);

		List<Statement> filteredBody = nonNull(body);
		Statement[] stats = filteredBody
				.toArray(new Statement[filteredBody.size()]);
		
		// The inner definition is named name_FRG_fragment: foo with fragment bar gives
		// foo_FRG_bar, spanning from name's start for the new name's length.
		Identifier newName = createIdentifier(name + "_FRG_"
				+ fragmentName.toString());
		newName.setStart(name.getStart());
		newName.setEnd(name.getStart() + newName.toString().length());

		Definition definition = super.createDefinition(newName, parameters, returnType,
				body);

		FragmentDefinition fragDef = new FragmentDefinition(name, returnType,
				params, fragmentName, stats, definition);

		Statement[] arrayOfStatement = stats;
		int j = stats.length;

		// Runs after the inner definition is built, so pointing each filtered statement at the
		// fragment node is the last containing-definition change made here.
		for (int i = 0; i < j; i++)
		{
			Statement stat = arrayOfStatement[i];
			stat.setContainingDefinition(fragDef);
		}

		return (Definition) handle(fragDef);
	}

	/**
	 * The replacement tests the named type against this with isInstance. When it matches, the body
	 * runs inside a let that rebinds this to this cast to that type.
	 */
	@SuppressWarnings("unchecked")
	public ForRegion createForRegion(List<Statement> body, Identifier variable)
	{
		FeatureCall var = createFeatureCall(variable, null);
		FeatureCall fc = createFeatureCall(createIdentifier("this"), null);
		IfStatement ifStat = createIfStatement(createBinaryOperation(createIdentifier("isInstance"), var, fc), Collections
				.singletonList(createLetStatement(
						createCast(variable, createFeatureCall(createIdentifier("this"), null)),
						createIdentifier("this"), body)));
		
		return handle(new ForRegion(body
				.toArray(new Statement[body.size()]), variable, ifStat));
	}

	/**
	 * Builds the same node as createForRegion, but takes the replacement if from the caller.
	 */
	public ForRegion createForRegionWithBody(List<Statement> body, Identifier variable, IfStatement ifStat)
	{
		return handle(new ForRegion(body
				.toArray(new Statement[body.size()]), variable, ifStat));
	}
	
	/**
	 * Wraps str in double quotes before building the literal, so indentRegion0 becomes the text
	 * "indentRegion0" including its quotes.
	 */
	private StringLiteral quotedStringLiteral(String str)
	{
		return createStringLiteral(createIdentifier("\"" + str + "\""));
	}
}
