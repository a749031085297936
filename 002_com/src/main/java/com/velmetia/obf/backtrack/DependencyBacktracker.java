/*
 * Drives the dependency-continuation step of a backtracking search over result nodes. prepare must
 * run first: it indexes every node whose rule is a key of the reverse template groups and marks
 * that node in the state's covered flags, which isEligible reads. begin and advance look down the
 * choice stack for the nearest choice that can still be continued. They then scan the nodes for
 * one whose rule is among that choice's candidates and that passes the override check, and push or
 * return a CONTINUING_THIS_DEPENDENCY choice for it. On failure they set popCount on the shared
 * failure exception and throw it. loadCandidates and findAlternative let a fresh choice pick which
 * open stack choice it depends on.
 */
package com.velmetia.obf.backtrack;

import static com.velmetia.obf.constraints.TemplateUtil.describeSegment;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.backtrack.FragmentFinder.BacktrackException;
import com.velmetia.obf.backtrack.FragmentFinder.Choice;
import com.velmetia.obf.backtrack.FragmentFinder.ChoiceType;
import com.velmetia.obf.backtrack.FragmentFinder.SearchState;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.templates.ReferenceIndex;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.util.Collections;
import java.util.Set;
import java.util.Stack;

public final class DependencyBacktracker extends BaseSearchStrategy {
	private final BacktrackReasoner propagator;
	private static final int NO_NODE = -1;

	public DependencyBacktracker(BacktrackReasoner context, FragmentFinder finder, ErrorReporter reporter) {
		super(finder, reporter);
		this.propagator = context;
	}

	@Override
	public void prepare(SearchState state) {
		ReferenceIndex reverseCache = ReversePlugin.getInstance().getReverseTemplateSet();
		Set rootSet = reverseCache.getGroups().keySet();
		int nodeCount = state.nodes.length;
		state.coveredScratch = new boolean[nodeCount];

		for (int i = 0; i < nodeCount; ++i) {
			ResultNode node = state.nodes[i];
			Template rule = node.getMapping().getRule();

			if (rootSet.contains(rule)) {
				TIntArrayList indices = state.indexLists.get(rule);

				if (indices == null) {
					indices = new TIntArrayList();
					state.indexLists.put(rule, indices);
				}

				indices.add(i);
				state.coveredScratch[i] = true;
			}
		}
	}

	/**
	 * True only when the choice has a partition list, its node is not skipped, and another entry
	 * lies after the current level. Example: a list of size 3 is true at level 1, since level 2
	 * remains, and false at level 2.
	 */
	public boolean hasAlternative(Choice choice, SearchState state) {
		if (choice == null || choice.partitionIndices == null) {
			return false;
		}

		if (state.isSkipped(choice.node)) {
			return false;
		}

		if (choice.level + 1 < choice.partitionIndices.size()) {
			return true;
		}

		return false;
	}

	/**
	 * Scans the partition list from constraintOffset, takes the first usable entry and stores its
	 * level on the choice. A -1 entry, which buildCandidateList always places last, starts a new
	 * root chain. Any other entry is a stack index: that choice's candidates must contain this
	 * node's rule, and its node must pass compatible. Reaching the end without a match throws
	 * IllegalStateException.
	 */
	public boolean findAlternative(int constraintOffset, Choice choice, SearchState state) {
		int nodeIndex = choice.node;
		ResultNode targetNode = state.nodes[nodeIndex];
		int targetDepth = targetNode.getDepth();
		int listSize = choice.partitionIndices.size();

		for (int partitionLevel = constraintOffset; partitionLevel < listSize; ++partitionLevel) {
			int candidateChoiceIdx = choice.partitionIndices.getQuick(partitionLevel);

			if (candidateChoiceIdx == NO_NODE) {
				choice.dependencies = new ChoicePoint(targetDepth, state);
				choice.level = partitionLevel;
				return true;
			}

			Choice candidateChoice = state.choiceStack.get(candidateChoiceIdx);
			ChoicePoint deps = candidateChoice.dependencies;
			Template rule = targetNode.getMapping().getRule();

			if (deps.containsCandidate(rule)) {
				ResultNode candidateNode = state.nodes[candidateChoice.node];

				if (compatible(candidateNode, targetNode, state)) {
					choice.dependencies = new ChoicePoint(deps, choice.node, state);
					choice.level = partitionLevel;
					return true;
				}
			}
		}

		throw new IllegalStateException();
	}

	@Override
	public void begin(SearchState state) throws BacktrackException {
		Stack choiceStack = state.choiceStack;
		int stackSize = choiceStack.size();
		TIntHashSet skippedDeps = new TIntHashSet();
		// Collects the ancestor node indices of the chains passed on the way down, so a choice
		// whose node is already such an ancestor is passed over.
		int topIdx = findPreviousOpen(stackSize, state, skippedDeps);

		if (topIdx == NO_NODE) {
			return;
		}

		ResultNode[] nodes = state.nodes;
		Choice topChoice = (Choice) choiceStack.get(topIdx);
		// Scans all nodes from index 0. The found index becomes the new choice's node, and index
		// holds the position after it, where advance resumes.
		int nodeCount = findCompatible(topChoice, state, 0);

		if (nodeCount > -1) {
			Choice newChoice = new Choice();
			newChoice.node = nodeCount;
			newChoice.type = ChoiceType.CONTINUING_THIS_DEPENDENCY;
			newChoice.index = nodeCount + 1;
			newChoice.dependencies = new ChoicePoint(topChoice.dependencies, nodeCount, state);
			choiceStack.push(newChoice);

			if (debugEnabled) {
				int j = nodeCount;
				ResultNode candidate = nodes[j];
				StringBuilder trace = describeSegment(candidate, false, false);
				reporter.report(LogMessage.CONTINUING_THIS_DEPENDENCY_CHOOSING_NODE, new Object[] { j, trace });
			}

			searcher.getChoiceSelector().begin(state);
		} else {
			// The same exception instance is reused for every failure, so popCount must be set
			// right before each throw.
			failure.popCount = 1;
			throw failure;
		}
	}

	@Override
	public void verify(SearchState state) throws BacktrackException {
		// Accepts the top choice when its chain has no candidates left, its node is terminal, or
		// its node is not covered. Otherwise a compatible, unskipped node must exist from index 0
		// onward, or the step fails; findCompatible may call skipNode on the top node as a side
		// effect.
		Stack choiceStack = state.choiceStack;
		Choice topChoice = (Choice) choiceStack.peek();
		ChoicePoint choiceDeps = topChoice.dependencies;

		if (choiceDeps != null && choiceDeps.hasNoCandidates()) {
			return;
		}

		int nodeCount = topChoice.node;
		ResultNode candidate = state.nodes[nodeCount];

		if (candidate.isTerminal()) {
			return;
		}

		if (!isEligible(nodeCount, state)) {
			return;
		}

		int resultIndex = findCompatible(topChoice, state, 0);

		if (resultIndex > -1) {
			return;
		}

		if (debugEnabled) {
			StringBuilder node = describeSegment(candidate, false, false);
			reporter.report(LogMessage.CONTINUING_THIS_DEPENDENCY_BACKTRACKING, new Object[] { node });
		}

		failure.popCount = 1;
		throw failure;
	}

	@Override
	public Choice advance(Choice current, SearchState state) throws BacktrackException {
		int i = 1;
		Stack choiceStack = state.choiceStack;
		int stackTop = choiceStack.size();
		TIntHashSet skippedDeps = new TIntHashSet();
		int openIdx = findPreviousOpen(stackTop, state, skippedDeps);

		if (openIdx == NO_NODE) {
			return null;
		}

		Choice openChoice = (Choice) choiceStack.get(openIdx);
		// Counts the stack entries from the open choice up to the top, all of which are popped on
		// failure. Example: stack size 5 and open index 2 give popCount 3.
		int frameDist = stackTop - openIdx;
		// A previous CONTINUING_THIS_DEPENDENCY choice resumes the scan at its stored index, one
		// past its node, so that node is not chosen again; a null or other choice restarts at 0.
		int startIdx = continuationIndex(current);
		int nodeIdx = findCompatible(openChoice, state, startIdx);

		if (nodeIdx <= -1) {
			if (debugEnabled) {
				int j = openChoice.node;
				ResultNode openNode = state.nodes[j];
				StringBuilder nodeLabel = describeSegment(openNode, false, false);
				reporter.report(LogMessage.CONTINUING_THIS_DEPENDENCY_BACKTRACKING_2,
						new Object[] { frameDist, nodeLabel });
			}

			failure.popCount = frameDist;
			throw failure;
		} else {
			if (debugEnabled) {
				ResultNode candidate = state.nodes[nodeIdx];
				StringBuilder nodeLabel = describeSegment(candidate, false, false);
				reporter.report(LogMessage.CONTINUING_THIS_DEPENDENCY_CHOOSING_NODE,
						new Object[] { nodeIdx, nodeLabel });
			}
		}

		Choice newChoice = new Choice();
		newChoice.node = nodeIdx;
		newChoice.type = ChoiceType.CONTINUING_THIS_DEPENDENCY;
		newChoice.dependencies = new ChoicePoint(openChoice.dependencies, nodeIdx, state);

		// As in begin, index is one past the chosen node, so the next advance continues after it.
		newChoice.index = nodeIdx + i;
		return newChoice;
	}

	private int continuationIndex(Choice ctx) {
		if (ctx == null) {
			return 0;
		}

		ChoiceType type = ctx.type;

		if (type == ChoiceType.CONTINUING_THIS_DEPENDENCY) {
			return ctx.index;
		} else {
			return 0;
		}
	}

	/**
	 * Returns the lowest node index at or after startIdx that is not the anchor, not permanently
	 * skipped, covered, has a rule among the choice's candidates, passes compatible and is not
	 * currently skipped. If matches exist but all are skipped, -1 is returned with no side effect.
	 * If there is no match at all, the anchor's own index is passed to skipNode with true before
	 * -1 is returned.
	 */
	private int findCompatible(Choice choice, SearchState state, final int startIdx) {
		ResultNode[] nodes = state.nodes;
		ChoicePoint deps = choice.dependencies;
		int depth = choice.node;
		ResultNode anchor = nodes[depth];
		int totalNodes = nodes.length;
		boolean hasSkipped = false;

		for (int j = startIdx; j < totalNodes; ++j) {
			if (depth == j || state.isPermanentlySkipped(j)) {
				continue;
			}

			if (isEligible(j, state)) {
				ResultNode node = nodes[j];

				if (deps.containsCandidate(node.getMapping().getRule())) {
					if (compatible(anchor, node, state)) {
						if (!state.isSkipped(j)) {
							return j;
						} else {
							hasSkipped = true;
						}
					}
				}
			}
		}

		if (!hasSkipped) {
			if (debugEnabled) {
				StringBuilder nodeLabel = describeSegment(anchor, false, false);
				reporter.report(LogMessage.CONTINUING_THIS_DEPENDENCY_NODE_NOT_COMPLETABLE,
						new Object[] { nodeLabel });
			}

			state.skipNode(depth, true);
		}

		return NO_NODE;
	}

	/*
	 * Walks the choice stack downwards from length - 1 and returns the index of the
	 * nearest choice that can still be continued, or -1. Ancestor node indices of
	 * the visited dependencies are collected into the given set.
	 */
	private int findPreviousOpen(int length, SearchState state, TIntHashSet dependencies) {
		Stack choiceStack = state.choiceStack;

		for (int i = length - 1; i >= 0; --i) {
			Choice choice = (Choice) choiceStack.get(i);

			// Choices whose context has a parent are passed over entirely and add nothing to the
			// set.
			if (choice.context != null && choice.context.getParent() != null) {
				continue;
			}

			ChoicePoint deps = choice.dependencies;
			if (deps != null) {
				// An exhausted chain cannot be continued, but its ancestors are still recorded, so
				// the choices that started it are not returned further down.
				if (deps.hasNoCandidates()) {
					ChoicePoint ancestor = deps.getParent();

					while (ancestor != null) {
						dependencies.add(ancestor.getNodeIndex());
						ancestor = ancestor.getParent();
					}
				} else {
					// A choice whose node is already a recorded ancestor is skipped; otherwise its
					// own ancestors are recorded and its index is returned.
					if (!dependencies.contains(choice.node)) {
						ChoicePoint ancestor = deps.getParent();

						while (ancestor != null) {
							dependencies.add(ancestor.getNodeIndex());
							ancestor = ancestor.getParent();
						}

						return i;
					}
				}
			} else {
				// A choice without a dependency chain is open only if its node is covered.
				if (isEligible(choice.node, state)) {
					return i;
				}
			}
		}

		return NO_NODE;
	}

	@Override
	public boolean isEligible(final int targetIndex, SearchState state) {
		boolean[] coveredScratch = state.coveredScratch;
		return coveredScratch[targetIndex];
	}

	@Override
	public void loadCandidates(Choice choice, SearchState state) {
		ChoiceType type = choice.type;

		if (type == ChoiceType.CONTINUING_THIS_DEPENDENCY) {
			return;
		}

		if (!isEligible(choice.node, state)) {
			return;
		}

		choice.partitionIndices = buildCandidateList(state);
		findAlternative(0, choice, state);
	}

	// Collects the open choice indices down the stack; the list ends with -1
	private TIntArrayList buildCandidateList(SearchState state) {
		TIntHashSet dependencies = new TIntHashSet();
		TIntArrayList partitionIndices = new TIntArrayList();
		int index = state.choiceStack.size();

		// Each search starts below the last index found, so the list holds open choices in
		// descending stack order. Example: stack size 4 with choices 3 and 1 open yields [3, 1,
		// -1].
		while (index != NO_NODE) {
			index = findPreviousOpen(index, state, dependencies);
			partitionIndices.add(index);
		}

		return partitionIndices;
	}

	/**
	 * Only pairs with at least one terminal node are checked; two non-terminals are always
	 * compatible. The terminal node's depth goes second in the cache key and in the checkOverrides
	 * arguments, and when both are terminal the first branch is used. A cached byte of 0 means
	 * unknown, POS_SENTINEL means compatible and any other nonzero value means incompatible. A
	 * result that is not cached is computed and then stored.
	 */
	private boolean compatible(final ResultNode targetNode, final ResultNode candidateNode, SearchState state) {
		int candDepth = candidateNode.getDepth();
		int targetNodeDepth = targetNode.getDepth();
		byte overridesState;

		if (targetNode.isTerminal()) {
			overridesState = this.propagator.lookupState(candDepth, targetNodeDepth, state);

			if (overridesState != 0) {
				if (overridesState == POS_SENTINEL) {
					return true;
				} else {
					return false;
				}
			} else {
				boolean noOverrides = this.propagator.checkOverrides(candidateNode, targetNode, candDepth, targetNodeDepth,
						null, Collections.emptyList());
				this.propagator.storeState(noOverrides, candDepth, targetNodeDepth, state);
				return noOverrides;
			}
		}

		if (candidateNode.isTerminal()) {
			overridesState = this.propagator.lookupState(targetNodeDepth, candDepth, state);

			if (overridesState != 0) {
				if (overridesState == POS_SENTINEL) {
					return true;
				} else {
					return false;
				}
			}

			boolean noOverrides = this.propagator.checkOverrides(targetNode, candidateNode, targetNodeDepth, candDepth,
					null, Collections.emptyList());
			this.propagator.storeState(noOverrides, targetNodeDepth, candDepth, state);
			return noOverrides;
		}

		return true;
	}
}
