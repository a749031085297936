package com.velmetia.obf.upto;

import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.ast.Loop;
import com.velmetia.ast.Variable;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LoopMarkerElement;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.config.Supplement;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.expression.SingleVariableAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplement for one loop that walks its markers in the resolved element chain. It pairs each end
 * marker with its start marker and records the header binding of the transformed loop variable.
 * The collected bindings go to the index resolver, which produces the resulting nodes.
 */
public class ListAliasResolver implements Supplement {

	private static final long serialVersionUID = 1L;

	private final Loop dataType;

	private final Variable expression;

	private final AbstractIndexedResolver indexResolver;

	public ListAliasResolver(Loop resolvee,
			AbstractIndexedResolver indexResolver) {
		this.dataType = resolvee;
		this.indexResolver = indexResolver;
		// The loop's graph must be a Variable; anything else fails here with ClassCastException.
		this.expression = (Variable) resolvee.getGraph();
	}

	public TreeNode[] supply(TreeNode root,
			WalkContext featureLevel) throws MatchException {
		// The walk must begin at an end marker of this loop; otherwise start is null, the loop
		// below never runs and resolveIndices receives an empty list.
		final LoopMarkerElement start = findMarker(root.getResolvedElement(false, false, true,
				featureLevel), true);

		Variable transformedExpression = indexResolver.transform(expression);
		final Literal key = transformedExpression.getCache();

		List<ListIterationBinding> itBounds = new ArrayList<ListIterationBinding>();

		LoopMarkerElement current = start;
		while (current != null) {

			final LoopMarkerElement realStart = findStartMarker(current,
					featureLevel);

			// Looks up the binding for the transformed variable's key, scoped to the start
			// marker's target.
			SingleVariableAccess headElm = (SingleVariableAccess) current.getLink().findBinding(key,
					realStart.getTarget(), featureLevel);
			// Iterations without a binding are skipped, but the walk continues to the next marker.
			if (headElm != null) {
				itBounds.add(new ListIterationBinding(realStart, current,
						headElm));
			}

			// An optional start marker ends the walk once its own iteration has been recorded.
			if (realStart.isOptional()) {
				break;
			}

			Element2 next = realStart.resolveWithFlags(false,
					false, true, featureLevel);
			// Continues only if the element after the start marker is again an end marker of this
			// loop.
			current = findMarker(next, true);
		}

		return indexResolver.resolveIndices(root, itBounds, featureLevel);
	}

	private LoopMarkerElement findStartMarker(LoopMarkerElement end,
			WalkContext featureLevel) {
		Element2 processor = end;
		LoopMarkerElement potential;

		// Moves forward first, then tests, so the end marker passed in never matches itself; when
		// the chain runs out, the next pass throws.
		do {
			if (processor == null) {
				throw new IllegalStateException(
						"End-LoopMarkerElement without corresponding start!");
			}
			processor = processor.resolveWithFlags(false, false, true,
					featureLevel);
			potential = findMarker(processor, false);
		} while (potential == null);

		return potential;
	}

	private LoopMarkerElement findMarker(Element2 amfes, boolean findEnd) {
		if (amfes instanceof LoopMarkerElement) {
			LoopMarkerElement lme = (LoopMarkerElement) amfes;
			// Compares by identity, so a marker only counts when it belongs to this exact Loop
			// object and has the requested end or start kind.
			return (lme.getLoopSymbol() == dataType && findEnd == lme
					.isEnd()) ? lme : null;
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("ListAliasResolver ");
		result.append(indexResolver.toString());
		result.append(" for '");
		result.append(dataType.getHead().getCache());
		result.append("' ");
		return result.toString();
	}
}
