package com.velmetia.layout;

import com.velmetia.ast.TextNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * An entry of the code details kept for one layout node of an element: either a level of the
 * alias tree ({@link AliasTree}), keyed by the loop values that lead to a text, or the text itself
 * ({@link TextValue}).
 */
public interface LayoutEntry {

	/**
	 * Records textRef under the items of path from startAt on.
	 */
	void addPath(String textRef, LayoutTracker.Trace<?> path, int startAt);

	/**
	 * Finds the text recorded under the entries from position on, or null.
	 */
	TextValue find(List<Object> entries, int position);

	/**
	 * Collects into contextVariables, for the context element, what the recorded texts hold
	 * beyond the literal of start (comments).
	 */
	void visit(EObject context, Map<EObject, List<String>> contextVariables, TextNode start, Set<TextValue> processed);
}
