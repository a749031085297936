package com.velmetia.obf.partition;

import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.IntSink;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.queue.KeyedDoublePriorityQueue;
import com.velmetia.obf.util.ArrayWrappers;
import com.velmetia.obf.util.ContourGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class CutPartitioner {

	static final int  MODE_DEFAULT = 0;
	static final int  MODE_PIVOT   = 1;
	static final int  MODE_LOCAL   = 2;
	static final int  MODE_RANDOM = 3;

	//used unless local mode or ratio batching is active
	class CutState {

		//derived from problem
		Graph graph;
		EdgeMap weights;

		//changes as we partition
		int count;
		NodeMap clusterOf;
		ArrayList clusters;

		private static final double MAX_DOUBLE = Double.MAX_VALUE;
		private final CutPartitioner outer = CutPartitioner.this;
		private final KeyedDoublePriorityQueue queue;
		//weights are inverted when added to queue so the heaviest edge is polled first;
		//the queue uses this map as its priority storage
		private final EdgeMap scratch;

		CutState(Graph graph) {

			this.graph = graph;
			weights   = graph.newEdgeMap();
			scratch   = graph.newEdgeMap();
			queue     = new KeyedDoublePriorityQueue(graph.edgeCount(), scratch, scratch);
			clusterOf = ArrayWrappers.intMap(new int[graph.nodeCount()]);
			count     = 0;
			clusters  = new ArrayList();

		}

		void dispose() {
			queue.dispose();
			graph.disposeEdgeMap(weights);
			graph.disposeEdgeMap(scratch);
			graph = null;
		}

		void register(NodeList cluster) {

			//add to cluster map
			NodeCursor nodes = cluster.nodeCursor();
			while (nodes.valid()) {
				clusterOf.putInt(nodes.node(), count);
				nodes.next();
			}

			//add to cluster list
			clusters.add(cluster);

			//collect edges
			if (cluster.size() > Math.max(outer.split,1)) {
				// Clusters no larger than the split size get a label but have no edges queued, so
				// they are never cut.
				outer.context.collectWeights(graph, cluster, weights);
				NodeCursor cursor = cluster.nodeCursor();
				while (cursor.valid()) {
					Edge e = cursor.node().firstEdge();
					while (e != null) {
						// Weights are negated so that the min-queue returns the heaviest edge
						// first.
						queue.insert(e, -weights.getDouble(e));
						e = e.nextEdge();
					}
					cursor.next();
				}
			}
			count++;
		}

		NodeList[] split(NodeList cluster, NodeMap split) {

			//create the split clusters
			NodeList[] r = new NodeList[2];
			for (int i=0; i<r.length; i++) r[i] = new NodeList();

			//find the label for this cluster
			int n = clusterOf.getInt(cluster.first());
			int m = count; 

			//populate the split clusters
			NodeCursor nodes = cluster.nodeCursor();
			while (nodes.valid()) {
				int s = split.getInt(nodes.node());
				// Only nodes marked with the current positive color, which starts at 2, are on the
				// source side; they take the new label count, and all others keep label n.
				if (s > 0) {
					r[1].addNode(nodes.node());
					clusterOf.putInt(nodes.node(), m);
				}
				else {
					r[0].addNode(nodes.node());
					clusterOf.putInt(nodes.node(), n);
				}
				nodes.next();
			}

			//extend clusters array
			clusters.add(new NodeList()); 
			count++;

			//enqueue edges
			for (int i=0; i<r.length; i++) reinsert(r[i]);

			return r;
		}

		void reinsert(NodeList cluster) {
			clusters.set(clusterOf.getInt(cluster.first()), cluster);
			//only clusters larger than the split size keep their edges queued
			if (cluster.size() > Math.max(outer.split,1)) {
				enqueueEdges(cluster);
			}
			else {
				removeEdges(cluster);
			}
		}

		void enqueueEdges(NodeList cluster) {
			outer.context.collectWeights(graph, cluster, weights);
			NodeCursor nodes = cluster.nodeCursor();
			while (nodes.valid()) {
				Edge e = nodes.node().firstEdge();
				while (e != null) {
					enqueueEdge(e);
					e = e.nextEdge();
				}
				nodes.next();
			}
		}

		void removeEdges(NodeList cluster) {
			NodeCursor nodes = cluster.nodeCursor();
			while (nodes.valid()) {
				Edge e = nodes.node().firstEdge();
				while (e != null) {
					queue.remove(e);
					e = e.nextEdge();
				}
				nodes.next();
			}
		}

		void enqueueEdge(Edge e) {
			if (outer.tracking) {
				if (isBoundary(e)) {
					// MAX_DOUBLE keeps boundary edges behind every candidate and out of
					// hasCandidate.
					queue.update(e, MAX_DOUBLE);
					return;
				}
			}
			queue.update(e, -weights.getDouble(e));

		}

		void updateNeighbors(Edge e) {
			if (!outer.tracking) {
				//no need to update neighbors when not tracking
				return;
			}
			// The target's other edges are marked only when the source also has degree 2.
			if (e.source().degree() == 2) {
				//mark the other edges at the source as boundaries
				EdgeCursor cursor = e.source().edgeCursor();
				while (cursor.valid()) {
					if (!cursor.edge().equals(e)) {
						queue.update(cursor.edge(), MAX_DOUBLE);
					}
					cursor.next();
				}

				//mark the other edges at the target as boundaries
				if (e.target().degree() == 2) {
					cursor = e.target().edgeCursor();
					while (cursor.valid()) {
						if (!cursor.edge().equals(e)) {
							queue.update(cursor.edge(), MAX_DOUBLE);
						}
						cursor.next();
					}
				}
			}
		}

		Edge pollEdge() {
			//weights are inverted, so the minimum is the heaviest edge
			Edge e = (Edge)queue.removeMin();
			// hasCandidate is checked after e has been removed, so the loop ends once only edges
			// at priority 1 or higher remain and then returns the boundary edge.
			while (outer.tracking && isBoundary(e) && hasCandidate()) {
				//push boundary edges back as long as
				//other candidates are available
				queue.insert(e, MAX_DOUBLE);
				e = (Edge)queue.removeMin();
			}
			updateNeighbors(e);
			return e;
		}

		boolean hasCandidate() {
			// Boundary edges are queued at MAX_DOUBLE and so never count; an edge counts only if
			// its negated weight is below 1, e.g. weight 0.5 gives -0.5 and counts, while weight
			// -2 gives 2 and does not.
			return !queue.isEmpty() && queue.minPriority() < 1;
		}

		boolean isBoundary(Edge e) {
			return e.source().degree() < 2 
				|| e.target().degree() < 2;
		}

		NodeList clusterOfNode(Node node) {
			return (NodeList)clusters.get(clusterOf.getInt(node));
		}

		int getCount() {
			return count;
		}

		NodeMap getClusterMap() {
			return clusterOf;
		}

		KeyedDoublePriorityQueue getQueue() {
			return queue;
		}

	}

	//used when the ratio is enabled
	class BatchedCutState extends CutState {

		final Set       candidates;
		int             pendingPops = 0;
		int             threshold;
		private final CutPartitioner outer = CutPartitioner.this;

		BatchedCutState(Graph graph) {
			super(graph);
			// Example: 100 edges and ratio 4 give sqrt(400) = 20; 100 / 20 = 5 is below 15, so the
			// threshold becomes round(6.67) = 7. With 10000 edges and ratio 1 it stays at 100.
			threshold = (int)Math.round(Math.sqrt(graph.edgeCount() * outer.ratio));
			// With no edges the threshold is 0; the double division gives Infinity, so 0 is kept,
			// and every reinsert then flushes the candidates.
			if (((double)graph.edgeCount() / threshold) < 15) {
				threshold = Math.round(graph.edgeCount() / 15f);
			}
			candidates = new HashSet(threshold);
		}

		void dispose() { 
			candidates.clear();
			super.dispose();
		}

		Edge pollEdge() {
			pendingPops++;
			return super.pollEdge();
		}

		NodeList[] split(NodeList cluster, NodeMap split) {
			candidates.remove(cluster);
			return super.split(cluster, split);
		}

		void reinsert(NodeList cluster) {
			clusters.set(clusterOf.getInt(cluster.first()), cluster);
			if (cluster.size() > Math.max(outer.split,1)) {
				candidates.add(cluster);
				// Edges of large clusters are not requeued right away; all pending clusters are
				// enqueued together once threshold polls have happened since the last flush.
				if (pendingPops >= threshold) {
					for (Iterator it=candidates.iterator(); it.hasNext();) {
						enqueueEdges((NodeList)it.next());
					}
					pendingPops = 0;
					candidates.clear();
				}
			}
			else {
				candidates.remove(cluster);
				removeEdges(cluster);
			}
		}

	}

	//used in local mode
	class AdaptiveCutState extends CutState {

		NodeMap         distances;
		final NodeList  path;
		final EdgeList  pathEdges;
		final EdgeMap   marks;
		private final CutPartitioner outer = CutPartitioner.this;

		AdaptiveCutState(Graph graph) {
			super(graph);
			marks = graph.newEdgeMap();
			path        = new NodeList();
			pathEdges   = new EdgeList();
		}

		void dispose() {
			graph.disposeEdgeMap(marks);
			path.clear();
			pathEdges.clear();
			distances = null;
			super.dispose();
		}

		NodeList[] split(NodeList cluster, NodeMap split) {
			// Relies on the distances, marks and pathEdges set by the preceding pollEdge, so split
			// must always follow a pollEdge.
			outer.context.collectRegion(graph, cluster, distances, marks);
			addWeights(pathEdges.edgeCursor(), weights, marks);
			EdgeCursor edges = pathEdges.edgeCursor();
			while (edges.valid()) {
				super.enqueueEdge(edges.edge());
				edges.next();
			}
			return super.split(cluster, split);
		}

		void enqueueEdges(NodeList cluster) {
			//don't need to do anything here
		} 

		Edge pollEdge() {

			Edge e = super.pollEdge();
			path.clear();
			pathEdges.clear();
			// A new map is needed on every poll because collectBoundary treats any positive entry
			// as already visited.
			distances = ArrayWrappers.intMap(new int[graph.nodeCount()]);

			collectBoundary(e, outer.context.getCount(),
					path, pathEdges, distances);

			outer.context.collectRegion(graph, path, distances, marks);
			// The region's weights are taken off the path edges here and added back in split
			// before those edges are requeued.
			subtractWeights(pathEdges.edgeCursor(), weights, marks);

			//the polled edge itself is not kept among the path edges
			pathEdges.remove(e);

			return e;
		}

	}

	static class CutResult {

		private final NodeMap assignment;
		private final int count;
		private final double cost;
		private final Graph graph;

		static CutResult create(Graph graph, NodeMap assignment, int count, double cost) {
			// The live cluster map keeps changing as clusters are split, so the result stores its
			// own copy.
			NodeMap map = ArrayWrappers.intMap(new int[graph.nodeCount()]);
			copyCounts(graph.nodeCursor(), assignment, map);
			return new CutResult(graph, map, count, cost);
		}

		private CutResult(Graph graph, NodeMap assignment, int count, double cost) {
			this.graph = graph;
			this.assignment = assignment;
			this.count = count;
			this.cost = cost;
		}

		NodeMap getAssignment() { return assignment; }
		int getCount() { return count; }
		double getCost() { return cost; }
		Graph getGraph() { return graph; }

	}

	//adds the local values to the weights of every key of the cursor
	static void addWeights(PathCursor pathCursor, DataMap weights, DataMap2 local) {
		for(pathCursor.reset(); pathCursor.valid(); pathCursor.next()) {
			weights.put(pathCursor.key(), 
					weights.getDouble(pathCursor.key()) + local.getDouble(pathCursor.key()));
		}
	}

	//subtracts the local values from the weights of every key of the cursor
	static void subtractWeights(PathCursor pathCursor, DataMap weights, DataMap2 local) {
		for(pathCursor.reset(); pathCursor.valid(); pathCursor.next()) {
			weights.put(pathCursor.key(), 
					weights.getDouble(pathCursor.key()) - local.getDouble(pathCursor.key()));
		}    
	}

	static void copyCounts(PathCursor pathCursor, DataMap2 src, IntSink dst) {
		for(pathCursor.reset(); pathCursor.valid(); pathCursor.next()) {
			dst.putInt(pathCursor.key(), src.getInt(pathCursor.key()));
		}    
	}

	//colors both sides of the cut edge; returns 1 if the sides are still connected,
	//2 if the cut splits the cluster
	static int findAugmentingPath(Edge cut, NodeMap split, int color) {

		NodeList queue = new NodeList();
		//add source node
		queue.add(cut.source());
		//set the color for this node
		split.putInt(cut.source(), color);
		//add target node
		queue.add(cut.target());
		//set the inverse color for this node
		split.putInt(cut.target(), -color);

		while (!queue.isEmpty()) {
			Node node = queue.poll();
			int nodeSplit = split.getInt(node);
			EdgeCursor edges = node.edgeCursor();
			while (edges.valid()) {
				Edge edge = edges.edge();
				Node opposite = edge.opposite(node);
				//already traversed?
				int oppositeSplit = split.getInt(opposite);
				// Marks from earlier calls differ from both colors and fall through to the else
				// branch, where they are overwritten.
				if (oppositeSplit == nodeSplit) { 
					//already traversed this edge
				}
				//reached other side?
				else if (oppositeSplit == -nodeSplit) {
					//both sides are still connected, so the cut
					//did not separate the cluster
					return 1;
				}
				//need to traverse this edge
				else {
					split.putInt(opposite, nodeSplit);
					queue.add(opposite);
				}
				edges.next();
			}
		}
		//the cut separated the cluster into two parts
		return 2;
	}

	//collects the nodes and edges within the given distance of the boundary edge
	static void collectBoundary(Edge boundary, int maxBoundarySize, 
			NodeList boundaryList, 
			EdgeList traversedEdges, NodeMap traversedNodes) {

		if (boundary == null) return;

		DataMap traversedEdgesMarks = ArrayWrappers.newDataMap();
		NodeList queue = new NodeList();
		//add source node
		queue.add(boundary.source());
		//mark the source at distance 1
		traversedNodes.putInt(boundary.source(), 1);
		//add target node
		queue.add(boundary.target());
		//mark the target at distance 1
		traversedNodes.putInt(boundary.target(), 1);

		while (!queue.isEmpty()) {
			Node node = queue.poll();
			int nodeSplit = traversedNodes.getInt(node);
			boundaryList.add(node);
			EdgeCursor edges = node.edgeCursor();
			while (edges.valid()) {
				Edge edge = edges.edge();
				Node opposite = edge.opposite(node);
				//visit unseen nodes while the distance cap is not reached
				if (nodeSplit+1 <= maxBoundarySize && traversedNodes.getInt(opposite) <= 0) {
					traversedNodes.putInt(opposite, nodeSplit+1);
					queue.add(opposite);
				}
				//if we've seen the opposite node, also mark this edge as traversed
				if (traversedNodes.getInt(opposite) > 0) {
					// The mark map records each edge only once, although it is seen from both
					// ends.
					if (!traversedEdgesMarks.isSet(edge)) {
						traversedEdges.add(edge);
						traversedEdgesMarks.set(edge, true);
					}
				} 
				edges.next();
			}
		}
	}

	private final EdgeBundler context;
	private SplitStrategy strategy;
	private int split;
	private int min;
	private int max;
	private int mode;
	private boolean tracking;
	private double ratio;
	private boolean ratioEnabled;

	CutPartitioner() { 
		//default values
		setMin(2);
		setMax(Integer.MAX_VALUE);
		setSplit(1);
		context = new EdgeBundler();	 
		strategy = SplitStrategy.defaultStrategy();
		mode     = MODE_DEFAULT;
		tracking = true;
		ratioEnabled = false;
		ratio = 1.0;
	}

	void configure(double CC) {
		// CC must lie in [0,1]; every setting is reset before the mode is chosen, e.g. 0.5 selects
		// pivot mode with ratio 4 and 0.2 selects local mode.
		if (CC<0 || CC>1) {
			throw new IllegalArgumentException(
					"Ratio must be within [0,1]");
		}

		setTracking(true);
		setMin(2);
		setMax(Integer.MAX_VALUE);
		setSplit(4);
		setMode(MODE_DEFAULT);
		setRatioEnabled(false);
		setRatio(1.0);
		setDepth(2);

		if (CC>.84) {
			setMode(MODE_DEFAULT); 
			return;
		}

		if (CC>.69) {
			setMode(MODE_PIVOT); 
			return;
		}

		if (CC>.29) {
			setMode(MODE_PIVOT);
			setRatioEnabled(true);
			setRatio(4);
			return;
		}

		setMode(MODE_LOCAL);
		setDepth(2);

	}

	SplitStrategy getStrategy() { return strategy; }
	void          setStrategy(SplitStrategy strategy) { 
		if (strategy == null) throw new IllegalArgumentException();
		this.strategy = strategy; 
	}

	int           getSplit() { return split; }
	/**
	 * Values of 1 or less become 2, so the constructor's setSplit(1) yields 2.
	 */
	void          setSplit(int value) { split = value>1 ? value : 2; }

	void  		  setContextTracking(boolean se) { context.setTracking(se); }
	
	int           getMax() { return max; }
	/**
	 * Values of 1 or less mean no limit on the number of clusters.
	 */
	void          setMax(int max) { this.max = max>1 ? max : Integer.MAX_VALUE; }

	int           getMin() { return min; }
	/**
	 * Values of 0 or less become 1.
	 */
	void          setMin(int min) { this.min = min>0 ? min : 1; }

	int 		  getMode() { return mode; } 
	void          setMode(int mode) { this.mode = mode; context.setMode(mode); }

	double        getRatio() { return ratio; }
	void          setRatio(double newRatio) { ratio = newRatio; }

	boolean       isRatioEnabled() { return ratioEnabled; }
	void          setRatioEnabled(boolean newRatioEnabled) { ratioEnabled = newRatioEnabled; }

	void setDepth(int depth) { context.setDepth(depth); }

	void          setTracking(boolean track) { tracking = track; }

	EdgeBundler   getContext() { return context; }

	String describe() {
		StringBuffer buffer = new StringBuffer();
		switch (mode) {
			case MODE_DEFAULT: {
				buffer.append("default");
				if (ratioEnabled) buffer.append('_').append(ratio); break;
			}
			case MODE_PIVOT: {
				buffer.append("pivot");
				if (ratioEnabled) buffer.append('_').append(ratio); break;
			}
			case MODE_LOCAL: {
				buffer.append("local");
				buffer.append('_').append(context.getCount()); break;
			}
			case MODE_RANDOM: {
				buffer.append("random"); break;
			}
			default: buffer.append("no mode");
		}
		buffer.append(" min:").append(min);
		buffer.append(" max:").append(max); 
		buffer.append(" split:").append(split);
		return buffer.toString();
	}

	int partition(Graph graph, NodeMap partitionMap) {
		ContourGroup contours = new ContourGroup(graph);
		Edge[] edges = graph.getEdgeArray();
		CutState cutState;
		if (mode == MODE_LOCAL) {
			cutState = new AdaptiveCutState(graph);
		}
		else if (ratioEnabled) {
			cutState = new BatchedCutState(graph);
		}
		else {
			cutState = new CutState(graph);
		}
		//register components before moving on!
		NodeList[] components = ComponentCounter.components(graph);
		for (int i=0; i<components.length; i++) {
			cutState.register(components[i]);
		}
		//the initial partition is just the components found above
		CutResult optCut = CutResult.create(graph, 
				cutState.getClusterMap(), cutState.getCount(), 
				strategy.select(edges, cutState.getClusterMap(), cutState.getCount()));

		NodeMap split = ArrayWrappers.intMap(new int[graph.nodeCount()]);
		int pathLength = 1;

		// Stops once max clusters exist or no edge with priority below 1 is left.
		while (cutState.getCount() < max 
				&& cutState.hasCandidate()) {
			Edge cut = cutState.pollEdge();
			contours.hideEdge(cut);
			NodeList remainingCluster = cutState.clusterOfNode(cut.source());
			//color index starts at 2
			pathLength++;
			// Each call uses a fresh color one higher than the last, so marks left in split by
			// earlier calls never match color or -color and count as unvisited.
			int pathStatus = findAugmentingPath(cut, split,  pathLength);
			// findAugmentingPath returns only 1 or 2.
			if (pathStatus == 1) {
				//cut did not separate the cluster, so it is reinserted as it is
				cutState.reinsert(remainingCluster);
			}
			else if (pathStatus == 2) {
				//cluster is divided once we cut this edge, 
				cutState.split(remainingCluster, split);
				//now let's see how good this solution is compared to the best so far
				CutResult partition = CutResult.create(
						graph, cutState.getClusterMap(), cutState.getCount(),
						strategy.select(edges, cutState.getClusterMap(), cutState.getCount()));
				// A solution with exactly min clusters always replaces the best so far; otherwise
				// only a strictly larger value from strategy.select does.
				if (partition.getCount() == min
						|| partition.getCost() > optCut.getCost()) {
					optCut = partition;
				}
			}
			else {
				throw new IllegalStateException(
						"There shouldn't be more than 2 components after an edge removal.");
			}
		}

		// The stored copy is the best partition found, not the final state of the cut state.
		copyCounts(graph.nodeCursor(), optCut.getAssignment(), partitionMap);
		cutState.dispose();
		contours.unhideAll();
		return optCut.getCount();

	}

}
