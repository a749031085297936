/*
 * Holds one link in a chain of dependency choices. Each instance records a node index, an optional
 * parent link and a set of candidate templates, computed once at construction from the reverse
 * template index. A root point gathers every template from the groups registered for the node's
 * rule. A child point keeps only those groups' templates that are also candidates of its parent,
 * so candidate sets can only shrink along a chain. Callers test membership and emptiness and walk
 * the parent links.
 */
package com.velmetia.obf.backtrack;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.backtrack.FragmentFinder.SearchState;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.templates.ReferenceIndex;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ChoicePoint {
	/**
	 * Display names of templates skipped while building a root candidate set, unless the template
	 * already has an index list in the search state.
	 */
	private static final Set<String> ignoredSignatures;

	static {
		// signatures left out of the candidates of a root choice
		HashSet set = new HashSet();
		set.add("java/standard/classDiag/classifier/File/classifierChildren(StyledElement)");
		set.add("PHP/standard/structure/Unit/classifierChildren(Namespace,StyledElement)");
		ignoredSignatures = Collections.unmodifiableSet(set);
	}

	private final ChoicePoint parent;
	private final int nodeIndex;
	private final Set<Template> candidates;

	public ChoicePoint(int nodeIndex, SearchState state) {
		this(null, nodeIndex, state);
	}

	public ChoicePoint(ChoicePoint parent, int nodeIndex, SearchState state) {
		this.parent = parent;
		this.nodeIndex = nodeIndex;
		this.candidates = computeCandidates(state);
	}

	/**
	 * Builds the candidate set in group order; the LinkedHashSet keeps the order of the index's
	 * group lists and merges templates that appear in several groups. The node's own rule is
	 * always excluded. Example: parent candidates {A, B, C}, rule B and groups [[B, C], [D]] give
	 * {C}.
	 */
	private Set<Template> computeCandidates(SearchState state) {
		ReferenceIndex referenceCache = ReversePlugin.getInstance().getReverseTemplateSet();
		ResultNode node = state.nodes[nodeIndex];
		ParseNode mapping = node.getMapping();
		Template targetChild = mapping.getRule();
		List<Set<Template>> groups = referenceCache.getGroups().get(targetChild);
		Set computed = new LinkedHashSet();

		if (parent != null) {
			// restrict to the parent's candidates, without this node's own rule
			Set<Template> parentSet = new HashSet(parent.candidates);
			parentSet.remove(targetChild);

			for (Set<Template> candidateSet : groups) {

				for (Template candidate : candidateSet) {

					if (parentSet.contains(candidate)) {
						computed.add(candidate);
					}
				}
			}
		} else {
			for (Set<Template> candidateSet : groups) {

				for (Template candidate : candidateSet) {

					if (candidate == targetChild) {
						continue;
					}

					// Templates already indexed in the state are kept even when their display name
					// is in the ignored set, because this check runs first.
					if (state.indexLists.containsKey(candidate)) {
						computed.add(candidate);
						continue;
					}

					if (ignoredSignatures.contains(candidate.getDisplayName())) {
						continue;
					}

					computed.add(candidate);
				}
			}
		}

		return computed;
	}

	public boolean hasNoCandidates() {
		return this.candidates.isEmpty();
	}

	public ChoicePoint getParent() {
		return parent;
	}

	public int getNodeIndex() {
		return nodeIndex;
	}

	public boolean containsCandidate(Template rule) {
		return this.candidates.contains(rule);
	}
}
