/*
 * Checks, while a tree is walked, whether a loop's end marker appears where the loop's iteration
 * rule allows it. create maps a comparison, an iteration count and the parity of a counter to a
 * supplement holding either a plain count or one of two negative sentinels, or to null when that
 * combination is not handled; next flips between the unbounded and zero-iteration forms. supply
 * resolves the node's element, counts only an end LoopMarkerElement of the same loop (matched by
 * cache identity) as an iteration, throws MatchException when the rule is broken and returns null
 * otherwise.
 */
package com.velmetia.obf.loop;

import com.velmetia.ast.ComparisonOperator;
import com.velmetia.ast.Expressible;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.config.Supplement;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LoopMarkerElement;

import java.text.MessageFormat;

/**
 * <p>
 * A supplement for a loop (non-terminal) symbol, which
 * controls the number of redundant iterations.
 * This supplement always awaits a {@link LoopMarkerElement} the end tag.
 */

public class LoopSupplement implements Supplement {

	private static final long serialVersionUID = 1L;
	private static final int ZERO_ITERATIONS = 0;
	/**
	 * Sentinel stored in maxIterations for loops that need at least one iteration with no upper
	 * limit; being negative, it cannot clash with a real count.
	 */
	private static final int UNBOUNDED = -1;
	/**
	 * Sentinel for MORE or MORE_EQUALS with a positive count; supply treats it like UNBOUNDED and
	 * requires an end marker without counting.
	 */
	private static final int BOUNDED_MORE = -2;
	private final Expressible node;
	/**
	 * Either a literal iteration count (EQUALS with an even counter) or one of the negative
	 * sentinels above.
	 */
	private final int maxIterations;
	private final ComparisonOperator comparison;

	private LoopSupplement(int maxIterations, Expressible node, ComparisonOperator comparison)
	{
		this.node = node;
		this.maxIterations = maxIterations;
		this.comparison = comparison;
	}
	
	public static LoopSupplement create(ComparisonOperator comparison, int iterations, int loopObfuscationCounter, Expressible node)
	{
		// Java remainder keeps the sign, so a negative odd counter gives -1 here and is treated as
		// even.
		boolean isOdd = loopObfuscationCounter % 2 == 1;
		
		// For EQUALS, an even counter keeps the exact count, and an odd counter is accepted only
		// for zero iterations, which becomes UNBOUNDED: create(EQUALS, 0, 3, n) gives
		// maxIterations -1, while create(EQUALS, 2, 3, n) gives null.
		if(comparison == ComparisonOperator.EQUALS) {
			if(!isOdd)
			return new LoopSupplement(iterations, node, comparison);
			
			if(iterations == 0)
				return new LoopSupplement(UNBOUNDED, node, comparison);
			
			return null;
		}
		
		// Comparisons other than EQUALS are handled only for even counters.
		if(isOdd)
			return null;
		
		// MORE 0 and MORE_EQUALS 1 both mean at least one iteration, so they become UNBOUNDED; any
		// other positive count with MORE or MORE_EQUALS becomes BOUNDED_MORE, e.g. (MORE, 3) gives
		// -2, and anything else, such as MORE_EQUALS 0, gives null.
		if(iterations == 0 && comparison == ComparisonOperator.MORE)
			return new LoopSupplement(UNBOUNDED, node, comparison);
		
		if(iterations == 1 && comparison == ComparisonOperator.MORE_EQUALS)
			return new LoopSupplement(UNBOUNDED, node, comparison);
		
		if(iterations > 0 && (comparison == ComparisonOperator.MORE || comparison == ComparisonOperator.MORE_EQUALS))
			return new LoopSupplement(BOUNDED_MORE, node, comparison);
		
		return null;

	}

	/**
	 * UNBOUNDED yields an EQUALS 0 supplement, and ZERO_ITERATIONS yields a MORE supplement with
	 * -1, which is UNBOUNDED again; every other count, BOUNDED_MORE included, yields null. The
	 * node is passed to the new instance.
	 */
	public LoopSupplement next()
	{
		switch(maxIterations)
		{
		case(UNBOUNDED):
			return new LoopSupplement(0, node, ComparisonOperator.EQUALS);			
		case(ZERO_ITERATIONS):
			return new LoopSupplement(-1, node, ComparisonOperator.MORE);
		default:
			return null;
		}
	}
	
	@Override
	public TreeNode[] supply(TreeNode treeNode, WalkContext context) throws MatchException
	{	

		// The resolved element matters only through isIteration.
		Element2 element = treeNode.getResolvedElement(false, false, true, context);

		// at least one iteration required
		if (maxIterations == UNBOUNDED || this.maxIterations == BOUNDED_MORE) {
			if(isIteration(element)) {
				return null;
			}
			else 
			{
				if (context.isVerbose()) {
					String msg = MessageFormat.format(
							"No iteration took place (in ''{0}'')", getClass()
									.getName());					
					// Verbose mode builds a message that carries the tree node; otherwise the
					// shared MatchException.INSTANCE is thrown and no message is built.
					throw new MatchException(msg, null, treeNode);					
				}
				throw MatchException.INSTANCE;				
			}

		} else {// bounded number of iterations

			// The counter is local to this call, so it reaches at most 1. An end marker is
			// rejected only when maxIterations is below 1, such as 0, and a call that sees no end
			// marker always passes.
			int iterations = 0;
			if (isIteration(element)) {
				iterations++;
				if (iterations > maxIterations) {
					if (context.isVerbose()) {
						String msg = MessageFormat.format(
								"To many iterations took place (in ''{0}'')",
								getClass().getName());
						throw new MatchException(msg, null, treeNode);
					}
					throw MatchException.INSTANCE;
				}
				return null;
			}
			return null;
		}
	}

	/**
	 * True only for an end marker whose loop symbol's graph holds the very same cache object as
	 * this supplement's node; start markers and markers of other loops do not count.
	 */
	private boolean isIteration(Element2 element){
		if (!(element instanceof LoopMarkerElement))
			return false;
		LoopMarkerElement loop = (LoopMarkerElement) element;
		if (loop.getLoopSymbol().getGraph().getCache() != getNode().getCache())
			return false;
		if(!loop.isEnd())
			return false;
		return true;
	}
	

	public Expressible getNode() {
		return node;
	}

	/**
	 * maxIterations is printed raw, so the sentinels appear as -1 or -2 after the comparison
	 * symbol.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("LoopNodeSupplement '");
		sb.append(node.getCache()).append(" ");
		sb.append(comparison.getSymbol()).append(" ").append(maxIterations);
		sb.append("'");
				
		return sb.toString();
	}
}
