package com.velmetia.labels;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.util.Accessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Around the delegate, the bends of edges in scope are turned into small dummy nodes chained by
 * new edges, and the dummy centers are read back as bends afterwards. Edge, port and group data
 * maps are wrapped meanwhile so chain edges answer for their original edge.
 */
public class EdgeBendConverter implements LabelLayouter {
	
	/**
	 * Nothing happens without a delegate. restoreBends relies on the maps filled by
	 * convertBendsToNodes, so the three steps must stay in this order; an exception from the
	 * delegate skips restoreBends and leaves the dummy nodes in the graph.
	 */
	public void doLayout(GraphLayoutBase graph) {
	      if (delegate != null){
	          convertBendsToNodes(graph);
	          delegate.convert(graph);
	          restoreBends(graph);
	      }
  }
	public boolean canLayout(GraphLayoutBase graph) {
		return delegate == null || delegate.accepts(graph);
	}
	

	/**
	 * Key of an optional boolean data map choosing the edges to convert.
	 */
	public static final Object SCOPE_KEY = "y.layout.BendConverter#SCOPE_DPKEY";
	private double bendSize;
	private LayoutStage delegate;
	private DataMap2 sourceEdgeMap;
	private DataMap2 targetEdgeMap;
	private DataMap2 sourcePortMap;
	private DataMap2 targetPortMap;
	private DataMap2 groupMap;
	private Map bendToEdgeMap;
	private Map edgeToBendsMap;
	private boolean groupsEnabled;
	private boolean sourceEdgesEnabled;
	private boolean portsEnabled;
	Object groupKey;

	/**
	 * Creates a new BendConverter layouter consisting of dummy nodes of size
	 * 1.0.
	 */
	public EdgeBendConverter() {
		this(1.0);
	}

	/**
	 * Creates a new BendConverter layouter consisting on dummy nodes of this
	 * size.
	 */
	public EdgeBendConverter(double size) {
		// Zero is allowed and gives point-sized dummies.
		if (size < 0) {
			throw new IllegalArgumentException("Size must be non-negative");
		}
		this.bendSize = size;
		this.groupsEnabled=true;
		this.sourceEdgesEnabled=true;
		this.portsEnabled=true;	
		this.groupKey = LayoutStage.DEFAULT_GROUP_KEY;
	}

	/**
	 * Replaces the bends of every edge in scope by a chain of dummy nodes and
	 * installs the wrapping data maps.
	 */
	protected void convertBendsToNodes(GraphLayoutBase graph) {
		// Fresh per run; restoreBends sets them back to null.
		edgeToBendsMap = new HashMap();
		bendToEdgeMap = new HashMap();

		
		DataMap2 scopeMap = graph.getDataMap(SCOPE_KEY);
		for (EdgeCursor edges = graph.edges(); edges.isValid(); edges
				.next()) {
			Edge edge = edges.edge();
			// Without a scope map every edge is converted; with one, only edges whose value is
			// true.
			if (scopeMap!=null && !scopeMap.getBool(edge)) {
				continue;
			}
			EdgeLayout edgeInfo = graph.edgePath(edge);
			// Edges without bends are left alone and never enter edgeToBendsMap, so restoreBends
			// skips them.
			if (edgeInfo.pointCount()>0) {

				NodeList bends = new NodeList();
				edgeToBendsMap.put(edge, bends);

				Node lastNode = edge.source();
				// create a dummy node per bend and chain them with new edges,
				// remembering the original edge of each new edge
				for (int i = 0; i < edgeInfo.pointCount(); i++) {
					Point p = edgeInfo.getPoint(i);

					Node dummy = graph.createNode();
					NodeBox nodeBox = graph.nodeBox(dummy);
					bends.add(dummy);
					nodeBox.setSize(bendSize, bendSize);
					// Centers the dummy on the bend. Example: bend (100,40), size 1 gives location
					// (99.5,39.5).
					nodeBox.setLocation(p.x - bendSize * 0.5, p.y - bendSize
							* 0.5);
					// k bends give k dummies and k+1 chain edges, each mapped back to the original
					// edge.
					Edge newEdge = graph.createEdge(lastNode, dummy);
					bendToEdgeMap.put(newEdge, edge);
					lastNode = dummy;
				}

				// connect last bend with target node
				Edge e = graph.createEdge(lastNode, edge.target());
				bendToEdgeMap.put(e, edge);
				// The end offsets of the original edge move to the outer chain edges, so the
				// delegate sees the same port positions.
				graph.edgePath(e).setTargetOffset(edgeInfo.getTargetOffset());
				graph.edgePath(bends.firstNode().firstInEdge()).setSourceOffset(
						edgeInfo.getSourceOffset());

				onBendConverted(graph, edge, bends);
				// Removed after the hook so the hook still sees the edge in the graph;
				// restoreBends reinserts this same Edge object, which is why it can serve as a map
				// key.
				graph.removeEdge(edge);
			}
		}

		// Map modifier for the source edge map if it exists.
		sourceEdgeMap = graph.getDataMap(LayoutKeys.SOURCE_EDGE_KEY);
		if (sourceEdgeMap != null && isSourceEdgesEnabled()) {
			Accessor accessor = new Accessor() {
				
				public Object get(Object edge) {
					// Real edges read their own value; chain edges read the value of their
					// original edge when the end test passes, otherwise null.
					Object bendEdge = EdgeBendConverter.this.bendToEdgeMap.get(edge);
					if (bendEdge == null) {
						return EdgeBendConverter.this.sourceEdgeMap.get(edge);
					} else {
						// edge of a bend chain: use the original edge's value
						// only if the source end is free
						if (EdgeBendConverter.this.isSourceBendFree((Edge) edge,
								EdgeBendConverter.this.bendToEdgeMap)) {
							return EdgeBendConverter.this.sourceEdgeMap.get(bendEdge);
						} else {
							return null;
						}
					}
				}
			};
			graph.addDataMap(LayoutKeys.SOURCE_EDGE_KEY, accessor);
		}

		// Map modifier for the target edge map if it exists.
		targetEdgeMap = graph.getDataMap(LayoutKeys.TARGET_EDGE_KEY);
		if (targetEdgeMap != null && isSourceEdgesEnabled()) {
			Accessor disp = new Accessor() {

				public Object get(Object edge) {
					Object bendEdge = EdgeBendConverter.this.bendToEdgeMap.get(edge);
					if (bendEdge == null) {
						return EdgeBendConverter.this.targetEdgeMap.get(edge);
					} else {
						// edge of a bend chain: use the original edge's value
						// only if the target end is free
						if (EdgeBendConverter.this.isTargetBendFree((Edge) edge,
								EdgeBendConverter.this.bendToEdgeMap)) {
							return EdgeBendConverter.this.targetEdgeMap.get(bendEdge);
						} else {
							return null;
						}
					}
				}
			};
			graph.addDataMap(LayoutKeys.TARGET_EDGE_KEY, disp);
		}


		// Map modifier for the target port map if it exists.
		targetPortMap = graph.getDataMap(LayoutKeys.TARGET_PORT_KEY);
		if (targetPortMap != null && isPortsEnabled()) {
			Accessor disp = new Accessor() {
				
				public Object get(Object edge) {
					Object bendEdge = EdgeBendConverter.this.bendToEdgeMap.get(edge);
					if (bendEdge == null) {
						return EdgeBendConverter.this.targetPortMap.get(edge);
					} else {
						// edge of a bend chain: use the original edge's value
						// only if the source end is free
						if (EdgeBendConverter.this.isSourceBendFree((Edge) edge,
								EdgeBendConverter.this.bendToEdgeMap)) {
							return EdgeBendConverter.this.targetPortMap.get(bendEdge);
						} else {
							return null;
						}
					}
				}
			};
			graph.addDataMap(LayoutKeys.TARGET_PORT_KEY, disp);
		}

		// Map modifier for the source port map if it exists.
		sourcePortMap = graph.getDataMap(LayoutKeys.SOURCE_PORT_KEY);
		if (sourcePortMap != null && isPortsEnabled()) {
			Accessor disp = new Accessor() {
				
				public Object get(Object edge) {
					Object bendEdge = EdgeBendConverter.this.bendToEdgeMap.get(edge);
					if (bendEdge == null) {
						return EdgeBendConverter.this.sourcePortMap.get(edge);
					} else {
						// edge of a bend chain: use the original edge's value
						// only if the target end is free
						if (EdgeBendConverter.this.isTargetBendFree((Edge) edge,
								EdgeBendConverter.this.bendToEdgeMap)) {
							return EdgeBendConverter.this.sourcePortMap.get(bendEdge);
						} else {
							return null;
						}
					}
				}
			};
			graph.addDataMap(LayoutKeys.SOURCE_PORT_KEY, disp);
		}

		// Map modifier for the group map if it exists.
		groupMap = graph.getDataMap(getGroupKey());
		if (groupMap != null && isGroupsEnabled()) {
			Accessor disp = new Accessor() {
				
				// Only getBool is provided; a chain edge takes the group value of its original
				// edge.
				public boolean getBool(Object edge) {
					Object bendEdge = EdgeBendConverter.this.bendToEdgeMap.get(edge);
					if (bendEdge == null) {
						// This is a real user edge.
						return EdgeBendConverter.this.groupMap.getBool(edge);
					}

					// This is a bend-dummy edge.
					return EdgeBendConverter.this.groupMap.getBool(bendEdge);
				}
			};
			graph.addDataMap(getGroupKey(), disp);
		}
	}

	/**
	 * Must follow convertBendsToNodes on the same graph; the maps it filled are read here and
	 * cleared at the end.
	 */
	protected void restoreBends(GraphLayoutBase graph) {
		for (Iterator it = edgeToBendsMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();

			Edge edge = (Edge) entry.getKey();
			graph.reinsertEdge(edge);
			EdgeLayout eli = graph.edgePath(entry.getKey());

			NodeList bends = (NodeList) entry.getValue();

			EdgeList2 realBends = new EdgeList2();

			Node firstBend = bends.firstNode();
			Node lastBend = bends.lastNode();
			Edge firstEdge = firstBend.firstInEdge();
			// Read before the dummies are removed, since removing a dummy also removes its chain
			// edges.
			Point portAtTarget = graph.edgePath(lastBend.firstOutEdge()).getTargetOffset();
			Point portAtSource = graph.edgePath(firstBend.firstInEdge()).getSourceOffset();

			// Rebuilds the bends in path order: bends the delegate set on the first chain edge,
			// then for each dummy its center followed by the bends of its out-edge.
			realBends.append(graph.getEdgePointList(firstEdge));

			for (NodeCursor nc = bends.nodes(); nc.isValid(); nc.next()) {
				Node bend = nc.node();

				// add center of bend node as new bend point
				NodeBox nbi = graph.nodeBox(bend);
				// Center of the dummy. Example: box at (99.5,39.5) of size 1 gives (100,40), the
				// bend it was made from if the delegate left it in place.
				realBends.add(new Point(nbi.getX() + 0.5
						* nbi.getWidth(), nbi.getY() + 0.5
						* nbi.getHeight()));
				realBends.append(graph.getEdgePointList(bend.firstOutEdge()));
				graph.removeNode(bend);
			}
			eli.setSourceOffset(portAtSource);
			eli.setTargetOffset(portAtTarget);
			graph.setEdgeBends(edge, realBends);
			
		}
		// Wrappers are dropped and each original map is put back whenever one existed; a key
		// without an original ends with no map.
		Object gk = getGroupKey();
		graph.removeDataMap(gk);
		if (groupMap != null) {
			graph.addDataMap(gk, groupMap);

		}
		groupMap = null;

		graph.removeDataMap(LayoutKeys.SOURCE_EDGE_KEY);
		if (sourceEdgeMap != null) {
			graph.addDataMap(LayoutKeys.SOURCE_EDGE_KEY, sourceEdgeMap);
		}
		sourceEdgeMap = null;

		graph.removeDataMap(LayoutKeys.TARGET_EDGE_KEY);
		if (targetEdgeMap != null) {
			graph.addDataMap(LayoutKeys.TARGET_EDGE_KEY, targetEdgeMap);
		}

		targetEdgeMap = null;



		graph.removeDataMap(LayoutKeys.TARGET_PORT_KEY);
		if (targetPortMap != null) {
			graph.addDataMap(LayoutKeys.TARGET_PORT_KEY, targetPortMap);
		}

		targetPortMap = null;

		graph.removeDataMap(LayoutKeys.SOURCE_PORT_KEY);
		if (sourcePortMap != null) {
			graph.addDataMap(LayoutKeys.SOURCE_PORT_KEY, sourcePortMap);
		}

		sourcePortMap = null;
		bendToEdgeMap = null;
		edgeToBendsMap = null;
	}

	/**
	 * Determines whether the source bend of the given edge is free.
	 */
	private boolean isSourceBendFree(Edge edge, Map bendToEdgeMap) {
		return edge.source().degree() != 1
				|| bendToEdgeMap.get(edge.source().firstInEdge()) == null;
	}

	/**
	 * Determines whether the target bend of the given edge is free.
	 */
	private boolean isTargetBendFree(Edge edge, Map bendToEdgeMap) {
		return edge.target().degree() != 1
				|| bendToEdgeMap.get(edge.target().firstOutEdge()) == null;
	}

	public LayoutStage getDelegate() {
		return delegate;
	}

	public void setDelegate(LayoutStage delegate) {
		this.delegate = delegate;
	}

	public boolean isPortsEnabled() {
		return portsEnabled;
	}

	public void setPortsEnabled(boolean portsEnabled) {
		this.portsEnabled = portsEnabled;
	}

	public boolean isSourceEdgesEnabled() {
		return sourceEdgesEnabled;
	}

	public void setSourceEdgesEnabled(boolean sourceEdgeLabelsEnabled) {
		this.sourceEdgesEnabled = sourceEdgeLabelsEnabled;
	}

	public boolean isGroupsEnabled() {
		return groupsEnabled;
	}

	public void setGroupsEnabled(boolean groupsEnabled) {
		this.groupsEnabled = groupsEnabled;
	}

	/**
	 * Called with the original edge still present and its dummies already created; does nothing by
	 * default.
	 */
	protected void onBendConverted(GraphLayoutBase graph, Edge edge,
			NodeList bends) {
	}

	public Object getGroupKey() {
		return groupKey;
	}

	/**
	 * Null is rejected because the key is used for data map lookups.
	 */
	public void setGroupKey(Object groupKey) {
		if (groupKey == null) {
			throw new IllegalArgumentException("null");
		}
		this.groupKey = groupKey;
	}
}
