package com.velmetia.layout;

import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.geom.Point;
import com.velmetia.obf.util.ArrayWrappers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Assigns horizontal node coordinates in a layered drawing.
 * Nodes are aligned into blocks in four passes, each with another
 * combination of layer order and node order within the layers.
 * Every block is placed as close as possible to its neighbours and the
 * final coordinate of a node is the average of the two median results.
 */
public class TreeLayout extends AbstractLayout
{

	/**
	 * Stores the position of the node within its layer.
	 */
	private int[] order;

	/**
	 * Stores the index of the preceding node in the node's layer or -1
	 * if the node is the first one.
	 */
	private int[] parent;

	/**
	 * Stores the index of the following node in the node's layer or -1
	 * if the node is the last one.
	 */
	private int[] prev;

	/**
	 * Marks edges that must not be used to align nodes.
	 */
	private boolean[] fixed;

	/**
	 * Stores the index of the root node of the block the node belongs to.
	 */
	private int[] root;

	/**
	 * Stores the index of the next node in the node's block; the last node
	 * of a block links back to the root.
	 */
	private int[] threadNext;

	/**
	 * Stores the horizontal coordinates computed in each of the four passes.
	 */
	private double[][] metrics;

	/**
	 * Stores the shift of a class, indexed by its sink, or Double.MAX_VALUE
	 * if the class is not shifted.
	 */
	private double[] shift;

	/**
	 * Stores the sink of the class the block of the node belongs to.
	 */
	private int[] leader;

	/**
	 * Marks block roots whose neighbours were already examined when computing
	 * the class shifts.
	 */
	private boolean[] visited;

	/**
	 * Stores the horizontal port offset of the edge that aligns the node
	 * with its predecessor in the block.
	 */
	private double[] leftOffset;

	/**
	 * Stores the horizontal port offset of the edge that aligns the node
	 * with its successor in the block.
	 */
	private double[] rightOffset;

	/**
	 * Stores the width of the node.
	 */
	private double[] nodeSize;


	/**
	 * Stores the minimum distance between the node and the following
	 * node in its layer.
	 */
	private double[] extent;



	protected void computeLayout(NodeList[] nodeLists, DataMap2 coords)
	{
		// cache graph for fast access
		GraphLayoutBase g = graph;

		layoutNodeLists(g, nodeLists);

		initArrays(g, nodeLists);

		// Needs order and fixed as set by initArrays.
		fixOverlaps(nodeLists, ArrayWrappers.toEdgeMap(fixed), fixedNodes, order);
		// first pass in the original order
		initNodeState(g, metrics[0]);
		centerChildren(g, nodeLists);
		propagateOffsets(g, metrics[0], nodeLists);
		// Mirroring again after each pass returns the layers to the orientation the next pass
		// expects.
		mirrorLayers(nodeLists);

		// second pass with mirrored layers, the result is negated to undo the mirroring
		initNodeState(g, metrics[1]);
		centerChildren(g, nodeLists);
		propagateOffsets(g, metrics[1], nodeLists);
		mirrorLayers(nodeLists);
		// The mirrored pass measured from the right, so negation brings it back to the common
		// direction.
		negateAll(metrics[1]);
		// The third and fourth passes run on reversed edges and layers; the second reverseOrder
		// restores them.
		reverseOrder(nodeLists);

		// third pass with reversed edges and layers
		initNodeState(g, metrics[2]);
		centerChildren(g, nodeLists);
		propagateOffsets(g, metrics[2], nodeLists);
		mirrorLayers(nodeLists);

		// fourth pass with reversed edges and layers and mirrored layers
		initNodeState(g, metrics[3]);
		centerChildren(g, nodeLists);
		propagateOffsets(g, metrics[3], nodeLists);
		mirrorLayers(nodeLists);
		negateAll(metrics[3]);


		// restore original order
		reverseOrder(nodeLists);
		centerNodes(g);

	}

	void negateAll(double[] dArr)
	{
		for (int i = 0; i < dArr.length; i++)
		{
			dArr[i] = -dArr[i];
			if (flag !=0) break;
		}

	}

	void mirrorLayers(NodeList[] nodeLists)
	{
		// first reverse all node lists
		for (int i = 0; i < nodeLists.length; i++)
		{
			nodeLists[i].reverseNodes();
			if (flag !=0) break;
		}
		// recompute the neighbour data for the reversed layers
		for (int i = 0; i < nodeLists.length; ++i)
		{
			int count = 0;
			Node lastNode = null;
			NodeCursor nc =  nodeLists[i].nodeCursor();
			while (nc.valid())
			{
				Node node = nc.node();
				int index = node.getIndex();
				order[index] = count++;
				parent[index]= (lastNode != null ? lastNode.getIndex() : -1);
				prev[index]= -1;

				if (lastNode != null)
				{
					prev[lastNode.getIndex()]= index;
					// extent still describes the gap to the node that followed in the old order.
					// It is read before the next step overwrites it.
					extent[lastNode.getIndex()]= extent[index];
				}
				lastNode	 = node;

				// prepare in edges
				int count2 = node.getLeftCount( );

				if (count2 > 1)
				{
					Edge last = node.getLeftLast();
					for(Edge e = node.getLeftFirst(); count2 > 1; --count2)
					{
						Edge ne = e;
						// The next edge is fetched before placeEdge moves the current one.
						e = ne.nextTargetEdge();

						graph.placeEdge(ne, ne.nextSourceEdge(), last, 1, 0);
					}
				}
				count2 = node.getRightCount();

				if(count2 > 1)
				{
					Edge last = node.getRightLast();
					for(Edge e = node.getRightFirst(); count2 > 1; --count2)
					{
						Edge ne = e;
						e = ne.nextSourceEdge();
						graph.placeEdge(ne, last, ne.nextTargetEdge(), 0, 1);
					}
				}
				nc.next();

				if (flag !=0) break;
			}
		}

		EdgeCursor ec = graph.edgeCursor();
		while (ec.valid())
		{
			Edge e = ec.edge();
			{
				Point p = graph.getSourcePortOffset( e );
				// Port offsets are mirrored together with the node order.
				graph.setSourcePortOffset( e, new Point( -p.getX( ), p.getY( ) ) );
			}

			{
				Point p =  graph.getTargetPortOffset( e );
				graph.setTargetPortOffset( e, new Point( -p.getX( ), p.getY( ) ) );
			}
			ec.next();

			if (flag !=0) break;
		}
	}

	void reverseOrder(NodeList[] coverage)
	{

		EdgeCursor ec = graph.edgeCursor();

		while (ec.valid())
		{
			Edge e = ec.edge();
			// Swapping the offsets keeps each offset at the same node after the edge is reversed.
			graph.reverseEdge(e);
			{
				Point s = graph.getSourcePortOffset(e);
				Point t = graph.getTargetPortOffset(e);
				graph.setTargetPortOffset(e, s);
				graph.setSourcePortOffset(e, t);
			}
			ec.next();

			if (flag !=0) break;
		}

		EdgeList2 edges = new EdgeList2(coverage);
		for (int i = 0; i < coverage.length; ++i)
		{
			coverage[i] =  (NodeList)edges.next();

			if (flag !=0) break;
		}

		Sorter left =  new Sorter(order, (byte) 6);
		Sorter right = new Sorter(order, (byte) 5);
		graph.applyOrdering(left,right);
	}

	protected void initArrays(Graph g, NodeList[] components)
	{
		int nodeCount = g.getNodeCount();
		int edgeCount = g.getEdgeCount();

		order  = new int[ nodeCount ];
		parent = new int[ nodeCount ];
		prev = new int[ nodeCount ];
		root = new int[ nodeCount ];
		threadNext =  new int[ nodeCount ];
		leader =  new int[ nodeCount ];
		nodeSize = new double[ nodeCount ];
		extent =  new double[ nodeCount ];

		metrics = new double [ 4 ][nodeCount];
		shift =   new double[ nodeCount ];
		leftOffset =  new double[ nodeCount ];
		rightOffset = new double[ nodeCount ];
		visited =  new boolean[nodeCount];
		fixed = new boolean[ edgeCount ];


		//Initialize orders and neighbour arrays
		for (int i = 0; i < components.length; ++i)
		{
			int count = 0;
			Node lastNode = null;
			NodeCursor nc = components[i].nodeCursor();
			while (nc.valid())
			{

				Node node = nc.node( );
				int index = node.getIndex();
				order[index] = count++;
				parent[index] = (lastNode != null ? lastNode.getIndex() : -1);
				prev[index]= -1;

				if (lastNode != null)
				{
					prev[lastNode.getIndex()] = index;
					extent[lastNode.getIndex()]= getCoordinate(lastNode);
				}

				nodeSize[index] =  graph.getNodeWidth(node);
				lastNode = node;
				nc.next();
				if (flag !=0) break;
			}
			if (flag !=0) break;
		}

		// Uses the order filled in above, so it must follow the loop.
		g.applyOrdering(new Comparators.ByOrder(order, true), new Comparators.ByOrder(order, false));

	}


	protected void initNodeState(Graph graph, double[] center)
	{

		NodeCursor nc = graph.nodeCursor();

		while (nc.valid())
		{
			int index = nc.node().getIndex();

			// Every node starts as its own block and its own class.
			root[index]= index;
			threadNext[index]= index;
			// Double.MAX_VALUE marks a node as not yet placed.
			center[index]= Double.MAX_VALUE;
			leader[index]= index;
			shift[index]= Double.MAX_VALUE;
			visited[index]= false;
			leftOffset[index]= rightOffset[index]= 0;
			nc.next();
			if (flag !=0) break;
		}
	}

	public static void fixOverlaps(NodeList[] coverage, EdgeMap fixed,NodeMap fixedNodes, int[] order)
	{
		final int layerCount = coverage.length ;

		// Only layers 2 to layerCount - 2 are scanned.
		for( int l = 2;l < layerCount - 1; l++)
		{
			int rightTerminal = -1;
			int firstRightIdx = 0;
			int rightIdx = 0;
			NodeCursor nc = coverage[l].nodeCursor();
			NodeCursor nc2 =  coverage[l].nodeCursor();
			while (nc2.valid())
			{
				Node source = nc2.node();
				Node target = null;
				boolean left = false;
				// A node with one incoming edge whose both ends are fixed nodes closes a segment.
				if (source.getLeftCount() == 1)
				{
					target = source.getLeftFirst().getTarget();
					left = fixedNodes.get(target) != null && fixedNodes.get(source) != null;
				}

				// A segment also closes at the last node of the layer, bounded by the size of the
				// previous layer.
				if (rightIdx == coverage[ l ].size() - 1 || left)
				{
					int rightBorder = left ? order[ target.getIndex( ) ] : coverage[l-1].size( );

					for (int i = firstRightIdx; i <= rightIdx; ++i)
					{
						// mark edges crossing the edge between the two fixed nodes
						for(EdgeCursor leftEdges =  nc.node().getEdges(); leftEdges.valid(); leftEdges.next())
						{
							int idx = order[leftEdges.edge().getTarget( ).getIndex()];
							// Edges whose target lies outside the range between the previous and
							// current border are excluded from alignment.
							if (idx < rightTerminal || idx > rightBorder)
							{
								fixed.set(leftEdges.edge(), true);
							}
							if (flag !=0) break;
						}

						nc.next();
						++firstRightIdx;
					}

					rightTerminal = rightBorder;
				}
				++rightIdx;
				nc2.next();
			}
		}
	}


	public void centerChildren(GraphLayoutBase graph, NodeList[] coverage)
	{
		int layers = coverage.length;

		for (int l = 1; l < layers; ++l)
		{
			int lastOrder = -1;

			for (ListCell cell = coverage[l].firstCell(); cell != null; cell = cell.next())
			{
				Node node = (Node)cell.getItem();
				int nodeIndex = node.getIndex();
				int nodeDegree = node.getLeftCount();

				if (nodeDegree != 0)
				{
					// only the median edges may align the node
					int s = (int)Math.floor((double)(nodeDegree + 1) / 2.0);
					int e = (int)Math.ceil((double)(nodeDegree + 1) / 2.0);
					int i = 1;
					Edge edge = node.getLeftFirst();
					for (; i < s; ++i, edge = edge.nextTargetEdge());

					for (boolean first = false;i <= e; ++i, edge = edge.nextTargetEdge())
					{
						// Set once the node has joined a block, so at most one median edge aligns
						// each node.
						if (first)
						{
							break;
						}
						EdgeLayout el = this.graph.getEdgePath(edge);
						int targetIndex = edge.getTarget().getIndex();
						// Only a node that still forms its own block may be aligned, and never
						// along an edge marked in fixed.
						if (threadNext[nodeIndex] == node.getIndex() && !fixed[edge.getIndex()])
						{
							// Target positions must strictly increase along the layer, so that the
							// alignments of one layer never cross.
							if (lastOrder < order[targetIndex])
							{
								lastOrder = order[targetIndex];

								// The target was the last node of its block, because its thread
								// pointed back to the root. The node is appended and closes the
								// cycle back to the root.
								threadNext[targetIndex]= node.getIndex();
								root[nodeIndex]= root[targetIndex];
								threadNext[nodeIndex]= root[nodeIndex];
								first = true;
								rightOffset[targetIndex]=  el.getSourceOffset().getX();
								leftOffset[nodeIndex]= el.getTargetOffset().getX();
							}
						}
					}
				}
			}
		}
	}

	protected void propagateOffsets(GraphLayoutBase graph, double[] center, NodeList[] coverage)
	{
		int layers = coverage.length;
		NodeList list = null;

		// first place all blocks starting at their roots...
		for (int i = layers - 1; i >= 0; --i)
		{
			list = coverage[i];
			for (ListCell cell = list.firstCell(); cell != null; cell = cell.next())
			{
				Node node = (Node)cell.getItem();
				// Only unplaced block roots start a walk; other members are placed together with
				// their root.
				if (root[node.getIndex()] == node.getIndex() && center[node.getIndex()] == Double.MAX_VALUE)
				{
					computeSubtreeOffsets(node.getIndex(), center);
				}
			}
		}

		// ...then compute the class shifts starting at the first node of each layer...
		for (int i = 0; i < layers; ++i)
		{
			list = coverage[i];
			NodeCursor nc = list.nodeCursor();
			if (nc.valid())
			{
				// Only the first node of each layer starts a class walk.
				Node node = coverage[i].nodeCursor().node();
				int nodeIndex = node.getIndex();
				if (leader[root[nodeIndex]] == nodeIndex && !visited[nodeIndex])
				{
					visited[nodeIndex] = true;
					propagateMinGaps(nodeIndex, center);
				}
			}

		}

		// ...and apply them
		for (NodeCursor nc = graph.nodeCursor(); nc.valid() ; nc.next( ))
		{
			int i = nc.node().getIndex();
			// Double.MAX_VALUE means the class keeps its position.
			double offset = shift[leader[root[i]]];
			if (offset < Double.MAX_VALUE)
			{
				center[i] += offset;
			}
		}
	}

	private void computeSubtreeOffsets(int index, double[] center)
	{
		List stack = new ArrayList( 50 );
		stack.add( new Walk( index ) );

		while( !stack.isEmpty( ) )
		{
			Walk walk = (Walk)stack.get(stack.size( ) - 1);

			switch( walk.state )
			{
				case 0://goto next step
				{
					center[walk.node]= 0;
					walk.accumulated = 0;
					walk.first = true;
					walk.current = walk.node;
					walk.state = 1;
				}

				case 1:
					if( walk.current != walk.node )
					{
						walk.accumulated -= leftOffset[walk.current];
					}
					if( order[walk.current] > 0 )
					{
						walk.state = 2; //goto next step
						break;
					}

					walk.state = 4; //goto last step
					break;

				case 2: // block of the preceding node in the layer
					walk.parent = parent[walk.current];
					walk.target = root[walk.parent];
					// The preceding block is not placed yet. It is pushed, and this walk resumes
					// at state 3 once that block is done, instead of recursing.
					if( center[walk.target] == Double.MAX_VALUE )
					{
						stack.add( new Walk( walk.target ) ); //interrupt
						walk.state = 3;
						break;
					}
					walk.state = 3;
				// Cases 0, 2 and 3 fall through on purpose.
				case 3:
				{
					int targetIndex = walk.target;
					int nodeIndex = walk.node;
					int parentIndex = walk.parent;
					// A block joins the class of the first preceding block it meets.
					if( leader[nodeIndex] == nodeIndex )
					{
						leader[nodeIndex] = leader[targetIndex];
					}
					// Only blocks of the same class constrain each other here; gaps between
					// classes are resolved through shift.
					if( leader[nodeIndex] == leader[targetIndex] )
					{
						// The node's block must sit right of the preceding node's block: parent
						// center plus half of both widths plus the gap, minus the offset of the
						// current node from the root. For example, 10 + 0.5 * (20 + 30) + 5 - 4 =
						// 36.
						double c = center[parentIndex]+ 0.5 * (nodeSize[parentIndex] + nodeSize[walk.current]) +extent[parentIndex]- walk.accumulated;
						if( walk.first )
						{
							center[nodeIndex] = c;
							walk.first = false;
							if( flag !=0 ) center[nodeIndex] = Math.max( center[nodeIndex], c);
						}
						else
						{
							// Taking the maximum keeps the block right of every preceding block
							// across all of its nodes.
							center[nodeIndex] = Math.max( center[nodeIndex], c);
						}
					}
					walk.state = 4;
				}

				case 4:
				{
					walk.accumulated += rightOffset[walk.current];
					walk.current = threadNext[walk.current];
					if( walk.current != walk.node )
					{
						walk.state = 1; //go to next iteration
						break;
					}
					walk.state = -1;
					stack.remove( stack.size( ) - 1 );
					// place all nodes of the block relative to its root
					int node = walk.node;
					double offset = 0.0d;
					// Each member is placed at the root's center minus its left offset plus the
					// right offsets before it. For example, a root right offset of 3 and a left
					// offset of 1 give root + 2.
					for( int currentIdx = node; ; )
					{
						if( currentIdx != node )
						{
							offset -= leftOffset[currentIdx];
						}

						center[currentIdx]=  center[node] + offset;

						offset += rightOffset[currentIdx];
						currentIdx = threadNext[currentIdx];
						if( currentIdx == node )
						{
							break;
						}
					}
					break;
				}
				default:
					stack.remove( stack.size( ) - 1 );
			}
		}
	}

	/**
	 * Explicit frame for computeSubtreeOffsets; state selects where to resume after a pushed block
	 * is finished.
	 */
	private static final class Walk
	{
		final int node;

		byte state;

		int current;

		double accumulated;

		boolean first;

		int parent;

		int target;

		Walk( int node )
		{
			this.node = node;
		}
	}

	private void propagateMinGaps(int rootIndex, double[] center)
	{
		ArrayList stack = new ArrayList();
		stack.add(new Cursor(rootIndex));
		while (stack.size() > 0)
		{
			Cursor  cursor = (Cursor)stack.get(stack.size() - 1);
			int current = cursor.index;
			int node = cursor.node;
			// The cursor advances before the current node is examined. Once the cycle is complete
			// it is popped, but the current node is still handled.
			cursor.index = threadNext[current];
			if (cursor.index == node)
			{
				stack.remove(stack.size() - 1);
			}

			int neighbor = prev[current];
			if (neighbor < 0)
			{
				continue;
			}

			int neighborLeader = leader[root[neighbor]];

			if (neighborLeader != leader[node])
			{
				// Free space between this class and the following node's class. A negative value
				// means the classes would overlap.
				double delta = center[neighbor] - center[current]- extent[current] - 0.5  * (nodeSize[current] +  nodeSize[neighbor]);
				if (shift[neighborLeader] !=Double.MAX_VALUE)
				{
					delta += shift[neighborLeader];
				}
				// The smallest gap over all neighbours decides the class shift.
				shift[leader[node]] = Math.min(shift[leader[node]], delta);
				continue;
			}
			// Each block of the same class is expanded only once.
			if (visited[root[neighbor]])
			{
				continue;
			}
			visited[ root[neighbor] ] = true;
			stack.add(new Cursor( root[ neighbor ] ));
			if (flag !=0) break;
		}
	}

	/**
	 * Walks the nodes of one block, starting and ending at its root.
	 */
	private static class Cursor
	{
		int index;
		final int node;

		Cursor(int node)
		{
			this.node = node;
			index = node;
		}
	}

	protected void centerNodes(GraphLayoutBase graph)
	{
		double[] rc = new double[4];
		double[] nc = new double[4];

		NodeCursor nodes = graph.nodeCursor();
		while( nodes.valid() )
		{

			int idx = nodes.node().getIndex();
			nc[0]+= metrics[0][idx];
			nc[1]+= metrics[1][idx];
			nc[2]+= metrics[2][idx];
			nc[3]+= metrics[3][idx];
			nodes.next();
			if (flag !=0) break;
		}

		// Subtracting each pass's mean aligns the four results before the median is taken.
		nc[0]/= (double)graph.nodeCount();
		nc[1]/= (double)graph.nodeCount();
		nc[2]/= (double)graph.nodeCount();
		nc[3]/= (double)graph.nodeCount();

		nodes = graph.nodeCursor();
		while( nodes.valid() )
		{
			Node node = nodes.node();
			int idx = node.getIndex();

			Point p =  graph.getNodeCenter( node );

			rc[0] = metrics[0][idx] - nc[0];
			rc[1] = metrics[1][idx] - nc[1];
			rc[2] = metrics[2][idx] - nc[2];
			rc[3 ] = metrics[3][idx] - nc[3];

			// After sorting, rc[1] and rc[2] are the medians. For example, -4, 1, 3, 9 give x = 2.
			Arrays.sort(rc);
			// use the average of the two median coordinates
			double x = (rc[1] + rc[2]) / 2.0;
			graph.setNodeCenter(node, new Point( x,p.getY()));

			nodes.next();
			if (flag !=0) break;
		}
	}

	/**
	 * Releases the per-layout arrays.
	 */
	protected void dispose()
	{
		super.dispose();
		order = null;
		parent = null;
		nodeSize = null;
		extent = null;
		prev = null;
		fixed = null;
		root = null;
		threadNext = null;
		metrics = null;
		shift = null;
		leader = null;
		visited = null;
		rightOffset = null;
		leftOffset = null;
	}


}
