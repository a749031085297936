/*
 * Orders the nodes inside each layer of a layered graph so that edges between neighbouring layers
 * cross as little as possible. calculateRoutes runs initialize, which builds shared arrays and
 * reads optional port and group data. It then runs prepareLayers, which places nodes by a
 * depth-first visit, then optimize, which alternates barycenter or median sweeps with adjacent
 * swaps, and then random restarts while time and iterations remain. sequenceIndex, each node's
 * position in its layer, must always match the layer lists, because crossing counters and edge
 * comparators read it. takeLayers releases the working state and returns the layers.
 */
package com.velmetia.layout.hierarchic;

import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.obf.graph.ObjectList;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.Direction;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.obf.util.ArrayWrappers;
import com.velmetia.obf.layout.RandomSource;
import com.velmetia.obf.util.ComparisonUtil;

import com.velmetia.layout.RouteCalculator;
import com.velmetia.obf.algo.AbortHandler;
import com.velmetia.obf.algo.DepthFirstSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClassicLayerSequencer implements RouteCalculator
{
	/**
	 * Layer number per node. prepareLayers uses it directly as an index into layers, so each value
	 * must lie between 0 and layerCount - 1.
	 */
	private NodeMap ranks;
	/**
	 * Per node, the registry cell added last for it by countEdgeCrossings, which marks where a
	 * later scan of that registry may stop. It is set back to null once the node's entries have
	 * been consumed.
	 */
	private ListCell[] savedEntries;
	/**
	 * Position of each node within its layer, indexed by node index. Crossing counts, edge
	 * comparators and the median and barycenter values all read it, so any change to a layer list
	 * must be mirrored here.
	 */
	int[] sequenceIndex;
	/**
	 * Scratch array with one slot per node. sortLayer and restoreOrder fill it with a layer's
	 * nodes in their new order before writing them back into the list cells.
	 */
	private Node[] nodeOrder;
	/**
	 * Sort key per node, read by nodeComparator. It holds barycenter or median values during
	 * sweeps and random values during restarts.
	 */
	private float[] sortKeys;
	/**
	 * Holds one node's adjusted neighbour positions in medianValue. initialize sizes it from the
	 * largest in- or out-degree, so the edges of any node fit.
	 */
	private float[] medianBuffer;
	private Comparator nodeComparator;
	private Comparator priorityComparator;
	private Comparator verticalComparator;
	GraphLayoutBase graph;
	int layerCount;
	NodeList[] layers;
	private RandomSource random;
	/**
	 * Milliseconds allowed from the start of initialize. hasTimeLeft compares against it before
	 * every sweep and restart.
	 */
	private long timeLimit = 1000L;
	private long startTime;
	private ObjectList tmpListA;
	private ObjectList tmpListB;
	/**
	 * One cell per edge, indexed by edge index, reused by weightedCrossingsForNode. A null info
	 * means the edge is not currently open in a registry list.
	 */
	private ListCell[] entries;
	private int resultCost;
	/**
	 * 0 selects barycenterValue and 1 selects medianValue in the sweeps. Any other value leaves
	 * the sort keys as they were, and only the tie-break term is added.
	 */
	private byte mode = 0;
	/**
	 * When set, optimize follows its sweeps with block alignment passes for as long as they lower
	 * the count.
	 */
	private boolean keepBest = false;
	/**
	 * When set, each sweep step re-sorts edge lists and makes adjacent-swap passes after the key
	 * sort, and sweep ends with bubbleSortLayers.
	 */
	private boolean sortLayers = true;
	private boolean skipFlag = false;
	/**
	 * downCategory and downOrder hold, per edge index, the category and rank derived from the
	 * source port; upCategory and upOrder do the same for the target port. computeCategories
	 * leaves a side null when its port map is missing.
	 */
	int[] downCategory;
	int[] upCategory;
	int[] downOrder;
	int[] upOrder;

	/**
	 * North source ports and south target ports give CAT_DOUBLE, west gives CAT_MINUS, east gives
	 * CAT_PLUS, and all others give CAT_NONE. In the pair counters, an edge with the higher
	 * category at a shared node is expected to lie to the right.
	 */
	static final int CAT_DOUBLE = -2;
	static final int CAT_MINUS = -1;
	static final int CAT_NONE = 0;
	static final int CAT_PLUS = 1;

	/**
	 * Key of optional node data whose Number values assign group ids. Nodes of one layer that
	 * share an id are pulled together by sortGroupLayer.
	 */
	public static final Object groupKey = "y.layout.hierarchic.ClassicLayerSequencer.GROUP_KEY";

	private boolean hasGroups = false;
	/**
	 * Per layer, the sorted group ids carried by at least two nodes of that layer. The entry is
	 * null when no id repeats there.
	 */
	private int[][] groupRanks;
	/**
	 * Per node, its group id when that id repeats in the node's layer, otherwise
	 * Integer.MIN_VALUE, which inGroup never matches.
	 */
	private int[] groupIds;
	/**
	 * forwardComparator is applied to out-edge lists and backwardComparator to in-edge lists.
	 * initialize picks port-aware comparators for a side only when port ranks exist for it.
	 */
	Comparator forwardComparator;
	Comparator backwardComparator;
	private Comparator leftComparator;
	private Comparator rightComparator;
	public static final byte MODE_FORWARD = 0;
	public static final byte MODE_BACKWARD = 1;
	int sweepCount;
	/**
	 * Counts, for one call of weightedCrossingsForNode, how many edges the node opened in each
	 * category. The index is category + 2, so CAT_DOUBLE maps to 0 and CAT_PLUS to 3.
	 */
	final int[] bendCounts = new int[4];
	private static final int UNIT = 1;
	private static final int NO_VALUE = -1;
	private int cachedMaxValue = NO_VALUE;
	/**
	 * Upper bound on the number of random restarts in calculateRoutes.
	 */
	private int maxIterations = 40;
	
	
	public void setSortLayers( boolean sortSubLayers )
	{
		this.sortLayers = sortSubLayers;
	}

	
	public boolean isSortLayers()
	{
		return sortLayers;
	}
	
	
	public void setMode( byte mode )
	{
		this.mode = mode;
	}
	
	public byte getMode()
	{
		return mode;
	}

	
	public void setKeepBest( boolean keepBest )
	{
		this.keepBest = keepBest;
	}

	
	public boolean isKeepBest()
	{
		return keepBest;
	}
	
	
	public void setTimeLimit( long ms )
	{
		this.timeLimit = ms;
	}
	
	
	public int getResultCost()
	{
		return resultCost;
	}
	
	
	/**
	 * Copies settings only from another ClassicLayerSequencer; any other strategy is ignored. The
	 * grouping flag copied here is replaced in initialize by whether the graph carries group data.
	 */
	public void copyFrom( RouteCalculator strategy )
	{
		if (strategy instanceof ClassicLayerSequencer) {
			ClassicLayerSequencer sequencer = (ClassicLayerSequencer)strategy;
			setKeepBest( sequencer.isKeepBest() );
			setSortLayers( sequencer.isSortLayers() );
			setGroupingEnabled( sequencer.isGroupingEnabled() );
			setTimeLimit( sequencer.getTimeLimit() );
			setMode( sequencer.getMode() );
			setKeepBest( sequencer.isKeepBest() );
		}
	}
	
	
	/**
	 * Returns the layers with nodes in their final order and stores the best crossing count in
	 * resultCost. maxLayer is the number of layers, so every rank in ranks must be below it.
	 * Restarts run only when the first optimize left crossings and time remains. The best
	 * arrangement so far is held in order, a copy of sequenceIndex.
	 */
	public NodeList[] calculateRoutes( GraphLayoutBase graph, NodeMap ranks, int maxLayer )
	{
		initialize( graph, ranks, maxLayer );
		// initiale Knotenreihenfolge
		sweepCount = 0;
		prepareLayers( false );
		computeGroupRanks();

		int cost = optimize();

		if (hasTimeLeft() && cost > 0)
		{
			int[] order = copySequence();

			for (int i = 0; i < maxIterations && cost > 0 && hasTimeLeft(); i++)
			{
				int rc;

				// i & 3 is i mod 4, so restarts alternate in pairs. For i = 0, 1, 4, 5 and so on,
				// the layers are rebuilt from a randomised depth-first visit; for i = 2, 3, 6, 7,
				// each layer is shuffled by random keys.
				if ((i & 3) < 2)
				{
					// verwerfe vorige Ordnung, baue die Schichten mit zufälliger Kantenreihenfolge neu auf
					prepareLayers( true );
				}
				else
				{
					// erzeuge Zufallsreihenfolge
					for (int j = 0; j < sortKeys.length; j++)
					{
						sortKeys[j] = random.nextFloat();
					}
					// sortiere Schichten jeweils nach Zufallsreihenfolge
					for (int j = 0; j < layers.length; j++)
					{
						sortLayer( layers[j], nodeComparator );
					}
				}
				// optimiere Anordnung
				rc = optimize();

				// Only a strict improvement replaces the saved order, so a tie keeps the earlier
				// result.
				if (rc < cost)
				{
					saveSequence( order );
					cost = rc;
				}
			}

			// stelle die beste gefundene Anordnung her
			restoreSequence( order );
			// The last restart's order is still in the lists. Restoring sequenceIndex from order
			// and then rebuilding the lists from it brings back the best arrangement found.
			restoreOrder();
		}

		resultCost = cost;

		return takeLayers();
	}

	
	/**
	 * Runs only when grouping is on. A group id counts in a layer only if at least two of that
	 * layer's nodes carry it. For a layer with values 3, 5, 3, 7, groupRanks holds [3], the two
	 * nodes with 3 get groupIds 3, and the nodes with 5 and 7 get Integer.MIN_VALUE.
	 */
	void computeGroupRanks()
	{
		if (hasGroups)
		{
			groupIds = new int[graph.nodeCount()];
			groupRanks = new int[layers.length][];
			Set ranks;
			Set duplicates;
			NodeCursor nc = null;

			// sammle je Schicht die Gruppen, die mehr als einen Knoten enthalten
			for (int i = 0; i < layers.length; i++)
			{
				ranks = new HashSet();
				duplicates = new HashSet();
				nc = layers[i].nodes();
				while (nc.ok())
				{
					Object obj = getGroupValue( nc.node() );
					if (obj instanceof Number)
					{
						Integer rank = new Integer( ((Number)obj).intValue() );
						// A failed add means this id was already seen in the same layer.
						if (!ranks.add( rank ))
						{
							duplicates.add( rank );
						}
					}
					nc.next();
				}
				if (duplicates.size() > 0)
				{
					List drl = new ArrayList( duplicates );
					// Sorted so that the Arrays.binarySearch below can look the ids up.
					ComparisonUtil.sort( drl, null );
					groupRanks[i] = new int[drl.size()];
					for (int k = 0; k < drl.size(); k++)
					{
						groupRanks[i][k] = ((Integer)drl.get( k )).intValue();
					}
				}
			}

			Node n;
			for (int i = 0; i < layers.length; i++)
			{
				nc = layers[i].nodes();
				while (nc.ok())
				{
					n = nc.node();
					Object obj = getGroupValue( n );
					if (obj instanceof Number)
					{
						if (groupRanks[i] != null && Arrays.binarySearch( groupRanks[i], ((Number)obj).intValue() ) >= 0)
						{
							groupIds[n.index()] = ((Number)obj).intValue();
						}
						else
						{
							groupIds[n.index()] = Integer.MIN_VALUE;
						}
					}
					nc.next();
				}
			}
		}
	}


	/**
	 * Derives a port category and an order rank for each edge from the maps under LayoutKeys.SOURCE_PORT_KEY and
	 * LayoutKeys.TARGET_PORT_KEY. Without either map all four arrays stay null. Rank 0 means unranked, and ranks start
	 * at 1.
	 */
	private void computeCategories()
	{
		upCategory = downCategory = null;
		upOrder = downOrder = null;
		DataProvider sourcePorts;
		DataProvider targetPorts;
		Node n;

		sourcePorts = graph.getDataProvider( LayoutKeys.SOURCE_PORT_KEY );
		targetPorts = graph.getDataProvider( LayoutKeys.TARGET_PORT_KEY );

		if (sourcePorts == null && targetPorts == null) { return; }

		// toArray fills ea from index 0 for each node'NodeCursor list, so ea must hold the edges of any
		// single node.
		Edge[] ea = new Edge[graph.edgeCount()];

		List up = new ArrayList( 31 );
		List down = new ArrayList( 31 );
		List standard = new ArrayList( 31 );
		List handicap = new ArrayList( 31 );

		priorityComparator = new HorizontalComparator();
		verticalComparator = new VerticalComparator();

		NodeCursor nc;
		Comparator hc;
		Comparator vc;
		if (sourcePorts != null)
		{
			hc = new AxisComparator( true, true );
			vc = new AxisComparator( true, false );
			downCategory = new int[graph.edgeCount()];
			downOrder = new int[graph.edgeCount()];
			nc = graph.nodes();
			while (nc.ok())
			{
				n = nc.node();

				up.clear();
				down.clear();
				standard.clear();
				handicap.clear();

				for (Edge edge = n.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
				{
					int idx = edge.index();
					Direction port = (Direction)sourcePorts.get( edge );
					// Only when port.isStrong() holds does the edge get a rank. Otherwise it gets its
					// category alone and keeps rank 0.
					if (port == null || !port.isStrong())
					{
						// schwache oder fehlende Port-Vorgabe: nur die Kategorie setzen
						if (port == null)
						{
							downCategory[idx] = CAT_NONE;
						}
						else if (port.isEast())
						{
							downCategory[idx] = CAT_PLUS;
						}
						else if (port.isWest())
						{
							downCategory[idx] = CAT_MINUS;
						}
						else if (port.isNorth())
						{
							downCategory[idx] = CAT_DOUBLE;
						}
						else
						{
							downCategory[idx] = CAT_NONE;
						}
					}
					else if (port.isEast())
					{
						downCategory[idx] = CAT_PLUS;
						up.add( edge );
					}
					else if (port.isWest())
					{
						downCategory[idx] = CAT_MINUS;
						down.add( edge );
					}
					else if (port.isNorth())
					{
						downCategory[idx] = CAT_DOUBLE;
						handicap.add( edge );
					}
					else
					{
						downCategory[idx] = CAT_NONE;
						standard.add( edge );
					}
				}

				// pos only grows when the coordinate changes, so equal coordinates share a rank,
				// and the start value -Double.MAX_VALUE makes the first edge take rank 1. With ea
				// sorted to y = 9, 5, 5, a forward walk gives 1, 2, 2 and a backward walk gives 2,
				// 1, 1.
				if (up.size() > 0)
				{
					// sortiere Liste
					up.toArray( ea );
					// AxisComparator swaps its arguments, so vc and hc order edges by the reverse
					// of the plain coordinate comparison.
					ComparisonUtil.sort( ea, 0, up.size(), vc );
					// weise Kanten korrekte Position zu
					int pos = 0;
					double yprevious = -Double.MAX_VALUE;
					double ycurrent;
					for (int i = 0; i < up.size(); i++)
					{
						Edge edge = ea[i];
						ycurrent = graph.getSourcePoint( edge ).y;
						if (ycurrent != yprevious)
						{
							yprevious = ycurrent;
							pos++;
						}
						downOrder[edge.index()] = pos;
					}
				}

				if (down.size() > 0)
				{
					down.toArray( ea );
					ComparisonUtil.sort( ea, 0, down.size(), vc );
					int pos = 0;
					double yprevious = -Double.MAX_VALUE;
					double ycurrent;
					// The west list is walked backward, against the east list's forward walk, so
					// its ranks run the opposite way along y.
					for (int i = down.size() - 1; i >= 0; i--)
					{
						Edge edge = ea[i];
						ycurrent = graph.getSourcePoint( edge ).y;
						if (ycurrent != yprevious)
						{
							yprevious = ycurrent;
							pos++;
						}
						downOrder[edge.index()] = pos;
					}
				}

				if (standard.size() > 0)
				{
					standard.toArray( ea );
					ComparisonUtil.sort( ea, 0, standard.size(), hc );
					int pos = 0;
					double xprevious = -Double.MAX_VALUE;
					double xcurrent;
					for (int i = standard.size() - 1; i >= 0; i--)
					{
						Edge edge = ea[i];
						xcurrent = graph.getSourcePoint( edge ).x;
						if (xcurrent != xprevious)
						{
							xprevious = xcurrent;
							pos++;
						}
						downOrder[edge.index()] = pos;
					}
				}

				if (handicap.size() > 0)
				{
					handicap.toArray( ea );
					ComparisonUtil.sort( ea, 0, handicap.size(), hc );
					int pos = 0;
					double xprevious = -Double.MAX_VALUE;
					double xcurrent;
					for (int i = 0; i < handicap.size(); i++)
					{
						Edge edge = ea[i];
						xcurrent = graph.getSourcePoint( edge ).x;
						if (xcurrent != xprevious)
						{
							xprevious = xcurrent;
							pos++;
						}
						downOrder[edge.index()] = pos;
					}
				}

				nc.next();
			}
		}

		// Without a target-port map the up arrays stay null, and only source-side port data is
		// used.
		if (targetPorts == null) { return; }

		hc = new AxisComparator( false, true );
		vc = new AxisComparator( false, false );
		upCategory = new int[graph.edgeCount()];
		upOrder = new int[graph.edgeCount()];

		nc = graph.nodes();
		while (nc.ok())
		{
			n = nc.node();

			up.clear();
			down.clear();
			standard.clear();
			handicap.clear();

			for (Edge edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge())
			{
				int idx = edge.index();
				Direction port = (Direction)targetPorts.get( edge );
				if (port == null || !port.isStrong())
				{
					// schwache oder fehlende Port-Vorgabe: nur die Kategorie setzen
					if (port == null)
					{
						upCategory[idx] = CAT_NONE;
					}
					else if (port.isEast())
					{
						upCategory[idx] = CAT_PLUS;
					}
					else if (port.isWest())
					{
						upCategory[idx] = CAT_MINUS;
					}
					else if (port.isSouth())
					{
						upCategory[idx] = CAT_DOUBLE;
					}
					else
					{
						upCategory[idx] = CAT_NONE;
					}
				}
				else if (port.isEast())
				{
					upCategory[idx] = CAT_PLUS;
					up.add( edge );
				}
				else if (port.isWest())
				{
					upCategory[idx] = CAT_MINUS;
					down.add( edge );
				}
				else if (port.isSouth())
				{
					upCategory[idx] = CAT_DOUBLE;
					handicap.add( edge );
				}
				else
				{
					upCategory[idx] = CAT_NONE;
					standard.add( edge );
				}
			}

			// The target-port pass mirrors the source-port pass, with the walking direction
			// flipped for east and west: east ranks are taken backward and west ranks forward.
			if (up.size() > 0)
			{
				up.toArray( ea );
				ComparisonUtil.sort( ea, 0, up.size(), vc );
				int pos = 0;
				double yprevious = -Double.MAX_VALUE;
				double ycurrent;
				for (int i = up.size() - 1; i >= 0; i--)
				{
					Edge edge = ea[i];
					ycurrent = graph.getTargetPoint( edge ).y;
					if (ycurrent != yprevious)
					{
						yprevious = ycurrent;
						pos++;
					}
					upOrder[edge.index()] = pos;
				}
			}

			if (down.size() > 0)
			{
				down.toArray( ea );
				ComparisonUtil.sort( ea, 0, down.size(), vc );
				int pos = 0;
				double yprevious = -Double.MAX_VALUE;
				double ycurrent;
				for (int i = 0; i < down.size(); i++)
				{
					Edge edge = ea[i];
					ycurrent = graph.getTargetPoint( edge ).y;
					if (ycurrent != yprevious)
					{
						yprevious = ycurrent;
						pos++;
					}
					upOrder[edge.index()] = pos;
				}
			}

			if (standard.size() > 0)
			{
				standard.toArray( ea );
				ComparisonUtil.sort( ea, 0, standard.size(), hc );
				int pos = 0;
				double xprevious = -Double.MAX_VALUE;
				double xcurrent;
				for (int i = standard.size() - 1; i >= 0; i--)
				{
					Edge edge = ea[i];
					xcurrent = graph.getTargetPoint( edge ).x;
					if (xcurrent != xprevious)
					{
						xprevious = xcurrent;
						pos++;
					}
					upOrder[edge.index()] = pos;
				}
			}

			if (handicap.size() > 0)
			{
				handicap.toArray( ea );
				ComparisonUtil.sort( ea, 0, handicap.size(), hc );
				int pos = 0;
				double xprevious = -Double.MAX_VALUE;
				double xcurrent;
				for (int i = 0; i < handicap.size(); i++)
				{
					Edge edge = ea[i];
					xcurrent = graph.getTargetPoint( edge ).x;
					if (xcurrent != xprevious)
					{
						xprevious = xcurrent;
						pos++;
					}
					upOrder[edge.index()] = pos;
				}
			}

			nc.next();
		}
	}

	
	/**
	 * Must run before any other step of a computation. It starts the time limit, allocates every
	 * per-node and per-edge array for the current graph, sorts the edge lists, and derives the
	 * port data and edge comparators.
	 */
	void initialize( GraphLayoutBase graph, NodeMap ranks, int maxLayer )
	{
		startTime = System.currentTimeMillis();
		this.graph = graph;
		this.ranks = ranks;
		// Hilfslisten für die Kreuzungszählung
		tmpListA = new ObjectList();
		tmpListB = new ObjectList();
		this.layerCount = maxLayer;

		nodeComparator = new Comparator()
		{
			public int compare( Object o1, Object o2 )
			{
				return ComparisonUtil.compare( sortKeys[((Node)o1).index()], sortKeys[((Node)o2).index()] );
			}
		};

		// Zufallsdaten
		random = new RandomSource( 666L );
		// Array für die Knotenlisten mit der jeweiligen Positionsreihenfolge
		layers = new NodeList[maxLayer];
		for (int i = 0; i < layers.length; i++)
		{
			layers[i] = new NodeList();
		}
		// mit der Index-Ordnung der Knoten korrespondierende Speicherung der Positionsreihenfolge
		sequenceIndex = new int[graph.nodeCount()];
		// mit der Positionsreihenfolge korrespondierende Speicherung der Knoten
		nodeOrder = new Node[graph.nodeCount()];
		// Knoten-Sortierwerte, nach denen in Knoten-Listen sortiert wird
		sortKeys = new float[graph.nodeCount() + 1];

		// maximaler Knotengrad für den MedianBuffer
		NodeCursor nc = graph.nodes();
		Node n;
		// From here on the maxLayer parameter holds the largest in- or out-degree of any node,
		// which sizes medianBuffer.
		maxLayer = 0;
		while (nc.ok())
		{
			n = nc.node();
			maxLayer = Math.max( maxLayer, Math.max( n.inDegree(), n.outDegree() ) );
			nc.next();
		}
		// Each edge gets its own cell. Adding it to pl and popping straight away leaves pl empty
		// while the cell, with null info, stays available for the weighted counter.
		entries = new ListCell[graph.edgeCount()];
		ObjectList pl = new ObjectList();
		Edge edge;
		ListCell cl;
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
		{
			edge = ec.edge();
			cl = pl.addFirst( edge );
			cl.setInfo( null );
			entries[edge.index()] = cl;
			pl.pop();
		}
		medianBuffer = new float[maxLayer + 2];
		savedEntries = new ListCell[graph.nodeCount()];
		// Comparators für die Navigierbarkeit zum linken und rechten Nachbarn innerhalb von Schichten
		leftComparator = new RankComparator( sequenceIndex, RankComparator.MODE_SOURCE_PORT );
		rightComparator = new RankComparator( sequenceIndex, RankComparator.MODE_TARGET_PORT );
		// Grouping follows the presence of group data, replacing any value set through
		// setGroupingEnabled.
		hasGroups = (graph.getDataProvider( groupKey ) != null);
		graph.sortEdges( rightComparator, leftComparator );
		computeCategories();

		// SequenceComparator and PositionComparator check the opposite side's arrays for null
		// before reading them. This is why each can be chosen when only its own side's ranks
		// exist.
		backwardComparator = downOrder == null ? (Comparator)new RankComparator( sequenceIndex, RankComparator.MODE_EDGE_FIRST ) : (Comparator)new SequenceComparator();
		forwardComparator = upOrder == null ? (Comparator)new RankComparator( sequenceIndex, RankComparator.MODE_NODE_FIRST ) : (Comparator)new PositionComparator();
	}

	
	/**
	 * Drops the references to the graph and the working arrays and hands the layer lists to the
	 * caller. initialize must run again before this sequencer can compute again.
	 */
	NodeList[] takeLayers()
	{
		ranks = null;
		savedEntries = null;
		nodeOrder = null;
		sortKeys = null;
		medianBuffer = null;
		nodeComparator = null;
		backwardComparator = null;
		forwardComparator = null;
		graph = null;
		NodeList[] layers = this.layers;
		this.layers = null;
		groupIds = null;
		tmpListA = null;
		tmpListB = null;
		priorityComparator = null;
		verticalComparator = null;
		return layers;
	}


	/**
	 * Time is measured from the start of initialize, so the limit covers the whole computation and
	 * not each optimize call.
	 */
	private boolean hasTimeLeft()
	{
		if (System.currentTimeMillis() - startTime > timeLimit) { return false; }
		return true;
	}


	/**
	 * Gives every node a random key and sorts the graph's edges by the keys of their sources and
	 * targets, so the next depth-first visit sees a shuffled edge order. The keys pass through
	 * float storage, where integers of large magnitude are rounded, so distinct keys can compare
	 * equal.
	 */
	private void initRandomOrder()
	{
		NodeCursor nc = graph.nodes();
		while (nc.ok()){
			sortKeys[nc.node().index()] = random.nextInt();
			nc.next();
		}
		graph.sortEdges(new Comparator()
		{
			public int compare( Object first, Object second )
			{
				return ComparisonUtil.compare((int)sortKeys[((Edge)first).source().index()], (int)sortKeys[((Edge)second).source().index()]);
			}
		}, new Comparator()
		{
			public int compare( Object first, Object second )
			{
				return ComparisonUtil.compare((int)sortKeys[((Edge)first).target().index()], (int)sortKeys[((Edge)second).target().index()]);
			}
		});
	}


	/**
	 * Rebuilds every layer list from scratch. With disturb set, the edge order is randomised
	 * first, so the visit, and with it the initial order, changes. Nodes enter their layer in the
	 * visit's preorder, and rebuildIndices then sets sequenceIndex to match.
	 */
	void prepareLayers( boolean disturb )
	{
		for (int i = 0; i < layers.length; i++)
		{
			layers[i].clear();
		}

		if (disturb)
		{
			initRandomOrder();
			// leftComparator was built on this same array, so zeroing it keeps positions from the
			// previous order out of the sort below.
			Arrays.fill( sequenceIndex, 0 );
			graph.sortEdges( null, leftComparator );
		}

		// Startknoten mit kleinstem Rang
		Node source = graph.firstNode();
		NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			// Finds a node of smallest rank as the start. The scan stops early at rank 0, since no
			// lower rank can index a layer.
			if (ranks.getInt( source ) > ranks.getInt( nc.node() ))
			{
				source = nc.node();
				if (ranks.getInt( source ) == 0) { break; }
			}
			nc.next();
		}
		
		// Tiefensuche verteilt die Knoten in der Besuchsreihenfolge auf ihre Schichten
		DepthFirstSearch nv = new DepthFirstSearch()
		{
			protected void preVisit( Node node, int depth )
			{
				int layer = ranks.getInt( node );
				layers[layer].addLast( node );
			}
		};
		// Undirected and visiting all nodes, so nodes of every connected component are placed in
		// their layers.
		nv.setDirected( false );
		nv.setVisitAll( true );
		nv.start( graph, source );
			
		rebuildIndices();
	}

	
	/**
	 * Sorts all edge lists with the two current comparators, so each list follows the present
	 * positions before crossings are counted.
	 */
	private void sortGroupLayer0()
	{
		graph.sortEdges( backwardComparator, forwardComparator );
	}
	

	/**
	 * Counts crossings over all adjacent layer pairs and adds a penalty for the edges at each node
	 * whose order contradicts their port categories. When both source and target categories exist,
	 * weightedTotalCrossings replaces the whole count.
	 */
	int totalCrossings()
	{
		if (downCategory != null && upCategory != null) {
			return weightedTotalCrossings();
		}
		
		sortGroupLayer0();
		
		int x = 0;
		for (int j = 1; j < layers.length; j++)
		{
			x += crossingsBetween( layers[j - 1], layers[j] );
		}
		// zusätzliche Kreuzungen durch Port-Kategorien an den Knoten
		int mult = 0;
		NodeCursor nc = graph.nodes();
		Node n;
		while (nc.ok())
		{
			n = nc.node();
			if (downCategory != null) {
				// Each CAT_NONE edge costs 1 per earlier CAT_PLUS edge, and each CAT_MINUS or
				// CAT_DOUBLE edge costs 1 per earlier CAT_PLUS or CAT_NONE edge. For out-edges in
				// the order PLUS, NONE, MINUS this adds 1 and then 2, giving 3.
				int corrected = 0;
				int perturbedStubEdges = 0;
				int standardEdgesAtStub = 0;
				Edge edge = n.firstOutEdge();
				while (edge != null) {
					switch (downCategory[edge.index()]) {
						case CAT_DOUBLE:
						case CAT_MINUS:
							perturbedStubEdges++;
							mult += standardEdgesAtStub + corrected;
							break;
						case CAT_NONE:
							standardEdgesAtStub++;
							mult += corrected;
							break;
						case CAT_PLUS:
							corrected++;
							break;
						default:
							break;
					}
					edge = edge.nextOutEdge();
				}
			}
			if (upCategory != null) {
				int corrected = 0;
				int perturbedStubEdges = 0;
				int standardEdgesAtStub = 0;
				Edge edge = n.firstInEdge();
				while (edge != null) {
					switch (upCategory[edge.index()]) {
						case CAT_DOUBLE:
						case CAT_MINUS:
							perturbedStubEdges++;
							mult += standardEdgesAtStub + corrected;
							break;
						case CAT_NONE:
							standardEdgesAtStub++;
							mult += corrected;
							break;
						case CAT_PLUS:
							corrected++;
							break;
						default:
							break;
					}
					edge = edge.nextInEdge();
				}
			}
			nc.next();
		}
		return x + mult;
	}
	
	
	/**
	 * Counts the crossings between two adjacent layers in one pass. Nodes are taken in turn, the
	 * upper one and then the lower one at the same position. Each edge is opened by whichever
	 * endpoint comes first in that sequence and closed by the other. tmpListB holds edges opened
	 * from the upper layer and tmpListA those opened from the lower layer.
	 */
	private int crossingsBetween( ObjectList layer1, ObjectList layer2 )
	{
		ListCell p = layer1.firstCell();
		ListCell qc = layer2.firstCell();
		tmpListA.clear();
		tmpListB.clear();
		int crossings = 0;
		while (p != null && qc != null)
		{
			crossings += countEdgeCrossings( (Node)p.getInfo(), tmpListA, tmpListB, true ) + countEdgeCrossings( (Node)qc.getInfo(), tmpListB, tmpListA, false );
			p = p.next();
			qc = qc.next();
		}

		while (p != null) // übrig gebliebene Knoten überprüfen
		{
			crossings += countEdgeCrossings( (Node)p.getInfo(), tmpListA, tmpListB, true );
			p = p.next();
		}

		while (qc != null) // übrig gebliebene Knoten überprüfen
		{
			crossings += countEdgeCrossings( (Node)qc.getInfo(), tmpListB, tmpListA, false );
			qc = qc.next();
		}

		return crossings;
	}

	
	/**
	 * Closes n's open entries in registry and then opens entries for n's edges whose other end
	 * comes later. Each closed entry counts the pending entries skipped before it in registry plus
	 * every entry pending in scratch, since both kinds cross it. For registry [a, n, b, n] with
	 * scratch size 2: hits 2, skippedSum 1 + 2, weight 2 * 2 + 3 = 7.
	 */
	private int countEdgeCrossings( Node n, ObjectList registry, ObjectList scratch, boolean verified )
	{
		int hits = 0;
		int skipped = 0;
		int skippedSum = 0;
		int idx = n.index();
		int pos = sequenceIndex[idx];
		ListCell cl;
		if (savedEntries[idx] != null)
		{
			ListCell end = savedEntries[idx].next();
			cl = registry.firstCell();
			while (cl != end)
			{
				if (cl.getInfo() == n)
				{
					hits++;
					// Gewichte mit der Anzahl der übersprungenen Einträge
					skippedSum += skipped;
					registry.removeCell( cl );
				}
				else
				{
					skipped++;
				}

				cl = cl.next();
			}
			savedEntries[idx] = null;
		}

		int weight = hits * scratch.size() + skippedSum;

		if (verified)
		{
			for (Edge edge = n.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
			{
				Node target = edge.target();
				int targetIdx = target.index();
				// The upper side uses >= and the lower side uses >, so an edge between equal
				// positions is opened only from its upper end, which is processed first at that
				// step.
				if (sequenceIndex[targetIdx] >= pos)
				{
					savedEntries[targetIdx] = scratch.addLast( target );
				}
			}
			return weight;
		}

		for (Edge edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge())
		{
			Node source = edge.source();
			int sourceIdx = source.index();
			if (sequenceIndex[sourceIdx] > pos)
			{
				savedEntries[sourceIdx] = scratch.addLast( source );
			}
		}

		return weight;
	}



	/**
	 * Improves the current order, returns the lowest crossing count it reached, and leaves that
	 * order in place. Each sweep starts from the previous sweep's result even when that result was
	 * worse; only improvements are saved into order.
	 */
	int optimize()
	{
		if (hasGroups)
		{
			sortGroupLayers();
		}
		AbortHandler.check();
		int[] order = copySequence();
		int cost = totalCrossings();
		boolean forward = true;

		// Durchläufe in wechselnder Richtung, bis vier davon keine Verbesserung gebracht haben
		int fails = 0;
		// fails is never reset, so the loop stops after the fourth non-improving sweep in total,
		// not the fourth in a row.
		while (fails < 4 && hasTimeLeft() && cost > 0)
		{
			int newCost = sweep( forward );
			if (newCost < cost)
			{
				saveSequence( order );
				cost = newCost;
			}
			else
			{
				fails++;
			}
			forward = !forward;
		}

		// stelle die beste Anordnung her
		restoreSequence( order );
		restoreOrder();

		// Block alignment repeats while one pass in both directions lowers the count. The first
		// pass without a gain ends it, and the saved best order is put back.
		if (keepBest && cost > 0)
		{
			boolean hasMoreIterations = true;
			while (hasMoreIterations && cost > 0)
			{
				alignBlocksUp();
				alignBlocksDown();
				int newCost = totalCrossings();
				if (newCost < cost)
				{
					hasMoreIterations = true;
					saveSequence( order );
					cost = newCost;
				}
				else
				{
					hasMoreIterations = false;
				}
			}

			restoreSequence( order );
			restoreOrder();
		}

		return cost;
	}

	
	/**
	 * Repositions chain nodes (in- and out-degree 1) that branch from a common node, using the map
	 * from buildBlockMapUp. blocks[p] gets one edge list per rank distance below p, filled
	 * top-down so each list follows layer order. Positions are read from order, a snapshot taken
	 * before any change, so writes never disturb later reads. restoreOrder then rearranges the
	 * lists from sequenceIndex.
	 */
	private void alignBlocksUp()
	{
		NodeMap predecessor = buildBlockMapUp();
		int[] order = copySequence();
		// erzeugt zur Aufnahme von Blöcken benötigte Listen, je Rangabstand zum Blockstartknoten
		ObjectList[][] blocks = new ObjectList[graph.nodeCount()][];
		// Scanning from the last layer upward, the first chain node met for a start p lies in the
		// deepest layer that holds one, and its rank distance sizes blocks[p].
		for (int j = layers.length - 1; j >= 0; j--)
		{
			for (PathCursor c = layers[j].cursor(); c.ok(); c.next())
			{
				Node n = (Node)c.current();
				if ((n.inDegree() == 1) && (n.outDegree() == 1) && (!hasGroups || (groupIds[n.index()] == Integer.MIN_VALUE)))
				{
					Node p = (Node)predecessor.get( n.firstOutEdge() );
					if (p != null && blocks[p.index()] == null)
					{
						int len = rankDiff( n, p );
						blocks[p.index()] = new ObjectList[len + 1];
						for (int k = blocks[p.index()].length - 1; k >= 0; k--)
						{
							blocks[p.index()][k] = new ObjectList();
						}
					}
				}
			}
		}
		for (int j = 0; j < layers.length; j++)
		{
			for (PathCursor c = layers[j].cursor(); c.ok(); c.next())
			{
				Node n = (Node)c.current();

				if ((n.inDegree() == 1) && (n.outDegree() == 1))
				{
					Node p = (Node)predecessor.get( n.firstOutEdge() );
					if (p != null)
					{
						// Index rankDiff - 1 files an edge by the rank distance of its target from
						// the block start, so an edge into a node one rank from p goes to
						// blocks[p][0].
						blocks[p.index()][rankDiff( n, p ) - 1].addLast( n.firstInEdge() );
					}
				}
				else
				{
					for (Edge edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge())
					{
						Node p = (Node)predecessor.get( edge );
						if (p != null)
						{
							blocks[p.index()][rankDiff( n, p ) - 1].addLast( edge );
						}
					}
				}
			}
		}

		// Positioniere Knoten
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			Node n = nc.node();
			if (blocks[n.index()] == null)
			{
				continue;
			}
			for (Edge edge = n.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
			{
				Node p = (Node)predecessor.get( edge );
				if (p == null)
				{
					continue;
				}
				ObjectList[] block = blocks[p.index()];
				// Each round pops one edge from every level it walked, from the deepest back to
				// level 0, so the loop ends when the edges at distance one are used up.
				while (block[0].size() > 0)
				{
					// folge der Kette bis zur ersten Kante, deren Ziel nicht zur Kette gehört
					int k = 0;
					Edge step = (Edge)block[k].first();
					Node target = step.target();
					while (target.inDegree() == 1 && target.outDegree() == 1)
					{
						k++;
						step = (Edge)block[k].first();
						target = step.target();
					}
					block[k].pop();
					k--;
					Node chainNode = step.source();
					step = (Edge)block[k].pop();
					target = step.target();
					// übertrage rückwärts entlang der Kette die gespeicherten Positionen
					while (k >= 0)
					{
						if (order[chainNode.index()] != order[target.index()])
						{
							sequenceIndex[chainNode.index()] = order[target.index()];
						}
						chainNode = chainNode.firstInEdge().source();
						if (--k >= 0)
						{
							step = (Edge)block[k].pop();
							target = step.target();
						}
					}
				}
			}
		}
		restoreOrder();
		graph.disposeEdgeMap( (com.velmetia.obf.graph.EdgeMap) predecessor );
	}
	

	/**
	 * Mirror of alignBlocksUp for chains that merge into a common node. Block ends come from
	 * buildBlockMapDown, levels count the rank distance from the end node, and positions are
	 * carried along first out-edges.
	 */
	private void alignBlocksDown()
	{
		NodeMap successor = buildBlockMapDown();
		int[] order = copySequence();
		// erzeugt zur Aufnahme von Blöcken benötigte Listen, je Rangabstand zum Blockendknoten
		ObjectList[][] blocks = new ObjectList[graph.nodeCount()][];
		for (int j = 0; j < layers.length; j++)
		{
			for (PathCursor c = layers[j].cursor(); c.ok(); c.next())
			{
				Node n = (Node)c.current();
				if ((n.inDegree() == 1) && (n.outDegree() == 1) && (!hasGroups || (groupIds[n.index()] == Integer.MIN_VALUE)))
				{
					Node sn = (Node)successor.get( n.firstInEdge() );
					if (sn != null && blocks[sn.index()] == null)
					{
						int len = rankDiff( sn, n );
						blocks[sn.index()] = new ObjectList[len + 1];
						for (int k = blocks[sn.index()].length - 1; k >= 0; k--)
						{
							blocks[sn.index()][k] = new ObjectList();
						}
					}
				}
			}
		}
		for (int j = layers.length - 1; j >= 0; j--)
		{
			for (PathCursor c = layers[j].cursor(); c.ok(); c.next())
			{
				Node n = (Node)c.current();

				if ((n.inDegree() == 1) && (n.outDegree() == 1))
				{
					Node sn = (Node)successor.get( n.firstInEdge() );
					if (sn != null)
					{
						blocks[sn.index()][rankDiff( sn, n ) - 1].addLast( n.firstOutEdge() );
					}
				}
				else
				{
					for (Edge edge = n.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
					{
						Node sn = (Node)successor.get( edge );
						if (sn != null)
						{
							blocks[sn.index()][rankDiff( sn, n ) - 1].addLast( edge );
						}
					}
				}
			}
		}

		// Positioniere Knoten
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			Node n = nc.node();
			if (blocks[n.index()] == null)
			{
				continue;
			}
			for (Edge edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge())
			{
				Node sn = (Node)successor.get( edge );
				if (sn == null)
				{
					continue;
				}
				ObjectList[] block = blocks[sn.index()];
				while (block[0].size() > 0)
				{
					// folge der Kette bis zur ersten Kante, deren Quelle nicht zur Kette gehört
					int k = 0;
					Edge step = (Edge)block[k].first();
					Node source = step.source();
					while (source.inDegree() == 1 && source.outDegree() == 1)
					{
						k++;
						step = (Edge)block[k].first();
						source = step.source();
					}
					block[k].pop();
					k--;
					Node chainNode = step.target();
					step = (Edge)block[k].pop();
					source = step.source();
					// übertrage vorwärts entlang der Kette die gespeicherten Positionen
					while (k >= 0)
					{
						if (order[chainNode.index()] != order[source.index()])
						{
							sequenceIndex[chainNode.index()] = order[source.index()];
						}
						chainNode = chainNode.firstOutEdge().target();
						if (--k >= 0)
						{
							step = (Edge)block[k].pop();
							source = step.source();
						}
					}
				}
			}
		}
		restoreOrder();
	}


	/**
	 * Returns the first node's rank minus the second's. Blocks are indexed by this value minus 1,
	 * so callers need a result of at least 1.
	 */
	private int rankDiff( Node upper, Node lower )
	{
		return ranks.getInt( upper ) - ranks.getInt( lower );
	}

	
	/**
	 * Maps edges, by edge index, to the node where their chain starts. A node qualifies only if at
	 * least two of its out-neighbours are ungrouped chain nodes. In that case each out-edge into a
	 * chain node, and every edge down that chain including the one leaving its last chain node,
	 * maps to the start. For n→a→b→c, where a and b are chain nodes and c is not, all three edges
	 * map to n.
	 */
	private NodeMap buildBlockMapUp()
	{
		NodeMap blockStart = ArrayWrappers.wrap( new Node[graph.edgeCount()] );
		NodeCursor nc = graph.nodes();
		Node n;
		Node m;
		Edge edge;
		int succs;
		while (nc.ok())
		{
			n = nc.node();
			if (n.outDegree() > 1)
			{
				succs = 0;
				for (Edge ec = n.firstOutEdge(); ec != null; ec = ec.nextOutEdge())
				{
					m = ec.target();
					if (m.inDegree() == 1 && m.outDegree() == 1 && (!hasGroups || (groupIds[m.index()] == Integer.MIN_VALUE)))
					{
						succs++;
					}
				}
				if (succs > 1)
				{
					for (Edge ec = n.firstOutEdge(); ec != null; ec = ec.nextOutEdge())
					{
						edge = ec;
						m = edge.target();
						if (m.inDegree() == 1 && m.outDegree() == 1) // Anfangsknoten des Blocks gefunden?
						{
							while (m.inDegree() == 1 && m.outDegree() == 1)
							{
								blockStart.set( edge, n );
								edge = m.firstOutEdge();
								m = edge.target();
							}
							blockStart.set( edge, n );
						}
					}
				}
			}
			nc.next();
		}
		return blockStart;
	}


	/**
	 * Same mapping for chains that end in a common node with at least two ungrouped chain
	 * predecessors, walked upward through first in-edges.
	 */
	private NodeMap buildBlockMapDown()
	{
		NodeMap blockEnd = ArrayWrappers.wrap( new Node[graph.edgeCount()] );
		NodeCursor nc = graph.nodes();
		Node n;
		Node m;
		Edge edge;
		int preds;
		while (nc.ok())
		{
			n = nc.node();
			if (n.inDegree() > 1)
			{
				preds = 0;
				for (Edge ec = n.firstInEdge(); ec != null; ec = ec.nextInEdge())
				{
					m = ec.source();
					if (m.inDegree() == 1 && m.outDegree() == 1 && (!hasGroups || (groupIds[m.index()] == Integer.MIN_VALUE)))
					{
						preds++;
					}
				}
				if (preds > 1)
				{
					for (Edge ec = n.firstInEdge(); ec != null; ec = ec.nextInEdge())
					{
						edge = ec;
						m = edge.source();
						if (m.inDegree() == 1 && m.outDegree() == 1) // Endknoten des Blocks gefunden?
						{
							while (m.inDegree() == 1 && m.outDegree() == 1)
							{
								blockEnd.set( edge, n );
								edge = m.firstInEdge();
								m = edge.source();
							}
							blockEnd.set( edge, n );
						}
					}
				}
			}
			nc.next();
		}
		return blockEnd;
	}

	
	private void initPositions()
	{
		for (int i = 0; i < layers.length; i++)
		{
			ObjectList list = layers[i];
			int[] permutation = random.permutation( list.size(), 0, list.size() );
			ListCell item;
			Node n;
			int j = 0;
			for (item = list.firstCell(); item != null; item = item.next())
			{
				n = (Node)item.getInfo();
				nodeOrder[permutation[j++]] = n;
			}
			item = list.firstCell();
			j = 0;
			while (item != null)
			{
				Node nd = nodeOrder[j++];
				item.setInfo( nd );
				sequenceIndex[nd.index()] = j - 1;
				item = item.next();
			}
		}

	}


	/**
	 * Führt einen Durchlauf über alle Ebenen durch, jeweils in vor- oder rückwärts-Richtung.
	 * @param dir <code>true</code>, wenn der Durchlauf von vorn nach hinten erfolgen soll, <code>false</code> im rückwärts-Fall.
	 * @return die Anzahl der Kreuzungen nach dem Sweep.
	 */
	private int sweep( boolean dir )
	{
		// A forward sweep reorders each layer i from 1 downward by its neighbours in layer i - 1.
		// A backward sweep reorders each layer i from the second-to-last upward by layer i + 1.
		if (dir)
		{
			for (int i = 1; i < layers.length; i++)
			{
				sweepUp(i);
			}
		}
		else
		{
			for (int i = layers.length - 2; i >= 0; i--)
			{
				sweepDown(i);
			}
		}

		if (sortLayers)
		{
			bubbleSortLayers();
		}

		return totalCrossings();
	}

	
	/**
	 * Reorders one layer by the positions of its nodes' predecessors in the layer above. With
	 * sortLayers set, it then re-sorts this layer's in-edge lists, makes adjacent swaps that count
	 * in-edge crossings only, and re-sorts the upper layer's out-edge lists to match the new
	 * positions. Group members are pulled together afterwards.
	 */
	void sweepUp( int layer )
	{
		NodeList upper = layers[layer - 1];
		NodeList lower = layers[layer];
		int upperSize = upper.size();
		int lowerSize = lower.size();

		for (ListCell c = lower.firstCell(); c != null; c = c.next())
		{
			Node n = (Node)c.getInfo();
			int idx = n.index();
			switch (mode)
			{
				case 0:
					sortKeys[idx] = barycenterValue( n, lowerSize, false, upperSize );
					break;
				case 1:
					sortKeys[idx] = medianValue( n, lowerSize, false, upperSize );
					break;
				default:
					break;
			}
			// Adds the current position, scaled far below one unit, so nodes with equal keys keep
			// their relative order. With 5 nodes above, position 3 adds 3 / 1000 = 0.003.
			sortKeys[idx] += (float)sequenceIndex[idx] / (upperSize * 200);
		}

		sortLayer( lower, nodeComparator );

		if (sortLayers)
		{
			applyEdgeComparators( lower, true, false );
			applyComparatorsTo( lower, true, false );
			applyEdgeComparators( upper, false, true );
		}
		
		if (hasGroups)
		{
			sortGroupLayer( layer, true, false );
		}
	}


	/**
	 * Mirror of sweepUp. Layer + 1 supplies the positions through out-edges; afterwards the
	 * reordered layer's out-edge lists and the in-edge lists of layer + 1 are re-sorted.
	 */
	void sweepDown( int layer )
	{
		NodeList upper = layers[layer + 1];
		NodeList lower = layers[layer];
		int upperSize = upper.size();
		int lowerSize = lower.size();
		
		for (ListCell c = lower.firstCell(); c != null; c = c.next())
		{
			Node n = (Node)c.getInfo();
			int idx = n.index();
			switch (mode)
			{
				case 0:
					sortKeys[idx] = barycenterValue( n, lowerSize, true, upperSize );
					break;
				case 1:
					sortKeys[idx] = medianValue( n, lowerSize, true, upperSize );
					break;
				default:
					break;
			}
			sortKeys[idx] += (float)sequenceIndex[idx] / (upperSize * 200);
		}

		sortLayer( lower, nodeComparator );

		if (sortLayers)
		{
			applyEdgeComparators( lower, false, true );
			applyComparatorsTo( lower, false, true );
			applyEdgeComparators( upper, true, false );
		}
		if (hasGroups)
		{
			sortGroupLayer( layer, false, true );
		}
	}


	/**
	 * Sort key from the median of the neighbour positions reached through out-edges (up) or
	 * in-edges. When port data exist, each position is shifted by the edge's port category and
	 * rank.
	 */
	private float medianValue( Node n, int thisSize, boolean up, int toSize )
	{
		Edge edge;
		int med = 0;

		if (up)
		{
			for (edge = n.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
			{
				// CAT_DOUBLE subtracts 0.31, CAT_MINUS subtracts 0.3 and CAT_PLUS adds 0.3, and
				// each rank step adds 0.01. An east port thus pulls the key to the right of its
				// neighbour, the other ports pull it to the left, and ranks order the edges at one
				// port.
				float pre = sequenceIndex[edge.target().index()];
				if (upCategory != null) {
					int idx = edge.index();
					switch (upCategory[idx])
					{
						case CAT_DOUBLE:
							pre -= 0.31F;
							break;
						case CAT_MINUS:
							pre -= 0.3F;
							break;
						case CAT_PLUS:
							pre += 0.3F;
							break;
						default:
							break;
					}
					pre += upOrder[idx] * 0.01F;
				}
				medianBuffer[med++] = pre;
			}
		}
		else
		{
			for (edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge())
			{
				float pre = sequenceIndex[edge.source().index()];
				if (downCategory != null) {
					int idx = edge.index();
					switch (downCategory[idx])
					{
						case CAT_DOUBLE:
							pre -= 0.31F;
							break;
						case CAT_MINUS:
							pre -= 0.3F;
							break;
						case CAT_PLUS:
							pre += 0.3F;
							break;
						default:
							break;
					}
					pre += downOrder[idx] * 0.01F;
				}
				medianBuffer[med++] = pre;
			}
		}

		Arrays.sort( medianBuffer, 0, med );
		int middle = med >> 1;

		// A node without neighbours there keeps its place, scaled to the other layer's size.
		// Position 2 of 5 nodes, with 9 nodes there, gives 8 * 2 / 4 = 4.
		if (med == 0) // Knoten hat keine Nachbarn in der Nachbarschicht
		{
			return (float)((toSize - 1) * sequenceIndex[n.index()]) / (thisSize - 1);
		}
		if (med % 2 == 1) // ungerade Anzahl
		{
			return medianBuffer[middle];
		}
		if (med == 2) // genau zwei Werte
		{
			return (medianBuffer[0] + medianBuffer[1]) * 0.5f;
		}
		else
		// gerade Anzahl größer zwei: gewichteter Median
		{
			// Each half's spread weights the opposite middle value, pulling the result toward the
			// tighter half. For 0, 1, 2, 8: left = 1 and right = 6 give (1 * 6 + 2 * 1) / 7 ≈
			// 1.14.
			float left = medianBuffer[middle - 1] - medianBuffer[0];
			float right = medianBuffer[med - 1] - medianBuffer[middle];
			if (left == 0 && right == 0)
			{ // Zentriere
				return (medianBuffer[middle - 1] + medianBuffer[middle]) * 0.5f;
			}
			return (medianBuffer[middle - 1] * right + medianBuffer[middle] * left) / (left + right);
		}
	}


	/**
	 * Sort key from the mean of the neighbour positions through out-edges (first) or in-edges,
	 * with the same port shifts as medianValue. In-edges from position 2 (CAT_PLUS, rank 1) and
	 * position 4 (no shift) give (2.31 + 4) / 2 = 3.155.
	 */
	private float barycenterValue( Node n, int thisSize, boolean first, int toSize )
	{
		float res = 0f;
		Edge edge;
		int barycenters = first ? n.outDegree() : n.inDegree();
		// Knoten hat keine Adjazenzknoten
		if (barycenters == 0)
		{
			return (float)((toSize - 1) * sequenceIndex[n.index()]) / (thisSize - 1);
		}

		if (first)
		{
			for (edge = n.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
			{
				res += sequenceIndex[edge.target().index()];
				if (upCategory != null) {
					int idx = edge.index();
					switch (upCategory[idx])
					{
						case CAT_DOUBLE:
							res -= 0.31F;
							break;
						case CAT_MINUS:
							res -= 0.3F;
							break;
						case CAT_PLUS:
							res += 0.3F;
							break;
						default:
							break;
					}
					res += upOrder[idx] * 0.01F;
				}
			}
		}
		else
		{
			for (edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge())
			{
				res += sequenceIndex[edge.source().index()];
				if (downCategory != null) {
					int idx = edge.index();
					switch (downCategory[idx])
					{
						case CAT_DOUBLE:
							res -= 0.31F;
							break;
						case CAT_MINUS:
							res -= 0.3F;
							break;
						case CAT_PLUS:
							res += 0.3F;
							break;
						default:
							break;
					}
					res += downOrder[idx] * 0.01F;
				}
			}
		}

		res = res / (float)barycenters;
		return res;
	}


	/**
	 * Speichert in <code>states</code> die aktuelle Positionsreihenfolge aller Knoten.
	 * @param states Reihungsspeicher zur Aufnahme der Positionsreihenfolge.
	 */
	private void saveSequence( int[] states )
	{
		System.arraycopy( sequenceIndex, 0, states, 0, states.length );
	}

	
	/**
	 * Restauriert die Positionsreihenfolge aller Knoten innerhalb der einzelnen Schichten.
	 * @param states Reihungsspeicher mit den Daten über die Positionsreihenfolge.
	 */
	private void restoreSequence( int[] states )
	{
		System.arraycopy( states, 0, sequenceIndex, 0, states.length );
	}

	
	/**
	 * Erzeugt und befüllt ein neues Array mit den Daten über die Positionsreihenfolge der Knoten.
	 * @return ein Reihungsarray mit der aktuellen Positionsreihenfolge.
	 */
	private int[] copySequence()
	{
		int[] backup = new int[sequenceIndex.length];
		saveSequence( backup );
		return backup;
	}

	
	/**
	 * Sets sequenceIndex from the current list order, numbering each layer from 0.
	 */
	private void rebuildIndices()
	{
		for (int i = 0; i < layers.length; i++)
		{
			int idx = 0;
			ListCell item = layers[i].firstCell();
			while (item != null)
			{
				sequenceIndex[((Node)item.getInfo()).index()] = idx++;
				item = item.next();
			}
		}
	}

	
	/**
	 * Ordnet die Knoten innerhalb der Schichten gemäß den <code>sequenceIndex</code>-Daten neu an.
	 */
	private void restoreOrder()
	{
		for (int i = 0; i < layers.length; i++)
		{
			ObjectList list = layers[i];
			ListCell item = list.firstCell();
			Node n;
			while (item != null)
			{
				n = (Node)item.getInfo();
				// Positions within a layer must cover 0 to size - 1 without gaps, because each
				// node is written to nodeOrder at its position and the cells are refilled from
				// there.
				nodeOrder[sequenceIndex[n.index()]] = n;
				item = item.next();
			}
			item = list.firstCell();
			int j = 0;
			while (item != null)
			{
				item.setInfo( nodeOrder[j++] );
				item = item.next();
			}
		}
	}

	
	/**
	 * Sorts one layer with cmp through nodeOrder and rewrites the cells and sequenceIndex
	 * together, so the two stay in step.
	 */
	private void sortLayer( ObjectList list, Comparator cmp )
	{
		ListCell item;
		int i = 0;

		PathCursor nc = list.cursor();
		while (i < list.size())
		{
			nodeOrder[i++] = (Node)nc.current();
			nc.next();
		}
		ComparisonUtil.sort( nodeOrder, 0, list.size(), cmp );

		item = list.firstCell();
		i = 0;
		while (item != null)
		{
			item.setInfo( nodeOrder[i] );
			sequenceIndex[nodeOrder[i].index()] = i;
			item = item.next();
			i++;
		}
	}
	 

	private void debugPrint(String msg){
		System.out.println(msg);
	}


	/**
	 * Versucht die Schichten zu verbessern, indem benachbarte Knoten paarweise
	 * vertauscht werden, wenn sich dadurch die Anzahl der Kreuzungen verringert.
	 */
	private void bubbleSortLayers()
	{
		bubbleSortRange( 0, layers.length - 1 );
	}

	
	/**
	 * Runs adjacent-swap passes that count both in- and out-edge crossings over layers start to
	 * end, going upward through the array when start > end. Edge lists are re-sorted before each
	 * layer's pass, and rounds repeat while the flag returned by applyComparatorsTo is true.
	 */
	void bubbleSortRange( int start, int end )
	{
		boolean change = true;
		if (start <= end)
		{
			while (change)
			{
				change = false;
				for (int k = start; k <= end; k++)
				{
					resetSortKeys( layers[k] );
					change = applyComparatorsTo( layers[k], true, true );
				}
			}
		}
		else
		{
			while (change)
			{
				change = false;
				for (int k = start; k >= end; k--)
				{
					resetSortKeys( layers[k] );
					change = applyComparatorsTo( layers[k], true, true );
				}
			}
		}
	}

	
	/**
	 * Sorts each node's out-edges with forwardComparator and in-edges with backwardComparator, the
	 * orders the pair crossing counts rely on.
	 */
	private void resetSortKeys( NodeList list )
	{
		NodeCursor nc = list.nodes();
		while (nc.ok())
		{
			nc.node().sortOutEdges( forwardComparator );
			nc.node().sortInEdges( backwardComparator );
			nc.next();
		}
	}

	
	/**
	 * Sortiert die Kanten der Knoten einer Schicht nach den Kantenvergleichern.
	 * @param list die Schicht.
	 * @param backward <code>true</code>, wenn mit dem Rückwärtsvergleicher sortiert werden soll.
	 * @param forward <code>true</code>, wenn mit dem Vorwärtsvergleicher sortiert werden soll.
	 */
	private void applyEdgeComparators( NodeList list, boolean backward, boolean forward )
	{
		NodeCursor nc = list.nodes();
		while (nc.ok())
		{
			if (forward)
			{
				nc.node().sortOutEdges( forwardComparator );
			}
			if (backward)
			{
				nc.node().sortInEdges( backwardComparator );
			}
			nc.next();
		}
	}

	/**
	 * Makes one left-to-right and one right-to-left pass over neighbouring node pairs. A pair is
	 * swapped when its crossing count through in-edges (backward) and/or out-edges (forward) falls
	 * with the swap. Only positions in neighbouring layers enter these counts, so a swap inside
	 * this layer never invalidates them. Returns true only if some swap strictly lowered the
	 * count.
	 */
	boolean applyComparatorsTo( NodeList list, boolean backward, boolean forward )
	{
		boolean result = false;

		ListCell k2;
		ListCell k3;
		k2 = list.firstCell();
		for (int i = 0; i < list.size() - 1; i++)
		{
			k3 = k2;
			k2 = k3.next();
			Node n1 = (Node)k3.getInfo();
			Node n2 = (Node)k2.getInfo();

			if (hasGroups)
			{
				int n1g = groupIds[n1.index()];
				int n2g = groupIds[n2.index()];
				// Pairs are compared only if both nodes are ungrouped or both share a group, so no
				// node steps across a group boundary this way.
				if ((n1g != Integer.MIN_VALUE || n2g != Integer.MIN_VALUE) && n1g != n2g)
				{
					continue;
				}
			}

			// Knoten sind zu tauschen, wenn die Kreuzungen in der aktuellen Reihenfolge
			// die Kreuzungen nach dem Austausch ihrer Positionen übersteigen
			int n1n2 = 0;
			int n2n1 = 0;
			if (backward)
			{
				n1n2 = crossingsBetweenPairDown( n1, n1.firstInEdge(), n2, n2.firstInEdge() );
				// With one direction, a pair with no crossings in its current order cannot
				// improve, so the reverse count is skipped.
				if (forward || n1n2 > 0)
				{
					n2n1 = crossingsBetweenPairDown( n2, n2.firstInEdge(), n1, n1.firstInEdge() );
				}
			}
			if (forward)
			{
				n1n2 += crossingsBetweenPairUp( n1, n1.firstOutEdge(), n2, n2.firstOutEdge() );
				if (backward || n1n2 > 0)
				{
					n2n1 += crossingsBetweenPairUp( n2, n2.firstOutEdge(), n1, n1.firstOutEdge() );
				}
			}

			// With both directions, a tie also swaps, but without setting result, so ties move
			// nodes without forcing another bubble round.
			if (n1n2 > n2n1 || backward && forward && n2n1 == n1n2)
			{
				if (n1n2 > n2n1)
				{
					result = true;
				}
				int tmp = sequenceIndex[n1.index()];
				sequenceIndex[n1.index()] = sequenceIndex[n2.index()];
				sequenceIndex[n2.index()] = tmp;
				// k2 now holds n1 and becomes the left cell of the next pair, so one node can move
				// several places in a single pass.
				k2.setInfo( n1 );
				k3.setInfo( n2 );
			}
		}

		k2 = list.lastCell();
		for (int i = list.size() - 1; i > 0; i--)
		{
			k3 = k2;
			k2 = k3.prev();
			Node n1 = (Node)k2.getInfo();
			Node n2 = (Node)k3.getInfo();

			if (hasGroups)
			{
				int n1g = groupIds[n1.index()];
				int n2g = groupIds[n2.index()];
				if ((n1g != Integer.MIN_VALUE || n2g != Integer.MIN_VALUE) && n1g != n2g)
				{
					continue;
				}
			}

			int n1n2 = 0;
			int n2n1 = 0;
			if (backward)
			{
				n1n2 = crossingsBetweenPairDown( n1, n1.firstInEdge(), n2, n2.firstInEdge() );
				n2n1 = crossingsBetweenPairDown( n2, n2.firstInEdge(), n1, n1.firstInEdge() );
			}
			if (forward)
			{
				n1n2 += crossingsBetweenPairUp( n1, n1.firstOutEdge(), n2, n2.firstOutEdge() );
				n2n1 += crossingsBetweenPairUp( n2, n2.firstOutEdge(), n1, n1.firstOutEdge() );
			}

			if (n1n2 > n2n1 || backward && forward && n2n1 == n1n2)
			{
				if (n1n2 > n2n1)
				{
					result = true;
				}
				int tmp = sequenceIndex[n1.index()];
				sequenceIndex[n1.index()] = sequenceIndex[n2.index()];
				sequenceIndex[n2.index()] = tmp;
				k3.setInfo( n1 );
				k2.setInfo( n2 );
			}
		}

		return result;
	}


	private int computeMaxValue0()
	{
		if (cachedMaxValue < 0)
		{
			cachedMaxValue = computeMaxValue();
		}
		return cachedMaxValue;
	}

	
	private int computeMaxValue()
	{
		int max = -1;
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			Object gid = getGroupValue( nc.node() );
			if (gid instanceof Number)
			{
				int rank = ((Number)gid).intValue();
				max = Math.max( max, rank );
			}
		}
		return max + 1;
	}

	
	private void sortGroupLayers()
	{
		for (int i = 0; i < layers.length; i++)
		{
			sortGroupLayer( i, false, false );
		}
	}

	
	/**
	 * For each group id of the layer, in ascending order, makes the group's nodes one run. The
	 * outsiders between its first and last member are moved: the first idx go before the group and
	 * the rest after it. With both flags false, as in sortGroupLayers, every evaluation is 0, so a
	 * single outsider goes after the group and several are split at the middle.
	 */
	private void sortGroupLayer( int layerIndex, boolean backward, boolean forward )
	{
		int[] gids = groupRanks[layerIndex];
		if (gids == null) { return; }

		ListCell startChainLink;
		ListCell endChainLink;

		ObjectList layer = layers[layerIndex];
		ObjectList left = new ObjectList();
		ObjectList right = new ObjectList();
		int id, idx;
		for (int i = 0; i < gids.length; i++)
		{
			id = gids[i];
			startChainLink = null;
			endChainLink = null;
			left.clear();
			right.clear();
			// suche ersten und letzten Knoten der Gruppe in der Schicht
			ListCell cl = layer.firstCell();
			while (cl != null)
			{
				if (inGroup( id, (Node)cl.getInfo() ))
				{
					endChainLink = cl;
					startChainLink = cl;
					for (ListCell next = cl.next(); next != null; next = next.next())
					{
						if (inGroup( id, (Node)next.getInfo() ))
						{
							endChainLink = next;
						}
					}
					break;
				}
				cl = cl.next();
			}
			if (startChainLink != endChainLink)
			{
				// trenne Gruppenknoten von fremden Knoten zwischen Anfang und Ende der Gruppe
				cl = startChainLink;
				// left and right hold the layer's cells, not nodes, so the moves below shift these
				// very cells within layer.
				left.addFirst( cl );
				cl = cl.next();
				while (cl != endChainLink)
				{
					if (inGroup( id, (Node)cl.getInfo() ))
					{
						left.addLast( cl );
					}
					else
					{
						right.addLast( cl );
					}
					cl = cl.next();
				}
				left.addLast( cl );
				if (right.size() > 0)
				{
					ListCell[] rightArray = new ListCell[right.size()];
					right.toArray( rightArray );
					
					// idx: Anzahl der fremden Knoten, die links vor die Gruppe verschoben werden
					int[] results = new int[rightArray.length];
					// Integer.MAX_VALUE marks an outsider not yet evaluated, so the group-edge
					// adjustment below reuses earlier evaluations.
					Arrays.fill( results, Integer.MAX_VALUE );
					int value = evaluateMove( id, layer, left, rightArray[rightArray.length - 1], backward, forward );
					results[rightArray.length - 1] = value;
					// If the rightmost outsider is cheaper before the group, all outsiders move
					// before it.
					boolean doLeft = value < 0;
					if (rightArray.length == 1)
					{
						idx = !doLeft ? 0 : 1;
					}
					else if (doLeft)
					{
						idx = rightArray.length;
					}
					else
					{
						value = evaluateMove( id, layer, left, rightArray[0], backward, forward );
						results[0] = value;
						boolean doRight = results[0] == 0 && results[rightArray.length - 1] == 0;
						doLeft = value < 0;
						if (!doLeft && !doRight)
						{
							idx = 0;
						}
						else
						{
							if (doRight)
							{
								idx = rightArray.length / 2;
							}
							else
							{
								// Binary search for the switch point, assuming outsiders prefer
								// the front up to some index and the back after it. A zero result
								// counts as front only in the first half of the outsiders.
								int firstIdx = 0;
								int secondIdx = rightArray.length - 1;
								int midIdx;
								while (secondIdx - firstIdx > 1)
								{
									midIdx = firstIdx + (secondIdx - firstIdx) / 2;
									value = evaluateMove( id, layer, left, rightArray[midIdx], backward, forward );
									results[midIdx] = value;
									doLeft = value == 0 ? midIdx < rightArray.length / 2 : value < 0;
									if (doLeft)
									{
										firstIdx = midIdx;
									}
									else
									{
										secondIdx = midIdx;
									}
								}
								idx = firstIdx;
							}
							// eine andere Gruppe an der Trennstelle nicht zerteilen
							Node gn = (Node)rightArray[idx].getInfo();
							int gi = groupIds[gn.index()];
							// A split that falls inside another group with a smaller id is moved
							// to that group'NodeCursor edge, towards the side its summed evaluations
							// favour.
							if (gi != Integer.MIN_VALUE && gi < id)
							{
								if (value > 0) // extend left
								{
									while (idx > 0 && inGroup( gi, (Node)rightArray[idx - 1].getInfo() ))
									{
										idx--;
									}
									if (results[idx] == Integer.MAX_VALUE)
									{
										results[idx] = evaluateMove( id, layer, left, rightArray[idx], backward, forward );
									}
									if (results[idx] < 0)
									{
										int sum = 0;
										int k = idx;
										while (k < rightArray.length && inGroup( gi, (Node)rightArray[k].getInfo() ))
										{
											if (results[k] == Integer.MAX_VALUE)
											{
												results[k] = evaluateMove( id, layer, left, rightArray[k], backward, forward );
											}
											sum += results[k];
											k++;
										}
										if (sum < 0)
										{
											idx = k;
										}
									}
								}
								else
								{ // extend right
									while (idx < rightArray.length && inGroup( gi, (Node)rightArray[idx].getInfo() ))
									{
										idx++;
									}
									if (results[idx - 1] == Integer.MAX_VALUE)
									{
										results[idx - 1] = evaluateMove( id, layer, left, rightArray[idx - 1], backward, forward );
									}
									if (results[idx - 1] >= 0)
									{
										int sum = 0;
										int k = idx - 1;
										while (k >= 0 && inGroup( gi, (Node)rightArray[k].getInfo() ))
										{
											if (results[k] == Integer.MAX_VALUE)
											{
												results[k] = evaluateMove( id, layer, left, rightArray[k], backward, forward );
											}
											sum += results[k];
											k--;
										}
										if (sum > 0)
										{
											idx = k + 1;
										}
									}
								}
							}
						}
					}
					// Front movers are inserted before startChainLink in their own order, and back
					// movers are inserted after endChainLink from last to first, so both sets keep
					// their relative order. For A x B y z C with idx 1 this gives x A B C y z.
					for (int j = 0; j < idx; j++)
					{
						layer.removeCell( rightArray[j] );
						layer.insertCellBefore( rightArray[j], startChainLink );
					}
					for (int j = rightArray.length - 1; j >= idx; j--)
					{
						layer.removeCell( rightArray[j] );
						layer.insertCellAfter( rightArray[j], endChainLink );
					}
					// Cells have moved, so positions are recomputed for the whole layer.
					updateSequence( layer );
				}
			}
		}
	}


	/**
	 * Vergleicht die Kreuzungen eines fremden Knotens mit den Gruppenknoten, wenn er vor bzw. hinter der Gruppe liegt.
	 * @return negativ, wenn die Position vor der Gruppe weniger Kreuzungen erzeugt.
	 */
	private int evaluateMove( int id, ObjectList layer, ObjectList core, ListCell link, boolean backward, boolean forward )
	{
		// Moves the outsider before the group, then after it, and finally back before its old
		// successor, which always exists because every outsider lies before the group's last
		// member. crossP counts crossings with the members that were left of it, when it stands in
		// front; crossM counts crossings with the others, when it stands behind. Members already
		// on the chosen side keep their order relative to it, so only the others are counted.
		if (!backward && !forward)
		{
			return 0;
		}

		int crossP, crossM;
		crossP = crossM = 0;

		Node linkNode = (Node)link.getInfo();
		ListCell succ = link.next();
		// After the move to the front, members that were left of the outsider have shifted up by
		// one and still lie below sqn. Members to its right keep positions of at least sqn.
		int sqn = sequenceIndex[linkNode.index()] + 1;
		layer.removeCell( link );
		layer.insertCellBefore( link, (ListCell)core.first() );
		updateSequence( layer );
		applyNodeComparators( linkNode, backward, forward );

		ListCell tmp0 = core.firstCell();
		// Gruppenknoten, die ursprünglich links vom Knoten lagen
		while (sequenceIndex[((Node)((ListCell)tmp0.getInfo()).getInfo()).index()] < sqn)
		{
			Node n1 = (Node)((ListCell)tmp0.getInfo()).getInfo();
			if (inGroup( id, n1 ))
			{
				if (backward)
				{
					crossP += crossingsBetweenPairDown( linkNode, linkNode.firstInEdge(), n1, n1.firstInEdge() );
				}
				if (forward)
				{
					crossP += crossingsBetweenPairUp( linkNode, linkNode.firstOutEdge(), n1, n1.firstOutEdge() );
				}
			}
			tmp0 = tmp0.next();
		}

		layer.removeCell( link );
		layer.insertCellAfter( link, (ListCell)core.last() );
		updateSequence( layer );
		applyNodeComparators( linkNode, backward, forward );

		// restliche Gruppenknoten
		while (tmp0 != null)
		{
			Node n1 = (Node)((ListCell)tmp0.getInfo()).getInfo();
			if (inGroup( id, n1 ))
			{
				if (backward)
				{
					crossM += crossingsBetweenPairDown( n1, n1.firstInEdge(), linkNode, linkNode.firstInEdge() );
				}
				if (forward)
				{
					crossM += crossingsBetweenPairUp( n1, n1.firstOutEdge(), linkNode, linkNode.firstOutEdge() );
				}
			}
			tmp0 = tmp0.next();
		}

		layer.removeCell( link );
		layer.insertCellBefore( link, succ );
		updateSequence( layer );
		applyNodeComparators( linkNode, backward, forward );

		return crossP - crossM;
	}


	private void applyNodeComparators( Node n, boolean backward, boolean forward )
	{
		EdgeCursor ec;
		if (backward) {
			for (ec = n.outEdges(); ec.ok(); ec.next()) {
				ec.edge().source().sortOutEdges( forwardComparator );
			}
		}
		if (forward) {
			for (ec = n.inEdges(); ec.ok(); ec.next()) {
				ec.edge().target().sortInEdges( backwardComparator );
			}
		}
	}
	
	
	/**
	 * Recomputes the positions of one layer from its list order, starting at 0.
	 */
	private void updateSequence( ObjectList layer )
	{
		int i = 0;
		ListCell cl = layer.firstCell();
		while (cl != null)
		{
			sequenceIndex[((Node)cl.getInfo()).index()] = i++;
			cl = cl.next();
		}
	}

	
	/**
	 * Integer.MIN_VALUE never matches, so an ungrouped node is never a member of any group.
	 */
	private boolean inGroup( int id, Node n )
	{
		return id != Integer.MIN_VALUE && groupIds[n.index()] == id;
	}
	
	
	/**
	 * Looks the provider up on every call and returns null when the graph has no group data.
	 */
	private Object getGroupValue( Node n )
	{
		DataProvider groupKeyMap = graph.getDataProvider( groupKey );
		if (groupKeyMap != null)
		{
			return groupKeyMap.get( n );
		}
		return null;
	}
	
	
	private int crossingsBetweenPair( Node n1, Node n2 )
	{
		return crossingsBetweenPairDown( n1, n1.firstInEdge(), n2, n2.firstInEdge() ) + crossingsBetweenPairUp( n1, n1.firstOutEdge(), n2, n2.firstOutEdge() );
	}


	/**
	 * Counts crossings between the out-edges of n1 and n2 with n1 placed left of n2, by a merge
	 * over both lists, which must be sorted by target position. lastSwaps counts n2 edges already
	 * passed whose target lies strictly left of the current n1 target; each of those crosses it.
	 * With n1 targets at 1, 3 and n2 targets at 0, 2, the count is 1 + 2 = 3.
	 */
	private int crossingsBetweenPairUp( Node n1, Edge e1, Node n2, Edge e2 )
	{
		int r1, r2;
		int crossings = 0;
		int lastSwaps = 0;
		while (e1 != null && e2 != null)
		{
			r1 = sequenceIndex[e1.target().index()];
			r2 = sequenceIndex[e2.target().index()];
			// bei gleichem Zielknoten entscheiden die Port-Kategorien
			if (upCategory != null && r1 == r2) {
				// Edges into the same node cross only through their ports. A higher category on
				// n1's edge counts one; equal categories count one when both ranks are set and
				// n1's rank is higher. Without port data a shared target adds nothing.
				int w1 = upCategory[e1.index()];
				int w2 = upCategory[e2.index()];
				if (w1 > w2) {
					crossings++;
				} else if (w1 == w2) {
					w1 = upOrder[e1.index()];
					w2 = upOrder[e2.index()];
					if (w1 != 0 && w2 != 0 && w1 > w2) {
						crossings++;
					}
				}
			}
			if (r1 <= r2)
			{
				crossings += lastSwaps;
				e1 = e1.nextOutEdge();
			}
			else
			{
				lastSwaps++;
				e2 = e2.nextOutEdge();
			}
		}

		while (e1 != null)
		{
			crossings += lastSwaps;
			e1 = e1.nextOutEdge();
		}

		return crossings;
	}

	
	/**
	 * Same count for in-edges, which must be sorted by source position, with source-port data
	 * deciding ties at a shared source.
	 */
	private int crossingsBetweenPairDown( Node n1, Edge firstEdge1, Node n2, Edge firstEdge2 )
	{
		int r1, r2;
		int crossings = 0;
		int lastSwaps = 0;
		Edge e1 = firstEdge1;
		Edge e2 = firstEdge2;
		while (e1 != null && e2 != null)
		{
			r1 = sequenceIndex[e1.source().index()];
			r2 = sequenceIndex[e2.source().index()];
			// bei gleichem Quellknoten entscheiden die Port-Kategorien
			if (downCategory != null && r1 == r2) {
				int w1 = downCategory[e1.index()];
				int w2 = downCategory[e2.index()];
				if (w1 > w2) {
					crossings++;
				} else if (w1 == w2) {
					w1 = downOrder[e1.index()];
					w2 = downOrder[e2.index()];
					if (w1 != 0 && w2 != 0 && w1 > w2) {
						crossings++;
					}
				}
			}
			if (r1 <= r2)
			{
				crossings += lastSwaps;
				e1 = e1.nextInEdge();
			}
			else
			{
				lastSwaps++;
				e2 = e2.nextInEdge();
			}
		}

		while (e1 != null)
		{
			crossings += lastSwaps;
			e1 = e1.nextInEdge();
		}

		return crossings;
	}

	
	public boolean isGroupingEnabled() {
		return hasGroups;
	}

	public void setGroupingEnabled(boolean groupingEnabled) {
		hasGroups = groupingEnabled;
	}

	public long getTimeLimit() {
		return timeLimit;
	}
	
	public int getMaxIterations() {
		return maxIterations;
	}

	public void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}


	/**
	 * Compares edges by a coordinate of the source point (upper) or the target point, on x
	 * (horizontalAxis) or y. The arguments are swapped before comparing, so sorting with it
	 * reverses the plain coordinate order.
	 */
	class AxisComparator implements Comparator {
		boolean upper;
		boolean horizontalAxis;

		AxisComparator(boolean upper, boolean horizontalAxis) {
			super();
			this.upper = upper;
			this.horizontalAxis = horizontalAxis;
		}

		public int compare(Object obj1, Object obj2) {
			Edge e2 = (Edge)obj1;
			Edge e1 = (Edge)obj2;
			if (upper) {
				if (horizontalAxis) {
					return ComparisonUtil.compare( graph.getSourcePoint( e1 ).x, graph.getSourcePoint( e2 ).x );
				} else {
					return ComparisonUtil.compare( graph.getSourcePoint( e1 ).y, graph.getSourcePoint( e2 ).y );
				}
			} else {
				if (horizontalAxis) {
					return ComparisonUtil.compare( graph.getTargetPoint( e1 ).x, graph.getTargetPoint( e2 ).x );
				} else {
					return ComparisonUtil.compare( graph.getTargetPoint( e1 ).y, graph.getTargetPoint( e2 ).y );
				}
			}
		}
	}


	/**
	 * Orders by target-port category, then ranked before unranked edges with ranks ascending, then
	 * source position, then the same two steps for the source port. It reads all four arrays
	 * without null checks; this holds because it is used only by weightedTotalCrossings, which
	 * runs only when both port maps exist.
	 */
	class HorizontalComparator implements Comparator {
		public int compare(Object first, Object second) {
			Edge e1 = (Edge)first;
			Edge e2 = (Edge)second;

			int result;

			result = ComparisonUtil.compare(upCategory[e1.index()], upCategory[e2.index()]);
			if (result != 0) {
				return result;
			}
			int up1 = upOrder[e1.index()]; 
			int up2 = upOrder[e2.index()];
			if (up1 > 0) {
				if (up2 > 0) {
					return ComparisonUtil.compare(up1, up2);
				} else {
					return -1;
				}
			} else if (up2 > 0) {
				return 1;
			}
			result = ComparisonUtil.compare(sequenceIndex[e1.source().index()], sequenceIndex[e2.source().index()]);
			if (result != 0) {
				return result;
			}
			result = ComparisonUtil.compare(downCategory[e1.index()], downCategory[e2.index()]);
			if (result != 0) {
				return result;
			}
			int down1 = downOrder[e1.index()]; 
			int down2 = downOrder[e2.index()];
			if (down1 > 0) {
				if (down2 > 0) {
					return ComparisonUtil.compare(down1, down2);
				} else {
					return -1;
				}
			} else if (down2 > 0) {
				return 1;
			}
			return 0;
		}
	}


	/**
	 * Mirror of HorizontalComparator, with source-port data first and target position in place of
	 * source position.
	 */
	class VerticalComparator implements Comparator {
		public int compare(Object first, Object second) {
			Edge e1 = (Edge)first;
			Edge e2 = (Edge)second;

			int result;

			result = ComparisonUtil.compare(downCategory[e1.index()], downCategory[e2.index()]);
			if (result != 0) {
				return result;
			}
			int down1 = downOrder[e1.index()]; 
			int down2 = downOrder[e2.index()];
			if (down1 > 0) {
				if (down2 > 0) {
					return ComparisonUtil.compare(down1, down2);
				} else {
					return -1;
				}
			} else if (down2 > 0) {
				return 1;
			}
			result = ComparisonUtil.compare(sequenceIndex[e1.target().index()], sequenceIndex[e2.target().index()]);
			if (result != 0) {
				return result;
			}
			result = ComparisonUtil.compare(upCategory[e1.index()], upCategory[e2.index()]);
			if (result != 0) {
				return result;
			}
			int up1 = upOrder[e1.index()]; 
			int up2 = upOrder[e2.index()];
			if (up1 > 0) {
				if (up2 > 0) {
					return ComparisonUtil.compare(up1, up2);
				} else {
					return -1;
				}
			} else if (up2 > 0) {
				return 1;
			}
			return 0;
		}
	}

	
	/**
	 * Port-aware order for in-edge lists: source position, then source-port category and rank,
	 * then target position and, when present, target-port data. It is chosen only when downOrder
	 * exists, so only the target side needs a null check.
	 */
	class SequenceComparator implements Comparator {
		public int compare(Object first, Object second) {
			Edge e1 = (Edge)first;
			Edge e2 = (Edge)second;

			int result;

			result = ComparisonUtil.compare(sequenceIndex[e1.source().index()], sequenceIndex[e2.source().index()]);
			if (result != 0) {
				return result;
			}
			result = ComparisonUtil.compare(downCategory[e1.index()], downCategory[e2.index()]);
			if (result != 0) {
				return result;
			}
			int down1 = downOrder[e1.index()]; 
			int down2 = downOrder[e2.index()];
			if (down1 > 0) {
				if (down2 > 0) {
					return ComparisonUtil.compare(down1, down2);
				} else {
					return -1;
				}
			} else if (down2 > 0) {
				return 1;
			}
			result = ComparisonUtil.compare(sequenceIndex[e1.target().index()], sequenceIndex[e2.target().index()]);
			if (result != 0) {
				return result;
			}
			if (upCategory == null) { return 0; }
			result = ComparisonUtil.compare(upCategory[e1.index()], upCategory[e2.index()]);
			if (result != 0) {
				return result;
			}
			int up1 = upOrder[e1.index()]; 
			int up2 = upOrder[e2.index()];
			if (up1 > 0) {
				if (up2 > 0) {
					return ComparisonUtil.compare(up1, up2);
				} else {
					return -1;
				}
			} else if (up2 > 0) {
				return 1;
			}
			return 0;
		}
	}


	/**
	 * Port-aware order for out-edge lists: target position, then target-port category and rank,
	 * then source position and, when present, source-port data.
	 */
	class PositionComparator implements Comparator {
		public int compare(Object first, Object second) {
			Edge e1 = (Edge)first;
			Edge e2 = (Edge)second;

			int result;

			result = ComparisonUtil.compare(sequenceIndex[e1.target().index()], sequenceIndex[e2.target().index()]);
			if (result != 0) {
				return result;
			}
			result = ComparisonUtil.compare(upCategory[e1.index()], upCategory[e2.index()]);
			if (result != 0) {
				return result;
			}
			int up1 = upOrder[e1.index()]; 
			int up2 = upOrder[e2.index()];
			if (up1 > 0) {
				if (up2 > 0) {
					return ComparisonUtil.compare(up1, up2);
				} else {
					return -1;
				}
			} else if (up2 > 0) {
				return 1;
			}
			result = ComparisonUtil.compare(sequenceIndex[e1.source().index()], sequenceIndex[e2.source().index()]);
			if (result != 0) {
				return result;
			}
			if (downCategory == null) { return 0; }
			result = ComparisonUtil.compare(downCategory[e1.index()], downCategory[e2.index()]);
			if (result != 0) {
				return result;
			}
			int down1 = downOrder[e1.index()]; 
			int down2 = downOrder[e2.index()];
			if (down1 > 0) {
				if (down2 > 0) {
					return ComparisonUtil.compare(down1, down2);
				} else {
					return -1;
				}
			} else if (down2 > 0) {
				return 1;
			}
			return 0;
		}
	}

	
	/**
	 * Crossing count used when both port maps exist. Edges are sorted with the port-aware
	 * comparators, and each adjacent layer pair is counted with port weighting, from the bottom
	 * pair up. The per-node penalty of totalCrossings is not added here.
	 */
	private int weightedTotalCrossings() {
		int x = 0;
		graph.sortEdges(priorityComparator, verticalComparator);
		for (int j = layers.length - 1; j > 0; j--)
		{
			x += weightedCrossingsBetween( layers[j - 1], layers[j] );
		}
		return x;
	}
	
	
	/**
	 * Same interleaved walk as crossingsBetween. The entries here are the per-edge cells from
	 * entries, so each open edge appears at most once.
	 */
	private int weightedCrossingsBetween(ObjectList layer1, ObjectList layer2) {
		ListCell p = layer1.firstCell();
		ListCell qc = layer2.firstCell();
		tmpListA.clear();
		tmpListB.clear();
		int crossings = 0;
		while (p != null && qc != null)
		{
			crossings += weightedCrossingsForNode( (Node)p.getInfo(), tmpListA, tmpListB, true ) + weightedCrossingsForNode( (Node)qc.getInfo(), tmpListB, tmpListA, false );
			p = p.next();
			qc = qc.next();
		}

		while (p != null) // übrig gebliebene Knoten überprüfen
		{
			crossings += weightedCrossingsForNode( (Node)p.getInfo(), tmpListA, tmpListB, true );
			p = p.next();
		}

		while (qc != null) // übrig gebliebene Knoten überprüfen
		{
			crossings += weightedCrossingsForNode( (Node)qc.getInfo(), tmpListB, tmpListA, false );
			qc = qc.next();
		}

		return crossings;
	}

	
	/**
	 * An edge whose cell is free is opened into scratch and counted in bendCounts; otherwise it
	 * was opened from the other layer and is closed here. A ranked edge counts every entry before
	 * it in registry plus all of scratch. An unranked edge counts earlier entries whose own node
	 * lies right of this node or whose category is higher, plus scratch minus the edges this node
	 * opened in the same category.
	 */
	private int weightedCrossingsForNode( Node n, ObjectList registry, ObjectList scratch, boolean verified )
	{
		int pos = sequenceIndex[n.index()];
		ListCell cl;
		int weight = 0;

		bendCounts[3] = bendCounts[2] = bendCounts[1] = bendCounts[0] = 0;
		
		if (verified) {
			for (Edge edge = n.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
				int idx = edge.index();
				cl = entries[idx];
				if (cl.getInfo() == null) {
					// Kante beginnt hier: in die offene Liste aufnehmen
					scratch.append(cl);
					cl.setInfo(edge);
					// category + 2 maps the categories -2 to 1 onto the indices 0 to 3.
					bendCounts[downCategory[idx] + 2]++;
				} else {
					// Kante endet hier: Kreuzungen mit den offenen Kanten zählen
					registry.removeCell(cl);
					cl.setInfo(null);
					if (downOrder[idx] > 0) {
						for (ListCell prev = cl; prev.prev() != null; prev = prev.prev()) {
							weight++;
						}
						weight += scratch.size();
					} else {
						int category = downCategory[idx]; 
						for (ListCell prev = cl.prev(); prev != null; prev = prev.prev()) {
							Edge other = (Edge)prev.getInfo();
							if (sequenceIndex[other.source().index()] > pos
									|| downCategory[other.index()] > category) {
								weight++;
							}
						}
						switch (category) {
							case CAT_DOUBLE:
								weight += scratch.size() - bendCounts[0];
								break;
							case CAT_MINUS:
								weight += scratch.size() - bendCounts[1];
								break;
							case CAT_NONE:
								weight += scratch.size() - bendCounts[2];
								break;
							case CAT_PLUS:
								weight += scratch.size() - bendCounts[3];
								break;
							default:
								break;
						}
					}
				}
			}
			return weight;
		}

		// Lower-layer nodes run the same logic over their in-edges, using target-port data and
		// target positions.
		for (Edge edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
			int idx = edge.index();
			cl = entries[idx];
			if (cl.getInfo() == null) {
				scratch.append(cl);
				cl.setInfo(edge);
				bendCounts[upCategory[idx] + 2]++;
			} else {
				registry.removeCell(cl);
				cl.setInfo(null);
				if (upOrder[idx] > 0) {
					for (ListCell prev = cl; prev.prev() != null; prev = prev.prev()) {
						weight++;
					}
					weight += scratch.size();
				} else {
					int category = upCategory[idx]; 
					for (ListCell prev = cl.prev(); prev != null; prev = prev.prev()) {
						Edge other = (Edge)prev.getInfo();
						if (sequenceIndex[other.target().index()] > pos
								|| upCategory[other.index()] > category) {
							weight++;
						}
					}
					switch (category) {
						case CAT_DOUBLE:
							weight += scratch.size() - bendCounts[0];
							break;
						case CAT_MINUS:
							weight += scratch.size() - bendCounts[1];
							break;
						case CAT_NONE:
							weight += scratch.size() - bendCounts[2];
							break;
						case CAT_PLUS:
							weight += scratch.size() - bendCounts[3];
							break;
						default:
							break;
					}
				}
			}
		}

		return weight;
	}
}
