package com.velmetia.obf.backtrack;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectProcedure;
import gnu.trove.TIntProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper steps of the fragment search: index the nodes, derive mutual skip dependencies from
 * shared predecessor conflicts, and pick and order the candidate nodes.
 */
public class FragmentFinder2
{
	/**
	 * The error reporter for problems in the template
	 */
	private final ErrorReporter logger;

	/**
	 * True if any skippable predecessors should be logged
	 */
	private final boolean logSkippable;

	/**
	 * Time constraint in milliseconds, after that unsatisfactory results will
	 * be reported
	 */
	private static final int SLOW_MILLIS = 100;

	/**
	 * Constructor
	 */
	public FragmentFinder2(final ErrorReporter logger, final boolean logSkippable)
	{
		// Remember the logger and the logging settings
		this.logger = logger;
		this.logSkippable = logSkippable;
	}

	/**
	 * Store each node's index in the node and group the node indices by
	 * template and rank.
	 * 
	 * @param state
	 *            the search state
	 */
	public void groupNodes (FragmentFinder.SearchState state)
	{
		// Collect the stages fragments from the match attempts
		Map<Template, TIntObjectHashMap<TIntArrayList>> fragmentsByOrigin = state.fragmentsByOrigin;
		// Get a convenient access to the nodes
		ResultNode[] nodes = state.nodes;

		// For each node e
		// k = number of nodes
		int k = nodes.length;
		// The depth slot doubles as the node's index, because computeSkippablePredecessors reads
		// it back with getDepth to index conflictsByNode. A depth of -1 is treated there as "no
		// index".
		for (int i = 0; i < k; i++)
		{
			ResultNode e = nodes[i];

			// Store 'i', the identifier of the node in the result map for later
			// lookups
			e.setDepth(i);

			// Add the node to the stage fragments. Ignore those that cannot
			// be used because they refer to a template fragment that handles
			// 0 or 1 node only
			// Get template fragment used for mapping node 'e'
			Template template = e.getBinding();
			if (template != null && template.getPosition() > 1)
			{
				// Indices are appended in ascending order of i, so every rank list stays sorted.
				int rank = e.getRank();

				// Get the fragments registered for this template
				TIntObjectHashMap<TIntArrayList> fragmentsByRank = fragmentsByOrigin.get(template);
				if (fragmentsByRank == null)
				{
					// None existed, initialize map
					fragmentsByRank = new TIntObjectHashMap<TIntArrayList>();
					// Register it
					fragmentsByOrigin.put(template, fragmentsByRank);
				}

				// Get the fragments with rank 'rank'
				TIntArrayList fragments = fragmentsByRank.get(rank);
				if (fragments == null)
				{
					// None existed, initialize list
					fragments = new TIntArrayList();
					// Register it
					fragmentsByRank.put(rank, fragments);
				}

				// Add the fragment
				fragments.add(i);
			}
		}
	}

	/**
	 * This method calculates for each node the conflicts shared by all of its
	 * predecessors. Nodes with such conflicts are registered as depending on
	 * the conflicting nodes and vice versa.
	 *
	 * @param state
	 *            the search state
	 */
	public void computeSkippablePredecessors (final FragmentFinder.SearchState state)
	{
		// Get a convenient access to the nodes
		ResultNode[] nodes = state.nodes;

		// Measure time
		long start = System.currentTimeMillis();
		/**
		 * Counts nodes that can be skipped because certain predecessors are
		 * unsuitable.
		 */
		int skippable = 0;
		/**
		 * Keeps track of once determined conflicts:
		 * ni -> [nj, nk]
		 */
		final TIntObjectHashMap<TIntHashSet> dependentSkips = state.dependentSkips;

		// Do for all i
		nextNode: for (int i = 0, e = state.nodeCount; i < e; i++)
		{
			// Get the current node
			ResultNode current = nodes[i];

			// Get the conflicting predecessors
			TIntHashSet conflicts = null;
			// Prepare space to store emergency predecessors
			TIntHashSet backup = null;

			// Check all its predecessors
			for (ResultNode ex : predecessorsOf(current))
			{
				// Conflicts implied by this predecessor
				TIntHashSet add = new TIntHashSet();

				// Get its group identifier
				int id = ex.getDepth();

				// Unmatched nodes may have multiple 'matches'
				if (id == -1)
				{
					// An unmatched predecessor contributes each of its indexed related nodes as if
					// it were a separate predecessor. A kept conflict therefore has to appear for
					// every one of them. If it has no related nodes, it contributes nothing.
					for (ResultNode node : ex.getRelatedNodes())
					{
						// Determine the conflicts implied by the predecessor
						id = node.getDepth();
						// A related node without an index adds no set at all, so it cannot empty
						// the intersection.
						if (id == -1) continue;
						// Each related node counts as a separate predecessor with its own conflicts
						add = new TIntHashSet();

						// The predecessor at id is a predecessor
						add.addAll(state.conflictsByNode[id].toNativeArray());

						// Remember the predecessor
						if (backup == null) backup = new TIntHashSet();
						// Predecessor indices are recorded so they can be taken out of their own
						// shared conflicts below.
						backup.add(id);

						// Combine conflicts with other predecessors
						if (conflicts == null) conflicts = add;
						else
						{
							// Keep only the conflicts that are also in <add>
							conflicts.retainAll(add.toArray());
						}
					}
				}
				else
				{
					// The predecessor at id is a predecessor
					add.addAll(state.conflictsByNode[id].toNativeArray());

					// Remember the predecessor
					if (backup == null) backup = new TIntHashSet();
					backup.add(id);

					// Combine conflicts with other predecessors
					if (conflicts == null) conflicts = add;
					else
					{
						// Keep only the conflicts that are also in <add>
						conflicts.retainAll(add.toArray());
					}
				}
			}

			// No indexed predecessor means there is nothing to intersect, so no skip is recorded
			// for this node.
			if (conflicts == null)
			{
				// Continue with next <i>
				continue nextNode;
			}

			// Remove the predecessors themselves from the conflicts
			if (backup != null) conflicts.removeAll(backup.toArray());
			// Check whether <conflicts> will have an influence
			if (conflicts.size() > 0)
			{
				// The conflicts cover predecessors of node i seen so far.
				// This way, if node i is reached, there will be conflicts
				// with those nodes, thus we can cancel further processing!
				skippable++;
				// It now depends on these nodes
				TIntHashSet dependent = dependentSkips.get(i);
				if(dependent != null)
				{
					dependent.addAll(conflicts.toArray());
				}
				else
				{
					// The intersection set itself is stored, not a copy, so it must not be changed
					// after this point. The forEach below only reads it.
					dependentSkips.put(i, conflicts);
				}
				// These nodes now affect i
				final int f = i;
				// This makes the relation symmetric. For example, if both predecessors of node 5
				// conflict with node 7, dependentSkips holds 5 -> {7} and 7 -> {5}.
				conflicts.forEach(new TIntProcedure()
				{
					public boolean execute (int value)
					{
						TIntHashSet skips = dependentSkips.get(value);
						if (skips == null)
						{
							skips = new TIntHashSet();
							dependentSkips.put(value, skips);
						}
						skips.add(f);

						// Continue processing
						return true;
					}
				});
			}
		}

		// Report skippable predecessors if option is enabled
		if(logSkippable)
		{
			// Trove calls execute, which hands the entry on to logEntry.
			dependentSkips.forEachEntry(new TIntObjectProcedure<TIntHashSet>()
			{
				public boolean logEntry (final int i, final TIntHashSet conflicted)
				{
		            // Report the predecessors that also lead to a conflict
		            logger.report(LogMessage.FRAGMENT_FINDER_SKIPPABLE_PREDECESSORS, new Object[] {i, Arrays.toString(conflicted.toArray())});
		            // Continue processing
		            return true;
				}
				public boolean execute (int i, TIntHashSet conflicted)
				{
					return logEntry(i, conflicted);
				}
			});
		}

		// Report processing time if it takes too long
		long end = System.currentTimeMillis();
		// Timing is only reported when the pass takes longer than SLOW_MILLIS (100 ms).
		if(end - start > SLOW_MILLIS)
		{
			logger.report(LogMessage.FRAGMENT_FINDER_CALC_SKIPPABLE_PREDECESSORS, new Object[] {skippable, end-start});
		}
	}

	/**
	 * Return a list of predecessors for the given node.
	 *
	 * @param current
	 *            the node for which to collect predecessors
	 * @return the list of predecessors, might be empty
	 */
	private Set<ResultNode> predecessorsOf(final ResultNode current)
	{
		// Collect predcessors
		Set<ResultNode> predecessors = collectPredecessors(current);

		// Handle the null result
		if (predecessors == null)
		{
			// Return empty set
			return Collections.emptySet();
		}

		// Return list of predecessors
		return predecessors;
	}

	/**
	 * Collect the predecessor of the passed node.
	 *
	 * @param current
	 *            the node for which to collect predecessors
	 * @return the list of predecessors, null if none were found
	 */
	private Set<ResultNode> collectPredecessors(final ResultNode current)
	{
		// Set the predecessors to null initially
		Set<ResultNode> predecessors = null;
		// Now, we look for the node's predecessors.
		// There are two different kind of predecessors:
		// <ul>
		// <li>The parent of the node</li>
		// <li>The predecessor of the node's mapped parameters, if mapped
		// parameters exist.</li>
		// </ul>
		// Check node's parent. We have to handle post-processed nodes!
		ResultNode parent = current.getParentNode();
		// A dependency host takes precedence over the parent. If the host exists but is unmatched,
		// the parent is not considered at all.
		ResultNode dependencyHost = current.getDependencyHost();
		ResultNode actualParent = (dependencyHost != null ? dependencyHost : parent);
		if (actualParent != null && actualParent.isMatched())
		{
			// Set as predecessor
			predecessors = addPredecessor(predecessors, actualParent);
		}

		// Check each parameter
		Iterator<ParseNode> options = current.getMapping().childIterator();
		// Each child option supplies at most one predecessor. An option's predecessor node wins
		// over its parent even when that predecessor is unmatched.
		while (options.hasNext())
		{
			ParseNode option = options.next();
			ResultNode predecessor = option.getPredecessorNode();
			ResultNode mappedParameter = option.getParentNode();
			// Use the most specific planning node
			ResultNode parameter = (predecessor != null ? predecessor : mappedParameter);
			if (parameter != null && parameter.isMatched())
			{
				// Set as predecessor
				predecessors = addPredecessor(predecessors, parameter);
			}
		}

		// Return the predecessors
		return predecessors;
	}

	/**
	 * Add the passed <code>node</code> to the predecessors
	 *
	 * @param predecessors
	 *            the predecessor list, might be null (for lazy initailzation)
	 * @param node
	 *            the node to add, there are special cases that require
	 *            additional analysis
	 * @return the predecessors including the node
	 */
	private Set<ResultNode> addPredecessor(Set<ResultNode> predecessors, ResultNode node)
	{
		// Check type of candidate
		if (node.getMapping().getRule().isFinal())
		{
			// This causes all predecessors of this final element to be included
			// in the predecessors of current node
			if (predecessors == null)
			{
				// Set to the predecessors' predecessors
				predecessors = collectPredecessors(node);
			}
			else
			{
				// Final nodes are never added themselves. Their own predecessors are merged in
				// instead, recursively through chains of final nodes.
				predecessors.addAll(predecessorsOf(node));
			}
		}
		else
		{
			// LinkedHashSet keeps first-seen order and drops a predecessor reached through several
			// routes.
			if (predecessors == null)
				predecessors = new LinkedHashSet<ResultNode>();

			// Add to array
			predecessors.add(node);
		}

		// Return predecessors
		return predecessors;
	}

	/**
	 * Sort the given nodes and return an array containing the sorted nodes.
	 *
	 * @param mgNodes
	 *            the nodes mapped to their related nodes
	 * @param handlerOrder
	 *            the order of the class handlers
	 * @return an array containing the sorted nodes
	 */
	public ResultNode[] sortNodes(final Map<ResultNode, Set<ResultNode>> mgNodes, final Map<ClassHandler, Integer> handlerOrder)
	{
		// Initialize list of candidates
		final List<ResultNode> candidates = new ArrayList<ResultNode>();

		// Only use the nodes with a positive length delta, directly or in one of their related nodes
		for (Map.Entry<ResultNode, Set<ResultNode>> entry : mgNodes.entrySet())
		{
			ResultNode node = entry.getKey();
			// A node is a candidate if its own length delta, or that of any related node, is above
			// zero. A delta of zero or below alone excludes it.
			if (node.getLengthDelta() > 0)
			{
				// Take node
				candidates.add(node);
			}
			else
			{
				// Iterate the related nodes
				for (ResultNode resultNode : entry.getValue())
				{
					// The break keeps a node from being added once per qualifying related node.
					if (resultNode.getLengthDelta() > 0)
					{
						// Take input node
						candidates.add(node);

						// Move to next entry
						break;
					}
				}
			}
		}

		long start = System.currentTimeMillis();
		Comparator<ResultNode> nc = new NodePriorityComparator(mgNodes, handlerOrder);
		// Collections.sort is stable, so nodes the comparator ranks equal keep the map's iteration
		// order.
		Collections.sort(candidates, nc);
		long end = System.currentTimeMillis();
		// Unlike the skippable computation, sorting time is always reported.
		logger.report(LogMessage.FRAGMENT_FINDER_SORTING_NODES, new Object[] {end - start});

		// Convert the list of candidates in an array of results
		return candidates.toArray(new ResultNode[candidates.size()]);
	}
}
