/*
 * Keeps order constraints between nodes of a layout graph in an auxiliary ConstraintGraph, whose
 * nodes stand for source nodes, layer nodes or placeholders, and answers ordering queries from it.
 * pushState builds a new ConstraintGraph from data stored on the source graph: the MEMENTO_KEY
 * graph, head/tail flags, sort keys and the members of type 12/13 layers. The previous graph is
 * kept in savedGraph until popState merges the new graph into it. After building, ranks hold a
 * topological order and reachable a reachability matrix, and isSequenced reads these.
 * computeBounds derives level ranges from longest paths in each connected component, while
 * sortByRank and createComparator add temporary chain edges, recompute ranks and compare nodes by
 * rank.
 */
package com.velmetia.layout2;

import com.velmetia.obf.partition.ComponentCounter;
import com.velmetia.obf.partition.CycleDetector;
import com.velmetia.obf.partition.DistanceMatrix;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.util.CountedLoop;
import com.velmetia.obf.util.ComparisonUtil;
import com.velmetia.obf.util.Accessor;
import com.velmetia.obf.partition.GraphReducer;
import com.velmetia.kshortest.TopologicalSort;
import com.velmetia.labels.LayoutStage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * <code>SequenceConstraints3</code> stores sequence constraints on
 * <code>Node</code>s and derives rank orders, level bounds and
 * reachability checks from these sequence constraints.
 * 
 * @see SequenceConstraints3#isSequenced(Graph,Node,Node)
 */
class SequenceConstraints3 extends SequenceKeys
implements LayoutConstraints {
	/**
	 * Passed to every ConstraintGraph built by pushState as its relaxed flag; when true, build
	 * does not lift edges across the group hierarchy of the LayeredLayout.
	 */
	private final boolean strictMode;
	/**
	 * graph is the active constraint graph; savedGraph holds the one replaced by pushState until
	 * popState merges them, and dispose throws while it is set.
	 */
	private ConstraintGraph graph, savedGraph;

	/**
	 * Container holding all necessary information about all constraints in one
	 * <code>Graph</code>.
	 */
	private static final class ConstraintGraph {
		/**
		 * Values of NodeState.state: build adds edges from a forward node to nodes that are not
		 * forward, and from nodes that are not backward into a backward node. isBeforeAnyAnchor
		 * ORs them, so its result can hold both bits.
		 */
		private static final byte STATE_FORWARD = 0x1, STATE_BACKWARD = 0x2;

		/**
		 * Auxiliary graph of representatives; every node in it carries a NodeState in nodeStates.
		 */
		private final Graph graph;
		private final NodeMap nodeStates;
		/**
		 * Edges put here are what isFlagged tests and what getConstraintPairs reports; edges never
		 * put here, such as group-membership and sort-key chain edges, are never flagged.
		 */
		private final EdgeMap constraintSet;
		/**
		 * Maps a source node, layer node or null key to its representative in graph; several
		 * source nodes can share one representative, e.g. all top members of one fixed layer.
		 */
		private final Map representatives;
		private final Graph sourceGraph;
		private final LayoutOptions attributes;
		private final boolean pruneUnmarked, relaxed;
		/**
		 * Topological ranks read by representative node index through getRank; addConstraints and
		 * merge refill it.
		 */
		private int[] ranks;
		/**
		 * reachable[i][j] is true when a directed path leads from the node whose NodeState.index
		 * is i to the one whose index is j; null after clearCache.
		 */
		private boolean[][] reachable;
		/**
		 * Node without a rep that merge uses as the substitute end for copied edges; build gives
		 * it an empty NodeState, so forward and backward nodes get edges to and from it too.
		 */
		private Node anchor;

		/**
		 * Creates a new instance of <code>ConstraintGraph</code>.
		 * 
		 * @param graph The graph on which this instance operates.
		 * @param attributes The attributes associated with the graph.
		 * @param pruneUnmarked Should unmarked edges be discarded from the analysis.
		 */
		ConstraintGraph(Graph graph, LayoutOptions attributes,
				boolean pruneUnmarked, boolean relaxed) {
			// Only stores settings and empty structures; build must run before queries, since
			// ranks and anchor stay unset until then.
			this.sourceGraph = graph;
			this.attributes = attributes;
			this.pruneUnmarked = pruneUnmarked;
			this.relaxed = relaxed;

			this.graph = new Graph();
			this.nodeStates = this.graph.createNodeMap();
			this.constraintSet = this.graph.createEdgeMap();
			this.representatives = new HashMap();
			this.anchor = null;
		}

		/**
		 * Returns whether the specified <code>Node</code> is a fixed element.
		 * 
		 * @param node The node to query.
		 */
		boolean isFixed(Node node) {
			// Type 1 layers mark fixed nodes, which isSequenced and computeBounds treat as having
			// no representative constraints.
			Layer layer = this.attributes.layerOf(node);

			return ((layer != null) && (1 == layer.getType()));
		}

		private boolean hasFixedTarget(NodeState ns) {
			// Same type 1 test, applied to the source node a representative stands for; the anchor
			// and placeholders have no rep and give false.
			if (ns.rep != null) {
				Layer layer = this.attributes.layerOf(ns.rep);

				return ((layer != null) && (1 == layer.getType()));
			}
			return false;
		}

		/**
		 * Returns whether a constraint was explicitely specfied.
		 * 
		 * @param edge The edge between the two representatives.
		 */
		boolean isFlagged(Edge edge) {
			return this.constraintSet.contains(edge);
		}

		/**
		 * Goes through the representative, so nodes sharing one representative get the same rank.
		 */
		int getRank(Node node) {
			return this.ranks[getRepresentative(node).getIndex()];
		}

		/**
		 * Folds other, built by the latest pushState, into this saved graph and returns this. Reps
		 * new to this graph get a fresh node that reuses other's NodeState object. Forward and
		 * backward ones get flagged edges to or from every node of the opposite kind. Then other's
		 * edges are copied between the mapped representatives and ranks are recomputed.
		 */
		ConstraintGraph merge(ConstraintGraph other) {	
			List froms = new ArrayList(), tos = new ArrayList();
			Graph b = other.graph; NodeState ns;
		    for (NodeCursor it=b.nodeCursor(); it.valid(); it.advance()) {
		        ns = other.getState(it.current());
		        // Only reps not yet represented here are added; reps already known keep their
		        // existing node and state.
		        if (ns.rep != null && this.getRepresentative(ns.rep) == null) {
		            Node nw = this.graph.createNode();
		            this.representatives.put(ns.rep, nw);
		            this.nodeStates.set(nw, ns);
		            if (ns.state == STATE_FORWARD) {
		            	froms.add(nw);
		            }
		            if (ns.state == STATE_BACKWARD) {
		            	tos.add(nw);
		            }
		        }
		    }
			
			NodeCursor fw; Node no, n1; NodeState ns1, ns2;
			// Each new forward node gets a flagged edge to every node here that is not forward,
			// including the anchor and backward nodes added in this same merge.
			for (int i1=0, l1=froms.size(); i1<l1; i1++) {
				no = (Node)froms.get(i1);
				for (fw=this.graph.nodeCursor(); fw.valid(); fw.advance()) {
					n1 = fw.current();
					ns1 = this.getState(n1);
					if (ns1.state != STATE_FORWARD) {
						if (no.findEdge(n1) == null) {							
							this.constraintSet.put(this.graph.createEdge(no, n1), true);
						}
					}
				}
			}
			// Mirror of the loop above: every node that is not backward gets a flagged edge into
			// each new backward node.
			for (int i2=0, l2=tos.size(); i2<l2; i2++) {
				n1 = (Node)tos.get(i2);
				for (fw=this.graph.nodeCursor(); fw.valid(); fw.advance()) {
					no = fw.current();
					ns1 = this.getState(no);
					if (ns1.state != STATE_BACKWARD) {
						if (no.findEdge(n1) == null) {
							this.constraintSet.put(this.graph.createEdge(no, n1), true);
						}
					}
				}
			}
			
			Edge ne;
			Node a;
			// Copies other's edges by looking up both ends' reps here. When that pair is already
			// linked, the source is tied to the anchor instead. A target-only edge starts at the
			// anchor, and an edge whose target has no rep is dropped.
			for (EdgeCursor it=b.edgeCursor(); it.valid(); it.advance()) {
				ne = it.current();
				ns1 = other.getState(ne.source());
				ns2 = other.getState(ne.target());
				if (ns1.rep != null) {
					a = this.getRepresentative(ns1.rep);
					if (ns2.rep != null) {						
						n1 = this.getRepresentative(ns2.rep);
						if (a.findEdge(n1) == null) {
							this.constraintSet.put(this.graph.createEdge(a, n1), other.isFlagged(ne));
						} else if (a.findEdge(this.anchor) == null) {
							this.constraintSet.put(this.graph.createEdge(a, this.anchor), other.isFlagged(ne));
						}
					}
				} else if (ns2.rep != null) {
					n1 = this.getRepresentative(ns2.rep);
					if (this.anchor.findEdge(n1) == null) {
						this.constraintSet.put(this.graph.createEdge(this.anchor, n1), other.isFlagged(ne));
					}
				}
			}

			// ranks only grows, so an array long enough from an earlier pass is reused.
			if (this.ranks.length < this.graph.nodeCount()) {
				this.ranks = new int[this.graph.nodeCount()];
			}
			// Throws rather than resolving cycles; build runs CycleRemover before its own check.
			if (!TopologicalSort.isAcyclic(this.graph, this.ranks)) {
				throw new IllegalArgumentException("Cyclic sequence constraints!");
			}

			return this;
		}
		
		/**
		 * Builds graph in this order: representatives from the memento graph and sort keys,
		 * memento edges, lifting edges under a common parent, optional pruning by the partition
		 * set, and splitting fixed top/bottom layer groups. It then adds forward/backward edges,
		 * group-membership edges and the sort-key chain, removes cycles, and computes ranks and
		 * the reachability matrix.
		 */
		void build() {
			NodeState ns;
			// og is the memento graph. id2n maps a node, or its STAGE_KEY value when that data
			// exists, to a node of og, and headTailKey holds TRUE for forward and FALSE for
			// backward og nodes.
			Graph og = (Graph)this.sourceGraph.getData(SequenceConstraints.MEMENTO_KEY).get(this.sourceGraph);
			Map id2n = (Map)og.getData(id2NodeKey).get(null);
			DataMap2 htm = og.getData(headTailKey);
			
			NodeMap on2newn = og.createNodeMap();
			HashSet marked = new HashSet();
			DataMap2 staging = this.sourceGraph.getData(LayoutStage.STAGE_KEY);
		    // mapping stores each source node's sort key index by node index, or -1 for nodes
		    // without a key and for members of type 12/13 layers; max is the largest index seen.
		    int[] mapping = new int[this.sourceGraph.nodeCapacity()]; int max = -1;
		    for (NodeCursor it=this.sourceGraph.nodeCursor(); it.valid(); it.advance()) {
		        Layer l1 = this.attributes.layerOf(it.current());
		        Node nt, nb; SortKey sko;
		        // Members of type 12 and 13 layers are represented by their layer's node, and
		        // nulling l1 makes their own sort key count as absent.
		        if (l1 == null || (12 != l1.getType() && 13 != l1.getType())) {
		            nb = it.current();
		        } else {
		            nb = l1.node();
		            l1 = null;
		        }
		        int a = l1 != null && (sko = l1.getSortKey()) != null ? sko.getIndex() : -1;
		        if (a > max) {
		            max = a;
		        }
		        mapping[it.current().getIndex()] = a;
		        // marked stops a layer node shared by several members from getting a second
		        // representative here.
		        if (!marked.contains(nb)) {
		            marked.add(nb);
		            Object no = id2n.get(staging != null ? staging.get(nb) : nb);
		            // A representative is made only for nodes found in id2n or having a sort key;
		            // the others get one later in the fixed-layer pass.
		            if (no != null || a >= 0) {
		                nt = this.createRepresentative(nb);
		                ns = this.getState(nt);
		                ns.rep = nb;
		                if (no != null) {
		                	Object hv = htm.get(no);
		                    if (Boolean.TRUE.equals(hv)) {
		                        ns.state = STATE_FORWARD;
		                    } else if (Boolean.FALSE.equals(hv)) {
		                        ns.state = STATE_BACKWARD;
		                    }

		                    on2newn.set(no, nt);
		                }
		            }
		        }
		    }
		    

		    Node os, ot, ns1;
			// A memento edge becomes a flagged constraint when both ends are represented, unless
			// both ends have sort keys that differ, because the sort-key chain orders those.
			// Example: keys 2 and 5 drop the edge, keys 3 and 3 keep it.
			for (EdgeCursor it=og.edgeCursor(); it.valid(); it.advance()) {
				os = (Node)on2newn.get(it.current().source());
				ot = (Node)on2newn.get(it.current().target());
				if (os != null && ot != null) {
					ns1 = this.getState(os).rep;
					// A rep outside the source graph, such as a layer node, has no mapping entry
					// and counts as keyless.
					int so = ns1.getGraph() == this.sourceGraph ? mapping[ns1.getIndex()] : -1;
					ns1 = this.getState(ot).rep;
					int to = ns1.getGraph() == this.sourceGraph ? mapping[ns1.getIndex()] : -1;
					if (so < 0 || to < 0 || so == to) {
						this.constraintSet.put(this.graph.createEdge(os, ot), true);
					}
				}
			}
			
			og.disposeNodeMap(on2newn);

			// Created after the memento edges, so the forward/backward pass below also links it.
			this.anchor = this.graph.createNode();
			this.nodeStates.set(this.anchor, new NodeState());

			LayeredLayout lo = (LayeredLayout)this.sourceGraph.getData(HierarchicLayouter.LAYER_KEY)
					.get(this.sourceGraph);
			EdgeCursor it;

			Edge og2;
			// Unless relaxed or the layout is disabled, each edge whose ends have different
			// parents in lo is moved so that it joins two nodes under one shared parent.
			if (!this.relaxed && lo.isEnabled()) {
				it = this.graph.edgeCursor();
				Node p1, p2, nt;
				for (; it.valid(); it.advance()) {
					og2 = it.current();
					os = this.getState(og2.source()).rep;
					ot = this.getState(og2.target()).rep;
					p1 = lo.getRepresentative(os);
					p2 = lo.getRepresentative(ot);
					if (p1 != p2) {
						// The source is at top level, so the target becomes the topmost ancestor
						// of ot. The edge is dropped when that ancestor's representative is the
						// source itself.
						if (p1 == null) {
							p1 = p2;
							while ((p2 != null)) {
								p1 = p2;
								p2 = lo.getRepresentative(p2);
							}

							nt = this.getRepresentative(p1);
							if (nt == null) {
								nt = this.createRepresentative(p1);
								this.getState(nt).rep = p1;
							}
							if (it.current().source() != nt) {
								this.graph.changeEdge(it.current(), it.current().source(), nt);
							} else {
								this.graph.removeEdge(it.current());
							}
						} else if (p2 == null) {
							p2 = p1;
							while (p1 != null) {
								p2 = p1;
								p1 = lo.getRepresentative(p1);
							}

							nt = this.getRepresentative(p2);
							if (nt == null) {
								nt = this.createRepresentative(p2);
								this.getState(nt).rep = p2;
							}
							if (it.current().target() != nt) {
								this.graph.changeEdge(it.current(), nt, it.current().target());
							} else {
								this.graph.removeEdge(it.current());
							}
						} else {
							// Both have parents. path lists os and its ancestors, ending with
							// null, and the walk from ot stops at the ancestor p3 whose parent
							// lies on that path. The entry before that parent in path is the
							// matching ancestor on the source side. The edge is moved to run
							// between these two siblings, or dropped when both are the same node.
							List path = new ArrayList();
							path.add(os);
							Set linds = new HashSet();
							Node p3;
							for (p3 = p1; p3 != null; p3 = lo.getRepresentative(p3)) {
								path.add(p3);
								linds.add(p3);
							}
							path.add(p3);
							linds.add(p3);

							for (p3 = ot; !linds.contains(lo.getRepresentative(p3)); p3 = lo.getRepresentative(p3)) {
								;
							}

							Node p4 = p3;
							p3 = (Node)path.get(path.indexOf(lo.getRepresentative(p3)) - 1);
							if (p3 != p4) {
								Node sp = this.getRepresentative(p4);
								if (sp == null) {
									sp = this.createRepresentative(p4);
									this.getState(sp).rep = p4;
								}

								Node tp = this.getRepresentative(p3);
								if (tp == null) {
									tp = this.createRepresentative(p3);
									this.getState(tp).rep = p3;
								}

								this.graph.changeEdge(it.current(), tp, sp);
							} else {
								this.graph.removeEdge(it.current());
							}
						}
					}
				}
			}

			// With pruneUnmarked and a partition set, edges with neither end's rep in the set are
			// removed, and nodes whose rep is outside the set lose their forward/backward state.
			if (this.pruneUnmarked) {
				DataMap2 ps = this.sourceGraph.getData(HierarchicLayouter.partitionSetKey);
				if (ps != null) {
					// Edges are collected in this list and removed only after the cursor loop has
					// ended.
					List toRemove = new ArrayList(this.graph.edgeCount());
					for (it = this.graph.edgeCursor(); it.valid(); it.advance()) {
						og2 = it.current();
						boolean s = ps.contains(this.getState(og2.source()).rep);
						if (s || ps.contains(this.getState(og2.target()).rep)) {
							;
						} else {
							toRemove.add(og2);
						}
					}

					int i1 = 0, l1 = toRemove.size();

					while ((i1 < l1)) {
						this.graph.removeEdge((Edge)toRemove.get(i1));
						i1++;
					}

					for (NodeCursor it2 = this.graph.nodeCursor(); (it2.valid()); it2.advance()) {
						ns = this.getState(it2.current());
						if (ns.state != 0 && !ps.contains(ns.rep)) {
							ns.state = (byte)0;
						}
					}
				}
			}

			Map topLayers = new HashMap();
			Map bottomLayers = new HashMap();
			List fixedLayers = new ArrayList();
			Set alreadyProcessedNodes = new HashSet();

			boolean doContinue;
			Node nt;
			
			// Groups type 12 (top) and type 13 (bottom) members under their layer node and lists
			// each layer node once in fixedLayers. It also ensures every source node, or its layer
			// node, has a representative whose rep is set.
			for (NodeCursor it2=this.sourceGraph.nodeCursor(); it2.valid(); it2.advance()) {
				os = it2.current();
				Layer l2 = this.attributes.layerOf(os);
				byte typ = (l2 != null) ? l2.getType() : Byte.MIN_VALUE;
				doContinue = false;
				switch (typ) {
					case 12 : {
						os = l2.node();
						List nl = (List)topLayers.get(os);
						if (nl == null) {
							nl = new ArrayList();
							topLayers.put(os, nl);
						}
						nl.add(it2.current());
						doContinue = true;
						break;
					}
					case 13 : {
						os = l2.node();
						List nl = (List)bottomLayers.get(os);
						if (nl == null) {
							nl = new ArrayList();
							bottomLayers.put(os, nl);
						}
						nl.add(it2.current());
						doContinue = true;
						break;
					}
				}

				if (doContinue) {
					if (!alreadyProcessedNodes.contains(os)) {
						fixedLayers.add(os);
						alreadyProcessedNodes.add(os);
					}
				}

				nt = this.getRepresentative(os);
				if (nt == null) {
					nt = this.createRepresentative(os);
				}
				this.getState(nt).rep = os;
			}

			Map topFixedLayers = new HashMap();
			Map bottomFixedLayers = new HashMap();
			int stateOfChildNode, li, ni, ffl;
			Node bottom, old;
			// Each fixed layer's representative ot is split into a top node, which takes ot's
			// in-edges, and a bottom node, which takes its out-edges, joined by a top-to-bottom
			// edge. Top members then map to the top node and bottom members to the bottom node.
			// Each split node's rep is the first member with the smallest priority.
			for (li = 0, ffl = fixedLayers.size(); ((li < ffl)); li++) {
				os = (Node)fixedLayers.get(li);
				ot = this.getRepresentative(os);
				ns = this.getState(ot);
				// A forward or backward layer passes its state to members whose representative has
				// none yet, recursing into member groups.
				if (ns.state != 0) {
					propagateState(lo, lo.getMembers(os), ns.state);
				}

				nt = this.graph.createNode();
				this.nodeStates.set(nt, new NodeState());
				topFixedLayers.put(os, nt);

				for (it = ot.inEdges(); it.valid(); it.advance()) {
					og2 = it.current();
					Node ch = og2.source();
					if (ch.findEdge(nt) == null) {
						Edge ncon = this.graph.createEdge(ch, nt);
						this.constraintSet.put(ncon, this.constraintSet.contains(og2));
					}
				}

				int maxStateForNodes = Integer.MAX_VALUE;
				List lf = (List)topLayers.get(os);
				Node[] chd = (Node[])lf.toArray(new Node[lf.size()]);
				// Each member's own representative is deleted from graph, so only the shared top
				// node stands for all of them.
				for (ni = 0; ni < chd.length; ni++) {
					old = this.getRepresentative(chd[ni]);
					this.representatives.put(chd[ni], nt);
					if (old != null && nt != old) {
						this.graph.removeNode(old);
					}
					stateOfChildNode = this.attributes.layerOf(chd[ni]).getPriority();
					if (maxStateForNodes > stateOfChildNode) {
						maxStateForNodes = stateOfChildNode;
						this.getState(nt).rep = chd[ni];
					}
				}

				bottom = this.graph.createNode();
				this.nodeStates.set(bottom, new NodeState());
				bottomFixedLayers.put(os, bottom);

				for (it = ot.outEdges(); it.valid(); it.advance()) {
					og2 = it.current();
					Node ch = og2.target();
					if (ch.findEdgeReversed(bottom) == null) {
						Edge ncon = this.graph.createEdge(bottom, ch);
						this.constraintSet.put(ncon, this.constraintSet.contains(og2));
					}
				}

				maxStateForNodes = Integer.MAX_VALUE;
				lf = (List)bottomLayers.get(os);
				chd = (Node[])lf.toArray(new Node[lf.size()]);
				for (ni = 0; ni < chd.length; ni++) {
					old = this.getRepresentative(chd[ni]);
					this.representatives.put(chd[ni], bottom);
					if (old != null && bottom != old) {
						this.graph.removeNode(old);
					}
					stateOfChildNode = this.attributes.layerOf(chd[ni]).getPriority();
					if (maxStateForNodes > stateOfChildNode) {
						maxStateForNodes = stateOfChildNode;
						this.getState(bottom).rep = chd[ni];
					}
				}

				if (nt != bottom && nt.findEdge(bottom) == null) {
					this.graph.createEdge(nt, bottom);
				}
			}

			// The layer's original representative is removed once both halves exist, and its map
			// entry is cleared, so later lookups of the layer node return null.
			for (li = 0, ffl = fixedLayers.size(); li < ffl; li++) {
				os = (Node)fixedLayers.get(li);
				this.graph.removeNode(this.getRepresentative(os));
				this.representatives.remove(os);
			}

			Map alreadyProcessedNodesToFlags = new HashMap();
			// A top node becomes forward when any layout neighbour of the layer node is
			// represented by a forward node, and the bottom node becomes backward likewise.
			// Results per layer node are cached in alreadyProcessedNodesToFlags.
			for (li = 0, ffl = fixedLayers.size(); li < ffl; li++) {
				os = (Node)fixedLayers.get(li);

				if ((this.isBeforeAnyAnchor(os, alreadyProcessedNodesToFlags, lo) & STATE_FORWARD) != 0) {
					ns = (NodeState)this.nodeStates.get((Node)topFixedLayers.get(os));
					ns.state = STATE_FORWARD;
				}
				if ((this.isBeforeAnyAnchor(os, alreadyProcessedNodesToFlags, lo) & STATE_BACKWARD) != 0) {
					ns = (NodeState)this.nodeStates.get((Node)bottomFixedLayers.get(os));
					ns.state = STATE_BACKWARD;
				}
			}

			boolean ab;
			byte stateOfNode;
			NodeState stateOfOther;
			// Turns states into edges. Each forward node gets a flagged edge to every node that is
			// not forward, and each backward node a flagged edge from every node that is not
			// backward. A pair is skipped when the other node's rep is fixed (type 1), or when
			// that rep is in a type 12 (or 13) layer and lo.isDescendant holds for this node's rep
			// and that layer's node.
			for (NodeCursor it2=this.graph.nodeCursor(); (it2.valid()); it2.advance()) {
				os = it2.current();
				if (os != this.anchor) {
					stateOfNode = this.getState(os).state;
					if (STATE_FORWARD == stateOfNode) {
						for (NodeCursor it3 = this.graph.nodeCursor(); (it3.valid()); it3.advance()) {
							ot = it3.current();
							stateOfOther = getState(ot);
							if (stateOfOther.state == STATE_FORWARD) {
								;
							} else {
								if (isBeforeFixed(lo, this.attributes, os, ot) || hasFixedTarget(stateOfOther)) {
									;
								} else {
									// An existing edge is reused but is still flagged.
									Edge ncon = os.findEdge(ot);
									if (ncon == null) {
										ncon = this.graph.createEdge(os, ot);
									}
									this.constraintSet.put(ncon, true);
								}
							}
						}
					} else if (STATE_BACKWARD == stateOfNode) {
						for (NodeCursor it3 = this.graph.nodeCursor(); (it3.valid()); it3.advance()) {
							ot = it3.current();
							stateOfOther = getState(ot);
							if (stateOfOther.state == STATE_BACKWARD) {
								;
							} else {
								if (isAfterFixed(lo, this.attributes, os, ot) || hasFixedTarget(stateOfOther)) {
									;
								} else {
									Edge ncon = os.findEdgeReversed(ot);
									if (ncon == null) {
										ncon = this.graph.createEdge(ot, os);
									}
									this.constraintSet.put(ncon, true);
								}
							}
						}
					}

					// A node whose rep is in a type 12 layer gets unflagged edges to the other
					// members of that layer's group, and one in a type 13 layer gets edges from
					// them. Member groups are linked through their own top or bottom node, and
					// type 12/13 members are skipped.
					Layer l1 = this.attributes.layerOf(this.getState(os).rep);

					if (l1 != null) {
						Node layerNode = l1.node();
						switch (l1.getType()) {
							case 12 : {
								for (NodeCursor it3 = lo.getMembers(layerNode).nodeCursor(); (it3.valid()); it3.advance()) {
									ab = lo.isGroupNode(it3.current());
									Node ncp;
									if (ab) {
										ncp = (Node)topFixedLayers.get(it3.current());

										if (os != ncp && ncp != null && os.findEdge(ncp) == null) {
											this.graph.createEdge(os, ncp);
										}
									} else {
										Layer l2 = this.attributes.layerOf(it3.current());

										if ((l2 == null)
												|| ((12 != l2.getType()) && (13 != l2.getType()))) {
											ncp = this.getRepresentative(it3.current());

											if (os != ncp && ncp != null && os.findEdge(ncp) == null) {
												this.graph.createEdge(os, ncp);
											}
										}
									}
								}
								break;
							}
							case 13 : {
								for (NodeCursor it3 = lo.getMembers(layerNode).nodeCursor(); (it3.valid()); it3.advance()) {
									ab = lo.isGroupNode(it3.current());
									Node ncp;
									if (ab) {
										ncp = (Node)bottomFixedLayers.get(it3.current());
										if (os != ncp && ncp != null && os.findEdgeReversed(ncp) == null) {
											this.graph.createEdge(ncp, os);
										}
									} else {
										Layer l2 = this.attributes.layerOf(it3.current());

										if ((l2 == null)
												|| ((12 != l2.getType()) && (13 != l2.getType()))) {
											ncp = this.getRepresentative(it3.current());

											if (os != ncp && ncp != null && os.findEdgeReversed(ncp) == null) {
												this.graph.createEdge(ncp, os);
											}
										}
									}
								}
								break;
							}
						}
					}
				}
			}

			// chain of placeholder nodes that keeps nodes with sort keys in key order
			if (max > 0) {
				// max placeholders a[0..max-1] form a chain, and a node with key k gets a[k-1] ->
				// node when k > 0 and node -> a[k] when k < max. Example with max 2: key 0 -> a0
				// -> key 1 -> a1 -> key 2. No chain is built when the largest key is 0 or no node
				// has a key.
				Node[] anchorNodes = new Node[max];
				for (ni = 0; ni < anchorNodes.length; ni++) {
					// Placeholders have no rep, and each call overwrites the map entry for the
					// null key.
					anchorNodes[ni] = this.createRepresentative(null);
					if (ni > 0) {
						this.graph.createEdge(anchorNodes[ni - 1], anchorNodes[ni]);
					}
				}

				for (NodeCursor it2=this.sourceGraph.nodeCursor(); (it2.valid()); it2.advance()) {
					os = it2.current();
					stateOfChildNode = mapping[os.getIndex()];
					if (stateOfChildNode >= 0) {
						if (stateOfChildNode > 0) {
							this.graph.createEdge(anchorNodes[stateOfChildNode - 1], this.getRepresentative(os));
						}
						if (stateOfChildNode < anchorNodes.length) {
							this.graph.createEdge(this.getRepresentative(os), anchorNodes[stateOfChildNode]);
						}
					}
				}
			}

			// Flagged edges get value 1 and all others the graph's edge capacity; these are the
			// per-edge values handed to CycleRemover.
			final int edgeLimit = this.graph.edgeCapacity();
			CycleRemover.removeCycles(this.graph, new Accessor() {
				private final int level = edgeLimit;

				public int getInt(Object o) {
					return ConstraintGraph.this.constraintSet.contains(o) ? 1 : level;
				}
			});
			// Sized only now, after every node exists; the topological sort fills it, and getRank
			// reads it by node index.
			this.ranks = new int[this.graph.nodeCount()];

			if (!TopologicalSort.isAcyclic(this.graph, this.ranks)) {
				throw new IllegalArgumentException("Cyclic sequence constraints!");
			}

			// index ties a node to its row and column in reachable. Nodes created later keep -1
			// until computeReachable indexes the graph again.
			for (NodeCursor it2 = this.graph.nodeCursor(); (it2.valid()); it2.advance()) {
				this.getState(it2.current()).index = it2.current().getIndex();
			}

			// Every edge weighs 1, so dm holds hop counts, and an infinite entry marks a pair with
			// no path; its rows follow the node indexes stored just above.
			double[] widthsEnum = new double[this.graph.edgeCount()];
			double[][] dm = new double[this.graph.nodeCount()][this.graph.nodeCount()];
			Arrays.fill(widthsEnum, 1);
			DistanceMatrix.computeDistances(this.graph, true, widthsEnum, dm);

			this.reachable = new boolean[dm.length][dm.length];
			for (li = 0, ffl = this.reachable.length; ((li < ffl)); li++) {
				for (ni = 0; ni < this.reachable[li].length; ni++) {
					this.reachable[li][ni] = !Double.isInfinite(dm[li][ni]);
				}
			}
		}

		/**
		 * Resets the cache data structure.
		 */
		void clearCache() {
			// getReachable rebuilds the matrix on the next lookup, so this must be called after
			// graph changes.
			this.reachable = null;
		}

		/**
		 * Indexes the nodes and computes the reachability matrix for the graph as it is now, as
		 * build does.
		 */
		private void computeReachable() {
			// Reindexes every node, including representatives created after build, so their states
			// point at rows of the new matrix.
			for (NodeCursor it2 = this.graph.nodeCursor(); (it2.valid()); it2.advance()) {
				this.getState(it2.current()).index = it2.current().getIndex();
			}

			double[] widthsEnum = new double[this.graph.edgeCount()];
			double[][] dm = new double[this.graph.nodeCount()][this.graph.nodeCount()];
			Arrays.fill(widthsEnum, 1);
			DistanceMatrix.computeDistances(this.graph, true, widthsEnum, dm);

			this.reachable = new boolean[dm.length][dm.length];
			for (int li = 0; li < this.reachable.length; li++) {
				for (int ni = 0; ni < this.reachable[li].length; ni++) {
					this.reachable[li][ni] = !Double.isInfinite(dm[li][ni]);
				}
			}
		}

		private NodeState getState(Node node) {
			return (NodeState)this.nodeStates.get(node);
		}

		Node getRepresentative(Node node) {
			return (Node)this.representatives.get(node);
		}

		/**
		 * Always makes a new node and overwrites any previous mapping for node; its state has
		 * index -1 until computeReachable runs.
		 */
		Node createRepresentative(Node node) {
			Node nw = this.graph.createNode();
			this.representatives.put(node, nw);
			this.nodeStates.set(nw, new NodeState());

			return nw;
		}


		/**
		 * True when no2's rep lies in a type 12 layer and lo.isDescendant holds for no's rep and
		 * that layer's node; a missing rep on either side gives false.
		 */
		private boolean isBeforeFixed(LayeredLayout lo, LayoutOptions attr,
				Node no, Node no2) {
			Node nn = getState(no).rep, nn2 = getState(no2).rep;
			if ((nn == null) || (nn2 == null)) {
				return false;
			}

			Layer l1 = attr.layerOf(nn2);
			if ((l1 == null) || (l1.getType() != 12)) {
				return false;
			}

			return lo.isDescendant(nn, l1.node());
		}

		/**
		 * Same test as isBeforeFixed, for type 13 layers.
		 */
		private boolean isAfterFixed(LayeredLayout lo, LayoutOptions attr,
				Node no, Node no2) {
			Node nn = getState(no).rep, nn2 = getState(no2).rep;
			if ((nn == null) || (nn2 == null)) {
				return false;
			}

			Layer l1 = attr.layerOf(nn2);
			if ((l1 == null) || (l1.getType() != 13)) {
				return false;
			}

			return lo.isDescendant(nn, l1.node());
		}

		/**
		 * Sets state on members' representatives that still have state 0. It recurses into member
		 * groups whose representative ends with a nonzero state, passing that representative's own
		 * state, which may differ from the one given.
		 */
		private void propagateState(LayeredLayout hl, NodeList nc, byte state) {
			Node ne, ne2; NodeCursor nci; byte nts;
			for (nci=nc.nodeCursor(); (nci.valid()); nci.advance()) {
				ne = nci.current();
				ne2 = this.getRepresentative(ne);
				if (ne2 != null && getState(ne2).state == 0) {
					getState(ne2).state = state;
				}
				nts = ne2 != null ? getState(ne2).state : (byte)0;
				if (nts != 0 && hl.isGroupNode(nci.current())) {
					propagateState(hl, hl.getMembers(nci.current()), nts);
				}
			}
		}

		/**
		 * ORs the states of the representatives of no's layout neighbours, so both bits can be
		 * set. The result is cached per node, so build's second call for the same layer node is a
		 * map lookup.
		 */
		private int isBeforeAnyAnchor(Node no, Map alreadyProcessedNodesToFlags,
				LayeredLayout layout) {
			Integer ii = (Integer)alreadyProcessedNodesToFlags.get(no);
			if (ii == null) {
				int is = 0;
				Node ib;
				for (NodeCursor nc=layout.collectNeighbors(no).nodeCursor(); (nc.valid()); nc.advance()) {
					ib = this.getRepresentative(nc.current());
					if (ib != null) {
						is |= getState(ib).state;
					}
				}
				ii = new Integer(is);
				alreadyProcessedNodesToFlags.put(no, ii);
			}
			return ii.intValue();
		}

		static NodeState stateOf(ConstraintGraph cg, Node node) {
			return cg.getState(node);
		}

		static boolean[][] getReachable(ConstraintGraph cg) {
			// clearCache drops the matrix, so it is computed anew on the next lookup.
			if (cg.reachable == null) {
				cg.computeReachable();
			}
			return cg.reachable;
		}

		static Graph getGraph(ConstraintGraph cg) {
			return cg.graph;
		}

		static Node getAnchor(ConstraintGraph cg) {
			return cg.anchor;
		}

		static int[] getRanks(ConstraintGraph cg) {
			return cg.ranks;
		}

		static int[] setRanks(ConstraintGraph cg, int[] ranks) {
			cg.ranks = ranks;
			return ranks;
		}
	}

	/**
	 * Minimal container object useful for storing some properities manipulated
	 * by <code>SequenceConstraints3</code>.
	 */
	private static final class NodeState {
		/**
		 * Source node or layer node this representative stands for; null for the anchor and
		 * placeholders.
		 */
		Node rep;
		/**
		 * 0, STATE_FORWARD or STATE_BACKWARD; isFirst and isSecond test these two values.
		 */
		byte state;
		/**
		 * Row and column in reachable; -1 until build or computeReachable indexes the node.
		 */
		int index;

		NodeState() {
			this.state = 0;
			this.index = -1;
			this.rep = null;
		}

		boolean isFirst() {
			return 0x1 == this.state;
		}

		boolean isSecond() {
			return 0x2 == this.state;
		}
	}

	/**
	 * Iterator over the elements of an array.
	 */
	private static final class ArrayIterator implements Iterator {
		private final Object[] array;
		private int index;

		ArrayIterator(Object[] array) {
			this.array = array;
			this.index = 0;
		}

		/**
		 * Returns <code>true</code> if the iteration has more elements.
		 */
		public boolean hasNext() {
			return this.index < this.array.length;
		}

		/**
		 * Returns the next element in the iteration.
		 * 
		 * @exception NoSuchElementException
		 *                iteration has been exhausted.
		 */
		public Object next() {
			if (!this.hasNext()) {
				throw new NoSuchElementException();
			}
			return this.array[this.index++];
		}

		/**
		 * This iterator doesn't support removal.
		 * 
		 * @exception UnsupportedOperationException
		 *                always
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Iterates over the node lists of the groups in a <code>ChainList</code>.
	 * 
	 * @see ChainList
	 */
	private static final class ConstraintIterator implements Iterator {
		private final ChainList groups;
		private int index;

		ConstraintIterator(ChainList groups) {
			this.groups = groups;
			this.index = 0;
		}

		public boolean hasNext() {
			return this.index < this.groups.size();
		}

		public Object next() {
			if (!this.hasNext()) {
				throw new NoSuchElementException();
			}
			// Yields each group's NodeList, the block form addConstraints consumes.
			return this.groups.get(this.index++).getNodes();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Creates a new instance of <code>SequenceConstraints3</code>.
	 */
	SequenceConstraints3(boolean strictMode) {
		// Only stored here; each pushState passes it to the new ConstraintGraph as relaxed.
		this.strictMode = strictMode;
	}

	/**
	 * Throws while a pushState has no matching popState. Otherwise it drops the graph, so
	 * isSequenced then returns false and getConstraintPairs an empty list.
	 */
	public void dispose() {
		if (this.savedGraph != null) {
			throw new IllegalStateException("Internal sequence constraints not disposed.");
		}
		this.graph = null;
	}

	/**
	 * With both representatives indexed, it reads reachable. Otherwise, when end has no
	 * representative or only start is indexed, start must be forward. When start has none or only
	 * end is indexed, end must be backward, and when neither is indexed their states must differ.
	 * Fixed nodes and pairs without any representative give false.
	 */
	public boolean isSequenced(Graph graph, Node start, Node end) {
		if (this.graph == null) {
			return false;
		}
		if (this.graph.isFixed(start) || this.graph.isFixed(end)) {
			return false;
		}

		Node ns = this.graph.getRepresentative(start), nt = this.graph.getRepresentative(end);
		boolean[][] rt;
		if (ns != null) {
			NodeState ns2 = ConstraintGraph.stateOf(this.graph, ns);
			if (nt != null) {
				NodeState nt2 = ConstraintGraph.stateOf(this.graph, nt);
				if (ns2.index > -1) {
					if (nt2.index > -1) {
						rt = ConstraintGraph.getReachable(this.graph);
						return rt[ns2.index][nt2.index];
					} else {
						return ns2.isFirst();
					}
				} else {
					if (nt2.index > -1) {
						return nt2.isSecond();
					} else {
						return ns2.state != nt2.state;
					}
				}
			} else {
				return ns2.isFirst();
			}
		} else {
			if (nt != null) {
				NodeState nt2 = ConstraintGraph.stateOf(this.graph, nt);
				return nt2.isSecond();
			} else {
				return false;
			}
		}
	}

	/**
	 * Writes, by source node index, each node's lowest level into lowerLimits and the number of
	 * levels it may span into upperLimits; both arrays must be sized for the source graph.
	 */
	public void computeBounds(Graph graph, int[] lowerLimits, int[] upperLimits) {
		if (this.graph == null) {
			throw new IllegalStateException("SequenceConstraintSupport has not been initialized.");
		}

		Graph g = ConstraintGraph.getGraph(this.graph); Node a = ConstraintGraph.getAnchor(this.graph);
		int[] upperBounds = new int[g.nodeCount()], lowerBounds = new int[g.nodeCount()];

		int maximumNodeIndex = Integer.MIN_VALUE, anchorNodeIndex = Integer.MIN_VALUE, 
				emptyIndexSetSize = Integer.MAX_VALUE;
		NodeMap nm2 = g.createNodeMap();
		int cc = ComponentCounter.count(g, nm2);
		CountedLoop visibleCollector = new CountedLoop(g, nm2);
		NodeMap nm3 = g.createNodeMap();
		// All nodes start hidden, so each pass of assignLevels sees one connected component.
		visibleCollector.hideAll();
		// levels are assigned one connected component at a time
		for (int i=0; i<cc; i++) {
			Integer ineg = new java.lang.Integer(i);
			visibleCollector.unhidePartition(ineg);
			assignLevels(g, nm3);
			visibleCollector.hidePartition(ineg);
		}
		visibleCollector.finish();


		// A node's lower bound is its longest-path level in its component; maximumNodeIndex ends
		// as the deepest level overall.
		NodeCursor it2 = g.nodeCursor(); int levelIndex;
		for (; (it2.valid()); it2.advance()) {
			lowerBounds[it2.current().getIndex()] = levelIndex = nm3.getInt(it2.current());
			if (maximumNodeIndex < levelIndex) {
				maximumNodeIndex = levelIndex;
			}
		}                     


		g.disposeNodeMap(nm3);
		EdgeCursor ec2; NodeState ns;
		Node no, n;
		// The span runs from the node's level up to, but not including, its lowest successor
		// level, or to maximumNodeIndex + 1 without successors. Example: level 2 with successors
		// at 4 and 5 gives 4 - 2 = 2. The loop also collects the deepest forward level and the
		// shallowest backward level.
		for (it2=g.nodeCursor(); (it2.valid()); it2.advance()) {
			no = it2.current();
			levelIndex = maximumNodeIndex + 1;
			for (ec2=no.outEdges(); (ec2.valid()); ec2.advance()) {
				n = ec2.current().target();
				if (levelIndex > lowerBounds[n.getIndex()]) {
					levelIndex = lowerBounds[n.getIndex()];
				}
			}                     

			upperBounds[no.getIndex()] = levelIndex - lowerBounds[no.getIndex()];
			ns = ConstraintGraph.stateOf(this.graph, no);
			if (ns.isFirst()) {
				if (anchorNodeIndex < lowerBounds[no.getIndex()]) {
					anchorNodeIndex = lowerBounds[no.getIndex()];
				}
			} else {
				if (ns.isSecond()) {
					if (emptyIndexSetSize > lowerBounds[no.getIndex()]) {
						emptyIndexSetSize = lowerBounds[no.getIndex()];
					}
				}
			}                     

		}
		n = a;


		// When the anchor has no edges or no node is forward, unrepresented nodes start at level
		// 0. When it has no edges or no node is backward, their range reaches one past the
		// deepest level.
		if (n.getEdgeCount() == 0 || anchorNodeIndex == Integer.MIN_VALUE) {
			anchorNodeIndex = -1;
		}


		if (n.getEdgeCount() == 0 || emptyIndexSetSize == Integer.MAX_VALUE) {
			emptyIndexSetSize = maximumNodeIndex + 1;
		}

		// Nodes with a representative that are not fixed copy its bounds. The others are placed
		// after all forward and before all backward nodes. Example: deepest forward level 1 and
		// shallowest backward level 4 give lower 2 and span 4 - 2 = 2.
		for (it2=graph.nodeCursor(); (it2.valid()); it2.advance()) {
			no = this.graph.getRepresentative(it2.current());
			levelIndex = no != null && !this.graph.isFixed(it2.current()) ? no.getIndex() : -1;
			if (levelIndex > -1) {
				lowerLimits[it2.current().getIndex()] = lowerBounds[levelIndex];
				upperLimits[it2.current().getIndex()] = upperBounds[levelIndex];
				continue;
			}


			lowerLimits[it2.current().getIndex()] = anchorNodeIndex + 1;
			upperLimits[it2.current().getIndex()] = emptyIndexSetSize - lowerLimits[it2.current().getIndex()];
		}                     

	}

	/**
	 * Gives each node one level more than the highest level of its predecessors.
	 */
	private static void assignLevels(Graph g, NodeMap nm) {
		int levelIndex;

		Node no;
		EdgeCursor ec;
		// GraphReducer.orderNodes supplies the visiting order, and a node without in-edges gets
		// level 0. Example: with a->c, a->b and c->b, visiting a and c before b gives a 0, c 1 and
		// b 2.
		for (NodeCursor it2=GraphReducer.orderNodes(g).nodeCursor(); (it2.valid()); it2.advance()) {
			no = it2.current();
			levelIndex = -1;
			for (ec = no.inEdges(); (ec.valid()); ec.advance()) {
				if (levelIndex < nm.getInt(ec.current().source())) {
					levelIndex = nm.getInt(ec.current().source());
				}
			}                     

			nm.setInt(no, levelIndex + 1);
		}                     
	}

	/**
	 * Lists {source rep, target rep} for each flagged edge whose two reps exist and still belong
	 * to a graph, so edges touching the anchor or placeholders are left out.
	 */
	public Collection getConstraintPairs(Graph graph) {
		if (this.graph == null) {
			return Collections.EMPTY_LIST;
		}
		Graph g = ConstraintGraph.getGraph(this.graph); int is = g.edgeCount();
		List al = new ArrayList(is);

		EdgeCursor it2; Edge ne; NodeState ns, nt; 
		for (it2 = g.edgeCursor(); (it2.valid()); it2.advance()) {
			ne = it2.current();
			if (this.graph.isFlagged(ne)) {
				ns = ConstraintGraph.stateOf(this.graph, ne.source());
				nt = ConstraintGraph.stateOf(this.graph, ne.target());
				if (ns.rep != null && ns.rep.getGraph() != null) {
					if (nt.rep != null && nt.rep.getGraph() != null) {
						al.add(new Node[] { ns.rep, nt.rep });
					}
				}
			}
		}                     

		return al;
	}

	/**
	 * Adds each group as a chain constraint, then reorders each group's list in place by rank. It
	 * returns without reordering when addConstraints returns false, which happens when no cycle
	 * had to be resolved.
	 */
	public void sortByRank(Graph graph, ChainList groups, LayoutOptions attributes) {
		if (this.graph == null) {
			return;
		}

		ConstraintIterator ci = new ConstraintIterator(groups); Comparator c2 = null;

		boolean have = addConstraints(ci, null);
		if (have == false) {
			return;
		}
		// getGraph is called at each comparison, so the comparator uses whichever ConstraintGraph
		// is active at that moment.
		c2 = new Comparator() {
			public int compare(Object a, Object b) {
				return ComparisonUtil.compare(getGraph(SequenceConstraints3.this)
						.getRank((Node)a), getGraph(SequenceConstraints3.this).getRank((Node)b));
			}
		};

		// s is a scratch buffer shared by all groups and only grown; just its first sz entries
		// belong to the current group.
		NodeList lo; Node[] s = new Node[0]; 
		Node n; ListCell ec;
		for (int i=0, l=groups.size(); (i < l); i++) {
			lo = groups.get(i).getNodes();     
			if (s.length < lo.size()) {
				s = new Node[lo.size()];
			}

			int sz = 0;
			for (ec=lo.head(); (ec != null); ec = ec.next()) {
				n = (Node)ec.getValue();
				s[sz++] = n;
			}                     

			ComparisonUtil.sortRange(s, 0, sz, c2);

			sz = 0;
			// Writes the sorted nodes back into the same list cells, so the list keeps its cells
			// and its length.
			for (ec = lo.head(); (ec != null); ec = ec.next()) {
				ec.setValue(s[sz++]);
			}                     

			groups.get(i).setNodes(lo);
		}
	}

	/**
	 * Recomputes ranks with each element list as a chain ordered by keys[node index], then
	 * compares nodes by rank; unlike sortByRank, it throws when no graph exists.
	 */
	public Comparator createComparator(Graph graph, NodeList[] elements, int[] keys) {
		if (this.graph == null) {
			throw new IllegalStateException("SequenceConstraintSupport has not been initialized.");
		}

		addConstraints(new ArrayIterator(elements), keys);
		return new Comparator() {
			public int compare(Object a, Object b) {
				return ComparisonUtil.compare(getGraph(SequenceConstraints3.this)
						.getRank((Node)a), getGraph(SequenceConstraints3.this).getRank((Node)b));
			}
		};
	}


	/**
	 * Adds new constraints to the internal structures.
	 * 
	 * @param entities An iterator providing the blocks whose ordering should be
	 *            enforced. Each block is provided as a list of nodes.
	 * @param keys Optional keys by node index that define the order inside each block.
	 * @return <code>true</code> iff the new constraints caused cycles that had to be resolved.
	 */
	private boolean addConstraints(Iterator entities, int[] keys) {
		Graph g = ConstraintGraph.getGraph(this.graph);
		boolean hadCycles = false;
		Set cycleConstraints = new HashSet();
		List removablesEdges = new LinkedList();

		Iterator blockIterator;

		// Blocks with fewer than two nodes add no edges.
		while (entities.hasNext()) {
			NodeList block = (NodeList)entities.next();
			if (block.size() < 2) {
				continue;
			}

			// With keys, the block is first sorted by ascending keys[node index]; otherwise the
			// list's own order is used.
			if (keys != null) {
				Node[] sx = new Node[block.size()];
				block.toArray(sx);
				ComparisonUtil.sortArray(sx, new Comparator() {
					private final int[] keyArr = keys;

					public int compare(Object a, Object b) {
						return ComparisonUtil.compare(keyArr[((Node)a).getIndex()], this.keyArr[((Node)b).getIndex()]);
					}
				});
				blockIterator = new ArrayIterator(sx);
			} else {
				blockIterator = block.iterator();
			}


			NodeList conb = new NodeList();

			conb.add(blockIterator.next());
			Node n, n1, n2, prev;
			NodeCursor inb;
			// Every node gets an edge from each earlier node of its block, not only from its
			// neighbour. Example: x, y, z gives x->y, x->z and y->z. Representatives created here
			// remain after the method returns.
			while (blockIterator.hasNext()) {
				n = (Node)blockIterator.next();
				for (inb=conb.nodeCursor(); (inb.valid()); inb.advance()) {
					prev = inb.current();

					n1 = this.graph.getRepresentative(prev);
					if (n1 == null) {
						n1 = this.graph.createRepresentative(prev);
					}
					n2 = this.graph.getRepresentative(n);
					if (n2 == null) {
						n2 = this.graph.createRepresentative(n);
					}
					Edge ni = g.createEdge(n1, n2);
					cycleConstraints.add(ni);
					removablesEdges.add(ni);
				}                     

				conb.add(n);
			}
		}

		// The stored rank array is reused when it has room for every node.
		int[] si = ConstraintGraph.getRanks(this.graph);
		if (si.length < g.nodeCount()) {
			si = new int[g.nodeCount()];
		}

		// On a cycle, new edges weigh 1.0 and existing edges twice the number of new edges; for 3
		// new edges that is 6. CycleDetector marks edges in nm, and only marked edges among the
		// new ones are removed, never existing ones.
		if (!TopologicalSort.isAcyclic(g, si)) {
			hadCycles = true;
			EdgeMap nm = g.createEdgeMap();
			EdgeMap nm2 = g.createEdgeMap();
			int i = 2 * cycleConstraints.size();
			for (EdgeCursor ec = g.edgeCursor(); (ec.valid()); ec.advance()) {
				if (cycleConstraints.contains(ec.current())) {
					nm2.setDouble(ec.current(), 1.0);
					continue;
				}


				nm2.setDouble(ec.current(), i);
			}                     


			CycleDetector.findCycleEdges(g, nm, nm2);

			Iterator lits = removablesEdges.iterator();
			while (lits.hasNext()) {
				Edge li = (Edge)lits.next();
				if (nm.contains(li)) {
					g.removeEdge(li);
					lits.remove();
				}
			}
			g.disposeEdgeMap(nm);
			g.disposeEdgeMap(nm2);

			// Throws if a cycle still remains after the marked new edges are removed.
			if (!TopologicalSort.isAcyclic(g, si)) {
				throw new IllegalArgumentException("Cyclic sequence constraints!");
			}
		}
		
		// The new ranks are stored, then every remaining new edge is removed, so a block's order
		// survives only in ranks.
		ConstraintGraph.setRanks(this.graph, si);
		for (Iterator lits = removablesEdges.iterator(); lits.hasNext();) {
			g.removeEdge((Edge)lits.next());
		}

		return hadCycles;
	}
	
	/**
	 * Merges the graph built by the last pushState into the saved one, which becomes active again.
	 * clearCache makes the next lookup rebuild reachable; without a pending push, this only clears
	 * the cache.
	 */
	public void popState(Graph graph, LayoutOptions attributes, boolean invert) {
		if (this.savedGraph != null) {
			this.graph = this.savedGraph.merge(this.graph);

			this.savedGraph = null;
		}
		this.graph.clearCache();
	}

	/**
	 * Only one level is kept: a second push before popState overwrites savedGraph. invert becomes
	 * the new graph's pruneUnmarked flag.
	 */
	public void pushState(Graph graph, LayoutOptions attributes, boolean invert) {
		this.savedGraph = this.graph;
		this.graph = new ConstraintGraph(graph, attributes, invert, this.strictMode);
		this.graph.build();
	}

	static ConstraintGraph getGraph(SequenceConstraints3 sc) {
		return sc.graph;
	}
}
