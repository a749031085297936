package com.velmetia.obf.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A directed graph. Nodes and edges are kept in order and numbered 0 to count - 1 in that order.
 * Each node keeps its out edges and its in edges in lists whose order callers set (createEdge
 * with a reference edge, changeEdge, sortEdges). Removed nodes and edges can be put back. Data
 * for the elements is kept in node and edge maps and, under keys, in data providers.
 */
public class Graph implements DataGraph {

	/** Insert after the reference edge. */
	public static final int AFTER = 0;

	/** Insert before the reference edge. */
	public static final int BEFORE = 1;

	final NodeList nodeList = new NodeList();
	final EdgeList edgeList = new EdgeList();
	private final Map dataProviders = new LinkedHashMap();
	private final List nodeMaps = new ArrayList();
	private final List edgeMaps = new ArrayList();

	public Graph() {
	}

	/**
	 * Creates a copy of the graph: its nodes and the edges between them, in the same order.
	 */
	public Graph(Graph g) {
		this(g, g.nodes());
	}

	/**
	 * Creates a copy of the nodes of the cursor and of the edges of g between them.
	 */
	public Graph(Graph g, Cursor nodes) {
		Map copies = new HashMap();
		for (nodes.toFirst(); nodes.ok(); nodes.next()) {
			copies.put(nodes.current(), createNode());
		}
		for (Edge e = g.firstEdge(); e != null; e = e.cell.next == null ? null : (Edge) e.cell.next.info) {
			Node v = (Node) copies.get(e.source);
			Node w = (Node) copies.get(e.target);
			if (v != null && w != null) {
				createEdge(v, w);
			}
		}
	}

	// ---- creating

	/**
	 * Creates the node object; subclasses may return their own kind.
	 */
	protected Node newNodeObject() {
		return new Node(this);
	}

	/**
	 * Creates the edge object; subclasses may return their own kind.
	 */
	protected Edge newEdgeObject(Node v, Node w) {
		return new Edge(this, v, w);
	}

	public Node createNode() {
		Node v = newNodeObject();
		v.index = nodeList.size();
		v.cell = nodeList.appendCell(v);
		return v;
	}

	public Node newNode() {
		return createNode();
	}

	public Node addNode() {
		return createNode();
	}

	/**
	 * Creates an edge from v to w at the end of v's out edges and of w's in edges.
	 */
	public Edge createEdge(Node v, Node w) {
		return createEdge(v, null, w, null, AFTER, AFTER);
	}

	public Edge newEdge(Node v, Node w) {
		return createEdge(v, w);
	}

	public Edge addEdge(Node v, Node w) {
		return createEdge(v, w);
	}

	public Edge linkNodes(Node v, Node w) {
		return createEdge(v, w);
	}

	/**
	 * Creates an edge from v to w. In v's out edges it goes after (AFTER) or before (BEFORE) e1,
	 * in w's in edges after or before e2; a null reference edge puts it at the end (AFTER) or at
	 * the front (BEFORE).
	 */
	public Edge createEdge(Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
		checkNode(v);
		checkNode(w);
		Edge e = newEdgeObject(v, w);
		e.index = edgeList.size();
		e.cell = edgeList.appendCell(e);
		linkOut(e, v, e1, d1);
		linkIn(e, w, e2, d2);
		return e;
	}

	public Edge insertEdge(Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
		return createEdge(v, e1, w, e2, d1, d2);
	}

	private void checkNode(Node v) {
		if (v == null || v.graph != this || v.cell == null) {
			throw new IllegalArgumentException("node not in graph: " + v);
		}
	}

	// ---- the adjacency lists

	private static void linkOut(Edge e, Node v, Edge ref, int dir) {
		e.source = v;
		if (ref == null) {
			ref = dir == BEFORE ? v.firstOut : v.lastOut;
			dir = dir == BEFORE ? BEFORE : AFTER;
		}
		if (ref == null) {
			e.prevOut = e.nextOut = null;
			v.firstOut = v.lastOut = e;
		} else if (dir == BEFORE) {
			e.nextOut = ref;
			e.prevOut = ref.prevOut;
			if (ref.prevOut == null) {
				v.firstOut = e;
			} else {
				ref.prevOut.nextOut = e;
			}
			ref.prevOut = e;
		} else {
			e.prevOut = ref;
			e.nextOut = ref.nextOut;
			if (ref.nextOut == null) {
				v.lastOut = e;
			} else {
				ref.nextOut.prevOut = e;
			}
			ref.nextOut = e;
		}
		v.outDegree++;
	}

	private static void linkIn(Edge e, Node w, Edge ref, int dir) {
		e.target = w;
		if (ref == null) {
			ref = dir == BEFORE ? w.firstIn : w.lastIn;
		}
		if (ref == null) {
			e.prevIn = e.nextIn = null;
			w.firstIn = w.lastIn = e;
		} else if (dir == BEFORE) {
			e.nextIn = ref;
			e.prevIn = ref.prevIn;
			if (ref.prevIn == null) {
				w.firstIn = e;
			} else {
				ref.prevIn.nextIn = e;
			}
			ref.prevIn = e;
		} else {
			e.prevIn = ref;
			e.nextIn = ref.nextIn;
			if (ref.nextIn == null) {
				w.lastIn = e;
			} else {
				ref.nextIn.prevIn = e;
			}
			ref.nextIn = e;
		}
		w.inDegree++;
	}

	private static void unlinkOut(Edge e) {
		Node v = e.source;
		if (e.prevOut == null) {
			v.firstOut = e.nextOut;
		} else {
			e.prevOut.nextOut = e.nextOut;
		}
		if (e.nextOut == null) {
			v.lastOut = e.prevOut;
		} else {
			e.nextOut.prevOut = e.prevOut;
		}
		e.prevOut = e.nextOut = null;
		v.outDegree--;
	}

	private static void unlinkIn(Edge e) {
		Node w = e.target;
		if (e.prevIn == null) {
			w.firstIn = e.nextIn;
		} else {
			e.prevIn.nextIn = e.nextIn;
		}
		if (e.nextIn == null) {
			w.lastIn = e.prevIn;
		} else {
			e.nextIn.prevIn = e.prevIn;
		}
		e.prevIn = e.nextIn = null;
		w.inDegree--;
	}

	// ---- removing and restoring

	/**
	 * Removes the edge; it keeps its ends and can be put back with reinsertEdge.
	 */
	public void removeEdge(Edge e) {
		if (e.cell == null || e.graph != this) {
			throw new IllegalArgumentException("edge not in graph: " + e);
		}
		unlinkOut(e);
		unlinkIn(e);
		ListCell next = e.cell.next;
		edgeList.unlink(e.cell);
		e.cell = null;
		for (; next != null; next = next.next) {
			((Edge) next.info).index--;
		}
	}

	public void hideEdge(Edge e) {
		removeEdge(e);
	}

	public void deleteEdge(Edge e) {
		removeEdge(e);
	}

	public void detachEdge(Edge e) {
		removeEdge(e);
	}

	public void attachEdge(Edge e) {
		reinsertEdge(e);
	}

	public void unlinkEdge(Edge e) {
		removeEdge(e);
	}

	/**
	 * Puts a removed edge back, at the end of its source's out edges and its target's in edges.
	 * Both ends must be in the graph.
	 */
	public void reinsertEdge(Edge e) {
		if (e.cell != null || e.graph != this) {
			throw new IllegalArgumentException("edge not removed from this graph: " + e);
		}
		checkNode(e.source);
		checkNode(e.target);
		e.index = edgeList.size();
		e.cell = edgeList.appendCell(e);
		linkOut(e, e.source, null, AFTER);
		linkIn(e, e.target, null, AFTER);
	}

	public void reInsertEdge(Edge e) {
		reinsertEdge(e);
	}

	public void restoreEdge(Edge e) {
		reinsertEdge(e);
	}

	public void unhideEdge(Edge e) {
		reinsertEdge(e);
	}

	/**
	 * Removes the node and its edges. They can be put back with reinsertNode and reinsertEdge.
	 */
	public void removeNode(Node v) {
		checkNode(v);
		while (v.firstOut != null) {
			removeEdge(v.firstOut);
		}
		while (v.firstIn != null) {
			removeEdge(v.firstIn);
		}
		ListCell next = v.cell.next;
		nodeList.unlink(v.cell);
		v.cell = null;
		for (; next != null; next = next.next) {
			((Node) next.info).index--;
		}
	}

	public void hideNode(Node v) {
		removeNode(v);
	}

	/**
	 * Puts a removed node back at the end of the nodes (without its edges).
	 */
	public void reinsertNode(Node v) {
		if (v.cell != null || v.graph != this) {
			throw new IllegalArgumentException("node not removed from this graph: " + v);
		}
		v.index = nodeList.size();
		v.cell = nodeList.appendCell(v);
	}

	public void restoreNode(Node v) {
		reinsertNode(v);
	}

	public void unhideNode(Node v) {
		reinsertNode(v);
	}

	/**
	 * Removes all nodes and edges.
	 */
	public void clear() {
		while (nodeList.size() > 0) {
			removeNode((Node) nodeList.lastCell().info);
		}
	}

	// ---- changing edges

	/**
	 * Gives the edge the new ends v and w, at the end of v's out edges and w's in edges (an end
	 * that stays keeps its place).
	 */
	public void changeEdge(Edge e, Node v, Node w) {
		if (e.source != v) {
			unlinkOut(e);
			linkOut(e, v, null, AFTER);
		}
		if (e.target != w) {
			unlinkIn(e);
			linkIn(e, w, null, AFTER);
		}
	}

	public void reconnect(Edge e, Node v, Node w) {
		changeEdge(e, v, w);
	}

	/**
	 * Moves the edge in its source's out edges after (AFTER) or before (BEFORE) e1, and in its
	 * target's in edges after or before e2; the new source and target are the ends the reference
	 * edges belong to (e1's source, e2's target). A null reference keeps that end and puts the edge
	 * at the end (AFTER) or front (BEFORE) of its list.
	 */
	public void changeEdge(Edge e, Edge e1, Edge e2, int d1, int d2) {
		Node v = e1 == null ? e.source : e1.source;
		Node w = e2 == null ? e.target : e2.target;
		if (e1 != e) {
			unlinkOut(e);
			linkOut(e, v, e1, d1);
		}
		if (e2 != e) {
			unlinkIn(e);
			linkIn(e, w, e2, d2);
		}
	}

	/**
	 * Gives the edge the new source v (after or before e1 in v's out edges) and the new target w
	 * (after or before e2 in w's in edges).
	 */
	public void changeEdge(Edge e, Node v, Edge e1, int d1, Node w, Edge e2, int d2) {
		if (e1 != e) {
			unlinkOut(e);
			linkOut(e, v, e1, d1);
		}
		if (e2 != e) {
			unlinkIn(e);
			linkIn(e, w, e2, d2);
		}
	}

	/**
	 * Swaps the ends of the edge; it goes to the end of the new source's out edges and of the
	 * new target's in edges.
	 */
	public void reverseEdge(Edge e) {
		Node v = e.source;
		Node w = e.target;
		unlinkOut(e);
		unlinkIn(e);
		linkOut(e, w, null, AFTER);
		linkIn(e, v, null, AFTER);
	}

	/**
	 * Moves the edge to the front of its source's out edges.
	 */
	public void moveEdgeToHead(Edge e) {
		Node v = e.source;
		unlinkOut(e);
		linkOut(e, v, null, BEFORE);
	}

	/**
	 * Moves the edge to the end of its source's out edges.
	 */
	public void moveEdgeToTail(Edge e) {
		Node v = e.source;
		unlinkOut(e);
		linkOut(e, v, null, AFTER);
	}

	/**
	 * Moves the node to the front of the nodes (index 0).
	 */
	public void moveToFirst(Node v) {
		checkNode(v);
		nodeList.moveToFirst(v.cell);
		reindexNodes();
	}

	public void moveToFront(Node v) {
		moveToFirst(v);
	}

	/**
	 * Moves the node to the end of the nodes.
	 */
	public void moveToLast(Node v) {
		checkNode(v);
		nodeList.moveToLast(v.cell);
		reindexNodes();
	}

	public void moveToBack(Node v) {
		moveToLast(v);
	}

	/**
	 * Moves the edge to the front of the edges (index 0).
	 */
	public void moveToFirst(Edge e) {
		edgeList.moveToFirst(e.cell);
		reindexEdges();
	}

	public void moveToLast(Edge e) {
		edgeList.moveToLast(e.cell);
		reindexEdges();
	}

	/**
	 * Orders every node's in edges by inComp and out edges by outComp; null leaves a list as is.
	 */
	public void sortEdges(Comparator inComp, Comparator outComp) {
		for (ListCell c = nodeList.head; c != null; c = c.next) {
			((Node) c.info).sortEdges(inComp, outComp);
		}
	}

	/**
	 * Orders the nodes (and so their indices) by the comparator.
	 */
	public void sortNodes(Comparator comp) {
		nodeList.sort(comp);
		for (ListCell c = nodeList.head; c != null; c = c.next) {
			((Node) c.info).cell = c;
		}
		reindexNodes();
	}

	/**
	 * Orders the edges (and so their indices) by the comparator.
	 */
	public void sortEdges(Comparator comp) {
		edgeList.sort(comp);
		for (ListCell c = edgeList.head; c != null; c = c.next) {
			((Edge) c.info).cell = c;
		}
		reindexEdges();
	}

	private void reindexNodes() {
		int i = 0;
		for (ListCell c = nodeList.head; c != null; c = c.next) {
			((Node) c.info).index = i++;
		}
	}

	private void reindexEdges() {
		int i = 0;
		for (ListCell c = edgeList.head; c != null; c = c.next) {
			((Edge) c.info).index = i++;
		}
	}

	// ---- reading

	public NodeList.NodeListCursor nodes() {
		return nodeList.cursor();
	}

	public NodeList.NodeListCursor nodeCursor() {
		return nodes();
	}

	public NodeList.NodeListCursor getNodeCursor() {
		return nodes();
	}

	public NodeList.NodeListCursor nodeIterator() {
		return nodes();
	}

	public NodeCursor cursor() {
		return nodes();
	}

	public EdgeList.EdgeListCursor edges() {
		return edgeList.cursor();
	}

	public EdgeList.EdgeListCursor edgeCursor() {
		return edges();
	}

	public EdgeList.EdgeListCursor getEdgeCursor() {
		return edges();
	}

	public int nodeCount() {
		return nodeList.size();
	}

	public int edgeCount() {
		return edgeList.size();
	}

	public int numNodes() {
		return nodeCount();
	}

	public int getNodeCount() {
		return nodeCount();
	}

	public int countNodes() {
		return nodeCount();
	}

	public int N() {
		return nodeCount();
	}

	public int numEdges() {
		return edgeCount();
	}

	public int getEdgeCount() {
		return edgeCount();
	}

	public int countEdges() {
		return edgeCount();
	}

	public int E() {
		return edgeCount();
	}

	public int size() {
		return nodeCount();
	}

	/**
	 * One more than the highest node index: the length of an array indexed by node.
	 */
	public int nodeCapacity() {
		return nodeCount();
	}

	public int nodeArraySize() {
		return nodeCount();
	}

	public int nodeIndexBound() {
		return nodeCount();
	}

	public int edgeCapacity() {
		return edgeCount();
	}

	public boolean isEmpty() {
		return nodeList.isEmpty();
	}

	public Node firstNode() {
		return nodeList.head == null ? null : (Node) nodeList.head.info;
	}

	public Node lastNode() {
		return nodeList.tail == null ? null : (Node) nodeList.tail.info;
	}

	public Edge firstEdge() {
		return edgeList.head == null ? null : (Edge) edgeList.head.info;
	}

	public Edge lastEdge() {
		return edgeList.tail == null ? null : (Edge) edgeList.tail.info;
	}

	public Node[] getNodeArray() {
		return nodeList.toNodeArray();
	}

	public Node[] nodeArray() {
		return getNodeArray();
	}

	public Edge[] getEdgeArray() {
		return edgeList.toEdgeArray();
	}

	public Edge[] edgeArray() {
		return getEdgeArray();
	}

	public NodeList getNodeList() {
		return new NodeList(nodes());
	}

	public EdgeList getEdgeList() {
		return new EdgeList(edges());
	}

	public boolean contains(Node v) {
		return v != null && v.graph == this && v.cell != null;
	}

	public boolean contains(Edge e) {
		return e != null && e.graph == this && e.cell != null;
	}

	public boolean containsNode(Node v) {
		return contains(v);
	}

	public boolean containsEdge(Edge e) {
		return contains(e);
	}

	// ---- DataGraph

	public Iterator getNodes() {
		return new ArrayList(nodeList).iterator();
	}

	public Iterator getEdges() {
		return new ArrayList(edgeList).iterator();
	}

	public Object getSource(Object edge) {
		return ((Edge) edge).source;
	}

	public Object getTarget(Object edge) {
		return ((Edge) edge).target;
	}

	// ---- node and edge maps

	/**
	 * Creates a map for values of the nodes; dispose it with disposeNodeMap when done.
	 */
	public NodeMap createNodeMap() {
		NodeMap m = new ElementMap();
		nodeMaps.add(m);
		return m;
	}

	public NodeMap newNodeMap() {
		return createNodeMap();
	}

	public NodeMap nodeMap() {
		return createNodeMap();
	}

	public EdgeMap edgeMap() {
		return createEdgeMap();
	}

	public NodeMap createDoubleMap() {
		return createNodeMap();
	}

	public NodeMap newDoubleMap() {
		return createNodeMap();
	}

	public NodeMap nodeDoubleMap() {
		return createNodeMap();
	}

	public void disposeNodeMap(DataMap2 m) {
		nodeMaps.remove(m);
	}

	public void disposeDoubleMap(NodeMap m) {
		disposeNodeMap(m);
	}

	/**
	 * Creates a map for values of the edges; dispose it with disposeEdgeMap when done.
	 */
	public EdgeMap createEdgeMap() {
		EdgeMap m = new ElementMap();
		edgeMaps.add(m);
		return m;
	}

	public EdgeMap newEdgeMap() {
		return createEdgeMap();
	}

	public EdgeMap newEdgeIntMap() {
		return createEdgeMap();
	}

	public EdgeMap edgeIntMap() {
		return createEdgeMap();
	}

	public void disposeEdgeMap(DataMap2 m) {
		edgeMaps.remove(m);
	}

	public void dispose(DataMap2 m) {
		removeMap(m);
	}

	/**
	 * Disposes a node or an edge map.
	 */
	public void removeMap(DataMap2 m) {
		nodeMaps.remove(m);
		edgeMaps.remove(m);
	}

	// ---- data providers

	/**
	 * Registers data under the key, replacing what was there.
	 */
	public void addDataProvider(Object key, DataMap2 data) {
		dataProviders.put(key, data);
	}

	public void putDataProvider(Object key, DataMap2 data) {
		addDataProvider(key, data);
	}

	public void setDataProvider(Object key, DataMap2 data) {
		addDataProvider(key, data);
	}

	public void addDataMap(Object key, DataMap2 data) {
		addDataProvider(key, data);
	}

	public void setDataMap(Object key, DataMap2 data) {
		addDataProvider(key, data);
	}

	public void addAttributeMap(Object key, DataMap2 data) {
		addDataProvider(key, data);
	}

	public void setAttributeMap(Object key, DataMap2 data) {
		addDataProvider(key, data);
	}

	public void setMap(Object key, DataMap2 data) {
		addDataProvider(key, data);
	}

	public void register(Object key, DataMap2 data) {
		addDataProvider(key, data);
	}

	public void setData(Object key, DataMap2 data) {
		addDataProvider(key, data);
	}

	public void registerAccessor(Object key, DataMap2 data) {
		addDataProvider(key, data);
	}

	public void setProperty(Object key, DataMap2 data) {
		addDataProvider(key, data);
	}

	/**
	 * Returns the data registered under the key, or null.
	 */
	public DataProvider getDataProvider(Object key) {
		Object data = dataProviders.get(key);
		if (data == null || data instanceof DataProvider) {
			return (DataProvider) data;
		}
		return new ProviderView((DataMap2) data);
	}

	public DataProvider getDataMap(Object key) {
		return getDataProvider(key);
	}

	public DataProvider getAttributeMap(Object key) {
		return getDataProvider(key);
	}

	public DataProvider getMap(Object key) {
		return getDataProvider(key);
	}

	public DataProvider getData(Object key) {
		return getDataProvider(key);
	}

	public DataProvider getOption(Object key) {
		return getDataProvider(key);
	}

	public DataProvider getProperty(Object key) {
		return getDataProvider(key);
	}

	public DataProvider dataMap(Object key) {
		return getDataProvider(key);
	}

	public DataProvider getAttribute(Object key) {
		return getDataProvider(key);
	}

	public DataProvider lookup(Object key) {
		return getDataProvider(key);
	}

	public void removeDataProvider(Object key) {
		dataProviders.remove(key);
	}

	public void removeDataMap(Object key) {
		removeDataProvider(key);
	}

	public void removeAttributeMap(Object key) {
		removeDataProvider(key);
	}

	public void removeProperty(Object key) {
		removeDataProvider(key);
	}

	public void unregister(Object key) {
		removeDataProvider(key);
	}

	public Collection getDataKeys() {
		return new ArrayList(dataProviders.keySet());
	}

	public Object[] getDataProviderKeys() {
		return dataProviders.keySet().toArray();
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + nodeCount() + " nodes, " + edgeCount() + " edges]";
	}

	/**
	 * The map that node and edge maps are: values by element.
	 */
	static final class ElementMap implements NodeMap, EdgeMap {
		private final Map values = new HashMap();

		public Object get(Object key) {
			return values.get(key);
		}

		public void set(Object key, Object value) {
			values.put(key, value);
		}
	}

	/**
	 * Serves registered data that was given under a narrower name as a DataProvider.
	 */
	static final class ProviderView implements DataProvider {
		private final DataMap2 data;

		ProviderView(DataMap2 data) {
			this.data = data;
		}

		public Object get(Object key) {
			return data.get(key);
		}

		public int getInt(Object key) {
			return data.getInt(key);
		}

		public double getDouble(Object key) {
			return data.getDouble(key);
		}

		public boolean getBool(Object key) {
			return data.getBool(key);
		}

		public void set(Object key, Object value) {
			data.set(key, value);
		}

		public void setInt(Object key, int value) {
			data.setInt(key, value);
		}

		public void setDouble(Object key, double value) {
			data.setDouble(key, value);
		}

		public void setBool(Object key, boolean value) {
			data.setBool(key, value);
		}
	}

	public void removeData(Object key) {
		removeDataProvider(key);
	}
}
