package com.velmetia.obf.constraints;

import com.velmetia.ast.ConventionRule;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextLiteral;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.TypeOfNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Expressible;
import com.velmetia.codegen.reverse.frontend.parser.conventions.AbsoluteValueConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.EmptyContentConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.MutableAssignmentConvention;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.expressions.Literal;
import com.velmetia.logic.ConditionEvaluator;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.convention.AndConvention;
import com.velmetia.obf.convention.CompositeConvention;
import com.velmetia.obf.convention.ConventionFactory;
import com.velmetia.obf.convention.ConventionParseException;
import com.velmetia.obf.convention.OrConvention;
import com.velmetia.obf.match.CallResolver;
import com.velmetia.obf.messages.GeneratorMessage;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper to analyse hint literals in comments.
 */
public class ConstraintInterpreter
{
	/**
	 * The operator group accepts any single character before '=', so "*=" parses here and is
	 * rejected in buildHintConstraint. (?s) lets the constraint span lines. Example: "hints[${id}]
	 * += Foo(a)" gives target "${id}", operator "+=" and constraint "Foo(a)".
	 */
	private static final Pattern HINT_PATTERN = Pattern.compile("(?i)(?s)^hints\\s*\\[(.+)\\]\\s*(.=)\\s*(.*)$");
	/**
	 * The type name runs up to the first ']'. The class name must be a single non-blank token with
	 * nothing after it.
	 */
	private static final Pattern TYPE_OF_PATTERN = Pattern.compile("(?i)(?s)^TypeOf\\s*\\[([^\\]]+)\\]\\s*:=\\s*(\\S+)\\s*$");

	private ConstraintInterpreter()
	{
		super();
	}

	/**
	 * Parses a comment and returns the consequent coding convention rule.
	 * @param comment The parsed comment.
	 * @param owner The template the comment is attached to.
	 * @return A coding convention rule - or <b>null</b> if the hint isn't valid.
	 */
	public static TextLiteral interpret(String comment, Template owner)
	{
		ErrorReporter reporter = ErrorReporter.getInstance();
		// analyze the comment
		Matcher matchType = TYPE_OF_PATTERN.matcher(comment);
		// TypeOf is tried first, so a comment that matches both patterns always becomes a
		// TypeOfNode.
		if (matchType.matches())
		{
			TypeOfNode node = new TypeOfNode();
			// Group 1 is the type name and group 2 the class name.
			String trimmed = matchType.group(1).trim();
			node.setClassName(matchType.group(2).trim());
			node.setTypeName(trimmed);
			return node;
		}
		Matcher matcher = HINT_PATTERN.matcher(comment);
		if (matcher.matches())
		{
			ConventionRule constraint = buildHintConstraint(matcher.group(1).trim(), matcher.group(2).trim(), matcher.group(3).trim(), owner, comment, reporter);
			if (constraint != null)
			{
				// The target string stored as suffix is what gets resolved to a variable.
				Variable v = resolveVariable(constraint.getSuffix());
				constraint.setTarget(v);
			}
			return constraint;
		}
		// A comment that matches neither pattern is reported and yields null.
		reporter.report(LogMessage.COMMENT_INTERPRETER_PARSE_ERROR_2, new Object[]
		{ owner, comment });
		return null;
	}

	private static Variable resolveVariable(String string)
	{
		return null;
	}

	/**
		 * Updates coding convention rules by a hint literal in a comment.
		 * @param target the target entity of the hint literal.
		 * @param operator the assignment or remove operator.
		 * @param constraint the constraint literal.
		 * @param owner The template that owns the constraints. It has been initialized
		 *            with the declared constraints.
		 * @param comment the original comment.
		 * @param reporter the message reporter
		 * @return the constraint or {@code null}, if constraint must be ignored.
		 */
	private static ConventionRule buildHintConstraint(String target, String operator, String constraint, Template owner, String comment,
			ErrorReporter reporter)
	{
		ConventionRule result = new ConventionRule();
		result.setSuffix(target);
		result.setPrefix(operator);
		Convention constraintObj = null;
		int index = constraint.indexOf('(');
		// Without '(' the whole constraint text is the convention name.
		String name = index == -1 ? constraint : constraint.substring(0, index).trim();
		// Arguments are parsed from the constraint text after the name.
		index = constraint.indexOf(name);
		String suffix = constraint.substring(index + name.length());
		List<String> args = null;
		try
		{
			// If parsing fails, the error is reported and the convention is still built, with no
			// arguments.
			args = ConventionFactory.parseArguments(suffix).getValue();
		}
		catch (ConventionParseException e)
		{
			reporter.report(LogMessage.COMMENT_INTERPRETER_PARSE_ERROR_2, new Object[]
			{ owner, comment });
			args = new LinkedList<>();
		}
		// ":=" replaces. Existing conventions for the target are dropped before the new one is
		// registered.
		if (":=".equals(operator))
		{
			// remove all previous constraints for target
			removeConvention(owner, target);
			constraintObj = createConvention(target, owner, reporter, name, args);
			result.setConvention(constraintObj);
		}
		else if ("+=".equals(operator))
		{
			// "+=" registers the new convention next to the existing ones.
			constraintObj = createConvention(target, owner, reporter, name, args);
			result.setConvention(constraintObj);
		}
		else if ("-=".equals(operator))
		{
			// remove all previous constraints apart the constraint to remove.
			List<Convention> conventions = getConventions(owner, target);
			removeConvention(owner, target);
			Iterator<Convention> pend = conventions.iterator();
			while (pend.hasNext())
			{
				Convention next = pend.next();
				if (next.getClass().getSimpleName().equalsIgnoreCase(name))
				{
					pend.remove();
					// ignore given constraint.
					result.setConvention(next);
					break;
				}
			}
			for (Convention next : conventions)
			{
				addConventionFromString(owner, next, target, reporter);
			}
		}
		else
		{
			// Operators other than ":=", "+=" and "-=" get through the pattern but are rejected
			// here.
			reporter.report(LogMessage.COMMENT_INTERPRETER_PARSE_ERROR, new Object[]
			{ owner, operator });
			return null;
		}
		if (result == null)
		{
			return null;
		}
		// Null when createConvention returned null or "-=" found no matching convention.
		return result.getConvention() == null ? null : result;
	}

	private static Convention createConvention(String target, Template owner, ErrorReporter reporter, String name, List<String> args)
	{
		Convention constraintObj;
		constraintObj = ConventionFactory.createConvention(name, args, reporter);
		// With a null target the convention is created but not registered anywhere.
		if (target != null)
		{
			if (constraintObj instanceof MutableAssignmentConvention)
			{
				MutableAssignmentConvention mutableAs = (MutableAssignmentConvention) constraintObj;
				// Mutable assignment is only allowed for a single placeholder without dots. For
				// example, "${count}" assigns the variable "count".
				if (target.equalsIgnoreCase("default") || target.contains(".") || !target.startsWith("${") || !target.endsWith("}"))
				{
					reporter.report(GeneratorMessage.ERROR_CONFIGURING_CONTENT_CONVENTION, new Object[]
					{ name, "Unsupported MutableAssignmentConstraint for '" + target + "'." });
					return null;
				}
				Variable assignedVariable = new Variable();
				assignedVariable.setName(target.substring(2, target.length() - 1));
				mutableAs.updateAssignment(assignedVariable);
			}
			// Here "default" matches case-insensitively.
			if (target.equalsIgnoreCase("default"))
			{
				addConvention(owner, constraintObj);
			}
			else
			{
				addConventionFromString(owner, constraintObj, target, reporter);
			}
		}
		return constraintObj;
	}

	/**
	 * The first convention is set directly. A second one wraps both in an AndConvention. Later
	 * ones are added without duplicates to whatever composite is already there, And or Or.
	 */
	private static void addConvention(Template owner, Convention constraintObj)
	{
		Convention current = owner.getConvention();
		if (current == null)
		{
			owner.setConvention(constraintObj);
		}
		else if (current instanceof CompositeConvention)
		{
			((CompositeConvention) current).addIfAbsent(constraintObj);
		}
		else
		{
			CompositeConvention compositeConstraint = new AndConvention();
			compositeConstraint.addIfAbsent(current);
			compositeConstraint.addIfAbsent(constraintObj);
			owner.setConvention(compositeConstraint);
		}
	}

	/**
		 * Changes or adds a convention to the declared conventions of the template.
		 * @param owner the template for which the convention must be stored.
		 * @param constraintObj the new convention.
		 * @param target the suffix of target variable name for which the new
		 *            convention should be used.
		 * @param reporter The message reporter.
		 */
	private static void addConventionFromString(Template owner, Convention constraintObj, String target, ErrorReporter reporter)
	{
		// Like createConvention, this check is case-insensitive. Other targets become template
		// attributes, with no parse results and no conditions, so they are always combined by And.
		if ("default".equalsIgnoreCase(target))
		{
			addConvention(owner, constraintObj);
			return;
		}
		applyConvention(null, owner, constraintObj, null, target, null, reporter, null);
	}

	/**
	 * Updates the convention of a literal or by a literal reference depending
	 * of an optional condition list. Optional a condition could be handled as an {@code or} constraint set.
	 *
	 * @param parseResults The parse results.
	 * @param template The current template.
	 * @param newOne The new convention.
	 * @param literal A literal target in the parse result.
	 * @param reference A literal suffix of a target in a template, if {@code literal}
	 *            is not given.
	 * @param conditions A list of condition in which the convention is valid.
	 * @param reporter The message reporter.
	 * @param walkContext used to store events.
	 */
	public static void applyConvention(ParseResultView parseResults, Template template, Convention newOne, Literal literal, String reference,
			ExpressionList conditions, ErrorReporter reporter, WalkContext walkContext)
	{
		// No conditions means And. With conditions it is Or, unless every condition is directly
		// resolvable and none sits under a non-negated TermWrapper.
		boolean combineByOr = true;
		if (conditions == null || conditions.getConditionExpressionCount() == 0)
		{
			combineByOr = false;
		}
		else
		{
			combineByOr = true;
			// only conditions that aren't all directly resolvable are combined by or
			boolean allDirect = true;
			Iterator<ConditionExpression> cpend = conditions.conditionExpressionIterator();
			while (cpend.hasNext())
			{
				Expressible conditionalVariable = cpend.next().getVariable();
				// Each condition variable is cast to TreeNode. Any other type throws
				// ClassCastException.
				TreeNode operator = ((TreeNode) conditionalVariable).getParent();
				if (operator instanceof TermWrapper && !((TermWrapper) operator).isFlagQ())
				{
					allDirect = false;
					continue;
				}
				boolean directConditional = ConditionEvaluator.isDirectlyResolvable(parseResults, conditionalVariable);
				if (!directConditional)
				{
					allDirect = false;
				}
			}
			if (allDirect)
			{
				combineByOr = false;
			}
		}
		// With parse results the literal is the key. Without them the reference string is.
		if (parseResults != null && literal == null)
		{
			throw new IllegalArgumentException();
		}
		if (literal != null)
		{
			if (reference != null && !literal.getLiteral().equals(reference))
			{
				throw new IllegalArgumentException("The given Expression and reference string don't fit.");
			}
			// A given literal overrides the reference. A differing reference throws.
			reference = literal.getLiteral();
		}
		// Or-combination needs parse results. Otherwise it is reported and the convention is
		// dropped.
		if (combineByOr && parseResults == null)
		{
			// the conditional convention can only be used with the parse result.
			reporter.report(LogMessage.COMMENT_INTERPRETER_HELPER_ILLEGAL_STATE, new Object[]
			{ newOne });
			return;
		}
		Convention current = null;
		if (parseResults == null)
		{
			current = template.getAttribute(reference);
		}
		else
		{
			current = CallResolver.findConvention(null, template, parseResults, literal, false, walkContext);
		}
		// With parse results and And mode, an existing convention is replaced, not combined.
		if (parseResults != null && current != null && !combineByOr)
		{
			storeConvention(parseResults, template, literal, reference, newOne);
			return;
		}
		if (current == null)
		{
			// The condition may not hold, so the first conditional convention must also accept
			// empty content. Words {"a"} become {"a", ""}, and other conventions become Or(Empty,
			// newOne).
			if (combineByOr && !(newOne instanceof EmptyContentConvention))
			{
				// define a conditional content convention
				if (newOne instanceof AbsoluteValueConvention)
				{
					((AbsoluteValueConvention) newOne).addWord("");
				}
				else
				{
					OrConvention container = new OrConvention();
					container.addIfAbsent(new EmptyContentConvention());
					container.addIfAbsent(newOne);
					newOne = container;
				}
			}
			storeConvention(parseResults, template, literal, reference, newOne);
		}
		else
		{
			if (current instanceof CompositeConvention)
			{
				Collection<? extends Convention> children = ((CompositeConvention) current).getChildren();
				// Membership uses equals on the direct children only.
				if (children.contains(newOne))
				{
					// the current can be accepted.
					return;
				}
				// The existing composite and the new convention become two alternatives of a new
				// Or.
				if (combineByOr)
				{
					// add it by an or convention
					CompositeConvention alternatives = new OrConvention();
					alternatives.addIfAbsent(current);
					alternatives.addIfAbsent(newOne);
					newOne = alternatives;
					storeConvention(parseResults, template, literal, reference, newOne);
				}
				else
				{
					((CompositeConvention) current).addIfAbsent(newOne);
				}
			}
			else
			{
				// An equivalent convention is kept as it is.
				if (current.isEquivalentTo(newOne))
				{
					// the current can be accepted.
					return;
				}
				// Two absolute value conventions under Or merge their words in place. {"a"} plus
				// {"b"} gives {"a", "b"}. Nothing is stored, since current is already registered.
				if (combineByOr && current instanceof AbsoluteValueConvention && newOne instanceof AbsoluteValueConvention)
				{
					AbsoluteValueConvention avc = (AbsoluteValueConvention) newOne;
					AbsoluteValueConvention current2 = (AbsoluteValueConvention) current;
					List<char[]> newWords = avc.getWords();
					for (char[] chars : newWords)
					{
						current2.addWord(new String(chars));
					}
					return;
				}
				// Any other pair is wrapped in an Or or an And, depending on the mode.
				CompositeConvention newCC = null;
				if (combineByOr)
				{
					newCC = new OrConvention();
				}
				else
				{
					newCC = new AndConvention();
				}
				newCC.addIfAbsent(current);
				newCC.addIfAbsent(newOne);
				newOne = newCC;
				storeConvention(parseResults, template, literal, reference, newOne);
			}
		}
	}

	/**
	 * Parse results are keyed by literal and template attributes by reference. A null literal with
	 * parse results throws.
	 */
	private static void storeConvention(ParseResultView parseResults, Template template, Literal literal, String reference, Convention constraintObj)
	{
		// use the constraint for current
		if (parseResults != null)
		{
			if (literal == null)
			{
				throw new IllegalArgumentException();
			}
			parseResults.putConvention(literal, constraintObj);
		}
		else
		{
			template.putAttribute(reference, constraintObj);
		}
	}

	/**
	 * Removes all conventions for a target.
	 * @param owner The template attached to the removal operation.
	 * @param target A variable suffix or <tt>default</tt>.
	 */
	public static void removeConvention(Template owner, String target)
	{
		// Case-insensitive "default" clears the template convention. Any other target only loses
		// its attribute.
		if ("default".equalsIgnoreCase(target))
		{
			owner.setConvention((Convention) null);
		}
		else
		{
			final Convention current = owner.getAttribute(target);
			if (current != null)
			{
				owner.removeAttribute(target, current);
			}
		}
	}

	/**
	 * Returns a list of conventions to apply for the target.
	 * @param owner The template attached to the query.
	 * @param target A variable suffix or <tt>default</tt>.
	 */
	public static List<Convention> getConventions(Template owner, String target)
	{
		List<Convention> result = new LinkedList<>();
		// Case-insensitive, like removeConvention. Returns the flattened leaves, or an empty list.
		if ("default".equalsIgnoreCase(target))
		{
			Convention convention = owner.getConvention();
			if (convention != null)
			{
				result.addAll(flattenConventions(convention));
			}
		}
		else
		{
			Convention pendingSuffix = owner.getAttribute(target);
			if (pendingSuffix != null)
			{
				result.addAll(flattenConventions(pendingSuffix));
			}
		}
		return result;
	}

	/**
	 * Recursively collects the leaves and loses the And/Or structure. And(a, Or(b, c)) gives [a,
	 * b, c].
	 */
	private static Collection<? extends Convention> flattenConventions(Convention c)
	{
		List<Convention> result = new LinkedList<>();
		if (c instanceof CompositeConvention)
		{
			CompositeConvention compositeC = (CompositeConvention) c;
			Collection<? extends Convention> children = compositeC.getChildren();
			for (Convention child : children)
			{
				result.addAll(flattenConventions(child));
			}
			return result;
		}
		result.add(c);
		return result;
	}
}
