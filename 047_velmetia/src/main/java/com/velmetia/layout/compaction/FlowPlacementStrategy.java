package com.velmetia.layout.compaction;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.cost.CostModel;
import com.velmetia.obf.edgelabel.PlacementResult;
import com.velmetia.obf.edgelabel.PlacementStrategy;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.planar.Face;
import com.velmetia.obf.planar.FaceCursor;
import com.velmetia.obf.planar.Layouter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Works out the bends of the edges as a flow over the planar embedding of the drawing: each node
 * sends 4 right angles into the faces around it (at least one per angle where it has up to 4
 * edges), each face takes 2 per edge less 4 (the outer face 2 per edge and 4), and a unit sent
 * from one face into its neighbour is a bend on the edge between them, at the cost model's cost.
 */
public class FlowPlacementStrategy implements PlacementStrategy {
	private FlowSolver solver;

	public void setSolver(FlowSolver solver) {
		this.solver = solver;
	}

	public PlacementResult place(GraphLayoutBase graph, CostModel costs) {
		// the embedding: a copy of the drawing with a reverse for each edge
		MappedGraph copy = new MappedGraph();
		Layouter embedding = new Layouter(copy);
		Map copyOf = new HashMap();
		Map edgeOf = new HashMap();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			Node c = copy.createNode();
			copy.setSize(c, graph.getWidth(v), graph.getHeight(v));
			copy.setLocation(c, graph.getX(v), graph.getY(v));
			copyOf.put(v, c);
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (e.source() != e.target()) {
				Edge a = copy.createEdge((Node) copyOf.get(e.source()), (Node) copyOf.get(e.target()));
				Edge b = copy.createEdge(a.target(), a.source());
				embedding.setReverse(a, b);
				edgeOf.put(a, e);
			}
		}
		embedding.calcFaces();

		// the network: source, sink, a node per face and per node with edges
		Graph net = new Graph();
		Node source = net.createNode();
		Node sink = net.createNode();
		EdgeMap cost = net.createEdgeMap();
		ArrayList bundles = new ArrayList();
		Face outer = outerFace(copy, embedding);
		Map faceNode = new HashMap();
		Map need = new HashMap();
		for (FaceCursor fc = embedding.faces(); fc.ok(); fc.next()) {
			faceNode.put(fc.face(), net.createNode());
			need.put(fc.face(), Integer.valueOf(2 * fc.face().edges().size() + (fc.face() == outer ? 4 : -4)));
		}
		int supply = 0;
		for (NodeCursor nc = copy.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			// each angle of a node with up to 4 edges is at least a right angle
			int least = v.outDegree() <= 4 ? 1 : 0;
			if (v.outDegree() > 0) {
				Node n = net.createNode();
				arc(net, cost, bundles, source, n, 4 - least * v.outDegree(), 0);
				supply += 4 - least * v.outDegree();
				// the angle in front of each out edge lies in that edge's face
				for (Edge o = v.firstOutEdge(); o != null; o = o.nextOutEdge()) {
					Face f = embedding.getFace(o);
					arc(net, cost, bundles, n, (Node) faceNode.get(f), 4, 0);
					need.put(f, Integer.valueOf(((Integer) need.get(f)).intValue() - least));
				}
			}
		}
		int demand = 0;
		for (FaceCursor fc = embedding.faces(); fc.ok(); fc.next()) {
			int d = ((Integer) need.get(fc.face())).intValue();
			Node n = (Node) faceNode.get(fc.face());
			if (d > 0) {
				arc(net, cost, bundles, n, sink, d, 0);
				demand += d;
			} else if (d < 0) {
				arc(net, cost, bundles, source, n, -d, 0);
				supply -= d;
			}
		}
		// the bend arcs, one each way across an edge, sharing one bundle
		Map bendArc = new HashMap();
		for (EdgeCursor ec = copy.edges(); ec.ok(); ec.next()) {
			Edge a = ec.edge();
			Edge e = (Edge) edgeOf.get(a);
			Edge b = embedding.getReverse(a);
			if (e != null && embedding.getFace(a) != embedding.getFace(b)) {
				Node fa = (Node) faceNode.get(embedding.getFace(a));
				Node fb = (Node) faceNode.get(embedding.getFace(b));
				int c = costs == null ? 1 : costs.getBendCost(graph, e);
				Edge ab = arc(net, cost, bundles, fa, fb, supply, c);
				Edge ba = net.createEdge(fb, fa);
				cost.setInt(ba, c);
				((EdgeBundle) bundles.get(bundles.size() - 1)).addEdge(ba);
				bendArc.put(a, ab);
				bendArc.put(b, ba);
			}
		}
		// neighbours: the bend arcs out of a face in the order of its edges
		EdgeMap right = net.createEdgeMap();
		EdgeMap left = net.createEdgeMap();
		for (FaceCursor fc = embedding.faces(); fc.ok(); fc.next()) {
			Edge first = null;
			Edge last = null;
			for (EdgeCursor ec = fc.face().edges(); ec.ok(); ec.next()) {
				Edge arc = (Edge) bendArc.get(ec.edge());
				if (arc != null) {
					if (last != null) {
						right.set(last, arc);
						left.set(arc, last);
					} else {
						first = arc;
					}
					last = arc;
				}
			}
			if (first != null) {
				right.set(last, first);
				left.set(first, last);
			}
		}

		EdgeMap flow = net.createEdgeMap();
		PlacementResult result = new PlacementResult(
				solver.solve(net, source, sink, cost, flow, Math.min(supply, demand), bundles, new ArrayList(), right, left));
		for (EdgeCursor ec = copy.edges(); ec.ok(); ec.next()) {
			Edge a = ec.edge();
			if (edgeOf.get(a) != null && bendArc.get(a) != null) {
				Edge b = embedding.getReverse(a);
				result.setBends((Edge) edgeOf.get(a),
						flow.getInt(bendArc.get(a)) + flow.getInt(bendArc.get(b)));
			}
		}
		return result;
	}

	private static Edge arc(Graph net, EdgeMap cost, ArrayList bundles, Node from, Node to, int capacity, int c) {
		Edge e = net.createEdge(from, to);
		cost.setInt(e, c);
		bundles.add(new EdgeBundle(e, capacity));
		return e;
	}

	/**
	 * The face that encloses the largest area (by the node centres) is taken as the outer face.
	 */
	private static Face outerFace(MappedGraph copy, Layouter embedding) {
		Face outer = null;
		double most = -1;
		for (FaceCursor fc = embedding.faces(); fc.ok(); fc.next()) {
			double area = 0;
			for (EdgeCursor ec = fc.face().edges(); ec.ok(); ec.next()) {
				Node v = ec.edge().source();
				Node w = ec.edge().target();
				area += copy.getCenterX(v) * copy.getCenterY(w) - copy.getCenterX(w) * copy.getCenterY(v);
			}
			if (Math.abs(area) > most) {
				most = Math.abs(area);
				outer = fc.face();
			}
		}
		return outer;
	}
}
