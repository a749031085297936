/*
 * Shared machinery for matchers that split a stretch of source text among terminal elements. A
 * subclass builds candidate RuleNode variants and calls applyVariants. That method first finds,
 * for each terminal, the tree node that should receive its bindings, then matches either one
 * variant directly on the given node or every variant on its own child node. matchVariant slices
 * the source by the variant's lengths, runs the rule engine for each non-literal terminal, runs
 * the rule's supplements through runSupplements, sets the node's depth and pushes the node onto
 * the walk context. A failed variant gets its node invalidated.
 */
package com.velmetia.obf.matcher;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.cache.MatchCache;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.Resolver;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.fragment.Fragment;
import com.velmetia.fragment.FragmentSequence;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.logic.MatchException;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.obf.messages.AnalysisMessage;
import com.velmetia.grammar.rule.LiteralRule;
import com.velmetia.grammar.rule.ParseContext;
import com.velmetia.grammar.rule.RuleNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.LiteralTerminalElement;
import com.velmetia.obf.tree.TerminalElement;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * An abstract super class for matcher implementations.
 * Divides the template match into termials and related grammar
 * rules.
 */
public abstract class AbstractMatcher implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Number of matching variants above which applyVariants reports an ambiguity warning; matching
	 * still goes ahead.
	 */
	protected static final int MAX_VARIANTS = 15;
	
	/**
	 * a cache to avoid to match the same sequence multiple times
	 */
	protected final transient MatchCache matchCache = ReversePlugin.getInstance()
			.getSettings();

	/**
	 * The rule engine that processes the statements bound to the terminals.
	 */
	private final transient RuleEngine2 engine = ReversePlugin.getInstance().getReverseEvaluators();

	/**
	 * When true, even a single variant is matched on a fresh child node with copied terminals
	 * rather than on the given node itself.
	 */
	protected boolean allowsMultiple() {
		return false;
	}
	
	protected void applyVariants(List<RuleNode> variants, int startPosition, TreeNode node, WalkContext context, TerminalElement... terminals)
	{		
		
		// get the parent node valid at each terminal
		TreeNode[] parents = new TreeNode[terminals.length];
		int idx = 0;
		// Terminals that resolve to the owner's own token keep a null parent, which makes
		// matchVariant bind their statements directly into the matched node.
		Resolver own = context.getOwner().getToken();
		for(TerminalElement terminal : terminals)
		{
			Resolver target = findNodeFor(terminal);
			// For a terminal of another resolver, the owner's predecessor is tried first, then its
			// parent. If neither maps to that resolver, the problem is reported and null is
			// stored, so that terminal's bindings also go into the matched node.
			if(target != own)
			{
				ParseNode owner = context.getOwner();
				ResultNode pred = owner.getPredecessorNode();
				ResultNode parent = owner.getParentNode();
				
				TreeNode parentNode = null;
				if(pred!=null && pred.getMapping().getToken() == target)
					parentNode = pred.getProcessor();
				else if(parent != null && parent.getMapping().getToken() == target)
					parentNode = parent.getProcessor();
				else
					context.getReporter().report(
							AnalysisMessage.REASONING_ENGINE_DID_NOT_FIND_CORRECT_PARENT);
					parents[idx] = parentNode;				
			}
			idx++;
		}
		

		int numVariants = variants.size();
		// Zero variants invalidate the node. One variant is matched in place unless allowsMultiple
		// is true, in which case it falls through to the default branch like any larger set.
		switch (numVariants) {
		case 0:
			// indicate failed match
			node.invalidate();
			break;
		case 1:
			if (!allowsMultiple()) {
				if (!matchVariant(variants.get(0), startPosition, node, context, parents, terminals))
					node.invalidate();
				break;
			}
		default:
			for (RuleNode variant : variants) {
				// Each variant gets its own child at the same depth and its own copies of the
				// terminals, so values and bindings from one variant stay out of the others.
				TreeNode variantNode = new TreeNode();
				variantNode.setDepth(node.getDepth());
				node.addChild(variantNode);
				int pos=0;
				TerminalElement[] variantTerminals = new TerminalElement[terminals.length];
				for (final TerminalElement variable : terminals) {

					variantTerminals[pos] = variable.copy();
					variantTerminals[pos].setByMatcher(true);
					variantNode.add(variantTerminals[pos]);
					// Each copy points back to the previous copy, so the last terminal heads a
					// chain that leads back to the first.
					if(pos>0)
						variantTerminals[pos].setNext(variantTerminals[pos-1]);
					pos++;
				}
				  
				if (!matchVariant(variant, startPosition, variantNode, context, parents,
						variantTerminals)) {
					// invalidate if no match
					variantNode.invalidate();
					// numVariants ends as the count of variants that matched: 20 candidates with 3
					// failures leave 17, which exceeds MAX_VARIANTS.
					numVariants--;
				}
			}
			if (numVariants > MAX_VARIANTS) {
				StringBuilder builder = new StringBuilder(100);
				final Template template = describeVariants(builder, terminals);
				String name;
				// Generated templates never produce the warning.
				if (template != null && template.isGenerated())
					break;
				// When the terminals give no template, the name comes from the first variant's
				// rule, or from a fixed placeholder when that variant has no rule.
				if (template == null) {
					final LiteralRule rule = variants.get(0).getRule();
					if (rule != null)
						name = TemplateUtil.getTemplateName(rule.getDefinition());
					else
						name = "<error accessing template name>";
				}
				else
					name = template.getDisplayName();
				// The quoted snippet covers up to 50 characters from startPosition, clipped at the
				// end of the content: a start of 100 in 120 characters gives 100..120, and a start
				// of 10 gives 10..60.
				int end = context.getSource().getContent().length();
				if (startPosition + 50 > end)
					end = end;
				else
					end = startPosition + 50;
				final String context2 = TemplateUtil.escapeControlChars(context.getSource().getContent()
						.substring(startPosition, end));
				
				context.getReporter().reportFormatted(
						AnalysisMessage.ABSTRACT_MATCHER_TOO_MANY_VARIANTS_FOUND,
						new Object[] { numVariants, builder, name, startPosition, context2 });
			}
			break;
		}
	}
	
	private Resolver findNodeFor(TerminalElement terminal)
	{
		// Walks from the terminal's link up the parent chain to the nearest Resolver; a terminal
		// without a link yields null.
		ParseResultView mapping =terminal.getLink();
		if(mapping == null)
			return null;
		
		TreeNode node = (TreeNode)mapping;
		while(! (node instanceof Resolver))
		{
			node = node.getParent();
		}
		
		return (Resolver)node;
				
		
	}

	protected final Template describeVariants(StringBuilder context2,
			TerminalElement[] terminals) {
		// Builds a quoted pattern such as '<literal>$[whitespace]<literal>', writing literal
		// terminals as the whitespace placeholder. It returns the template of the first
		// non-literal terminal's rule, or null when there is none.
		context2.append('\'');
		Template template = null;
		for (final TerminalElement variable : terminals) {
			if(variable instanceof LiteralTerminalElement)
			{
				context2.append("$[whitespace]");
			} else {
				Variable rule = variable.getRule();
				context2.append(rule.getCache().getLiteral());
				if (template == null)
					template = rule.getFieldSource();
			}
		}
		context2.append('\'');
		return template;
	}

	private boolean matchVariant(RuleNode variant, int startPosition,
			TreeNode node, WalkContext context, TreeNode[] parents,
			TerminalElement... terminals) {
		// One length per terminal is expected; a single zero length with no terminals is the
		// accepted empty case and is not reported.
		int[] lengths = variant.getLengths();
		// check whether buggy input situation happens
		if (lengths.length != terminals.length) {
			// a single zero length result without terminals is expected
			if (!((terminals.length == 0) && (lengths.length == 1) && (lengths[0] == 0))) {
				StringBuilder builder = new StringBuilder(100);
				Template template = describeVariants(builder, terminals);
				context.getReporter().reportFormatted(
					AnalysisMessage.ABSTRACT_MATCHER_INSUFFICIENT_RESULTS,
					new Object[] { builder, template, terminals.length, lengths.length });
			}
			// Too few lengths fail the variant; extra lengths are reported, but only the first
			// ones are used.
			if (lengths.length < terminals.length)
				return false;
		}
		int idx = 0, lastPosition = startPosition;
		Element2 last = null;
		
		// at least one terminal to bind
		if(terminals.length>0)
		{
			
			for (final TerminalElement terminal : terminals) {				
				
				// Slices are consecutive: a start of 10 with lengths {3,0,5} yields 10..13, 13..13
				// and 13..18, and the node's depth then becomes 18.
				int endPosition = lastPosition + lengths[idx];
				Value value = makeSlice(lastPosition, endPosition, context);
				terminal.setValue(value);
				terminal.setPosition(lastPosition);

				// Literal terminals only receive a value and a position; no statements run for
				// them.
				if (!(terminal instanceof LiteralTerminalElement)) {

					final Variable terminal2 = terminal.getRule();

					final LocalVariableAccess bindingElement2 = terminal.getTarget();

					TreeNode parentNode = parents[idx];
					
					if (parentNode != null) {
						// Statements are first evaluated into a scratch node hanging off the
						// parent. Each resulting binding is then re-pointed to the parent and
						// copied into the matched node, and the scratch node is reset even when
						// evaluation fails.
						TreeNode node2 = new TreeNode();
						node2.setParent(parentNode);
						try {
							engine.processStatement(node2, terminal2, bindingElement2,
									value, context, false);
							for (Iterator statements = node2
									.bindingIterator(); statements.hasNext();) {
								Expression statement = (Expression) statements
										.next();
								// update original parent node
								statement.setEvaluator(parentNode);
								node.addBinding(statement);
							}
						} catch (MatchException e) {
							// A failed statement leaves the node writable and rejects the variant;
							// applyVariants then invalidates it.
							node.setReadOnly(false);
							return false;
						} finally {
							node2.reset();
						}
					} else {
						try {
							engine.processStatement(node, terminal2, bindingElement2,
									value, context, false);
						} catch (MatchException e) {
							node.setReadOnly(false);
							return false;
						}
					}

				
				}
				lastPosition = endPosition;
				last = terminal;
				idx++;
			}
			// the terminals took the text up to here, which the supplements' loop end counts as content
			node.setDepth(lastPosition);
		} else {
			last = node.getLast();
		}
		
		// A null annotation sets the depth to the variant's offset, replacing the depth that the
		// terminals set.
		final LiteralElement annotation = variant.getAnnotation();
		// add annotation
		if (annotation == null)
			node.setDepth(variant.getOffset());
		else if (annotation == MatchStrategy.EMPTY_SENTINEL) {
			// For EMPTY_SENTINEL the supplements run without an annotation, and only their
			// resulting state node is kept; no annotation is added.
			final LiteralRule rule = variant.getRule();
			if (rule != null) {
				try {
					ParseContext result =
						runSupplements(rule, null, last,
							node, context);					
					node = result.getState();
					result.getCurrentMatch();
				} catch (MatchException e) { // return if
												// no match
												// because of
												// supplement
					node.setReadOnly(false);
					return false;
				}
			}
		
		} else {
			
			// With a real annotation, the node's depth moves past it (position plus length2). The
			// annotation is appended behind last only when the supplements leave matchReused true;
			// a variant without a rule always appends it.
			boolean hasMatch = true;
			
			final LiteralRule rule = variant.getRule();			
			if(rule != null)
			{
				try {
					ParseContext result =
						runSupplements(rule, annotation, last,
								node, context);
					hasMatch = result.isMatchReused();
					node = result.getState();
					last = result.getCurrentMatch();
				} catch (MatchException e) {
					node.setReadOnly(false);
					return false;
				}		
			}
				
				node.setDepth(annotation.getPosition()
						+ annotation.length2());
				if (hasMatch) {
					annotation.setNext(last);
					node.add(annotation);
				}
			
			
		}	
		
		// Only variants that matched reach this point, and they are pushed onto the context.
		node.setSettings(variant.getElement());		
		
		context.push(node);

		return true;
	}

	/**
	 * Runs every fragment of the sequence in order against one ParseContext, which starts with
	 * matchReused true, the given last element and the given node. Fragments may replace the state
	 * node, and a MatchException from any fragment propagates to the caller.
	 */
	public static ParseContext runSupplements(FragmentSequence<?> fragmentSequence,
			LiteralElement annotation, Element2 last,
			TreeNode node, WalkContext context) throws MatchException
	{
		ParseContext state = new ParseContext(annotation);
		state.setMatchReused(true);
		state.setCurrentMatch(last);
		state.setState(node);
		boolean changed = false;
		for(Fragment fragment : fragmentSequence.getFragments())
		{
			fragment.execute(state, context);
		
			// The modified flag is set if any fragment's definition is marked, even when later
			// ones are not.
			changed |= fragment.getDefinition().isMarked();
		}		
			
		
		Stack includeStack = state.getIncludeStack();
		// A non-empty include stack left by the fragments marks the resulting node and is handed
		// to it as its pending stack.
		if(includeStack.size() > 0)
		{
			state.getState().setMarked(true);
			// copy the resulting include stack
			state.getState().setPendingStack(includeStack);
		}
		
		state.getState().setModified(changed);
		
		return state;
	}
		
	private Value makeSlice(int lastPosition, int endPosition,
			WalkContext context) {
		// Both positions must lie within the source content, with lastPosition not after
		// endPosition, or substring throws.
		String slice = context.getSource().getContent().substring(lastPosition,
				endPosition);
		return new StringValue(slice);

	}

}
