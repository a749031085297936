/*
 * Adds support for nested node groups to a level-based layout. Each method is one pipeline step
 * over an Accumulator of levels, and most steps return at once unless the LayerManager reports
 * groups. The LayerManager also serves as the top-level LayoutGroup and owns the group map, so
 * group lookups, member walks and level ranges all go through it. Group borders are carried by
 * marker nodes (types 12 and 13) and link nodes (type 15) placed on levels. Later steps connect,
 * snap and measure these nodes, then remove them, move their edges back onto the group
 * representatives and clip the edge paths at the computed bounds. Ordering steps fill a float
 * array indexed by node index, and the manager sorts each level by it before refreshGroups
 * rebuilds the group data.
 */
package com.velmetia.layout2;

import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.geometry.Metrics;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.obf.layouter.LayouterConfig;
import com.velmetia.labels.Direction;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.util.Accessor;
import com.velmetia.obf.util.ContourGroup;
import com.velmetia.obf.util.ComparisonUtil;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class LayeredLayout {
	
	/**
	 * Root of the group hierarchy, also used as a LayoutGroup (compared against groups, used as
	 * the starting current group). releaseLayers sets it to null, after which isEnabled, and with
	 * it every step here, can no longer run.
	 */
	private LayerManager layerManager;
	GraphLayoutBase graph;
	LayoutOptions nodeTypes;
	DataMap2 extraData;
	/**
	 * Maps a group node to a two-element Bound array: [0] holds the bound with the smallest link
	 * index among all nested members and [1] the largest. cacheBounds fills it lazily and it is
	 * never cleared, so values stay as first computed for this object.
	 */
	private final Map boundsCache;
	DataMap2 levelMap;
	/**
	 * Fixed seed, so orderLevels with keepOrder false gives the same random start order on every
	 * run for the same graph.
	 */
	private Random random = new Random(0);
    private double spacing = 0;
    /**
     * Only created when no groups exist; startRouting applies it and endRouting reverts it.
     */
    LayouterConfig preprocessor;
    /**
     * The group-node provider the graph had before construction; releaseLayers puts it back.
     */
    DataMap2 savedNodeMap;
    /**
     * Set between startRouting and endRouting when groups exist, null otherwise.
     */
    private ContourGroup edgeRouter;
	
	LayeredLayout(GraphLayoutBase graph, LayoutOptions nodeTypes,
			DataMap2 extraData)
	{
		this.graph = graph;
		this.nodeTypes = nodeTypes;
		this.extraData = extraData;
		this.layerManager = new LayerManager(this, graph, nodeTypes);
		// The manager is built before the provider swap below, because the installed accessor
		// answers through isGroupNode, which reads the manager's group map.
		this.boundsCache = new HashMap();	
		
		// The swap only happens when the graph already had a group-node provider, so releaseLayers
		// always has one to restore.
		if((savedNodeMap = graph.getDataProvider(LayoutKeys.GROUP_NODE_KEY)) != null)
		{
			// Answers group-node queries from this layout's own group map, so anything reading the
			// key sees the groups as currently detected rather than the saved provider's answer.
			Accessor repairAccessor = new Accessor()
				{
					public boolean getBool(Object nodeObj)
					{
						return LayeredLayout.this.isGroupNode((Node)nodeObj);
					}
				};
			graph.addDataProvider(LayoutKeys.GROUP_NODE_KEY, repairAccessor);
		}
	}
	
	/**
	 * Without extra data, getFirstBound and getLastBound return null and regroupLayers does
	 * nothing.
	 */
	boolean hasExtraData()
	{
		return this.extraData != null;
	}

	/**
	 * Must come before endRouting: in the no-group case endRouting reverts the preprocessor
	 * created here.
	 */
	public void startRouting()
	{
		if(!isEnabled())
		{
			preprocessor = new LayouterConfig();
			preprocessor.apply(graph);
			return;
		}
		
		edgeRouter = new ContourGroup(graph);
		for(int i = 0; i < layerManager.groups.size(); i++)
		{
			LayoutGroup group = (LayoutGroup)layerManager.groups.get(i);
			// Representatives no longer in a graph (getGraph null) are left out of the contour
			// group.
			if( group.representative != null &&
				group.representative.getGraph() != null)
			{
				edgeRouter.add(group.representative);
			}
		}
	}
	
	public void endRouting()
	{
		if(!isEnabled())
		{
			preprocessor.revert(graph);
			return;
		}
		
		// Clearing the field makes a second call in the grouped case do nothing.
		if(edgeRouter != null)
		{
			edgeRouter.finish();
			edgeRouter = null;
		}

	}
	
	/**
	 * Detects the groups of the given layers.
	 */
	void detectGroups(Accumulator nodeList)
	{
		// Delegates with no inherited features; markDummies is the caller that passes a dummy map
		// instead.
		detectGroups(nodeList, (NodeMap)null);
	}
	
	void detectGroups(Accumulator nodeList, NodeMap inheritedFeatures)
	{
		if(!isEnabled())
			return;
		layerManager.detectGroups(nodeList, inheritedFeatures);
	}
	
	/**
	 * Checks for invalid group stuff.
	 */
	void checkGroups(Accumulator nodeList)
	{
		if(!isEnabled())
			return;
		layerManager.checkGroups(this.nodeTypes);
	}
	
	void replaceMarkers(Accumulator layers)
	{
		if(!isEnabled())
			return;

		layerManager.replaceMarkers(layers, nodeTypes, layerManager);
	}
	
	void assignLayers(Accumulator nodeList)
	{
		if(!isEnabled())
			return;
		layerManager.assignLayers(nodeList, nodeTypes);
	}
	
	/**
	 * Computes the bounds of the groups and stores this information in
	 * the groups.
	 */
	void computeBounds(Accumulator nodeList)
	{
		if(!isEnabled())
			return;
		
		LayoutGroup group;
		double x;

		// Pass one grows each group's rectangle from the positions of its marker nodes; pass two
		// copies the rectangle onto the group's representative node.
		for(int i = 0; i<nodeList.size(); i++)
		{
			AbstractEdge layer = nodeList.getLayer(i);
			// Levels of type 2 or 3 are skipped, so their nodes never widen any group's bounds.
			if(
					layer.getType() == 2 ||
					layer.getType() == 3)
				continue;
			
			ListCell cell = layer.getNodes().firstCell();
			while(cell!=null)
			{
				Node node = (Node)cell.getInfo();
				Layer nd = nodeTypes.getNodeData(node);
				// Only markers count: a type 12 marker contributes its left x, a type 13 marker
				// its right x (x plus node width).
				if(
						nd.getType() == 12 ||
						nd.getType() == 13)
				{
					x = graph.getX(node);
					if(nd.getType() == 13)
						x += graph.getWidth(node);
						
					group = this.getGroup(nd.getGroupNode());
					// The first marker seen for a group starts a zero-size rectangle at its point;
					// later ones stretch it with Rectangle2D.add.
					if(group.bounds == null)
						group.bounds = new Rectangle2D.Double(x,graph.getY(node),0,0);
					else
						group.bounds.add(x,graph.getY(node));

					// check, if auxiliary nodes of the group markers should be recorded
					if(
							nd.getType() == 12 &&
							group.firstLevelMarker == layer)
					{
						// snapBorders sets posX so that y - posX equals the snapped position minus
						// the offset. For example, y 100, offset 5 and snap 80 give posX 25, and
						// the rectangle reaches up to y 75, covering the group's border space.
						group.bounds.add(x,graph.getY(node) - group.posX); 						
					}
						
					if(
							nd.getType() == 12 &&
							group.lastLevelMarker == layer)
					{
						// Likewise y + posY equals the snapped position minus the offset on the
						// group's last marker level, which stretches the rectangle over the bottom
						// border space.
						group.bounds.add(x,graph.getY(node) + group.posY); 																				
					}
				}
				cell = cell.succ();
			}
		}
		
		// Every group other than the manager must have had its bounds set in pass one, since their
		// size and position are read here.
		for(Iterator it = layerManager.groups.iterator(); it.hasNext(); )
		{
			group = (LayoutGroup)it.next();
			// The manager is skipped if it appears in the list; it has no representative to size.
			if(group != layerManager){	
				graph.setSize(group.representative, group.bounds.getWidth(), group.bounds.getHeight());
				graph.setLocation(group.representative, group.bounds.getX(), group.bounds.getY());
			}
		}
	}
	
	/**
	 * Rearranges the levels of the top-level groups and removes empty levels.
	 */
	void regroupLayers(Accumulator dag)
	{
		if(!isEnabled() || !hasExtraData())
			return;
		
		NodeList representedItems = new NodeList();
		
		// The visitor climbs from each member through getRepresentative until it reaches a node
		// with no representative, and records that outermost node. representedItems thus lists the
		// top-level ancestors of all members, with repeats.
		this.visitNode(layerManager, new NodeVisitor(){
			public void visit(Node node, Node representative)
			{
				if(representative == null)
				{
					representedItems.add(node);
					return;
				}
				visit(representative, LayeredLayout.this.getRepresentative(representative));
			}
		});
		
		// used drops the repeats, so each top-level group is arranged only once; arrangeGroup
		// handles the nested groups itself.
		Set used = new HashSet();
		for(Iterator it = representedItems.iterator(); it.hasNext(); )
		{
			Node node = (Node)it.next();
			if(used.contains(node))
				continue;
			used.add(node);
			
			// only group nodes are rearranged
			if(isGroupNode(node) == false)
				continue;
			
			this.arrangeGroup(node, dag);
		}
		
		// remove empty levels
		for(int i=dag.size(); --i>=0; )
		{
			// The loop runs downward so that removing a level does not shift the indices still to
			// be checked; empty levels left by arrangeGroup disappear here.
			if(!dag.getLayer(i).getNodes().isEmpty())
				continue;
			
			dag.removeLayer(i);
		}
	}

	/**
	 * Moves a group's members onto consecutive levels next to the nodes linked into it, then does
	 * the same for each nested group. The group's link-index span comes from getFirstBound and
	 * getLastBound. Outside nodes on the group's levels whose bound falls in that span become
	 * predecessors, and their groups other than the parent are collected as parents, whose members
	 * are pulled out and put back as well.
	 */
	private void arrangeGroup(Node representative, Accumulator dag)
	{
		LayoutGroup group = this.getGroup(representative);
		if(group == null)
			return;
		
		Node parent = this.getRepresentative(representative);
		Bound representativeBound;
		
		// With no extra data, or no bounded member, both ends stay 0, the span is empty and no
		// outside node gets recorded.
		int firstLinkIndex = 0;
		if((representativeBound = getFirstBound(representative))!=null)
			firstLinkIndex = representativeBound.getLinkIndex();
		
		int lastLinkIndex = 0;
		if((representativeBound = getLastBound(representative))!=null)
			lastLinkIndex = representativeBound.getLinkIndex();
		
		// The group's level range as indices; edges[k - firstLevel] collects the members found on
		// level k.
		int lastLevel = group.maxLevel.getIndex();
		int firstLevel = group.minLevel.getIndex();
		
		// members of the group, per level
		EdgeList2[] edges = new EdgeList2[lastLevel - firstLevel + 1];
		// Combined level range of every parent group recorded below, widened as parents are found.
		int minOfAll = Integer.MAX_VALUE; 
		int maxOfAll = Integer.MIN_VALUE;
		int linkIndex;
		Node node;
		Node nodeParent;
		NodeList predecessors = new NodeList();
		Set recSet = new HashSet();
		
		NodeList parents = new NodeList();
		Set parSet = new HashSet();
		
		for(int k=firstLevel; k<=lastLevel; k++)
		{
			edges[k - firstLevel] = new EdgeList2();
			for(NodeCursor predC=dag.getLayer(k).getNodes().nodes(); predC.ok(); predC.next())
			{
				node = predC.node();
				Bound border = nodeTypes.getNodeData(node).getBound();
				
				// This also catches members of nested groups, since isDescendant follows the whole
				// representative chain.
				if(isDescendant(node, representative))
				{
					// record the group member
					edges[k - firstLevel].add(node);
				}
				else if(border != null)
				{	
					linkIndex = border.getLinkIndex();

					boolean recordNode = false;
					// A link index strictly inside the span always records the node. At an end of
					// the span, the node is recorded only if its own group reaches back into the
					// span. For example, with span 2..6, a node at 2 whose group's last bound is 4
					// is recorded, and one whose group ends at 2 is not.
					if(firstLinkIndex < linkIndex && lastLinkIndex > linkIndex)
						recordNode = true;
					else if(firstLinkIndex != lastLinkIndex && (nodeParent = getRepresentative(node)) != null)
					{
						if(firstLinkIndex == linkIndex)
						{
							Bound bound = getLastBound(nodeParent);
							recordNode |= bound != null && bound.getLinkIndex() > firstLinkIndex;
						}
						if(lastLinkIndex == linkIndex)
						{
							Bound bound = getFirstBound(nodeParent);
							recordNode |= bound != null && bound.getLinkIndex() < lastLinkIndex;
						}
					}
					
					// recSet and parSet keep each predecessor and each parent from being listed
					// twice.
					if(recordNode && !recSet.contains(node))
					{
						predecessors.add(node);
						recSet.add(node);
						
						// record the representative of the node's group
						nodeParent = getRepresentative(node);
						if(nodeParent != null && nodeParent != parent && !parSet.contains(nodeParent))
						{
							parents.add(nodeParent);
							parSet.add(nodeParent);
							LayoutGroup parentGroup = getGroup(nodeParent);
							if(parentGroup != null)
							{
								if(minOfAll > parentGroup.minLevel.getIndex())
									minOfAll = parentGroup.minLevel.getIndex();
								if(maxOfAll < parentGroup.maxLevel.getIndex())
									maxOfAll = parentGroup.maxLevel.getIndex();
							}
						}
					}
				}
			}
		}
		// With no predecessors the levels stay as they are, and only the nested groups are
		// visited.
		if(!predecessors.isEmpty())
		{
			boolean minLinked = false, maxLinked = false;	
			int minLink = Integer.MIN_VALUE;
			int maxLink = Integer.MAX_VALUE;
			// All members on the group's levels form the range that isBetterPlacement measures
			// against.
			Set tmpSet = new HashSet();
			for(int i=edges.length;--i>=0;)
				tmpSet.addAll(edges[i]);
			for(Iterator it = predecessors.iterator(); it.hasNext(); )
			{
				node = (Node)it.next();
				nodeParent = getRepresentative(node);
				
				// ignore nodes of groups other than the parent group
				if(nodeParent != null && nodeParent != parent)
					continue;			
				
				// minLink keeps the highest layer index of predecessors that link into the group,
				// so they belong before it. maxLink keeps the lowest index of those that belong
				// after it.
				linkIndex = nodeTypes.getNodeData(node).getLayerIndex();
				if(isBetterPlacement(tmpSet, node))
				{
					minLinked = true;
					if(minLink < linkIndex)
						minLink = linkIndex;
				}
				else
				{
					maxLinked = true;
					if(maxLink > linkIndex)
						maxLink = linkIndex;
				}
			}
			
			// collect the members of the parental groups
			int dummyLevels = maxOfAll - minOfAll + 1;
			// One slot per level of the parents' combined range; a parent member on layer index L
			// goes into slot L - minOfAll.
			EdgeList2[] minLevelNodes = new EdgeList2[dummyLevels];
			EdgeList2[] edgelist = new EdgeList2[dummyLevels];
			for(int i=0; i<dummyLevels; i++)
			{
				minLevelNodes[i] = new EdgeList2();
				edgelist[i] = new EdgeList2();
			}
			for(Iterator it = parents.iterator(); it.hasNext(); )
			{
				node = (Node)it.next();
				// A parent nested in another recorded parent is skipped, because collectMembers on
				// the outer one already recurses into it.
				if(hasAncestorIn(node, parSet))
					continue;
				// Parents whose outside links within the group's level range are balanced go next
				// to the group at levelPlacement; the others go behind the group.
				if(isBalancedRange(getAllMembers(node), firstLevel, lastLevel))
					collectMembers(node, dag, minLevelNodes, minOfAll);
				else
					collectMembers(node, dag, edgelist, minOfAll);
			}

			// decide where to place the group members
			int levelPlacement;
			// If both sides are linked, the group goes to the middle of minLink and maxLink,
			// rounded up: 3 and 6 give 9, which is odd, so 9 / 2 + 1 = 5. With only earlier
			// predecessors it goes to the level after the last one, with only later ones to the
			// level of the first one, and with neither to its own first level.
			if(minLinked && maxLinked)
			{
				int sum = minLink + maxLink;
				levelPlacement = sum % 2 == 0 ? sum / 2 : sum / 2 + 1;
			}
			else if(minLinked)
				levelPlacement = minLink + 1;
			else if(maxLinked)
				levelPlacement = maxLink;
			else
				levelPlacement = firstLevel;
			
			int insertLevel;
			// All members are taken off their levels first. Each non-empty member level then
			// becomes a fresh type 0 level inserted at levelPlacement, levelPlacement + 1 and so
			// on, which drops empty member levels and makes the group contiguous. If nothing is
			// linked, the members stay where they are and insertLevel is the level after
			// lastLevel.
			if(minLinked || maxLinked)
			{
				// take the group members out of their levels
				for(int i=0; i<edges.length; i++)
				{
					if(edges[i].isEmpty())
						continue;
					AbstractEdge levelRef = dag.getLayer(firstLevel + i);
					for(PathCursor edgeC=edges[i].cursor(); edgeC.ok(); edgeC.next())
						levelRef.removeNode((Node)edgeC.current());
				}
				// and put them onto new levels starting at levelPlacement
				int inserted = 0;
				for(int i=0; i<edges.length; i++)
				{
					if(edges[i].isEmpty())
						continue;
					AbstractEdge levelRef = dag.insertLayer((byte)0, levelPlacement + inserted);
					for(PathCursor edgeC=edges[i].cursor(); edgeC.ok(); edgeC.next())
						levelRef.addNode((Node)edgeC.current());
					inserted++;
				}
				// The first level after the moved group.
				insertLevel = levelPlacement + inserted;
			}
			else
				insertLevel = lastLevel + 1;
			
			// place the unbalanced parental members behind the group
			for(int i=0; i<dummyLevels; i++)
			{
				// One new level per slot of the parents' range, even when a slot is empty;
				// regroupLayers removes empty levels at the end.
				AbstractEdge levelRef = dag.insertLayer((byte)0, insertLevel + i);
				for(PathCursor recCursor = edgelist[i].cursor(); recCursor.ok(); recCursor.next())
					levelRef.addNode((Node)recCursor.current());
			}
			
			// place the balanced parental members at levelPlacement
			for(int i=0; i<dummyLevels; i++)
			{
				// Balanced parent members likewise fill dummyLevels new levels, counted from
				// levelPlacement.
				AbstractEdge levelRef = dag.insertLayer((byte)0, levelPlacement + i);
				for(PathCursor recCursor = minLevelNodes[i].cursor(); recCursor.ok(); recCursor.next())
					levelRef.addNode((Node)recCursor.current());
			}
			// Group level data no longer matches after the level changes, so groups are detected
			// again before the nested groups are arranged.
			this.detectGroups(dag);
		}
		
		// arrange the nested groups
		for(NodeCursor members = this.getMembers(representative).nodes(); members.ok(); members.next())
		{
			// getMembers lists nested groups by their representative, so this recursion reaches
			// every nested group.
			if(isGroupNode(members.node()))
				arrangeGroup(members.node(), dag);
		}
	}
	
	/**
	 * Returns whether the node has no more links from range members on its own
	 * or lower levels than links to range members on its own or higher levels.
	 */
	private boolean isBetterPlacement(Set range, Node node)
	{
		// Counts in-edges from range nodes on the same or a lower layer index, and out-edges to
		// range nodes on the same or a higher one. For a node at 3, an in-edge from a range node
		// at 4 is not counted and two out-edges to range nodes at 5 are, so 0 <= 2 gives true.
		// Ties give true.
		int linksFrom=0;
		int linksTo=0;
		int myIndex = nodeTypes.getNodeData(node).getLayerIndex();
		int otherIndex;
		
		Node other;
		for(EdgeCursor edges = node.inEdges(); edges.ok(); edges.next())
		{
			if(range.contains(other=edges.edge().source()))
			{
				otherIndex = nodeTypes.getNodeData(other).getLayerIndex();
				if(otherIndex <= myIndex)
					linksFrom++;
			}
		}
		
		for(EdgeCursor edges = node.outEdges(); edges.ok(); edges.next())
		{
			if(range.contains(other=edges.edge().target()))
			{
				otherIndex = nodeTypes.getNodeData(other).getLayerIndex();
				if(otherIndex >= myIndex)
					linksTo++;
			}
		}
		
		return linksFrom <= linksTo;
	}
	
	private boolean isBalancedRange(NodeList list, int min, int max)
	{
		// Looks only at edges between a list node and a node outside the list. Incoming edges from
		// layer indices between min and the node's own index count as lower; outgoing edges to
		// indices between the node's own index and max count as upper. A list with no such edges
		// counts as balanced.
		int lowerLinks = 0;
		int upperLinks = 0;
		Set set = new HashSet(list);
		for(NodeCursor nodes = list.nodes(); nodes.ok(); nodes.next())
		{
			int index = nodeTypes.getNodeData(nodes.node()).getLayerIndex();
			for(EdgeCursor edges = nodes.node().inEdges(); edges.ok(); edges.next())
			{
				if(!set.contains(edges.edge().source()))
				{
					// only links leaving the list count
					int otherIndex = nodeTypes.getNodeData(edges.edge().source()).getLayerIndex();
					if(otherIndex >= min && otherIndex <= index)
						lowerLinks++;
				}
			}
			for(EdgeCursor edges = nodes.node().outEdges(); edges.ok(); edges.next())
			{
				if(!set.contains(edges.edge().target()))
				{
					// only links leaving the list count
					int otherIndex = nodeTypes.getNodeData(edges.edge().target()).getLayerIndex();
					if(otherIndex <= max && otherIndex >= index)
						upperLinks++;
				}
			}
		}
		return lowerLinks <= upperLinks;
	}
	
	Node findRepresentative(Node representative, Node node)
	{
		return layerManager.findRepresentative(representative, node);
	}
	
	/**
	 * Takes the plain members of the group and its nested groups out of their
	 * levels and records them per level.
	 */
	private void collectMembers(Node node, Accumulator dag, EdgeList2[] edgelist, int minLevel)
	{
		// Recurses into nested groups, so only plain nodes are removed from their dag level and
		// filed under slot layerIndex - minLevel. minLevel must not exceed any member's index, and
		// the array must reach the largest one.
		NodeCursor alines = this.getMembers(node).nodes();
		Node aline;
		int level;
		while(alines.ok())
		{
			aline = alines.node();
			if(isGroupNode(aline))
			{
				collectMembers(aline, dag, edgelist, minLevel);
			}
			else
			{
				level = nodeTypes.getNodeData(aline).getLayerIndex();
				dag.getLayer(level).removeNode(aline);
				edgelist[level-minLevel].add(aline);				
			}
			alines.next();
		}		
	}
	
	private boolean hasAncestorIn(Node node, Set items)
	{
		// Starts at node's representative, so node itself never counts as its own ancestor.
		Node parent = getRepresentative(node);
		while(parent != null)
		{
			if(items.contains(parent))
				return true;
			parent = getRepresentative(parent);
		}
		return false;
	}
	
	Bound getFirstBound(Node node)
	{
		if(!hasExtraData())
			return null;
		// The cache is filled first, so the array is always present when read.
		this.cacheBounds(node);
		return ((Bound[])boundsCache.get(node))[0];
	}
	
	Bound getLastBound(Node node)
	{
		if(!hasExtraData())
			return null;
		this.cacheBounds(node);
		return ((Bound[])boundsCache.get(node))[1];
	}
	
	/**
	 * Nested groups are cached on the way, so each group is computed only once. A plain member
	 * uses its node-data bound, or the extra-data value when that is a Bound. Members with neither
	 * are ignored, and a group with no bounded member caches {null, null}.
	 */
	private void cacheBounds(Node node)
	{
		if(boundsCache.containsKey(node))
			return;
		
		Bound[] bounds = new Bound[]{null, null};
		NodeCursor nodes = this.getMembers(node).nodes();
		while(nodes.ok())
		{
			// recurse or use bound
			if(isGroupNode(nodes.node()))
			{
				cacheBounds(nodes.node());
				Bound[] nodeBounds = (Bound[])boundsCache.get(nodes.node());
				// Keeps the smaller link index in [0] and the larger in [1]; on equal indexes the
				// bound seen first stays.
				if(nodeBounds[0]!=null &&
						(bounds[0] == null || (bounds[0].getLinkIndex()>nodeBounds[0].getLinkIndex())))
						bounds[0] = nodeBounds[0];
				if(nodeBounds[1]!=null &&
						(bounds[1] == null || (bounds[1].getLinkIndex()<nodeBounds[1].getLinkIndex())))
						{
							bounds[1] = nodeBounds[1];	
				}
			}
			else
			{
				Bound bound = nodeTypes.getNodeData(nodes.node()).getBound();
				if(bound == null)
				{
					Object o = extraData.get(nodes.node());
					if(o instanceof Bound)
						bound = (Bound)o;
				}
				if(bound != null)
				{
					if(bounds[0] == null || bounds[0].getLinkIndex()>bound.getLinkIndex())
						bounds[0] = bound;
					if(bounds[1] == null || bounds[1].getLinkIndex()<bound.getLinkIndex())
						bounds[1] = bound;
				}
			}
			nodes.next();
		}
		
		boundsCache.put(node, bounds);
	}

	/**
	 * Orders the groups of every level by the current positions of the nodes.
	 */
	void orderGroups(Accumulator dag)
	{
		if(!isEnabled())
			return;
		
		// Keys are indexed by node index, so the array covers every node of the graph.
		float[] tmp = new float[graph.nodeCount()];
		// Group order indexes over all levels go back to -1 before any level is sorted.
		this.resetRange(0, dag.size());
		// Nothing to order while the manager has no level range.
		if(layerManager.minLevel == null || layerManager.maxLevel == null)
			return;
		for(int i = layerManager.minLevel.getIndex(), k = layerManager.maxLevel.getIndex(); i<=k; i++)
		{
			EdgeList2 edges = dag.getLayer(i).getNodes();
			int j=0;
			// Each node's current position in its level (0, 1, 2, ...) is its sort key, so
			// computeOrder starts from the present order.
			for(ListCell cell = edges.firstCell(); cell!=null; j++,cell = cell.succ())
				tmp[((Node)cell.getInfo()).index()] = j;
			layerManager.computeOrder(i, tmp, getLevelMap(), nodeTypes, true);
			this.layerManager.sortLevel(i, true, getLevelMap());
			layerManager.applyOrder(i, edges.firstCell());
		}
		// Sorting changes member order, so group data is rebuilt.
		refreshGroups();
	}
	
	void setLevelMap(DataMap2 levelMap)
	{
		this.levelMap = levelMap;
	}
	
	DataMap2 getLevelMap()
	{
		return this.levelMap;
	}
	
	void setGridSize(int size)
	{
		if(!isEnabled())
			return;
		layerManager.setGridSize(size);
	}
	
	/**
	 * Orders the levels by the given positions or, if keepOrder is false, randomly.
	 */
	void orderLevels(EdgeList2[] dag, int[] newdag, boolean keepOrder)
	{
		if(!isEnabled())
			return;
		DataMap2 levelMap = getLevelMap();
		float[] tmp = new float[graph.nodeCount()];
		// newdag is read by node index and must have at least nodeCount entries.
		if(keepOrder)
			for(int i=0; i<tmp.length; i++)
				tmp[i] = newdag[i];
		else
			for(int i=0; i<tmp.length; i++)
				tmp[i] = this.random.nextFloat();
		
		// Both ends inclusive, as in orderGroups.
		this.resetRange(0, dag.length);
		for(int i = this.layerManager.minLevel.getIndex(), k = layerManager.maxLevel.getIndex(); i<=k; i++)
		{
			EdgeList2 layers = dag[i];
			layerManager.computeOrder(i, tmp, levelMap, nodeTypes, true);
			layerManager.sortLevel(i, true, levelMap);
			layerManager.applyOrder(i, layers.firstCell());
			// The new order is written back into newdag, so a later keepOrder call starts from it.
			this.recordPositions(layers, newdag);
		}
		refreshGroups();
	}
	
	/**
	 * Resets the orderIndex value of layout groups.
	 */
	void resetRange(int min, int max)
	{
		if(!isEnabled())
			return;
		ArrayList list = layerManager.groups;
		LayoutGroup group;
		for(int i=list.size()-1; i>=0; i--)
		{
			group = (LayoutGroup)list.get(i);
			if(group.minLevel==null || group.maxLevel==null)
				continue;
			
			// Both bounds are inclusive; groups without a level range keep their order index.
			if(group.minLevel.getIndex()>=min &&
					group.maxLevel.getIndex() <= max)
					group.orderIndex = -1;
		}
	}
	/**
	 * Stores position information for all members of a edgeList.
	 */
	private void recordPositions(EdgeList2 edges, int[] dag)
	{
		if(!isEnabled())
			return;
		// Writes each node's 0-based position in the list into dag at the node's index.
		int position = 0;
		ListCell cell = edges.firstCell();
		while(cell!=null)
		{
			dag[((Node)cell.getInfo()).index()] = position;
			position++;
			cell = cell.succ();
		}
		
	}
	
	/**
	 * Runs the same three manager steps as orderLevels for one level, with the caller's keys and
	 * random flag, and records the result in dag.
	 */
	void orderLevel(EdgeList2 edges, int level, float[] tmp, int[] dag, boolean random)
	{
		if(!isEnabled())
			return;
		DataMap2 levelMap = getLevelMap();
		layerManager.computeOrder(level, tmp, levelMap, nodeTypes, random);
		this.layerManager.sortLevel(level, random, levelMap);
		layerManager.applyOrder(level, edges.firstCell());
		recordPositions(edges, dag);
	}
	
	void sortGroups()
	{
		if(!isEnabled())
			return;
		this.layerManager.sortGroups();
	}
	
	/**
	 * Must be the last call: afterwards isEnabled reads a null manager.
	 */
	void releaseLayers()
	{
		layerManager = null;
		
		// restore the original group node provider
		if(savedNodeMap != null)
			graph.addDataProvider(LayoutKeys.GROUP_NODE_KEY, savedNodeMap);
	}
	
	/**
	 * Removes all edges of the group marker nodes.
	 */
	void clearBends()
	{
		if(!isEnabled())
			return;
		
		NodeCursor nodes = graph.nodes();
		Node node;
		byte layerType;
		while(nodes.ok())
		{
			// Edges are always taken from the front until the degree reaches zero, because each
			// removal changes the node's edge list.
			node = nodes.node();
			layerType = nodeTypes.getNodeData(node).getType();
			if(
					layerType == 12 ||
					layerType == 13)
			{
				for(;node.inDegree() > 0;)
					graph.removeEdge(node.firstInEdge());
				for(;node.outDegree() > 0;)
					graph.removeEdge(node.firstOutEdge());
			}
			nodes.next();
		}
	}
	
	/**
	 * Connects consecutive markers of the same group.
	 */
	void connectMarkers(Accumulator dag, Callback generator)
	{
		if(!isEnabled())
			return;
		ListCell dur;
		Node g;
		Layer nd;
		Node s;
		Node previous;
		HashMap borderNSet = new HashMap();	
		HashMap borderSSet = new HashMap();
		byte expectedType;
		
		// Levels are visited in index order, and the last begin marker and last end marker seen
		// are kept separately per marked node. Each new marker is joined to the previous one of
		// its kind: begin markers of one node on levels 2, 3 and 4 get edges 2 to 3 and 3 to 4. An
		// existing edge is not created again.
		for(int i = 0; i<dag.size(); i++)
		{
			for(dur=dag.getLayer(i).getNodes().firstCell(); dur!=null; dur = dur.succ())
			{
				g = (Node)dur.getInfo();
				nd = nodeTypes.getNodeData(g);
				expectedType = nd.getType();
				if(expectedType == 12)
				{
					s = nd.getMarkedNode();
					if((previous = (Node)borderNSet.get(s))!=null)
					{
						// Connect with another node
						if(previous.getEdgeTo(g) == null)
							generator.createEdge(previous, g);
					}
					borderNSet.put(s, g);
				}
				if((nd.getType() == 13))
				{
					s = nd.getMarkedNode();
					if((previous = (Node)borderSSet.get(s))!=null)
					{
						// Connect with another node
						if(previous.getEdgeTo(g) == null)
							generator.createEdge(previous, g);
					}
					borderSSet.put(s, g);
				}
			}
		}		
	}
	
	void insertDummyNodes(Accumulator dag, Callback dummyCallback)
	{
		if(!isEnabled())
			return;
		// Group data is refreshed first, so the manager inserts dummies against current members.
		this.refreshGroups();
		layerManager.insertDummyNodes(dag, dummyCallback);
	}
	
	/**
	 * Rebuilds group data due to new reference data.
	 *
	 */
	void refreshGroups()
	{
		// Runs without the isEnabled check that guards most steps.
		layerManager.refresh();
		for(Iterator it = layerManager.groups.iterator(); it.hasNext(); )
			((LayoutGroup)it.next()).updateBounds();
	}
	
	/**
	 * Removes Begin/End nodes
	 */
	void removeMarkers(Accumulator dag)
	{
		if(!isEnabled())
			return;
		Node g;
		ListCell dur;
		byte type;
		NodeList edgeList2;
		
		// Markers are dropped from each level's list and the list is set back on the level. The
		// manager then drops its own references before the marker nodes are removed from the
		// graph.
		for(int i = 0; i<dag.size(); i++)
		{
			AbstractEdge layer = dag.getLayer(i);
			edgeList2 = layer.getNodes();
			for(dur=edgeList2.firstCell(); dur!=null; dur = dur.succ())
			{
				type = nodeTypes.getNodeData((Node)dur.getInfo()).getType();
				if(
						(type == 12) ||
						(type == 13))
						{
							// remove node from the list
							edgeList2.removeCell(dur);
				}
			}
			layer.setNodes(edgeList2);
		}
		
		// delete the marker nodes from the graph
		layerManager.removeMarkers(nodeTypes);
		for(NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
		{
			g = nodes.node();
			type = nodeTypes.getNodeData(g).getType();
			if(
					type == 12 ||
					type == 13)
				graph.removeNode(g);
		}
	}
	
	/**
	 * Prints the labels on one line to standard output.
	 */
	void printNodes(NodeList list)
	{
		for(NodeCursor nodes = list.nodes(); nodes.ok(); nodes.next())
		{
			System.out.print((this.getLabel(nodes.node())) + ' ');
		}
		System.out.println();
	}
	
	String getLabel(Node node)
	{
		// Uses the label provider when it has a value for the node, otherwise the node's own
		// toString.
		DataMap2 data = graph.getDataProvider(LayoutKeys.NODE_LABEL_KEY);

		if(node == null)
			return "<null>";
		
		if(data != null && data.get(node) != null)
			return data.get(node).toString();

		return node.toString();
	}
	
	String dump(Accumulator dag, String message)
	{
		// Routing is ended and restarted around building the text; in the grouped case this
		// finishes the current contour group and starts a new one.
		endRouting();
		StringBuffer b = new StringBuffer();
		b.append(message + "\n");
		for(int i=0; i<dag.size(); i++)
		{
			b.append(describeLayer(dag.getLayer(i)));
			b.append('\n');
		}
		startRouting();
		return b.toString();		
	}
	
	String dumpLists(EdgeList2[] dag, String message)
	{
		endRouting();
		StringBuffer b = new StringBuffer();
		b.append(message + "\n");
		for(int i=0; i<dag.length; i++)
		{
			b.append(describeList(dag[i]));
			b.append('\n');
		}
		startRouting();
		return b.toString();
	}
	
	String describeList(EdgeList2 edgelist)
	{
		StringBuffer b = new StringBuffer();
		Node node;
		Layer layer;
		for(PathCursor nodes = edgelist.cursor(); nodes.ok(); nodes.next())
			b.append(describeNode(node = (Node)nodes.current(), layer = nodeTypes.getNodeData(node)) + "  ");
		return b.toString();
	}
	
	String describeLayer(AbstractEdge layer)
	{
		StringBuffer b = new StringBuffer();
		b.append("TYPE=" + layer.getType() + ": ");
		Node node;
		Layer data;
		for(NodeCursor nodes = layer.getNodes().nodes(); nodes.ok(); nodes.next())
			b.append(describeNode(node = nodes.node(), data = nodeTypes.getNodeData(node)) + "  ");
		return b.toString();
	}
	
	/**
	 * Returns the empty string when the graph has no label provider. Type 0 nodes show their label
	 * and their group's label. Types 12 and 13 show BEGIN or END with the marked node's label, and
	 * other types show ?(node) with the group label.
	 */
	String describeNode(Node node, Layer layer)
	{
		DataMap2 data = graph.getDataProvider(LayoutKeys.NODE_LABEL_KEY);
		if(data == null)
			return "";

		String value = "?(" + node.toString() + ")";
		LayoutGroup group = layerManager.getGroup(node);
		Object groupValue = "?";
		
		if(group != null && group.representative != null)
			groupValue = data.get(group.representative);
		
		value += "[" + groupValue + "]";

		switch(layer.getType())
		{
			case 0:
				value = "N(" + data.get(node) + ")" + "[" + groupValue + "]";
				break;
			case 12:
				LayerData.ConstrainedNode begin = (LayerData.ConstrainedNode)layer;
				value = "BEGIN(" + data.get(begin.getMarkedNode()) + ")";
				break;
			case 13:
				LayerData.ConstrainedNode end = (LayerData.ConstrainedNode)layer;
				value = "END(" + data.get(end.getMarkedNode()) + ")";
				break;
		}
		return value;
	}
	
	String getLabelText(Node node)
	{
		DataMap2 data = graph.getDataProvider(LayoutKeys.NODE_LABEL_KEY);
		// String concatenation turns a missing label into the text null.
		return "" + data.get(node);
	}
	
	/**
	 * Insets come from the group-insets provider. A missing provider or value gives all-zero
	 * insets, so callers can read the fields directly; the result is null only when no groups
	 * exist.
	 */
	Metrics getMetrics(Node node)
	{
		if(!isEnabled())
			return null;
		Metrics metrics = null;
		DataMap2 sizes;
		if((sizes = graph.getDataProvider(LayoutKeys.GROUP_INSETS_KEY))
				!= null)
			metrics = Metrics.valueOf(sizes.get(node));		
		if(metrics==null)
			metrics = new Metrics(0.,0.,0.,0.);
		return metrics;
	}
	
	void snap(SnapContext snapContext, AbstractEdge dagLayer,
			boolean isMinLevel, double offset)
	{
		if(!isEnabled())
			return;
		this.layerManager.snap(snapContext, dagLayer, isMinLevel, offset);
	}
	
	void snapBorders(SnapContext snapContext, AbstractEdge dagLayer,
			boolean isMinLevel, double offset)
	{
		if(!isEnabled())
			return;
		// Only begin markers (type 12) of groups known to the snap context are handled;
		// computeBounds later reads the posX and posY stored here.
		Envelope borderLine = snapContext.getBorder();
		ListCell cell;
		Node node;
		Layer layer;
		LayoutGroup group;
		
		cell = dagLayer.getNodes().firstCell();
		for( ; cell != null; cell = cell.succ())
		{
			node = (Node)cell.getInfo();
			layer = nodeTypes.getNodeData(node);
			if( layer.getType() == 12&&
					snapContext.contains((group = getGroup(layer.getGroupNode()))))
			{
				double snapPosX = snapContext.getPosition(group);
				Metrics metrics = getMetrics(group.representative);

				// On the group's first level, the distance from the snapped position to the
				// marker's y plus offset is kept in posX, and the border segment is set at the
				// snap position plus the left inset.
				if(isMinLevel &&group.firstLevelMarker == dagLayer)
				{
					double realSnapPosX = snapPosX;
					// begin of the group
					group.posX = (graph.getY(node) + offset) - realSnapPosX;
					group.baseOffset = realSnapPosX;
					if(borderLine != null)
					{
						SnapContext.Span rect = snapContext.getSpan(group);
						borderLine.setSegment(rect.start, rect.end, realSnapPosX + metrics.left);
					}
				}

				// On the group's last level, endOffset and posY are stored, and the border segment
				// sits at the snap position itself.
				if(!isMinLevel &&group.lastLevelMarker == dagLayer)
				{
					double realSnapPosY = snapPosX;
					// end of the group
					group.endOffset = realSnapPosY + offset;
					group.posY = (realSnapPosY - offset) - graph.getY(node);
					if(borderLine != null)
					{
						SnapContext.Span rect = snapContext.getSpan(group);
						borderLine.setSegment(rect.start, rect.end, realSnapPosY);
					}
				}						
			}
		}
	}

	public double getSpacing()
	{
		return this.spacing;
	}

	public void setSpacing(double d) {
		this.spacing = d;
	}

	/**
	 * Adds space for the group features
	 */
	void addGroupSpace(Accumulator dag)
	{
		if(isEnabled())
		    layerManager.addGroupSpace(dag, nodeTypes);
	}
	
	void removeGroupSpace(Accumulator dag)
	{
		if(isEnabled())
		    layerManager.removeGroupSpace(dag, nodeTypes);
	}

	/**
	 * Every marker is first marked as a dummy. Groups are then rebuilt with that map as inherited
	 * features. Finally, markers whose layer index lies within their group's level range are
	 * unmarked. With group levels 3..7, a marker on level 5 ends false and one on level 8 stays
	 * true.
	 */
	void markDummies(Accumulator dag, NodeMap dummyMap)
	{
		if(!isEnabled())
			return;
		
		NodeCursor nodes = graph.nodes();
		Layer nodeType;
		Node node;
		byte b;
		
		while(nodes.ok())
		{
			node = nodes.node();
			nodeType = nodeTypes.getNodeData(node);
			b = nodeType.getType();
			if(
					b == 12 ||
					nodeType.getType() == 13)
				dummyMap.setBool(node, true);
			nodes.next();
		}

		detectGroups(dag, dummyMap);
		replaceMarkers(dag);
		
		// post process, unmark the markers lying within their group's levels
		nodes = graph.nodes();
		
		while(nodes.ok())
		{
			node = nodes.node();
			nodeType = nodeTypes.getNodeData(node);
			b = nodeType.getType();
			if(
					b == 12 ||
					nodeType.getType() == 13)
			{
				LayoutGroup group = getGroup(nodeType.getGroupNode());
				if(group.minLevel != null && group.maxLevel != null &&
						group.minLevel.getIndex()<=nodeType.getLayerIndex() &&
						group.maxLevel.getIndex()>=nodeType.getLayerIndex())
					dummyMap.setBool(node, false);
			}
			nodes.next();
		}
	}

	public void updateLevels(Accumulator dag) {
		if(!isEnabled())
			return;
		layerManager.updateLevels(dag);
	}
	
	/**
	 * Nodes of type 6 or 7 lose their root and go back into the top-level group; groups are then
	 * detected and markers replaced, so the hierarchy is built anew.
	 */
	public void resetRoots(Accumulator dag)
	{
		if(!isEnabled())
			return;

		Layer layer;
		// The cursor advances at the end of the body, not in the for header.
		for(NodeCursor nodes = graph.nodes(); nodes.ok(); )
		{
			Node node = nodes.node();
			layer = nodeTypes.getNodeData(node);
			if(layer.getType() == 6 ||
					layer.getType() == 7)
			{
				((LayerData.RoutableNode)layer).setRoot(null);
				layerManager.putNode(node, layerManager);				
			}
			nodes.next();
		}

		// force regenerating of the groups
		this.detectGroups(dag);
		this.replaceMarkers(dag);		
	}

	/**
	 * A node is a group node exactly when the group map has an entry for it; always false without
	 * groups.
	 */
	public boolean isGroupNode(Node node)
	{
		if(!isEnabled())
			return false;
		
		return layerManager.groupMap.get(node) != null;
	}
	
	/**
	 * Moves the ends of edges at group nodes to new connector nodes on the group's levels.
	 */
	void connectGroupEdges(Accumulator dag, Callback dummyCallback)
	{
		if(!isEnabled())
			return;
		
		// Routing stays stopped while edges are rewired and restarts at the end.
		this.endRouting();
		// Each edge is checked at both ends. The target test uses the target captured before the
		// source branch rewires the edge, so an edge between two group nodes gets a connector at
		// each end.
		EdgeCursor edges = graph.edges();
		while(edges.ok())
		{
			Edge edge = edges.edge();
			nodeTypes.getEdgeData(edge);
			Node source = edge.source(), target = edge.target();
			
			if(isGroupNode(source))
			{
				Node n = source, t = target;
				
				LayoutGroup group = getGroup(n);
				AbstractEdge minLevel = group.minLevel;
				AbstractEdge maxLevel = group.maxLevel;
				AbstractEdge nlevel;
				Layer nodeData = nodeTypes.getNodeData(t);
				Node g;
				if(nodeData != null)
				{
					// Plain opposite end: a node above the group connects at its first level and
					// one below at its last level. A nested member connects at the last level,
					// with the edge set to south at its source and north at its target. Any other
					// node connects on its own level.
					if(this.isGroupNode(t)==false)
					{
						if(minLevel.getIndex() > nodeData.getLayerIndex())
							nlevel = minLevel;
						else if(maxLevel.getIndex() < nodeData.getLayerIndex())
							nlevel = maxLevel;
						else if(this.isDescendant(t, n))
						{
							// replace the connection
							nlevel = maxLevel;
							dummyCallback.setDirection(edge, true, Direction.of(Direction.SOUTH));
							dummyCallback.setDirection(edge, false, Direction.of(Direction.NORTH));
						}
						else
							nlevel = dag.getLayer(nodeData.getLayerIndex());									
					}
					else
					{
						// Both ends are groups. Nesting either way, or n being the representative
						// of t's group, selects an end level with fixed directions. Disjoint
						// ranges select n's nearer end. Overlapping ranges select the middle of
						// the overlap: n on 2..8 and t on 5..12 overlap on 5..8, giving level (5 +
						// 8) / 2 = 6.
						LayoutGroup t_g = getGroup(t);
						if(this.isDescendant(t, n))
						{
							nlevel = maxLevel;
							dummyCallback.setDirection(edge, true, Direction.of(Direction.SOUTH));
							dummyCallback.setDirection(edge, false, Direction.of(Direction.NORTH));
						}
						else if(this.isDescendant(n, t_g.representative))
						{
							nlevel = maxLevel;
							dummyCallback.setDirection(edge, true, Direction.of(Direction.SOUTH));
							dummyCallback.setDirection(edge, false, Direction.of(Direction.NORTH));
						}
						else if(n == t_g.representative)
						{
							nlevel = minLevel;
							dummyCallback.setDirection(edge, true, Direction.of(Direction.SOUTH));
							dummyCallback.setDirection(edge, false, Direction.of(Direction.NORTH));
						}
						else
						{
							// t's group ends before n's group starts
							if(minLevel.getIndex() > t_g.maxLevel.getIndex())
							{
								nlevel = minLevel;
							}
							// t's group starts after n's group ends
							else if(maxLevel.getIndex() < t_g.minLevel.getIndex())
							{
								nlevel = maxLevel;
							}
							else
							{
								int smallestTopIndex = Math.max(minLevel.getIndex(), t_g.minLevel.getIndex());
								int biggestBottomIndex = Math.min(maxLevel.getIndex(), t_g.maxLevel.getIndex());
								if(biggestBottomIndex < smallestTopIndex)
									throw new IllegalStateException("huh?");
								nlevel = dag.getLayer((smallestTopIndex + biggestBottomIndex)/2);		
							}
						}														
					}
					// The connector takes over the edge's source end at the old source point and
					// joins the group as a member; the source offset goes back to the origin
					// because the connector now sits at that point.
					g = dummyCallback.createConnector(n, group, nlevel, edge);
					Point p = graph.getSourcePoint(edge);
					// fix layer of group representative
					layerManager.putMember(g, group);
					this.graph.changeEdge(edge, g, edge.target());
					this.graph.setCenter(g, p);
					this.graph.setSourcePoint(edge, Point.ORIGIN);
				}
				else
					throw new IllegalStateException("nodeData == null for node " + t);
			} 
			if(isGroupNode(target))
			{
				Node n = target, t = source;
				LayoutGroup group = getGroup(n);
				AbstractEdge minLevel = group.minLevel;
				AbstractEdge maxLevel = group.maxLevel;
				AbstractEdge nlevel;
				Layer nodeData = nodeTypes.getNodeData(t);
				Node g;

				if(nodeData != null)
				{
					// Mirror of the source case, except that a nested member or a nested group
					// connects at the group's first level rather than its last.
					if(this.isGroupNode(t)==false)
					{
						if(minLevel.getIndex() > nodeData.getLayerIndex())
							nlevel = minLevel;
						else if(maxLevel.getIndex() < nodeData.getLayerIndex())
							nlevel = maxLevel;
						else if(this.isDescendant(t, n))
						{
							nlevel = minLevel;
							dummyCallback.setDirection(edge, true, Direction.of(Direction.SOUTH));
							dummyCallback.setDirection(edge, false, Direction.of(Direction.NORTH));
						}
						else
							nlevel = dag.getLayer(nodeData.getLayerIndex());									
					}
					else
					{
						LayoutGroup t_g = getGroup(t);
						if(this.isDescendant(t, n))
						{
							nlevel = minLevel;
							dummyCallback.setDirection(edge, true, Direction.of(Direction.SOUTH));
							dummyCallback.setDirection(edge, false, Direction.of(Direction.NORTH));
						}
						else if(this.isDescendant(n, t_g.representative))
						{
							nlevel = minLevel;
							dummyCallback.setDirection(edge, true, Direction.of(Direction.SOUTH));
							dummyCallback.setDirection(edge, false, Direction.of(Direction.NORTH));
						}
						else if(n == t_g.representative)
						{
							nlevel = minLevel;
							dummyCallback.setDirection(edge, true, Direction.of(Direction.SOUTH));
							dummyCallback.setDirection(edge, false, Direction.of(Direction.NORTH));
						}
						else
						{
							// t's group ends before n's group starts
							if(minLevel.getIndex() > t_g.maxLevel.getIndex())
								nlevel = minLevel;
							// t's group starts after n's group ends
							else if(maxLevel.getIndex() < t_g.minLevel.getIndex())
								nlevel = maxLevel;
							else
							{
								int smallestTopIndex = Math.max(minLevel.getIndex(), t_g.minLevel.getIndex());
								int biggestBottomIndex = Math.min(maxLevel.getIndex(), t_g.maxLevel.getIndex());
								if(biggestBottomIndex < smallestTopIndex)
									throw new IllegalStateException("huh?");
								nlevel = dag.getLayer((smallestTopIndex + biggestBottomIndex)/2);		
							}
						}															
					}
					// As on the source side, the connector replaces the target at the old target
					// point and the target offset is reset.
					g = dummyCallback.createConnector(n, group, nlevel, edge);
					Point p = graph.getTargetPoint(edge);
					// fix layer of group representative
					layerManager.putMember(g, group);
					graph.changeEdge(edge, edge.source(), g);
					graph.setCenter(g, p);
					graph.setTargetPoint(edge, Point.ORIGIN);
				}
			else
				throw new IllegalStateException("nodeData == null for node " + t);
			}
		edges.next();
		}
		startRouting();
	}
	
	/**
	 * Moves the edges of link nodes to the first or last member of the
	 * group's level and removes link nodes that are no longer used.
	 */
	void attachLinkEdges(Accumulator dag)
	{
		if(!isEnabled())
			return;
		Node g;
		Node t;
		ListCell dur;
		LayoutGroup group;
		Edge edge;
		EdgeList2 groupRepresentatives;
		boolean removed;
		
		for(int i = 0; i<dag.size(); i++)
		{
			AbstractEdge layer = dag.getLayer(i);
			groupRepresentatives = null;
			removed = false;
			
			for(dur=layer.getNodes().firstCell(); dur!=null; dur = dur.succ())
			{
				g = (Node)dur.getInfo();
				Layer customData2 = nodeTypes.getNodeData(g);
				// Link nodes (type 15) that still have edge cells are the ones whose edges get
				// moved.
				if(customData2.getType() == 15)
				{
					ListCell g_seq = customData2.firstEdgeCell();
					if(g_seq != null)
					{
						LayerData.LinkNode linkNode = (LayerData.LinkNode)customData2;
						group = getGroup(linkNode.getGroupNode());
						edge = (Edge)g_seq.getInfo();
						EdgeData edgeData = nodeTypes.getEdgeData(edge);
						// Edges are moved when the edge type is 4. Otherwise they are moved unless
						// the link node lies on the group's first level with a non-reversed edge,
						// or on its last level with a reversed one.
						if(edgeData.getType() == 4 ||
								(group.minLevel.getIndex() != linkNode.getLayerIndex() || edgeData.isReversed()) &&
								(group.maxLevel.getIndex() != linkNode.getLayerIndex() || !edgeData.isReversed()))
						{
							// The group's entries on that level; the first and last are the only
							// candidates for the moved edges.
							groupRepresentatives = group.getLevel(linkNode.getLayerIndex());
							Node representative = (Node)groupRepresentatives.first();
							Node lastrep = (Node)groupRepresentatives.last();
							LayerData.RoutableNode customData4 = (LayerData.RoutableNode)nodeTypes.getNodeData(representative);
							LayerData.RoutableNode customData5 = (LayerData.RoutableNode)nodeTypes.getNodeData(lastrep);
							
							while(g_seq != null)
							{
								LayerData.RoutableNode customData3, customData6;
								
								edge = (Edge)g_seq.getInfo();
								customData3 = (LayerData.RoutableNode)nodeTypes.getNodeData(edge.opposite(g));
								
								// The opposite end decides. An opposite node left of the first
								// member goes to the first, one right of the last goes to the
								// last, and in between the side facing the link node wins. With
								// first at 2, last at 8, opposite at 5 and the link node at 9, the
								// edge goes to the last member.
								if(customData3.getPosition() < customData4.getPosition())
								{
									t = representative;
									customData6 = customData4;
								}
								else if(customData3.getPosition() > customData5.getPosition())
								{
									t = lastrep;
									customData6 = customData5;
								}
								else if(linkNode.getPosition() > customData3.getPosition())
								{
									t = lastrep;
									customData6 = customData5;
								}
								else
								{
									t = representative;
									customData6 = customData4;
								}
								// The edge cell moves from the link node to the chosen member's
								// data before the graph edge is rewired.
								customData6.addEdge(edge);
								linkNode.removeEdgeCell(g_seq);
								if(edge.source() == g)
									this.graph.changeEdge(edge, t, edge.target());
								else
									this.graph.changeEdge(edge, edge.source(), t);
								g_seq = g_seq.succ();
							}
							
							// delete the link node once all of its edges are moved
							if(g.degree() == 0 && linkNode.edgeCellCount() == 0)
							{
								graph.removeNode(g);
								layer.getNodes().removeCell(dur);
								groupRepresentatives.remove(g);
								removed = true;
							}
						}
					}
				}
			}
			// The level's list is set again, and cells whose node is no longer in a graph are
			// dropped from the group level.
			if(removed)
			{
				layer.setNodes(layer.getNodes());
				for(ListCell cell = groupRepresentatives.firstCell(); cell != null; cell = cell.succ())
				{
					if(cell.getInfo() instanceof Node && ((Node)cell.getInfo()).getGraph() == null)
						groupRepresentatives.removeCell(cell);
				}
			}
		}
		// Levels are rebuilt from the changed membership.
		rebuildLevels(dag);
	}	
	
	void rebuildLevels(Accumulator dag)
	{
		if(!isEnabled())
			return;
		// The rebuilt order is applied to each level and its list set back.
		layerManager.rebuildLevels(dag, nodeTypes);
		for(int i = 0; i<dag.size(); i++)
		{
			EdgeList2 edges = dag.getLayer(i).getNodes();
			layerManager.applyOrder(i, edges.firstCell());
			dag.getLayer(i).setNodes((NodeList)edges);
		}
	}

	/**
	 * Reconnects the edges of link nodes and group markers to the group
	 * representatives and clips their paths at the group bounds.
	 */
	void restoreEdges()
	{
		// Reads group bounds, so computeBounds must have run before this.
		if(!isEnabled())
			return;
		boolean keepPaths = false;
		Node node;
		Layer layerObj;

		for(NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
		{
			node = nodes.node();	
			layerObj = nodeTypes.getNodeData(node);
			if(layerObj.getType() == 15)
			{
				// Edge lists are copied before the loop because changeEdge moves edges off this
				// node. In-edges end at the link node, so their tail points inside the group
				// bounds are clipped before the edge is moved to the representative.
				for(EdgeCursor edgeCursor = new EdgeList(node.inEdges()).edges(); edgeCursor.ok(); 
					edgeCursor.next())
				{
					Edge edge = edgeCursor.edge();
					nodeTypes.getEdgeData(edge);
					LayoutGroup group = getGroup(layerObj.getGroupNode());
					Node g = group.representative;
					Rectangle2D b = group.bounds;

					EdgeList2 bends = graph.getEdgeWithEndsList(edge);
					if(!keepPaths)
						this.clipPath(bends, false, true,
								new Rectangle2(b.getX(), b.getY(), b.getWidth(), b.getHeight()));
					
					graph.changeEdge(edge, edge.source(), g);
					graph.setPath(edge, bends);
				}
				
				// Out-edges start at the link node, so their head is clipped instead.
				for(EdgeCursor edgeCursor = new EdgeList(node.outEdges()).edges(); edgeCursor.ok(); edgeCursor.next())
				{
					Edge edge = edgeCursor.edge();
					nodeTypes.getEdgeData(edge);
					LayoutGroup group = getGroup(layerObj.getGroupNode());
					Node g = group.representative;
					EdgeList2 bends = graph.getEdgeWithEndsList(edge);
					Rectangle2D b = group.bounds;
					graph.changeEdge(edge, g, edge.target());
					if(!keepPaths)
						this.clipPath(bends, true, false,
								new Rectangle2(b.getX(), b.getY(), b.getWidth(), b.getHeight()));
					graph.setPath(edge, bends);
				}					
				// The link node goes only after both edge lists have been moved.
				graph.removeNode(node);
			}
			else if((layerObj.getType()==12)||
					(layerObj.getType()==13))
			{
				// Marker edges are handled like link edges, chosen by which end touches the
				// marker, except that edges of type 6 stay on the marker.
				for(EdgeCursor edgeCursor = new EdgeList(node.edges()).edges(); edgeCursor.ok(); 
					edgeCursor.next())
				{
					Edge edge = edgeCursor.edge();
					nodeTypes.getNodeData(edge.opposite(node));
					
					if(nodeTypes.getEdgeData(edge).getType()==6)
						continue;
					LayoutGroup group = getGroup(layerObj.getGroupNode());
					Node g = group.representative;
					if(edge.target() == node)
					{
						EdgeList2 bends = graph.getEdgeWithEndsList(edge);
						Rectangle2D b = group.bounds;
						if(!keepPaths)
							this.clipPath(bends, false, true,
									new Rectangle2(b.getX(), b.getY(), b.getWidth(), b.getHeight()));
						
						graph.changeEdge(edge, edge.source(), g);
						graph.setPath(edge, bends);
					}
					else if(edge.source() == node)
					{
						EdgeList2 bends = graph.getEdgeWithEndsList(edge);
						Rectangle2D b = group.bounds;
						graph.changeEdge(edge, g, edge.target());
						if(!keepPaths)
							this.clipPath(bends, true, false,
									new Rectangle2(b.getX(), b.getY(), b.getWidth(), b.getHeight()));
						graph.setPath(edge, bends);
					}
				}
			}
		}
	}
	
	void updateLayers(Accumulator dag)
	{
		if(!isEnabled())
			return;
		for(int level = 0; level<dag.size(); level++)
		{
			layerManager.updateLayer(dag.getLayer(level), graph);
		}
	}
	
	void assignPositions(Accumulator dag)
	{
		if(!isEnabled())
			return;
		AbstractEdge layer;
		ListCell cell;
		int index;
		Node node;
		Layer layerObj;

		for(int i = 0; i<dag.size(); i++)
		{
			layer = dag.getLayer(i);
			// Each routable node's depth becomes its 0-based index within its level.
			for(cell=layer.getNodes().firstCell(), index = 0; cell!=null; index++, cell = cell.succ())
				if((layerObj = nodeTypes.getNodeData(node = (Node)cell.getInfo())) instanceof LayerData.RoutableNode)
					((LayerData.RoutableNode)layerObj).setDepth(index);
		}
	}	
	
	/**
	 * Removes leading (clipHead) and trailing (clipTail) points that lie inside b and puts one
	 * point on b's border in their place, toward the first point outside. Lists with fewer than
	 * two points are left as they are, and if fewer than two would remain, the original points are
	 * restored.
	 */
	void clipPath(EdgeList2 edgeList, boolean clipHead, boolean clipTail,
			Rectangle2 b)
	{
		if(edgeList.size() < 2)
			return;
		// Snapshot used to restore the path when clipping leaves too little.
		EdgeList2 originalBends = new EdgeList2(edgeList.cursor());

		if(clipHead)
		{
			Point removedBend = null, nextBend = null;
						
			// cut the start part of the bends lying inside the bounds
			// until the next bend lays outside again
			while(edgeList.isEmpty() == false)
			{
				if(b.contains((Point)edgeList.first()))
				{
					removedBend = (Point)edgeList.popFirst();
					continue;
				}
				nextBend = (Point)edgeList.first();						
				break;
			}
			
			// removedBend is the last inside point popped, the one next to the first outside
			// point.
			if(removedBend != null)
				edgeList.addFirst(this.clipPoint(removedBend, nextBend, b));			
		}
		if(clipTail)
		{
			Point removedBend = null, nextBend = null;
						
			// cut the end part of the bends lying inside the bounds
			// until the next bend lays outside again
			while(edgeList.isEmpty() == false)
			{
				if(b.contains((Point)edgeList.last()))
				{
					removedBend = (Point)edgeList.popLast();
					continue;
				}
				nextBend = (Point)edgeList.last();						
				break;
			}
			
			if(removedBend != null)
			{	
				Point alternativeEnd = this.clipPoint(removedBend, nextBend, b);
				edgeList.addLast(alternativeEnd);
			}			
		}
		if(edgeList.size() < 2)
		{
			edgeList.clear();
			edgeList.appendAll(originalBends);
		}
	}
	
	/**
	 * Per axis, moves the inside point onto the side of b that the outside point lies beyond, and
	 * keeps the coordinate when the outside point is within b on that axis. For b at 0,0 sized 10
	 * by 10, inside 5,5 and outside 15,5 give 10,5. Returns null if either point is null.
	 */
	private Point clipPoint(Point insideBend, Point outsideBend, Rectangle2 b)
	{
		if(insideBend == null || outsideBend == null)
			return null;
		// compute side crossing points
		double x = insideBend.getX(), y = insideBend.getY();						
		if(outsideBend.x < b.getX())
			x = b.getX();
		else if(outsideBend.x > b.getX() + b.getWidth())
			x = b.getX() + b.getWidth();
		if(outsideBend.y < b.getY())
			y = b.getY();
		else if(outsideBend.y > b.getY() + b.getHeight())
			y = b.getY() + b.getHeight();
		return new Point(x,y);
	}
	
	/**
	 * Assigns the nodes of levels of type 1 to the group they are found in.
	 */
	public void assignRoots(Accumulator backupN, Callback backupGen)
	{
		if(!isEnabled())
			return;
		
		AbstractEdge level;
		boolean routeInside = false;
		ListCell edgeCell;
		Node node;
		LayoutGroup current;
		LayerData.RoutableNode rootAux;
		for(int levelIndex = 0; levelIndex<backupN.size(); levelIndex++)
		{
			level = backupN.getLayer(levelIndex);
			
			// Only levels of type 1 are walked.
			if(level.getType()==1)
			{
				routeInside = true;
				current = layerManager;
				for(edgeCell = level.getNodes().firstCell(); edgeCell != null;
				)
				{
					// Nodes of type 1 or 4 get the current group's representative as root and join
					// that group. After each node, the current group becomes the group of that
					// node's group node, so each node's membership follows the node before it, and
					// the first node joins the top-level group.
					if(
							(rootAux = (LayerData.RoutableNode)nodeTypes
									.getNodeData(node = (Node)(edgeCell.getInfo())))
									.getType()==1 ||
										rootAux.getType()==4)
					{
						rootAux.setRoot(current.representative);
						current.addMember(node);
					}
					current = getGroup(rootAux.getGroupNode());
					edgeCell = edgeCell.succ();
				}
			}
		}
		
		// Layers and positions are assigned again only if some type 1 level was found.
		if(routeInside)
		{
			assignLayers(backupN);
			assignPositions(backupN);
		}
	}
	
	boolean isMarker(Node node)
	{
		byte b;
		// Markers are exactly the node types 12 and 13.
		return (b = nodeTypes.getNodeData(node).getType()) == 12 ||
			b == 13;
	}
	
	/**
	 * Resets the group information of edges that touch a group node.
	 */
	void resetEdgeGroups()
	{
		EdgeCursor edges = graph.edges();
		Edge edge;
		EdgeData edgeData;
		while(edges.ok())
		{
			edge = edges.edge();

			// Both tests are the same, so an edge touching any group node has both its source side
			// and its target side group data cleared.
			if(this.isGroupNode(edge.source())||isGroupNode(edge.target()))
			{
				edgeData = nodeTypes.getEdgeData(edge);
				if(edgeData instanceof LayerData.GroupEdge)
				{
					LayerData.GroupEdge groupEdge = (LayerData.GroupEdge)edgeData;
					groupEdge.derive(true, null);
					groupEdge.setSourceGroup(null);
				}
				else if(edgeData instanceof LayerData.EdgeGroupPair)
					((LayerData.EdgeGroupPair)edgeData).derive(true, null);
			}
			if(this.isGroupNode(edge.target())||isGroupNode(edge.source()))
			{
				edgeData = nodeTypes.getEdgeData(edge);
				if(edgeData instanceof LayerData.GroupEdge)
				{
					LayerData.GroupEdge groupEdge = (LayerData.GroupEdge)edgeData;
					groupEdge.derive(false, null);
					groupEdge.setTargetGroup(null);
				}
				else if(edgeData instanceof LayerData.EdgeGroupPair)
					((LayerData.EdgeGroupPair)edgeData).derive(false, null);
			}
			edges.next();
		}
	}
	
	double ensureWidth(SnapContext beforeCtxt, double boxWidth,
			double spacing)
	{
		if(isEnabled())
		{
			// Measures the smallest gap between the context's border and its opposite border, both
			// mirrored. If the gap is below boxWidth, the context grows by the shortfall and the
			// returned spacing grows too: a gap of 30 and a box of 50 extend by 20 and return
			// spacing + 20. Without groups the spacing comes back unchanged.
			Envelope bondary = beforeCtxt.getBorder();
			
			double width = bondary.mirror(false, false).minGap(beforeCtxt.getOppositeBorder().mirror(false, false));
			if(width < boxWidth)
			{
				double delta = boxWidth - width;
				beforeCtxt.extend(delta);
				spacing += delta;
			}
		}
		return spacing;
	}
	
	/**
	 * Shifts the ranks of the nodes on every level so that the rank ranges of
	 * the groups do not overlap, and adds the number of shifts per level to levelShifts.
	 */
	void adjustRanks(EdgeList2[] edgeLists, int[] ranks, int[] levelShifts)
	{
		int[] lows = new int[layerManager.groups.size()];
		int[] highs = new int[layerManager.groups.size()];
		Comparator comparator;
		// Orders the nodes and groups of one level by rank. A node is the point range [rank,
		// rank]; a group is the range lows..highs in its depth slot. Disjoint ranges order by
		// position, and ranges that only touch at an end order by that contact. Ranges that
		// overlap further compare equal.
		comparator = new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				int lowValueA;
				int highValueA;
				boolean spanA;
				if(o1 instanceof Node)
				{
					highValueA = lowValueA = ranks[((Node)o1).index()];
					spanA = false;
				}
				else
				{
					LayoutGroup group = (LayoutGroup)o1;
					lowValueA = lows[group.depth];
					highValueA = highs[group.depth];
					spanA = lowValueA != highValueA;
				}
				
				int lowValueB;
				int highValueB;
				boolean spanB;
				if(o2 instanceof Node)
				{
					highValueB = lowValueB = ranks[((Node)o2).index()];
					spanB = false;
				}
				else
				{
					LayoutGroup group = (LayoutGroup)o2;
					lowValueB = lows[group.depth];
					highValueB = highs[group.depth];
					spanB = lowValueB != highValueB;
				}
				
				if(!spanA && !spanB)
					return ComparisonUtil.compare(highValueA, highValueB);

				// rank ranges are totally different
				if(highValueA < lowValueB)
					return -1;
				if(highValueB < lowValueA)
					return 1;

				// rank ranges are overlapping now
				if(spanA && spanB)
				{
					if(highValueA <= lowValueB)
						return -1;
					if(highValueB <= lowValueA)
						return 1;
					return 0;
				}
				
				if(spanA)
				{
					if(lowValueB >= highValueA)
						return -1;
					if(highValueB <= lowValueA)
						return 1;
					return 0;
				}
				if(lowValueA >= highValueB)
					return 1;
				if(highValueA <= lowValueB)
					return -1;
				return 0;
			}
		};
		
		// depth is reused as each group's slot in lows and highs.
		for(int i = 0; i<this.layerManager.groups.size(); i++)
			((LayoutGroup)layerManager.groups.get(i)).depth = i;

		ArrayList sortedGroups = new ArrayList();
		// For each level, rank ranges are computed from the top group down, then shifted, and the
		// number of shifts is added to levelShifts[level]; only the length of edgeLists is used.
		for(int level = 0; level<edgeLists.length; level++)
		{
			LayoutGroup firstGroup = this.layerManager;
			this.computeRankRange(firstGroup, ranks, level, lows, highs);
			levelShifts[level] += this.shiftRanks(firstGroup, level, ranks, lows, highs, comparator, 0);
		}
	}
	
	private int shiftRanks(LayoutGroup group, int level, int[] ranks,
			int[] lows, int[] highs, Comparator comparator, int n)
	{
		// Walks the group's members on this level in comparator order, carrying n, the shifts so
		// far, and adding it to every non-negative node rank. A group spanning more than one rank
		// raises n by one when the element before it touches its low end, and again when the
		// element after it reaches its high end. This opens a rank on each side. Returns the
		// updated n.
		WeightedNode levelMembers = group.getLevel(level);
		ArrayList levelList = new ArrayList(levelMembers);
		ComparisonUtil.sort(levelList, comparator);
		LayoutGroup smallGroup;
		Node node;
		int myLevel;
		boolean primaryLevel;
		
		for(int i=0; i<levelList.size(); i++)
		{
			Object ele = levelList.get(i);
			if(ele instanceof LayoutGroup)
			{
				smallGroup = (LayoutGroup)ele;
				primaryLevel = lows[smallGroup.depth] != highs[smallGroup.depth];
				
				// check the element in front of the group
				if(primaryLevel && i > 0)
				{
					Object previous = levelList.get(i-1);
					if(previous instanceof Node)
					{
						// The previous node's rank has already been raised by n, so subtracting n
						// compares its unshifted rank with lows, which holds unshifted values.
						myLevel = ranks[((Node)previous).index()] - n;
						if(myLevel == -1 || myLevel == lows[smallGroup.depth])
							n++;
					}
					else if(highs[((LayoutGroup)previous).depth] == lows[smallGroup.depth])
						n++;
				}
				
				n = shiftRanks(smallGroup, level, ranks, lows, highs, comparator, n);
				
				// check the element behind the group
				if(primaryLevel && i < levelList.size() - 1)
				{
					Object following = levelList.get(i+1);
					if(following instanceof Node)
					{
						if(ranks[((Node)following).index()] <= highs[smallGroup.depth])
							n++;
					}
					else if(lows[((LayoutGroup)following).depth] <= highs[smallGroup.depth])
						n++;
				}
			}
			else
			{
				node = (Node)ele;
				myLevel = ranks[node.index()];
				// Negative ranks are left as they are.
				if(myLevel >= 0)
					ranks[node.index()] = myLevel + n;
			}
		}
		
		return n;
	}
	
	private void computeRankRange(LayoutGroup firstGroup, int[] ranks, int level,
			int[] lows, int[] highs)
	{
		// Fills lows and highs for the group and, recursively, every nested group on the level,
		// ignoring negative ranks. A group with no ranked member keeps Integer.MAX_VALUE and -1,
		// which leaves its parent's range unchanged.
		lows[firstGroup.depth] = Integer.MAX_VALUE;
		highs[firstGroup.depth] = -1;
		
		LayoutGroup smallGroup;
		ListCell cell = firstGroup.getLevel(level).firstCell();
		int myLevel;
		while(cell != null)
		{
			// get info from inner group's before group is being sorted
			if(cell.getInfo() instanceof LayoutGroup)
			{
				 smallGroup = (LayoutGroup)cell.getInfo();
				 computeRankRange(smallGroup, ranks, level, lows, highs);
				 
				 myLevel = lows[smallGroup.depth];
				 if(myLevel >= 0)
					 lows[firstGroup.depth] = 
						 Math.min(lows[firstGroup.depth], myLevel);
				 myLevel = highs[smallGroup.depth];
				 if(myLevel < 0)
				 {
					 cell = cell.succ();
					 continue;
				 }
				 
				 highs[firstGroup.depth] = 
					 Math.max(highs[firstGroup.depth], myLevel);
			}
			else
			{
				myLevel = ranks[((Node)cell.getInfo()).index()];
				if(myLevel >= 0)
				{
					lows[firstGroup.depth] = 
						Math.min(lows[firstGroup.depth], myLevel);
					highs[firstGroup.depth] = 
						Math.max(highs[firstGroup.depth], myLevel);
				}
			}
			cell = cell.succ();
		}
	}
	
	LayoutGroup getGroup(Node node)
	{
		if(!isEnabled())
			return null;		
		
		// Keyed by group node, so plain nodes get null, as does every node when no groups exist.
		return (LayoutGroup)layerManager.groupMap.get(node);
	}
	
	public boolean isEnabled()
	{
		return this.layerManager.hasGroups();
	}
	
	public static interface NodeVisitor
	{
		public void visit(Node node, Node representative);
	}
	public void visitMembers(Node representative, NodeVisitor visitor)
	{
		if(!isEnabled())
			return;
		
		this.visitNode(getGroup(representative), visitor);
	}
	
	private void visitNode(LayoutGroup group, NodeVisitor visitor)
	{
		if(!isEnabled())
			return;

		// Depth first in member order; each plain node is reported with the representative of the
		// group that directly holds it.
		for(Iterator it = group.getMembers().iterator(); it.hasNext(); )
		{
			Object member = it.next();
			if(member instanceof Node)
			{
				visitor.visit((Node)member, group.representative);
				continue;
			}
			if(member instanceof LayoutGroup)
				visitNode((LayoutGroup)member, visitor);
		}
	}
	
	public NodeList getAllMembers(Node representative)
	{
		if(!isEnabled())
			return null;

		// Collects only plain nodes, at any depth.
		final NodeList list = new NodeList();
		visitNode(getGroup(representative),
				new NodeVisitor()
				{
					public void visit(Node node, Node representative)
					{
						list.add(node);
					}
				});
		return list;
	}
	
	public NodeList getMembers(Node representative)
	{
		if(!isEnabled())
			return null;
		
		LayoutGroup group = getGroup(representative);
		// Direct members only, with each nested group listed by its representative.
		NodeList list = new NodeList();
		for(Iterator it = group.getMembers().iterator(); it.hasNext(); )
		{
			Object member = it.next();
			if(member instanceof Node)
				list.add(member);
			else
				list.add(((LayoutGroup)member).representative);
		}
		return list;
	}
	
	public Node getRepresentative(Node node)
	{
		if(!isEnabled())
			return null;
		
		// Uses the manager's getGroup for node, not the group map that getGroup here reads.
		return this.layerManager.getGroup(node).representative;
	}
	
	public boolean isDescendant(Node c, Node p)
	{
			
		// Climbs representatives from c's until it reaches p or null, so c is a descendant of
		// every group above it; with p null the result is always true.
		Node g = getRepresentative(c);
		while(p != g && g!= null)
			g = getRepresentative(g);
		return (g==p);
	}
	
	boolean isInside(Node n, Edge e)
	{
		// A null group means the whole graph, so every edge counts as inside.
		if(n == null)
			return true;
		Node s = e.source();
		Node t = e.target();
		return isDescendant(s,n) && isDescendant(t,n);
	}

	/**
	 * True if the options give some node of the graph a sequence key.
	 */
	boolean isSequencingEnabled()
	{
		// Stops at the first node whose layer has a sort key.
		for(NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
		{
			Layer layer = nodeTypes.layerOf(nodes.node());
			if(layer != null && layer.getSortKey() != null)
				return true;
		}
		return false;
	}

	/**
	 * The nodes joined to the node by an edge.
	 */
	NodeList collectNeighbors(Node node)
	{
		return new NodeList(node.neighbors());
	}
}
