/*
 * Builds index tables on a FragmentGraph and reads them back. indexNodes numbers each node by its
 * array position and groups nodes of multi-member rules by rule group and depth.
 * computeSkippablePredecessors reads those node indices and graph.neighbors to record, in both
 * directions, pairs of nodes whose predecessors share common neighbors. sortNodes keeps the
 * backtrack branches that have some nonzero length and orders them with NodeComparator.
 */
package com.velmetia.fragment;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.connections.Connection;
import com.velmetia.obf.grouping.ConnectionGroup;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.codegen.frontend.matching.ResultNode;
import com.velmetia.obf.messages.LogMessage;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectProcedure;
import gnu.trove.TIntProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FragmentFinder2
{
	/**
	 * Timing for the skippable-predecessor pass is logged only when it takes longer than this many
	 * milliseconds.
	 */
	private static final int THRESHOLD_MILLIS = 100;

	private final ErrorReporter reporter;
	private final boolean verbose;

	public FragmentFinder2(ErrorReporter reporter, boolean verbose)
	{
		this.reporter = reporter;
		this.verbose = verbose;
	}

	/**
	 * Every node gets its position as index, including those left out of the group index.
	 * Positions are appended in ascending order, so nodes 3 and 7 of one two-member group at depth
	 * 1 give groupIndex[group][1] = [3, 7].
	 */
	public void indexNodes(FragmentFinder.FragmentGraph graph)
	{
		Map groupIndex = graph.groupIndex;

		ResultNode[] nodes = graph.nodes;
		for (int i = 0, n = nodes.length; i < n; i++)
		{
			ResultNode node = nodes[i];
			node.setIndex(i);

			ConnectionGroup group = node.getRule();
			if (group == null || group.getCount() <= 1) // only groups with several members are indexed
				continue;

			int depth = node.getDepth();

			// Both map levels are created lazily, on the first node that needs them.
			TIntObjectHashMap depthMap = (TIntObjectHashMap)groupIndex.get(group);
			if (depthMap == null)
			{
				depthMap = new TIntObjectHashMap();
				groupIndex.put(group, depthMap);
			}

			TIntArrayList indices = (TIntArrayList)depthMap.get(depth);
			if (indices == null)
			{
				indices = new TIntArrayList();
				depthMap.put(depth, indices);
			}

			indices.add(i);
		}
	}

	/**
	 * Only the first graph.nodeCount entries are visited. For each node, the neighbor sets of all
	 * its indexed predecessors are intersected, and the predecessors' own indices are then
	 * removed. Example: predecessors 2 and 5 with neighbors {4,5,8} and {2,4,8,9} intersect to
	 * {4,8}. Removing {2,5} leaves {4,8}, so skippable[i] gains {4,8}, and skippable[4] and
	 * skippable[8] each gain i.
	 */
	public void computeSkippablePredecessors(final FragmentFinder.FragmentGraph graph)
	{
		ResultNode[] nodes = graph.nodes;

		long t1 = System.currentTimeMillis();
		int nodeCount = 0;

		final TIntObjectHashMap skippable = graph.skippablePredecessors;

		for (int i = 0, n = graph.nodeCount; i < n; i++)
		{
			ResultNode node = nodes[i];

			// result stays null when no indexed predecessor or reference is found, and the node is
			// then skipped.
			TIntHashSet result = null;
			TIntHashSet intersection = null;

			Iterator<ResultNode> i1 = getPredecessors(node).iterator();
			while (i1.hasNext())
			{
				ResultNode pred = i1.next();

				TIntHashSet local = new TIntHashSet();

				int index = pred.getIndex();
				if (index != -1) // pred is indexed
				{
					local.addAll(graph.neighbors[index].toNativeArray());

					if (intersection == null)
						intersection = new TIntHashSet();
					intersection.add(index);

					// The first set is adopted as is, and each later set narrows it.
					if (result == null)
						result = local;
					else
						result.retainAll(local.toArray());
				}
				else // pred has no index: use its indexed references
				{
					// For a predecessor without an index, its indexed references stand in for it,
					// and references without an index are ignored.
					Iterator<ResultNode> i2 = pred.getReferences().iterator();
					while (i2.hasNext())
					{
						ResultNode ref = i2.next();

						index = ref.getIndex();
						if (index != -1)
						{
							local = new TIntHashSet();
							local.addAll(graph.neighbors[index].toNativeArray());

							if (intersection == null)
								intersection = new TIntHashSet();
							intersection.add(index);

							if (result == null)
								result = local;
							else
								result.retainAll(local.toArray());
						}
					}
				}
			}

			if (result == null)
				continue;

			if (intersection != null)
				result.removeAll(intersection.toArray());

			if (result.size() > 0)
			{
				nodeCount++;

				// An entry may already exist from the reverse step below, run for an earlier node.
				TIntHashSet skip = (TIntHashSet)skippable.get(i);
				if (skip != null)
					skip.addAll(result.toArray());
				else
					skippable.put(i, result);

				final int finalIndex = i;
				// The reverse step makes the relation symmetric.
				result.forEach(new TIntProcedure()
				{
					public boolean execute(int a)
					{
						TIntHashSet nodes = (TIntHashSet)skippable.get(a);
						if (nodes == null)
						{
							nodes = new TIntHashSet();
							skippable.put(a, nodes);
						}

						nodes.add(finalIndex);
						return true;
					}
				});
			}
		}

		if (verbose)
		{
			skippable.forEachEntry(new TIntObjectProcedure<TIntHashSet>()
			{
				public boolean execute(int a, TIntHashSet b)
				{
					reporter.log(LogMessage.FRAGMENT_FINDER_SKIPPABLE_PREDECESSORS, new Object[] {a, Arrays.toString(b.toArray())});
					return true;
				}
			});
		}
		long t2 = System.currentTimeMillis();
		// nodeCount counts only the nodes that ended up with a non-empty skippable set.
		if (t2 - t1 > THRESHOLD_MILLIS)
			reporter.log(LogMessage.FRAGMENT_FINDER_CALC_SKIPPABLE_PREDECESSORS, new Object[] {nodeCount, (t2 - t1)});
	}

	/**
	 * Never returns null, so callers can iterate directly.
	 */
	private Set<ResultNode> getPredecessors(ResultNode node)
	{
		Set<ResultNode> preds = collectPredecessors(node);
		return preds == null ? Collections.<ResultNode>emptySet() : preds;
	}

	/**
	 * Returns null when nothing qualifies. A connection contributes its source, or its target when
	 * there is no source, and only selected nodes are kept.
	 */
	private Set<ResultNode> collectPredecessors(ResultNode node)
	{
		Set<ResultNode> preds = null;

		ResultNode parent = node.getParent();
		// The dependency takes precedence over the parent
		ResultNode predecessor = node.getDependency();
		if (predecessor == null)
			predecessor = parent;
		if (predecessor != null && predecessor.isSelected())
			preds = addPredecessor(preds, predecessor);

		for (Iterator<Connection> i = (Iterator<Connection>)node.getMapping().getConnections(); i.hasNext();)
		{
			Connection cnx = i.next();
			
			ResultNode source = cnx.getSource();
			ResultNode target = cnx.getTarget();
			
			ResultNode pred = source == null ? target : source;

			if (pred != null && pred.isSelected())
				preds = addPredecessor(preds, pred);
		}

		return preds;
	}

	/**
	 * A node with a trivial cluster is not added itself; its own predecessors are collected in its
	 * place, so chains of trivial nodes are looked through. The LinkedHashSet keeps first-seen
	 * order and drops duplicates.
	 */
	private Set<ResultNode> addPredecessor(Set<ResultNode> preds, ResultNode pred)
	{
		if (pred.getMapping().getCluster().isTrivial())
		{
			if (preds == null)
				preds = collectPredecessors(pred);
			else
			{
				Set<ResultNode> more = collectPredecessors(pred);
				if (more != null)
					preds.addAll(more);
			}
		}
		else
		{
			if (preds == null)
				preds = new LinkedHashSet<ResultNode>();
			preds.add(pred);
		}

		return preds;
	}

	/**
	 * A branch is kept if its own length is positive or if any linked node's length is. The sort
	 * time is always logged, unlike the threshold used above.
	 */
	public ResultNode[] sortNodes(Map<ResultNode, Set<ResultNode>> backtrackLinks, Map<ClassHandler, Integer> classDegreeMap)
	{
		List<ResultNode> nodes = new ArrayList<ResultNode>();

		outer:
		for (Map.Entry<ResultNode, Set<ResultNode>> entry: backtrackLinks.entrySet())
		{
			ResultNode branch = entry.getKey();
			if (branch.getLength() > 0)
			{
				nodes.add(branch);
			}
			else
			{
				Set<ResultNode> link = entry.getValue();
				for (Iterator<ResultNode> i = link.iterator(); i.hasNext();)
				{
					if (i.next().getLength() > 0)
					{
						nodes.add(branch);
						// Leaving for the next entry after the first match adds each branch at
						// most once.
						continue outer;
					}
				}
			}
		}

		long t0 = System.currentTimeMillis();
		Collections.sort(nodes, new NodeComparator(backtrackLinks, classDegreeMap));
		long t1 = System.currentTimeMillis();

		reporter.log(LogMessage.FRAGMENT_FINDER_SORTING_NODES, new Object[] {(t1 - t0)});

		return nodes.toArray(new ResultNode[nodes.size()]);
	}
}
