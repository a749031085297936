package com.velmetia.obf.geometry;

import com.velmetia.obf.graph.Cursor;
import com.velmetia.obf.graph.PointList;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * 1D interval tree class.
 * 
 */
class IntervalTree implements Intervals.Index{

	/**
	 * Root node
	 */
	private IntervalNode root;
	/** 
	 * preorder id of node
	 */
	private int nextId;
	
	/** 
	 * Sentinel entries closing the start and end lists of a node once the
	 * node holds an interval.
	 */
	private static final Intervals.YIntervalPair TOP_SENTINEL = new Intervals.YIntervalPair(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, null, (-1));
	/**
	 * With infinite endpoints, the start and end scans in query stop at a sentinel and never
	 * report it for finite keys.
	 */
	private static final Intervals.YIntervalPair BOTTOM_SENTINEL = new Intervals.YIntervalPair(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, null, (-1));

	/**
	 * Orderings for the start and end lists of a node.
	 */
	private static final IntervalOrder LEFT_MARKER = new IntervalOrder(true);
	private static final IntervalOrder RIGHT_MARKER = new IntervalOrder(false);

	/**
	 * Number of nodes built
	 */
	private int buildCount;

	/**
	 * List of pending nodes for searching
	 */
	private NodeQueue pending;

	/** maximum overlapping values in any node of this tree */
	private int maxOverlap;

	public IntervalTree() {
		root = null;
		pending = new NodeQueue();
		buildCount = 0;
		// -1 keeps nextNodeId from ever advancing for a tree built this way.
		nextId = -1;
		maxOverlap = 0;
	}

	/**
	 * Builds the tree from the endpoints of the intervals in the given
	 * collection.
	 * 
	 * @param coll
	 *            collection of interval entries
	 */
	public IntervalTree(PointList coll) {
		// The TreeSet sorts the endpoints and drops duplicates, which is the input build() needs.
		// Intervals [1,3] and [3,5] give {1,3,5}.
		TreeSet endpointsSet = new TreeSet();
		for (Cursor i = coll.cursor(); i.ok(); i.next()) {
			Intervals.YIntervalPair p = ((Intervals.Entry) i.current()).getInterval();
			endpointsSet.add(new Double(p.start));
			endpointsSet.add(new Double(p.end));
		}
		double[] endpoints = new double[endpointsSet.size()];
		Iterator i = endpointsSet.iterator();
		for (int k = 0; k < endpoints.length; k++) {
			endpoints[k] = ((Double) i.next()).doubleValue();
		}

		endpointsSet = null;
		i = null;
		System.gc();

		buildCount = 0;
		nextId = 0;
		maxOverlap = 0;
		pending = new NodeQueue();
		// With no intervals the root stays null. add and remove then fail on their first node
		// access.
		if (endpoints.length == 0) {
			root = null;
			System.gc();
			return;
		}

		root = new IntervalNode();
		build(endpoints, 0, endpoints.length, root);
		endpoints = null;
		System.gc();
	}

	/**
	 * Builds the tree from the given sorted endpoints.
	 * 
	 * @param endpointsArg
	 *            double[]
	 */
	public IntervalTree(double[] endpointsArg) {
		buildCount = 0;
		nextId = 0;
		maxOverlap = 0;
		pending = new NodeQueue();
		// The endpoints must already be sorted ascending. A null array throws.
		if (endpointsArg.length == 0) {
			root = null;
			return;
		}
		root = new IntervalNode();
		build(endpointsArg, 0, endpointsArg.length, root);
	}

	/**
	 * Processes the set of endpoints and constructs a tree below the given
	 * node. Assumes a sorted endpoint set is being passed in.
	 * 
	 * @param endpoints
	 *            double[]
	 * @param start
	 *            int
	 * @param len
	 *            int
	 * @param currentNode
	 *            IntervalNode
	 */
	private void build(double[] endpoints, int start, int len,
			IntervalNode currentNode) {
		buildCount++;

		// A leaf holds an endpoint and leaves its lists null. query tests a null starts list to
		// recognise a leaf.
		if (len == 1) {
			currentNode.value = endpoints[start];
			return;
		}

		// Example: {1,3,5,7} gives mid 1 and value 4. {1,3,5} also gives value 4.
		int mid = start + (len - 1) / 2;
		currentNode.value = (endpoints[mid] + endpoints[mid + 1]) * 0.5;

		currentNode.starts = new IntervalList(LEFT_MARKER);

		currentNode.ends = new IntervalList(RIGHT_MARKER);

		currentNode.left = new IntervalNode();
		currentNode.right = new IntervalNode();

		// The left child takes the first ceil(len/2) endpoints and the right child the rest,
		// starting at mid + 1. For len 3 the split is 2 and 1.
		build(endpoints, start, (len + 1) / 2, currentNode.left);
		build(endpoints, mid + 1, len / 2, currentNode.right);
	}

	private int nextNodeId() {
		if (nextId != -1) {
			nextId = nextId + 1;
		}
		return nextId;
	}

	public int maxDepth() {
		// Each node's starts count includes the TOP_SENTINEL, so one is subtracted to count real
		// intervals.
		return maxOverlap - 1;
	}

	/**
	 * Registers the specified interval in this tree.
	 * 
	 * @param nodeToAdd
	 *            YIntervalPair
	 */
	public void add(Intervals.YIntervalPair nodeToAdd) {
		// Descends to the first node whose value lies within [start, end]. remove must reach the
		// same node with the same endpoints.
		IntervalNode currentNode = root;

		// Descend node tree, stopping where the current interval
		// lies fully within a leaf's range.
		boolean searching = true;
		while (searching) {
			double nodeValue = currentNode.value;

			if (nodeToAdd.end < nodeValue) {
				currentNode = currentNode.left;
			} else if (nodeToAdd.start > nodeValue) {
				currentNode = currentNode.right;
			} else {
				// The interval contains this node's value. This is the
				// the node to add an entry to.
				searching = false;
			}
		}

		currentNode.addInterval(nodeToAdd);

		// The first interval at a node adds one sentinel to each list. From then on, starts.size()
		// counts the sentinel.
		if (currentNode.starts.size() == 1) {
			currentNode.starts.insert(this.TOP_SENTINEL);
			currentNode.ends.insert(this.BOTTOM_SENTINEL);
		}

		if (currentNode.starts.size() > maxOverlap) {
			maxOverlap = currentNode.starts.size();
		}
	}

	/**
	 * Removes the specified interval from this tree.
	 * 
	 * @param oldKey
	 *            YIntervalPair
	 */
	public void remove(Intervals.YIntervalPair oldKey) {
		IntervalNode currentNode = root;

		// Descend node tree, stopping where the current interval
		// lies fully within a leaf's range.
		boolean searching = true;
		while (searching) {
			double nodeValue = currentNode.value;

			if (oldKey.end < nodeValue) {
				currentNode = currentNode.left;
			} else if (oldKey.start > nodeValue) {
				currentNode = currentNode.right;
			} else {
				// We've reached the node that should contain the old interval
				searching = false;
			}
		}

		currentNode.removeInterval(oldKey);

		// A size of 1 means only the sentinel is left, so both sentinels are dropped and the node
		// is empty again.
		if (currentNode.starts.size() == 1) {
			int topIndex = currentNode.starts.indexOf(TOP_SENTINEL);
			if (topIndex >= 0) {
				currentNode.starts.remove(topIndex);
			}
			int bottomIndex = currentNode.ends.indexOf(BOTTOM_SENTINEL);
			if (bottomIndex >= 0) {
				currentNode.ends.remove(bottomIndex);
			}
		}
	}

	/**
	 * Searches for intervals intersecting the passed in interval and reports
	 * each match to the query.
	 * 
	 * @param intervalKey
	 *            YIntervalPair
	 * @param query
	 *            Query
	 */
	public void query(Intervals.YIntervalPair intervalKey, Intervals.Query query) {
		// pending is a field shared by all calls, so one tree serves one query at a time.
		double startKey = intervalKey.start;
		double endKey = intervalKey.end;
		Object clientKey = intervalKey.data;

		IntervalNode currentNode = root;
		while (currentNode != null || !pending.isEmpty()) {

			// Grab a node if there's pending work and either:
			// 1) Our tree traversal has hit a leaf
			// 2) We've exhausted the current node's work.
			if (currentNode == null) {
				currentNode = pending.pop();
			}

			double nodeValue = currentNode.value;

			// Only intervals starting at or before endKey can overlap here. The scan stops at the
			// first start beyond it.
			if (endKey < nodeValue) {
				// Search for interval endpoints which have some
				// intersection with the search range. Since all
				// endpoints are greater than the search range end
				// point and ordered by start point, we can scan
				// sequentially through values until we run out
				// of matches.

				IntervalList entries = currentNode.starts;

				if (entries.size() > 0) {
					int entriesIndex = 0;
					do {
						Intervals.YIntervalPair currentNodeEntry = (Intervals.YIntervalPair) entries
								.get(entriesIndex);
						if (endKey >= currentNodeEntry.start) {
							query.report(clientKey, currentNodeEntry.data);
						} else {
							break;
						}
					} while ((++entriesIndex) < entries.size());
				}

				// Only internal nodes are visited. Leaves have null lists and store no intervals.
				if (currentNode.left.starts != null) {
					currentNode = currentNode.left;
				} else {
					currentNode = null;
				}
			} else if (startKey > nodeValue) {
				// Search for interval endpoints which have some
				// intersection with the search range. Since all
				// endpoints are less than the search range endpoint,
				// the endpoint is the entry's end point.
				// Since the list is sorted by endpoints, we can scan
				// sequentially through values until we run out
				// of matches.
				IntervalList entries = currentNode.ends;
				if (entries.size() > 0) {
					int entriesIndex = 0;
					do {
						Intervals.YIntervalPair currentNodeEntry = (Intervals.YIntervalPair) entries
								.get(entriesIndex);
						// Stops at the first stored end below startKey.
						if (startKey <= currentNodeEntry.end) {
							query.report(clientKey, currentNodeEntry.data);
						} else {
							break;
						}
					} while ((++entriesIndex) < entries.size());
				}

				if (currentNode.right.starts != null) {
					currentNode = currentNode.right;
				} else {
					currentNode = null;
				}
			} else {
				// This node is the last node for the search interval.
				// Report all current values
				IntervalList endPathEntries = currentNode.starts;
				// Every interval stored here contains the node value and so overlaps the query.
				// size() includes the sentinel, which is why the loop stops one short.
				for (int k = 0; k < endPathEntries.size() - 1; k++) {
					Intervals.YIntervalPair currentNodeEntry = (Intervals.YIntervalPair) endPathEntries
							.get(k);

					query.report(clientKey, currentNodeEntry.data);
				}

				// Mark all remaining right subtree nodes as pending. We don't
				// need to keep traversing them into the next loop iteration.
				if (currentNode.right.starts != null) {
					// Add the right node to the pending list. We descend the
					// left tree in the next iteration.
					pending.push(currentNode.right);
				}
				// Both subtrees may still overlap the query: the right one waits on pending while
				// the left one is followed now.
				if (currentNode.left.starts != null) {
					currentNode = currentNode.left;
				} else {
					currentNode = null;
				}
			}

		}
	}

	/**
	 * Writes GML-style node and edge blocks. A prevId of 0 marks the root and writes no edge.
	 */
	private void appendGraph(IntervalNode n, int nextId, int prevId,
			StringBuffer activeNodes, StringBuffer edges) {

		activeNodes
				.append("\tnode\n"
						+ "\t[\n" + "\t\tid\t" + nextId + "\n" + "\t\tlabel\t\""
						+ n.toString() + "\"\n" + "\t]\n");
		String graphLink;
		if (prevId != 0) {
			graphLink = ("\tedge\n" + "\t[\n" + "\t\tsource\t" + prevId + "\n"
					+ "\t\ttarget\t" + nextId + "\n"
					+ "\t\tlabel\t\"" + "" + "\"\n" + "\t]\n");
			edges.append(graphLink);
		}
		int currentId = nextId;

		if (n.left != null) {
			appendGraph(n.left, nextNodeId(), currentId, activeNodes,
					edges);
		}
		if (n.right != null) {
			appendGraph(n.right, nextNodeId(), currentId, activeNodes,
					edges);
		}
	}
}
