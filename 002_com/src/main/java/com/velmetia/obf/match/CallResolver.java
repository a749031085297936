/*
 * Resolves a variable reference during the tree walk: handle records a TerminalElement for the
 * symbol on the current node and then decides whether it is matched now or only constrained for
 * later. findConvention searches for a Convention through a fixed chain of sources: the symbol, a
 * text macro argument, the node ancestry or parse result, and then the template.
 * findConventionTarget turns that convention into a Component through MatcherFactory. The
 * nodeMatcher field is kept across handle calls and is used only for bound literal values.
 */
package com.velmetia.obf.match;

import com.velmetia.codegen.reverse.frontend.parser.conventions.AbsoluteValueConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.cfg.ParseResult;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.grammar.component.Component;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.matcher2.LiteralMatcher;
import com.velmetia.obf.matcher.Matcher2;
import com.velmetia.obf.matcher.MatcherFactory;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.TerminalElement;
import com.velmetia.obf.lattice.CallValue;

public class CallResolver extends AbstractRule<Variable> {

	/**
	 * Used only when a passthrough binding supplies a concrete value, and the same instance serves
	 * every handle call of this rule.
	 */
	private final LiteralMatcher nodeMatcher = new LiteralMatcher();

	/**
	 * Returns the first convention found in this order: the symbol's own, a single-text macro
	 * argument at the symbol's index, the nearest one stored under key up the TreeNode parents or
	 * on a ParseResult, and then the template attribute named by key's literal. If the template
	 * lacks that attribute, declaredOnly false gives null and true falls back to the template's
	 * default convention.
	 */
	public static Convention findConvention(Variable symbol, Template settings, ParseResultView view, Literal key,
			boolean declaredOnly, WalkContext walkContext) {
		Convention convention = null;
		if (symbol != null) {
			convention = symbol.getConvention();
			if (convention != null) {
				return convention;
			}
		}

		if (symbol != null && walkContext != null) {
			int index = symbol.getIndex();
			// An index of -1 means the symbol has no parameter position, so no macro argument is
			// looked up.
			if (index != -1) {
				MacroInvocation macroInvocation = walkContext.getOwner().getIncludedRootNode();
				if (macroInvocation != null) {
					Expressible param = macroInvocation.getActualParameterAt(index);
					if (param instanceof StringValueNode) {
						StringValueNode stringValueNode = (StringValueNode) param;
						// Only an argument made of exactly one text child becomes a fixed-word
						// convention; a string argument holding just the text abc yields an
						// AbsoluteValueConvention with the word abc, while mixed content falls
						// through to the later lookups.
						if (stringValueNode.getChildCount() == 1) {
							com.velmetia.ast.TreeNode first = stringValueNode.getFirstChild();
							if (first instanceof TextNode) {
								AbsoluteValueConvention result = new AbsoluteValueConvention();
								result.addWord(((TextNode) first).getLiteral());
								return result;
							}
						}
					}
				}
			}
		}

		if (view instanceof TreeNode) {
			TreeNode current = (TreeNode) view;
			// Walks toward the root so the closest enclosing definition wins over an outer one.
			while (current != null) {
				convention = current.getConvention(key);
				if (convention != null) {
					return convention;
				}
				current = current.getParent();
			}
		} else if (view instanceof ParseResult) {
			convention = ((ParseResult) view).getConvention(key);
			if (convention != null) {
				return convention;
			}
		}

		if (settings != null) {
			convention = settings.getAttribute(key.getLiteral());
			if (convention == null) {
				if (!declaredOnly) {
					return null;
				}
				convention = settings.getConvention();
			}
		}
		return convention;
	}

	/**
	 * Runs the same lookup and maps the symbol and the convention, which may be null, to a
	 * matching Component.
	 */
	public static Component findConventionTarget(Variable symbol, Template settings, ParseResultView view,
			Literal key, boolean declaredOnly, WalkContext walkContext) {
		Convention convention = findConvention(symbol, settings, view, key, declaredOnly, walkContext);
		return MatcherFactory.findStrategy(symbol, convention);
	}

	@Override
	public boolean handle(TreeNode node, Variable symbol, WalkContext walkContext) {
		Literal key = symbol.getCache();

		LocalVariableAccess variable = node.findAssignment((Expressible) symbol, walkContext);

		SingleVariableAccess value = null;

		TerminalElement terminal  = new TerminalElement();

		terminal.setPosition(node.getDepth());
		terminal.setSymbol(symbol);
		terminal.setNext(node.getLast());

		terminal.setTarget(variable);
		terminal.setConvention(symbol.getConvention());

		// Added before any matching, so the terminal stays on the node even when a matcher returns
		// false.
		node.add(terminal);

		boolean startsFragment = RuleEngine2.isPassthrough(symbol,
				false, node, walkContext);

		Expression value2 = null;
		// Only passthrough symbols look up a binding, and a bound CallValue is not taken as a
		// fixed value, so value stays null then.
		if (startsFragment) {
			value2 = node.findBinding(key, variable, walkContext);
			if (value2 instanceof SingleVariableAccess) {
				startsFragment = !(((SingleVariableAccess) value2).getValue() instanceof CallValue);
				if (startsFragment) {
					value = (SingleVariableAccess) value2;
				}
			}
		}

		Element2 resolved = terminal.resolve(walkContext);
		// The passthrough result is overwritten here, and from now on only the resolved element
		// counts: none, a literal, or a terminal resolved by a matcher.
		startsFragment = (resolved == null) || (resolved instanceof LiteralElement)
				|| ((TerminalElement) resolved).isByMatcher();

		if (startsFragment) {

			// A bound value becomes a one-word convention; a value whose string form is x yields a
			// convention that accepts x, and the shared LiteralMatcher matches it at once.
			if (value != null) {
				AbsoluteValueConvention convention = new AbsoluteValueConvention();
				convention.addWord(value.getValue().asString());
				terminal.setConvention(convention);

				boolean b = nodeMatcher.match(node, terminal, value, walkContext);
				return b;
			}

			// The symbol's own domain matcher takes priority over conventions, and byMatcher is
			// set first so later resolve checks treat this terminal as matcher-resolved.
			Matcher2 matcher = symbol.getDomain();
			if (matcher != null) {
				terminal.setByMatcher(true);
				return matcher.match(terminal, node, walkContext);
			}

			// A convention is looked up only if the symbol carried none, with declaredOnly true so
			// the template default serves as a fallback.
			if (terminal.getConvention() == null) {
				terminal.setConvention(
						findConvention(symbol, walkContext.getSettings(), node, key, true, walkContext));
			}

			Matcher2 instance = MatcherFactory.forConvention(symbol, terminal.getConvention(),
					walkContext.getReporter());

			if (instance != null) {

				terminal.setByMatcher(true);
				boolean b = instance.match(terminal, node, walkContext);
				return b;
			} else {
				// With no matcher for the convention, only a constraint is recorded, the match is
				// deferred and handle returns true.
				terminal.setConstraint(MatcherFactory.findStrategy(symbol, terminal.getConvention()));
			}

		} else if (value != null) {

			// Not a fragment start but a bound value is present, so the terminal is constrained to
			// that value's string without matching now.
			AbsoluteValueConvention convention = new AbsoluteValueConvention();
			convention.addWord(value.getValue().asString());

			terminal.setConvention(convention);
			terminal.setConstraint(MatcherFactory.findStrategy(symbol, convention));
		} else {

			// The convention here comes from the symbol's field source template rather than from
			// the walk settings.
			Convention convention = findConvention(symbol, symbol.getFieldSource(), node, key, true,
					walkContext);

			terminal.setConvention(convention);
			terminal.setConstraint(MatcherFactory.findStrategy(symbol, convention));

		}

		return true;
	}

	@Override
	public void reset() {
		super.reset();
	}

}
