/*
 * Checks that a call is an integer range written as upTo on two number literals, or an addAll with
 * such an upTo as receiver or argument, and stores the inclusive bounds. resolveIndices then finds
 * which indices in that range the bindings leave uncovered and handles each in turn. Under
 * flushing, each gap gets a Step listener on the chain, and advance does the work when that step
 * runs. Otherwise the gap is filled at once by replaying every child result onto every current
 * chain through buildChain. matches must set the bounds, and applyResults must supply
 * childResults, before indices are resolved.
 */
package com.velmetia.obf.upto;

import com.velmetia.features.FeatureHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cfg.Step;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.expression.InitialAssignment;
import com.velmetia.obf.config.ProcessingStage;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Method;
import com.velmetia.ast.Loop;
import com.velmetia.ast.Variable;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.Expressible;
import com.velmetia.obf.inlining.ListAliasOptimizer;
import com.velmetia.messages.UpToMessage;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.treeutil.NodeFormatter;
import com.velmetia.obf.frontend.ThreadLocalIndex;
import com.velmetia.adapters.ReversePlugin;
import java.util.AbstractMap.SimpleEntry;
import com.velmetia.obf.lattice.StringValue;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves indices for an inclusive integer range written as upTo, or as an addAll that contains
 * one or two upTo calls. A walk step rule so that, in strict mode, indices can be expanded later.
 */
public class UpToRule extends AbstractIndexedResolver
	implements Step.Rule
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Inclusive bounds, written by matches once a range is found; they are stored before the
	 * negative check, so a rejected negative range still leaves them set.
	 */
	private int lowerBound, upperBound;
	
	/**
	 * Child results keyed by index within the range; null until applyResults runs, in which case
	 * every uncovered index counts as having no result.
	 */
	private Map<Integer, List<ThreadLocalIndex>> childResults;

	/**
	 * Lazily filled caches of values derived from the owner, returned by the accessors below.
	 */
	private Template valueCache;
	
	private TreeNode baseScope, orScope;
	
	@Override
	public boolean matches(ListAliasOptimizer optimizer, Method source, 
			FeatureHandler handler, ErrorReporter reporter)
	{
		// Handlers are compared by identity, so only the exact upTo and addAll handler objects are
		// recognised.
		final MethodHandler upToMethod = optimizer.getUpToMethod();
		Map.Entry<Integer, Integer> wi;
		if (handler == upToMethod ) {
			wi = rangeOf(source);
		}
		else if (handler == optimizer.getAddAllMethod()) {
			Expressible leftOp = source.getReceiver();
			Expressible rightOp = source.getFirstParameter();
			FeatureHandler leftHandler = handlerOf(leftOp);
			FeatureHandler rightHandler = handlerOf(rightOp);
			// Two upTo operands are merged into their span: 1 upTo 3 with 4 upTo 6 gives 1..6. A
			// gap or overlap, such as 1 upTo 3 with 5 upTo 6, is reported, and then the span 1..6
			// is still used.
			if (leftHandler == upToMethod) {
				wi = rangeOf((Method)leftOp);
				if (rightHandler == upToMethod) {
					Map.Entry<Integer, Integer> wi2 = rangeOf((Method)rightOp);
					if (wi == null || wi2 == null) return false;
					if (wi.getValue() + 1 != wi2.getKey()) {
						reporter.report(UpToMessage.UNSUPPORTED_UP_TO_ADD_ALL, NodeFormatter.format(source), source.findLanguage());
					}
					int min = Math.min(wi.getKey(), wi2.getKey());
					int max = Math.max(wi.getValue(), wi2.getValue());
					wi = new SimpleEntry(min, max);
				}
			}
			else if (rightHandler == upToMethod) {
				wi = rangeOf((Method)rightOp);
			}
			else return false;
		}
		else throw new IllegalArgumentException(String.format("Unsupported method '%s'.", source));
		
		// A null range means some operand was not a number literal.
		if (wi == null) return false;
		lowerBound = wi.getKey();
		upperBound = wi.getValue();
		
		// An upper bound below the lower bound is not rejected here; it yields an empty range
		// later.
		if (lowerBound < 0) {
			reporter.report(UpToMessage.UP_TO_STARTS_NEGATIVE, NodeFormatter.format(source), source.findLanguage());
			return false;
		}
		return true;
	}
	
	/**
	 * Takes the receiver as the start and the first parameter as the end, truncating each literal
	 * with intValue; it does not check their order.
	 */
	private Map.Entry<Integer, Integer> rangeOf(Method source) {
		Expressible operand1 = source.getReceiver();
		Expressible operand2 = source.getFirstParameter();
		if ((operand1 instanceof NumberLiteral) && (operand2 instanceof NumberLiteral)) {
			NumberLiteral ln1 = (NumberLiteral)operand1;
			NumberLiteral ln2 = (NumberLiteral)operand2;
			int value1 = ln1.getNumber().intValue();
			int value2 = ln2.getNumber().intValue();
			return new SimpleEntry(value1, value2);
		}
		else return null;
	}
	
	/**
	 * Only Variable nodes whose kind is bound carry a handler; anything else yields null and so
	 * matches neither the upTo nor the addAll handler.
	 */
	private FeatureHandler handlerOf(Expressible op) {
		if ( !(op instanceof Variable) ) return null;
		FeatureBinding binding = ((Variable)op).getKind();
		if (binding == null) return null;
		return binding.getFeatureHandler();
	}

	@Override
	public com.velmetia.obf.cfg.TreeNode[] resolveIndices(com.velmetia.obf.cfg.TreeNode chain,
			List<ListIterationBinding> bindings, WalkContext scope)
			throws MatchException {
		// One flag per index already covered by a binding; for bounds 2..5 the array has length 4,
		// and a binding parsing to 4 sets features[2]. A reversed range gives length 0, so any
		// binding then throws.
		boolean[] features = new boolean[Math.max(0, upperBound - lowerBound + 1)];
		for (ListIterationBinding binding : bindings) {
			int index = parseIndex(binding) - lowerBound;
			if (index < 0 || index >= features.length) throw new ArrayIndexOutOfBoundsException();
			features[index] = true;
		}
		
		// Each uncovered index multiplies the chains: every child result is applied to every
		// surviving chain, and failed builds are dropped.
		com.velmetia.obf.cfg.TreeNode[] chains = new com.velmetia.obf.cfg.TreeNode[]{chain};
		Set<com.velmetia.obf.cfg.TreeNode> set = new LinkedHashSet<>();
		TreeNode baseArgument = getContext();
		
		for (int i = 0; i < features.length; i++) {
			if (features[i]) continue;
			int index = i + lowerBound;
			final List<ThreadLocalIndex> results = childResults != null ? childResults.get(index) : null;
			// An uncovered index with no child result fails the whole resolution, with a detailed
			// message only in verbose mode.
			if (results == null || results.size() == 0) {
				if ( scope.isVerbose() ) {
					String message = MessageFormat.format("Reasoning hurt while resolving upTo (in ''{0}'')", getClass().getName());
					throw new MatchException(message, null, chain);
				}
				else throw MatchException.INSTANCE;
			}
			else if (ProcessingStage.isFlushEnabled()) {
				// defer the expansion of this index until the chain notifies its listeners
				Step listener = new Step(this, index, chain);
				// The step carries the index, which advance later reads back as the step depth to
				// look up the same child results; the chains are left unchanged.
				chain.add(listener);
			}
			else {
				for(ThreadLocalIndex result : results) {
					// chains only changes after all results for an index are processed, so this
					// fires when an earlier index left no chain alive.
					if (chains.length == 0) {
						if ( scope.isVerbose() ) {
							String message = MessageFormat.format("Reasoning hurt while resolving upTo - no valid child result left #1 (in ''{0}'')", getClass().getName());
							throw new MatchException(message, null, chain);
						}
						else throw MatchException.INSTANCE;
					}
					for (com.velmetia.obf.cfg.TreeNode parent : chains) {
						// The context is active only for the duration of one build, and finally
						// resets it even when the build fails.
						scope.setActive(true);
						try{
							// The parent serves both as the chain to extend and as the suffix used
							// to resolve foreign declarations.
							com.velmetia.obf.cfg.TreeNode nodeChain = buildChain(scope, parent, parent, baseArgument, result);
							set.add(nodeChain);
						}
						catch (MatchException e) {
						}
						finally {
							scope.setActive(false);
						}
					}
				}
				// The survivors become the parents for the next uncovered index; the set is
				// cleared so it can be reused.
				chains = set.toArray(new com.velmetia.obf.cfg.TreeNode[set.size()]);
				set.clear();
			}
		}
		if (chains.length == 0) {
			if ( scope.isVerbose() ) {
				String message = MessageFormat.format("Reasoning hurt while resolving upTo: No valid child result left #2 (in ''{0}'')", getClass().getName());
				throw new MatchException(message, null, chain);
			}
			else throw MatchException.INSTANCE;
		}
		
		// Null signals that nothing was expanded, because every index was already bound or was
		// deferred to a listener.
		if (chains.length == 1 && chains[0] == chain) return null;
		return chains;
	}
			
	/**
	 * Called as a walk step (attached in strict mode). It builds one chain per child result and parent,
	 * and each keeps the target's primary and secondary expressions. Failed builds are left out of
	 * the returned set.
	 */
	public Set<com.velmetia.obf.cfg.TreeNode> advance(Step entry, Set<com.velmetia.obf.cfg.TreeNode> parents,
			com.velmetia.obf.cfg.TreeNode target, WalkContext scope) {
		Set<com.velmetia.obf.cfg.TreeNode> set = new LinkedHashSet<>();
		// Results are fetched by the step's depth, which holds the index given when the step was
		// created.
		final List<ThreadLocalIndex> results = childResults != null ? childResults.get(entry.getDepth()) : null;
		for (ThreadLocalIndex result : results) {
			for (com.velmetia.obf.cfg.TreeNode parent : parents) {
				scope.setActive(true);
				try{
					// Here the step's node is the suffix and the target's settings replace the
					// base argument.
					com.velmetia.obf.cfg.TreeNode nodeChain = buildChain(scope, parent, entry.getNode(), target.getSettings(), result);
					nodeChain.addBinding(target.getPrimaryExpression());
					nodeChain.addBinding(target.getSecondaryExpression());
					set.add(nodeChain);
				}
				catch (MatchException e) {
				}
				finally {
					scope.setActive(false);
				}
			}
		}
		return set;
	}
	
	private com.velmetia.obf.cfg.TreeNode buildChain(WalkContext scope, com.velmetia.obf.cfg.TreeNode parentChain,
			com.velmetia.obf.cfg.TreeNode suffix, TreeNode baseArgument, ThreadLocalIndex result)
		throws MatchException
	{
		RuleEngine2 core = ReversePlugin.getInstance().getReverseEvaluators();
		// Created per build, so an expression shared by several bindings is copied once within one
		// chain but never across chains.
		Map<LocalVariableAccess, LocalVariableAccess> expressionMap = new LinkedHashMap<>();
		
		com.velmetia.obf.cfg.TreeNode last = parentChain;
		try {
			// Walks from the result's processor up to the root. Each node with bindings adds one
			// new unit under the previous one, so the processor's bindings come first and its
			// ancestors' follow.
			for (com.velmetia.obf.cfg.TreeNode node = result.getProcessor(); node != null;
				node = node.getParent())
			{
				if (node.bindingCount() <= 0) continue;
				
				com.velmetia.obf.cfg.TreeNode unit = new com.velmetia.obf.cfg.TreeNode();
				// Every appended unit takes the depth of parentChain, since depth is copied from
				// the previous unit.
				unit.setDepth(last.getDepth());
				unit.setSettings(baseArgument);
				last.addChild(unit);
				last = unit;
				
				Iterator<?> iterator = node.bindingIterator();
				while (iterator.hasNext()) {
					Expression node2 = (Expression) iterator.next();
					// Assignments are replayed through the rule engine against the copied
					// variable; InitialAssignment entries skip this branch, and expression kinds
					// not matched here are ignored.
					if (node2 instanceof SingleVariableAccess && !(node2 instanceof InitialAssignment)) {
						SingleVariableAccess term = (SingleVariableAccess)node2;
						LocalVariableAccess expression = copyExpression(term.getLocalVariable(), suffix, expressionMap, scope);
						core.processStatement(unit, term.getTarget(), expression, term.getValue(), scope, true);
					}
					else if (node2 instanceof LocalVariableAccess) {
						LocalVariableAccess expression = (LocalVariableAccess)node2;
						expression = copyExpression(expression, suffix, expressionMap, scope);
						unit.addBinding(expression);
					}
					else if (node2 instanceof ConditionExpression) {
						ConditionExpression source = (ConditionExpression)node2;
						// The condition is rebuilt around a copied variable so the source
						// condition is not rebound; a false evaluation fails the build.
						ConditionExpression check = new ConditionExpression();
						check.setVariable(source.getVariable());
						check.setTruthValue(source.isTruthValue());
						LocalVariableAccess expression = copyExpression(source.getLocalVariable(), suffix, expressionMap, scope);
						check.setLocalVariable(expression);
						if ( !core.evaluateSafely(unit, check, scope, false) ) {
							if ( scope.isVerbose() ) {
								String name = getClass().getName();
								String message = "Appending condition expression ''{0}'' failed reasoning (in ''{1}'')";
								message = MessageFormat.format(message, check.toString(), name);
								throw new MatchException(message, (TreeNode)check.getVariable(), parentChain);
							}
							else throw MatchException.INSTANCE;
						}
					}
				}
			}
			// Returns the deepest appended unit, or parentChain itself when no node had bindings.
			return last;
		}
		catch (MatchException e) {
			// deactivate the units appended so far before passing the failure on
			for ( ; parentChain != last; last = last.getParent()) {
				last.setReadOnly(false);
			}
			throw e;
		}
	}

	/**
	 * Deep-copies an expression chain owned by this rule's owner or a loop nested in it. At the
	 * first foreign owner it binds through ownerChain instead. Copies are memoized in map.
	 */
	private LocalVariableAccess copyExpression(LocalVariableAccess source, com.velmetia.obf.cfg.TreeNode ownerChain,
			Map<LocalVariableAccess, LocalVariableAccess> map, WalkContext scope)
	{
		// A null inner variable ends the recursion at the innermost link of the chain.
		if (source == null) return null;
		LocalVariableAccess result = map.get(source);
		if (result != null) return result;
		
		Loop owner = source.getDeclaration();
		// For a declaration outside the owner and its reachable loops, the existing declaration
		// found through ownerChain is returned and the recursion stops there.
		if (owner != getOwner() && !TreeUtils.isReachable(owner, getOwner())) return ownerChain.findDeclarationFor(owner, scope);
		
		LocalVariableAccess innerSource = source.getLocalVariable();
		result = new LocalVariableAccess();
		result.setDeclaration(owner);
		LocalVariableAccess innerResult = copyExpression(innerSource, ownerChain, map, scope);
		result.setLocalVariable(innerResult);
		// The copy is memoized only after its inner chain has been copied.
		map.put(source, result);
		return result;
	}
	
	@Override
	public List<Map.Entry<Integer, SingleVariableAccess>> createEntries()
	{
		List<Map.Entry<Integer, SingleVariableAccess>> entries = new ArrayList<>();
		// One entry per index, bounds included: 2..4 yields entries 2, 3 and 4, each assigning the
		// index's decimal string to the owner's graph variable. A reversed range yields an empty
		// list.
		for (int i = lowerBound; i < upperBound + 1; i++) {
			SingleVariableAccess term = new SingleVariableAccess();
			term.setTarget((Variable) getOwner().getGraph());
			term.setValue(new StringValue(String.valueOf(i)));
			entries.add(new SimpleEntry(i, term));
		}
		return entries;
	}

	@Override
	protected Template getSourceStatement()
	{
		// If findLanguage returns null, the lookup repeats on every call.
		if (valueCache == null) {
			valueCache = getOwner().findLanguage();
		}
		return valueCache;
	}
	
	@Override
	protected TreeNode getExpression()
	{
		if (baseScope == null) baseScope = getOwner();
		return baseScope;
	}
	
	@Override
	protected TreeNode getSecondExpression()
	{
		if (orScope == null) {
			orScope = getOwner().getTail();
		}
		return orScope;
	}
	
	@Override
	protected void applyResults(Map<Integer, List<ThreadLocalIndex>> childResults) {
		// Replaces any earlier map; this is the map resolveIndices and advance read their results
		// from.
		this.childResults = childResults;
	}
	
	@Override
	public Variable transform(Variable expression) {
		// Identity transform: the variable passes through unchanged.
		return expression;
	}
	
	@Override
	public String toString() {
		// Renders the stored bounds, for example "1 upTo 6".
		StringBuilder builder = new StringBuilder();
		builder.append(this.lowerBound);
		builder.append(" upTo ");
		builder.append(this.upperBound);
		return builder.toString();
	}
}
