/*
 * Computes a minimum cost flow of a given amount from source to sink by successive shortest paths,
 * using Dijkstra on reduced costs kept consistent by per-node potentials. solveInternal first
 * fills the per-edge arrays (owning bundle, capacity, left and right neighbor) and one QueueEntry
 * per node, then calls computeTotalCost repeatedly. After each run it looks for bundles whose two
 * edges both carry flow 1, zeroes capacities along one side of each such bundle, and solves again.
 * Only a run with no such bundle writes its flows to the caller's map. solve falls back to
 * MinCostFlowSolver when a path back from the sink breaks off.
 */
package com.velmetia.layout.compaction;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeIntMap;
import com.velmetia.layout.ControlFlags;
import com.velmetia.obf.graph.GraphException;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.ArrayList;

/**
 * Class for solving the minimum cost flow problem.
 */

public class CompactionSolver implements FlowSolver {
	/**
	 * Bundle owning each edge, indexed by edge index; getOpposite on it yields the partner edge
	 * whose capacity the clearing methods zero.
	 */
	protected EdgeBundle[] edgeOwners;
	private Graph graph;
	/**
	 * Capacity per edge index taken from its bundle; edges in no bundle stay 0 and are never used
	 * forward. Zeroed entries persist across all re-solves of one solveInternal call.
	 */
	private int[] capacities;
	private int[] flowCosts;
	/**
	 * Reduced-cost distance from the Dijkstra origin; 0x7FFFFFFF marks a node not yet reached.
	 */
	private int[] distances;
	/**
	 * Node potentials; reset to 0 at the start of each computeTotalCost and adjusted after each
	 * shortest path.
	 */
	private int[] offsets;
	/**
	 * Flow per edge index of the latest computeTotalCost run; the conflict checks in solveInternal
	 * compare entries with 1.
	 */
	private int[] flows;
	private int edgeCount;
	private int nodeCount;
	private Path heap;
	private ArrayList visitedNodes;
	private Edge[] leftNeighbors;
	private Edge[] rightNeighbors;
	/**
	 * Working residual capacity, recopied from capacities on every run so the zeroing done between
	 * runs takes effect.
	 */
	private int[] savedCapacities;
	/**
	 * Edge through which each node was last reached in shortestPath, or null if it was not
	 * reached.
	 */
	Object[] predecessors;
	int flowAmount;
	Node source;
	Node sink;
	EdgeIntMap edgeWeights;
	QueueEntry[] nodeEntries;

	public int solve(Graph graph,
					 Node source,
					 Node sink,
					 EdgeIntMap edgeCosts,
					 EdgeIntMap flowMap,
					 int amount,
					 ArrayList bundles,
					 ArrayList outlinks,
					 EdgeIntMap rightNeighborMap,
					 EdgeIntMap leftNeighborMap) {
		try {
			return solveInternal(graph, source, sink, edgeCosts, flowMap, amount, bundles, outlinks, rightNeighborMap, leftNeighborMap);
		} catch (UnknownPredecessorException e) {
			// Reached when the sink cannot be traced back to the source along predecessor edges;
			// the whole problem is then solved again from scratch by the other solver.
			return new MinCostFlowSolver().solve(graph, source, sink, edgeCosts, flowMap, amount, bundles, outlinks, rightNeighborMap, leftNeighborMap);
		}
	}

	protected int solveInternal(Graph graph,
								Node source,
								Node sink,
								EdgeIntMap edgeWeights,
								EdgeIntMap flowMap,
								int amount,
								ArrayList bundles,
								ArrayList outlinks,
								EdgeIntMap rightNeighborMap,
								EdgeIntMap leftNeighborMap) throws UnknownPredecessorException {
		boolean z = ControlFlags.halt;
		this.flowAmount = amount;
		this.source = source;
		this.sink = sink;
		this.edgeCount = graph.countEdges();
		this.nodeCount = graph.countNodes();
		this.graph = graph;
		this.capacities = new int[this.edgeCount];
		this.flowCosts = new int[this.edgeCount];
		this.distances = new int[this.nodeCount];
		this.offsets = new int[this.nodeCount];
		this.flows = new int[this.edgeCount];
		this.predecessors = new Object[this.nodeCount];
		this.savedCapacities = new int[this.edgeCount];
		this.leftNeighbors = new Edge[this.edgeCount];
		this.rightNeighbors = new Edge[this.edgeCount];
		this.edgeWeights = edgeWeights;
		edgeOwners = new EdgeBundle[this.edgeCount];

		this.visitedNodes = new ArrayList(graph.countNodes());
		heap = new Path(nodeCount);

		EdgeCursor ec;
		for (int i = 0; i < bundles.size(); i++) {
			EdgeBundle bundle = (EdgeBundle) bundles.get(i);
			ec = bundle.edgeIterator();
			while (ec.hasNext()) {
				Edge edge = ec.current();
				int index = edge.index();
				edgeOwners[edge.index()] = bundle;
				// Every edge of a bundle gets that bundle's capacity.
				this.capacities[index] = bundle.getCapacity();
				// A negative bundle capacity aborts with GraphException before any flow is
				// computed.
				if (this.capacities[index] < 0) {
					throw new GraphException("found negative capacity");
				}
				ec.next();
				if (z) {
					break;
				}
			}
			if (z) {
				break;
			}
		}
		ec = graph.edges();
		while (ec.hasNext()) {
			Edge edge = ec.current();
			// Neighbor maps are copied into arrays so the chain walks below can index by edge
			// index.
			this.leftNeighbors[edge.index()] = (Edge) leftNeighborMap.get(edge);
			this.rightNeighbors[edge.index()] = (Edge) rightNeighborMap.get(edge);
			ec.next();
			if (z) {
				break;
			}
		}
		this.nodeEntries = new QueueEntry[this.nodeCount];
		NodeCursor nodeCursor = graph.nodes();
		while (nodeCursor.hasNext()) {
			Node node = nodeCursor.current();
			nodeEntries[node.index()] = new QueueEntry(node, node.index());
			nodeCursor.next();
			if (z) {
				break;
			}
		}
		// Recompute the flow until no bundle has flow on both of its edges any more.
		while (true) {
			// Each pass recomputes the full flow from the current, possibly reduced, capacities.
			int cost = computeTotalCost();
			int nbCompResolved = 0;

			for (int j = 0; j < outlinks.size(); j++) {
				ArrayList outlink = (ArrayList) outlinks.get(j);
				boolean changed = false;
				int leftSum = 0;
				int rightSum = 0;
				for (int l = 0; l < outlink.size(); l++) {
					EdgeBundle eb = (EdgeBundle) outlink.get(l);
					// A bundle with flow 1 on both of its edges is a conflict that must be
					// resolved by removing capacity on one side.
					if (flows[eb.edgeArray[0].index()] == 1 && flows[eb.edgeArray[1].index()] == 1) {
						nbCompResolved++;
						// Walks right from the first edge while flow is 1, summing the weights of
						// the opposite edges, and also counts the first edge whose flow is not 1.
						// Example: flows 1, 1, 0 with opposite weights 10, 20, 30 give irow1 = 60.
						Edge edge = this.rightNeighbors[eb.edgeArray[0].index()];
						int irow1 = 0;
						while (true) {
							if (flows[edge.index()] == 1) {
								irow1 += edgeWeights.getInt(edgeOwners[edge.index()].getOpposite(edge));
								edge = this.rightNeighbors[edge.index()];
								if (z) {
									break;
								}
							} else {
								irow1 += edgeWeights.getInt(edgeOwners[edge.index()].getOpposite(edge));
								break;
							}
						}
						int irow2 = 0;
						edge = this.rightNeighbors[eb.edgeArray[1].index()];
						while (true) {
							if (flows[edge.index()] == 1) {
								irow2 += edgeWeights.getInt(edgeOwners[edge.index()].getOpposite(edge));
								edge = this.rightNeighbors[edge.index()];
								if (z) {
									break;
								}
							} else {
								irow2 += edgeWeights.getInt(edgeOwners[edge.index()].getOpposite(edge));
								break;
							}
						}
						// When either chain sum exceeds 400 the conflict is settled per bundle:
						// clearLeftSide if irow2 < irow1, otherwise clearRightSide, so ties clear
						// the right side.
						if (irow2 > 400 || irow1 > 400) {
							if (irow2 < irow1) {
								clearLeftSide(eb);
								if (z) {
									clearRightSide(eb);
								}
							} else {
								clearRightSide(eb);
							}
							changed = true;
						}
						rightSum += irow2;
						leftSum += irow1;
					}
					if (z) {
						break;
					}
				}
				// If no bundle in this outlink passed the threshold, every conflicting bundle in
				// it is settled by the outlink totals, again with ties going to clearRightSide.
				if (!changed) {
					for (int l = 0; l < outlink.size(); l++) {
						EdgeBundle eb = (EdgeBundle) outlink.get(l);
						if (flows[eb.edgeArray[0].index()] == 1 && flows[eb.edgeArray[1].index()] == 1) {
							if (rightSum < leftSum) {
								clearLeftSide(eb);
								if (z) {
									clearRightSide(eb);
								}
							} else {
								clearRightSide(eb);
							}
						}
						if (z) {
							break;
						}
					}
				}
				if (z) {
					break;
				}
			}
			// Any conflict found forces another solve; only a conflict-free run reaches the copy
			// into flowMap.
			if (nbCompResolved > 0) {
				continue;
			}
			ec = graph.edges();
			while (ec.hasNext()) {
				Edge edge = ec.current();
				flowMap.setInt(edge, flows[edge.index()]);
				ec.next();
				if (z) {
					break;
				}
			}
			return cost;
		}
	}

	/**
	 * Zeroes the opposite-edge capacity along the right chain from edgeArray[0] while flow is 1,
	 * then does the same along the right chain that starts after edgeArray[1].
	 */
	protected void clearPath(EdgeBundle eb) {
		boolean z = ControlFlags.halt;
		Edge edge = eb.edgeArray[0];
		while (true) {
			if (flows[edge.index()] == 1) {
				capacities[this.edgeOwners[edge.index()].getOpposite(edge).index()] = 0;
				edge = this.rightNeighbors[edge.index()];
				if (z) {
					break;
				}
			} else {
				edge = this.rightNeighbors[eb.edgeArray[1].index()];
				break;
			}
		}
		while (flows[edge.index()] == 1) {
			capacities[this.edgeOwners[edge.index()].getOpposite(edge).index()] = 0;
			edge = this.rightNeighbors[edge.index()];
			if (z) {
				break;
			}
		}
	}

	/**
	 * Zeroes opposite capacities rightwards from edgeArray[0] while flow is 1, then leftwards from
	 * its left neighbor while the opposite edge carries flow 1. Called only on conflicting
	 * bundles, so edgeArray[0] has flow 1 and its opposite is always zeroed.
	 */
	protected void clearLeftSide(EdgeBundle eb) {
		boolean z = ControlFlags.halt;
		Edge edge = eb.edgeArray[0];
		while (true) {
			if (flows[edge.index()] == 1) {
				capacities[this.edgeOwners[edge.index()].getOpposite(edge).index()] = 0;
				edge = this.rightNeighbors[edge.index()];
				if (z) {
					break;
				}
			} else {
				edge = this.leftNeighbors[eb.edgeArray[0].index()];
				break;
			}
		}
		while (flows[this.edgeOwners[edge.index()].getOpposite(edge).index()] == 1) {
			capacities[this.edgeOwners[edge.index()].getOpposite(edge).index()] = 0;
			edge = this.leftNeighbors[edge.index()];
			if (z) {
				break;
			}
		}
	}

	/**
	 * Mirror of clearLeftSide starting from edgeArray[1]: rightwards while flow is 1, then
	 * leftwards from its left neighbor while the opposite edge carries flow.
	 */
	protected void clearRightSide(EdgeBundle eb) {
		boolean z = ControlFlags.halt;
		Edge edge = eb.edgeArray[1];
		while (true) {
			if (flows[edge.index()] == 1) {
				capacities[this.edgeOwners[edge.index()].getOpposite(edge).index()] = 0;
				edge = this.rightNeighbors[edge.index()];
				if (z) {
					break;
				}
			} else {
				edge = this.leftNeighbors[eb.edgeArray[1].index()];
				break;
			}
		}
		while (flows[this.edgeOwners[edge.index()].getOpposite(edge).index()] == 1) {
			capacities[this.edgeOwners[edge.index()].getOpposite(edge).index()] = 0;
			edge = this.leftNeighbors[edge.index()];
			if (z) {
				break;
			}
		}
	}

	/**
	 * Resets costs, residuals, flows and potentials, routes flowAmount units and returns the sum
	 * of flow times cost over all edges.
	 */
	protected int computeTotalCost() throws UnknownPredecessorException {
		boolean z = ControlFlags.halt;
		int k = flowAmount;
		EdgeCursor ec = graph.edges();
		while (ec.hasNext()) {
			Edge e = ec.current();
			int i = e.index();
			flowCosts[i] = edgeWeights.getInt(e);
			savedCapacities[i] = capacities[i];
			flows[i] = 0;
			ec.next();
			if (z) {
				break;
			}
		}
		for (int i = 0; i < nodeCount; i++) {
			this.offsets[i] = 0;
			if (z) {
				break;
			}
		}
		// Successive shortest paths: augment along the cheapest path until the amount is routed.
		while (k >= 1) {
			shortestPath(source, sink, flowCosts, savedCapacities, flows, predecessors);
			// The bottleneck starts at the remaining amount and shrinks to the smallest residual
			// on the path. Example: 3 units left and a path whose tightest edge has residual 2
			// gives j = 2, so k drops to 1.
			int j = k;
			Node node = sink;
			while (node != source) {
				Object predecessor = predecessors[node.index()];
				// A null predecessor means the sink was not reached in this Dijkstra run.
				if (!(predecessor instanceof Edge)) {
					throw new UnknownPredecessorException();
				}
				Edge e = (Edge) predecessor;
				int i1 = e.index();
				int residual;
				// Entering a node through an edge's target means the edge is used forward, limited
				// by its residual capacity; otherwise it is used backward, limited by its current
				// flow.
				if (node == e.target()) {
					residual = this.savedCapacities[i1];
					node = e.source();
				} else {
					residual = this.flows[i1];
					node = e.target();
				}
				if (residual < j) {
					j = residual;
				}
			}
			node = sink;
			while (node != source) {
				Edge e = (Edge) predecessors[node.index()];
				int i1 = e.index();
				// Forward use adds j to the flow and takes it from the residual; backward use
				// undoes flow and gives the residual back.
				if (node == e.target()) {
					flows[i1] = flows[i1] + j;
					savedCapacities[i1] = savedCapacities[i1] - j;
					node = e.source();
				} else {
					flows[i1] = flows[i1] - j;
					savedCapacities[i1] = savedCapacities[i1] + j;
					node = e.target();
				}
			}
			k -= j;
			if (z) {
				break;
			}
		}
		int cost = 0;
		ec = this.graph.edges();
		while (ec.hasNext()) {
			int i1 = ec.current().index();
			cost = cost + this.flows[i1] * this.flowCosts[i1];
			if (z) {
				return cost;
			}
			ec.next();
		}
		return cost;
	}

	/**
	 * Dijkstra from origin over the residual graph: forward arcs with residual at least 1 at cost
	 * costs, backward arcs with flow at least 1 at the negated cost, all shifted by the
	 * potentials.
	 */
	private void shortestPath(Node origin, Node destination, int[] costs, int[] capacity, int[] flow, Object[] predecessorMap) {
		boolean z = ControlFlags.halt;
		this.heap.clear();
		int n = 0;
		while (n < this.nodeCount) {
			this.distances[n] = 0x7FFFFFFF;
			predecessorMap[n] = null;
			n++;
			if (z) {
				break;
			}
		}
		this.visitedNodes.clear();
		this.distances[origin.index()] = 0;
		this.heap.insert(0, this.nodeEntries[origin.index()]);
		// Dijkstra on the reduced costs, stops as soon as the destination is settled
		while (!this.heap.isEmpty()) {
			QueueEntry minEntry = this.heap.pop();
			this.heap.finish(minEntry);
			Node minNode = minEntry.node;
			int minIdx = minEntry.nodeIndex;
			this.visitedNodes.add(minNode);
			if (destination == minNode) {
				break;
			}
			// Undoes the reduction on the popped node so each neighbor's reduced distance is base
			// minus its own potential plus the arc cost.
			int base = this.distances[minIdx] + this.offsets[minIdx];
			Edge edge = minNode.firstOut();
			while (edge != null) {
				n = edge.index();
				if (capacity[n] >= 1) {
					int targetIdx = edge.target().index();
					int shortDistance = base - this.offsets[targetIdx] + costs[n];
					if (shortDistance < this.distances[targetIdx]) {
						// A node seen for the first time is inserted into the heap; one already in
						// it gets its key lowered.
						if (this.distances[targetIdx] == 0x7FFFFFFF) {
							this.heap.insert(shortDistance, this.nodeEntries[targetIdx]);
							if (z) {
								this.heap.decrease(nodeEntries[targetIdx], shortDistance);
							}
						} else {
							this.heap.decrease(nodeEntries[targetIdx], shortDistance);
						}
						this.distances[targetIdx] = shortDistance;
						predecessorMap[targetIdx] = edge;
					}
				}
				edge = edge.nextOut();
				if (z) {
					break;
				}
			}
			edge = minNode.firstIn();
			while (edge != null) {
				n = edge.index();
				if (flow[n] >= 1) {
					int fromIdx = edge.source().index();
					// Traversing an arc against its direction cancels flow, so its cost is
					// subtracted.
					int shortDistance = base - this.offsets[fromIdx] - costs[n];
					if (shortDistance < this.distances[fromIdx]) {
						if (this.distances[fromIdx] == 0x7FFFFFFF) {
							this.heap.insert(shortDistance, this.nodeEntries[fromIdx]);
							if (z) {
								this.heap.decrease(nodeEntries[fromIdx], shortDistance);
							}
						} else {
							this.heap.decrease(nodeEntries[fromIdx], shortDistance);
						}
						this.distances[fromIdx] = shortDistance;
						predecessorMap[fromIdx] = edge;
					}
				}
				edge = edge.nextIn();
				if (z) {
					break;
				}
			}
		}
		int distance = this.distances[destination.index()];
		// Settled nodes get their potential moved by their distance minus the destination
		// distance. Example: destination at 5, node at 2, so its potential drops by 3. Nothing
		// changes when the destination distance is 0.
		if (distance != 0) {
			// update the node potentials of all settled nodes
			n = 0;
			while (n < this.visitedNodes.size()) {
				int nIdx = ((Node) this.visitedNodes.get(n)).index();
				this.offsets[nIdx] = this.offsets[nIdx] + (this.distances[nIdx] - distance);
				n++;
				if (z) {
					break;
				}
			}
		}
	}

	/**
	 * Signals to solve that the fallback solver must be used.
	 */
	static class UnknownPredecessorException extends Exception {
		UnknownPredecessorException() {
			super("Unknown predecessor type !");
		}
	}
}
