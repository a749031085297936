package com.velmetia.obf.solver;

import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.labeling.PlacedLabel;
import com.velmetia.queue.DoubleIndexedPriorityQueue;

import java.util.Comparator;

/**
 * Solver that picks nodes in an order guided by shortest path distances.
 */
public class ShortestPathSolver extends AbstractSolver {

	/**
	 * Distance below which a neighbour is dropped from the queue.
	 */
	private static final double MIN_DISTANCE = -100d;

	/**
	 * Stores the computed distances.
	 */
	private DoubleMap distances;
	
	/**
	 * Returns the shortest path solution for the given graph.
	 */
	private NodeList solveWithQueue(Blocker[] blockers)
	{
		// A new map per call, filled from the node weights, so distances lowered by an earlier run
		// do not carry over.
		distances = graph.newDoubleMap();
		
		// Computes the initial distance of each node
		for (NodeCursor cursor = graph.nodeCursor(); cursor.hasNext(); cursor.next())
		{
			PlacedLabel nodeLabel = (PlacedLabel) nodeValues.get(cursor.node());
			distances.setDouble(cursor.node(), weightOf(nodeLabel));
		}

		// Keeps the result
		NodeList result = new NodeList();
		
		// Keeps track of nodes that have been assigned to a place
		boolean[] assigned = new boolean[blockers.length];
		
		// Priority queue of the nodes still to visit
		OverlapSource query = new Frontier();
		// Every node starts in the queue, and hit is set whenever one leaves it. So a node not yet
		// hit is still queued, which removeRect below relies on.
		query.accept(new NodeList(graph.nodeCursor()));
	
		// Keeps track of visited or too long paths
		boolean[] hit = new boolean[graph.nodeCount()];
		
		while (!query.isEmpty())
		{
			// assigned is indexed by nodeIndex and sized by blockers; hit is indexed by
			// node.index() and sized by nodeCount. So every nodeIndex value must be below
			// blockers.length.
			Node current = query.getBounds();
			
			// Skips nodes that have been assigned
			if (!assigned[nodeIndex.getInt(current)])
			{
				result.add(current);
				assigned[nodeIndex.getInt(current)] = true;
				
				for (EdgeCursor edges = current.edgeCursor(); edges.hasNext(); edges.next())
				{
					Edge edge = edges.current();
					Node neighbour = edge.other(current);
					
					if (!hit[neighbour.index()] && !assigned[nodeIndex.getInt(neighbour)])
					{
						// Each chosen neighbour lowers the distance by the scaled edge cost.
						// Example: distance 30, cost 5 and factor 2 give 20; a second chosen
						// neighbour gives 10.
						double dist = distances.getDouble(neighbour) - edgeCosts.getDouble(edge) * edgeFactor();
		
						// Drops the neighbour if dist is too low, otherwise updates its priority
						if (dist < MIN_DISTANCE) 
						{
							// A dropped node is never polled, so it never enters the result.
							query.removeRect(neighbour);
							hit[neighbour.index()] = true;
						}
						else
						{
							query.expand(neighbour, dist);
						}
					}
				}
			}
			// every polled node counts as visited
			hit[current.index()] = true;
		}
		
		// Stores the distances including the values lowered by expand.
		graph.storeDistances(distances);
		
		return result;
	}
	
	/**
	 * Returns the shortest path solution for the given graph.
	 * @param blockers the blockers, indexed by node index
	 */
	NodeList solveSorted(Blocker[] blockers)
	{
		if (mode() != 4) return solveWithQueue(blockers);
		distances = initialDistances();
		
		// Sorts all nodes by priority
		NodeList sorted = new NodeList(graph.nodeCursor());
		sorted.sort(new ReadyFirstComparator(blockers));
		
		NodeList result = new NodeList();
		
		// Keeps track of nodes that have been assigned to a place
		boolean[] assigned = new boolean[blockers.length];
		
		// Keeps track of neighbours of chosen nodes
		boolean[] hit = new boolean[graph.nodeCount()];
		
		for (NodeCursor cursor = sorted.nodeCursor(); cursor.hasNext(); cursor.next())
		{
			Node current = cursor.node();
			
			// Skips nodes that have been assigned
			if (!hit[current.index()] && !assigned[nodeIndex.getInt(current)])
			{
				result.add(current);
				assigned[nodeIndex.getInt(current)] = true;

				// Marking all neighbours of a chosen node as hit keeps any two nodes of this
				// result non-adjacent. The queue order only lowers them.
				for (NodeCursor it = current.neighbors(); it.hasNext(); it.next())
				{
					Node neighbour = it.node();
					hit[neighbour.index()] = true;
				}
			}
		}
		
		return result;
	}
		
	/**
	 * Orders nodes with empty blockers first, then by descending distance.
	 */
	class ReadyFirstComparator implements Comparator {
		Blocker[] blockers;
		
		ReadyFirstComparator(Blocker[] blockers)
		{
			this.blockers = blockers;
		}
		
		public int compare(Object rect1, Object rect2)
		{
			Node node1 = (Node) rect1;
			Node node2 = (Node) rect2;
			
			// Every nodeIndex value needs a non-null blocker. Ready nodes compare equal to each
			// other, so distance does not order them.
			boolean ready1 = blockers[nodeIndex.getInt(node1)].isEmpty();
			boolean ready2 = blockers[nodeIndex.getInt(node2)].isEmpty();
			
			if (ready1 && ready2) return 0;
			if (ready1) return -1;
			if (ready2) return 1;
			// A larger distance sorts first; NaN compares equal to everything.
			if (distances.getDouble(node1) < distances.getDouble(node2)) return 1;
			if (distances.getDouble(node2) < distances.getDouble(node1)) return -1;
			
			return 0;
		}
		
		public boolean equals(Object other)
		{
			return (this == other
				|| ((other instanceof ReadyFirstComparator)
				&& blockers == ((ReadyFirstComparator) other).blockers));
		}
		
		public int hashCode()
		{
			return (this.blockers != null) ? this.blockers.hashCode() : 0;
		}
	}

	/**
	 * Orders nodes by descending distance.
	 */
	class DistanceComparator implements Comparator {
		
		DistanceComparator()
		{
			// empty
		}
		
		public int compare(Object rect1, Object rect2)
		{
			Node node1 = (Node) rect1;
			Node node2 = (Node) rect2;
			
			if (distances.getDouble(node1) > distances.getDouble(node2)) return -1;
			if (distances.getDouble(node1) < distances.getDouble(node2)) return 1;
			
			return 0;
		}
	}

	/**
	 * Priority queue of nodes, ordered by their distances.
	 */
	class Frontier implements OverlapSource 
	{
		DoubleIndexedPriorityQueue queue;
		
		public Frontier()
		{
			queue = new DoubleIndexedPriorityQueue(graph);
		}

		public void accept(NodeList frontier)
		{
			for (NodeCursor cursor = frontier.nodeCursor(); cursor.hasNext(); cursor.next())
			{
				addRect(cursor.node());
			}
		}
		
		public void addRect(Node node)
		{
			// removeMin takes the smallest priority, so the largest distance comes out first.
			// Distance 20 gives -120 and is polled before distance 5 at -105.
			queue.insert(node, MIN_DISTANCE - distances.getDouble(node));
		}
		
		public void removeRect(Node node)
		{
			queue.remove(node);
		}
	
		public boolean isEmpty()
		{
			return queue.isEmpty();
		}
	
		public Node getBounds()
		{
			return queue.removeMin();
		}
	
		public void expand(Node node, double priority)
		{
			// Written before the priority, so the queue keeps the same relation to the map as in
			// addRect.
			distances.setDouble(node, priority);
			queue.update(node, MIN_DISTANCE - priority);
		}
	}
}
