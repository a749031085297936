package com.velmetia.obf.layout;

import com.velmetia.diagrams.connection.Anchor;
import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.GraphPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.diagrams.layout.ConnectionOwner;
import com.velmetia.diagrams.layout.LayoutPlugin;
import com.velmetia.diagrams.layout.LayoutProvider;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.labels.Bond;
import com.velmetia.labels.EdgeBindingImpl;
import com.velmetia.labels.EdgeLabelPlacer;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LabelPlacer;
import com.velmetia.labels.LayoutStage;
import com.velmetia.labels.MappedGraph;
import com.velmetia.labels.NodeBox;
import com.velmetia.labels.NodeBoxFactory;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.config.LayoutConfig;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graphlayout.GraphWrapper;
import com.velmetia.obf.graphlayout.LayouterInvoker;
import com.velmetia.obf.handlers.DirectedEdgeStyler;
import com.velmetia.obf.handlers.EdgeVisibilityHandler;
import com.velmetia.obf.handlers.NodeVisibilityHandler;
import com.velmetia.obf.handlers.PortConstraintHandler;
import com.velmetia.obf.keys.FlagMapKeys;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Maps the GEF edit parts to a layout graph, runs the layout and applies the
 * results back to the edit parts.
 * 
 */
public abstract class AbstractGraphLayoutMapper<T extends LayoutStage>
		extends
		    LayoutProvider<MappedGraph> {

	/**
	 * Margins added after the graph's top-left is moved to the origin (see applyResults).
	 * MARGIN_TOP also serves as the layouter margin in createDefaultLayoutSettings.
	 */
	private static final int MARGIN_LEFT = 10;
	private static final int MARGIN_TOP = 30;
	/**
	 * Paired maps, kept in both directions. initialize replaces them all at the start of each
	 * layout run.
	 */
	private Map<Node, GraphicalEditPart> nodeEditParts;
	private Map<GraphicalEditPart, Node> nodeEditPartToNode;
	private Map<Edge, AbstractConnectionEditPart> edgeEditParts;
	private Map<AbstractConnectionEditPart, Edge> edgeEditPartToEdge;
	private Map<GraphicalEditPart, Bond> labelEditParts;
	private Map<Bond, Edge> labelToEdge;
	private EdgeLabelPlacer headLabelPolicy;
	private EdgeLabelPlacer tailLabelPolicy;
	private EdgeLabelPlacer centerLabelPolicy;
	// created lazily and reused by later layout runs
	private T layoutGraph;
	/**
	 * The layout graph stored by {@link #applyLayout} if graph storage is
	 * enabled; null otherwise.
	 */
	protected MappedGraph currentGraph;
	/**
	 * Recreated by initialize for each run. Contributors read the maps through it.
	 */
	private PartAccessor partAccessor;

	/**
	 * Returns a new list on each call. Contributors run in insertion order, and
	 * NodeVisibilityHandler is added only for partial contexts.
	 */
	protected Collection<LayoutContributor<T>> createLayoutContributors() {
		Collection<LayoutContributor<T>> layoutContributors = new ArrayList<LayoutContributor<T>>();
		layoutContributors.add(new DirectedEdgeStyler<T>());
		layoutContributors.add(new PortConstraintHandler<T>());
		layoutContributors.add(new EdgeVisibilityHandler<T>());
		if (getFeedback().getSourceLocked()) {
			layoutContributors.add(new NodeVisibilityHandler<T>());
		}
		return layoutContributors;
	}

	protected abstract T createLayoutGraph();

	protected GraphicalEditPart getNodeEditPart(Object node) {
		return nodeEditParts.get(node);
	}

	protected Node getNode(Object editPart) {
		return nodeEditPartToNode.get(editPart);
	}

	protected AbstractConnectionEditPart getEdgeEditPart(Object edge) {
		return edgeEditParts.get(edge);
	}

	protected Edge getEdge(Object editPart) {
		return edgeEditPartToEdge.get(editPart);
	}

	protected Bond getLabel(Object editPart) {
		return labelEditParts.get(editPart);
	}

	protected abstract void configure(T layout);

	/**
	 * Calls {@link #buildGraph(ConnectionPolicy)} and
	 * {@link LayoutContributor#apply(GraphLayoutBase, LayoutStage, RoutingOptions, ConnectionPolicy, PartAccessor)}
	 * to build the yFiles graph that encapsulates the edit parts.
	 * 
	 */
	public MappedGraph computeLayout(ConnectionPolicy graph) {
		// Must come first. buildGraph and the contributors fill and read fresh maps, so no entries
		// from the previous run stay behind.
		initialize();

		MappedGraph yFilesGraph = buildGraph(graph);

		// Runs after the graph is complete, so contributors can resolve every node and edge
		// through partAccessor.
		runLayoutContributors(graph, yFilesGraph);
		return yFilesGraph;
	}

	/**
	 * Runs the yFiles layout and applies the results on the graph's edit parts.
	 * 
	 */
	@Override
	public void applyLayout(ConnectionPolicy graph,
	    MappedGraph yFilesGraph) {
		// keep the graph if graph storage is enabled
		if (LayoutPlugin.isDebugWindowsEnabled()) {
			// Only ever assigned, never cleared here. createContext wraps whatever graph is
			// stored.
			currentGraph = yFilesGraph;
		}

		LayouterInvoker layouterExecutor = null;
		// create a default layouter to layout the connected edges
		LayoutStage layout = LayoutFactory
				.createDefaultLayout();

		// The default layout stays in use unless the context asks for the configured one.
		LayoutStage layoutForConnectedEdges = layout;

		// use the configured layout graph unless the default layout is requested
		if (!getFeedback().getTargetLocked()) {
			// configure the yFiles layouter
			configure(getLayoutGraph());
			// configure runs on the single lazily created instance before each use, so its
			// settings carry over between runs.
			layoutForConnectedEdges = getLayoutGraph();
		}

		// configure the yFiles layouter based on the incremental context
		if (getFeedback().getSelectable()) {
			setGraphModel(new GraphLayoutProvider(new GraphWrapper(
					yFilesGraph)));
		}

		// The first pass lays out the nodes and edges of the main graph only.
		layouterExecutor = new LayouterInvoker(layoutForConnectedEdges);
		layouterExecutor.doLayout(yFilesGraph);

		// if support for connected edges is required
		if (!graph.getConnectionParts().isEmpty()) {
			// add the connected edges to the yFiles graph
			addConnectedEdges(graph, yFilesGraph);

			// respect the selection of the connected edges
			applyEdgeSelection(graph, yFilesGraph);

			// run the default layouter for the connected edges
			layouterExecutor = new LayouterInvoker(layout);

			// The second pass runs after the connected edges and the SELECTED_EDGES provider were
			// added. The first pass never sees either.
			layouterExecutor.doLayout(yFilesGraph);
		}

		// Runs on every path, after one or both passes.
		applyResults(graph, yFilesGraph);
	}

	/**
	 * Respects the edge selection added to support connected edges of selected
	 * nodes and edges.<br/>
	 * This method can be overwritten to obey certain policies when dealing with
	 * edge selection.
	 * 
	 */
	protected void applyEdgeSelection(ConnectionPolicy graph,
	    MappedGraph yFilesGraph) {
		Collection<?> selectedEdges = graph.getConnectionParts();
		// initialized to false
		boolean hasSelectedEdgeParts = false;

		RoutingOptions context = getFeedback();
		// initialize intersection
		if (context.getTargets() != null && !context.getTargets().isEmpty()) {
			// will intersect with the selected edges if at least one edge
			// part is selected
			for (Object part : context.getTargets()) {
				// One selected connection part is enough to switch to intersection mode.
				if (part instanceof AbstractConnectionEditPart) {
					hasSelectedEdgeParts = true;
					break;
				}
			}
		}

		EdgeMap selection = yFilesGraph.createEdgeMap();
		Collection<AbstractConnectionEditPart> edges = new ArrayList<AbstractConnectionEditPart>();
		// Raw casts: every element must be an AbstractConnectionEditPart, or the loop fails with
		// ClassCastException.
		edges.addAll((Collection) graph.getConnections());
		edges.addAll((Collection) graph.getConnectionParts());
		for (AbstractConnectionEditPart connection : edges) {
			// handle only valid edges
			if (connection.getSource() != null && connection.getTarget() != null) {

				boolean selected = false;
				// have an intersection if support for connected edges is
				// required for selected edges
				if (hasSelectedEdgeParts) {
					// select only if belongs to both selected edges and
					// connected edges
					selected = context.getTargets().contains(
					    connection)
					    && selectedEdges.contains(connection);
				} else {// select only connected edges
					selected = selectedEdges.contains(connection);
				}
				selection.setBool(edgeEditPartToEdge.get(connection),
				    selected);
			}
		}
		// LabelToPlacePolicy reads this key to decide which edge labels get placed.
		yFilesGraph.addDataProvider(FlagMapKeys.SELECTED_EDGES, selection);
	}

	/**
	 * Runs the contributors from {@link #createLayoutContributors()} on the
	 * yFiles graph and the layout settings.
	 * 
	 */
	private void runLayoutContributors(ConnectionPolicy graph,
	    MappedGraph yFilesGraph) {

		if (createLayoutContributors() != null) {
			for (LayoutContributor<T> layoutContributor : createLayoutContributors()) {
				// Every contributor receives the same lazily created layout graph.
				layoutContributor.apply(yFilesGraph,
				    getLayoutGraph(), getFeedback(), graph,
				    partAccessor);
			}
		}
	}

	/**
	 * Applies the layout results to the GEF graph. Synchronizes with GEF.
	 * 
	 */
	protected void applyResults(ConnectionPolicy graph,
	    MappedGraph yFilesGraph) {
		// move the graph to the margins unless default or partial layout
		Point offset;
		// Example: bounding box top-left (-40, 25) gives offset (40 + 10, -25 + 30) = (50, 5), so
		// the graph's top-left lands at (10, 30).
		if (!getFeedback().getTargetLocked() && !getFeedback().getSourceLocked()) {
			Point graphTopLeft = yFilesGraph.getBoundingBox().getLocation();
			offset = new Point(-graphTopLeft.x, -graphTopLeft.y);
			offset.setLocation(offset.x + MARGIN_LEFT, offset.y + MARGIN_TOP);
		} else {
			// A zero offset leaves default and partial layouts where the layouter put them.
			offset = new Point();
		}

		// build mapping between yfiles and gef nodes and edges bounds
		Map<NodeBox, com.velmetia.diagrams.util.Rectangle> bounds = new HashMap<NodeBox, com.velmetia.diagrams.util.Rectangle>();

		// apply node layout information to obf graph
		NodeCursor nodesCursor = yFilesGraph.nodes();
		while (nodesCursor.ok()) {
			Node layoutNode = nodesCursor.node();
			NodeBox layoutBounds = yFilesGraph
			    .getNodeLayout(layoutNode);
			GraphicalEditPart nodePart = nodeEditParts
			    .get(layoutNode);
			// if node can be relocated
			if (nodePart != null && isLayoutable(nodePart)) {
				// create an obf layout bounds using offset from layout results
				// and int values of yfiles bounds bounds
				com.velmetia.diagrams.util.Rectangle nodeBounds = createNodeBounds(offset, layoutBounds);
				// pass the original node and the new bounds to the graph editor
				graph.addResizeRequest(nodePart,
				    graph.getBounds(nodePart), nodeBounds);
				// remember to avoid time consuming search in edge parts
				bounds.put(layoutBounds, nodeBounds);
			}
			nodesCursor.next();
		}

		// build mapping between yfiles and gef edges bendpoints
		Map<Edge, PointList> mapping = new LinkedHashMap<Edge, PointList>();

		// apply edge layout information to obf graph
		EdgeCursor edgesCursor = yFilesGraph.edges();
		while (edgesCursor.ok()) {
			Edge layoutEdge = edgesCursor.edge();
			// if edge can be relocated
			if (isLayoutable(edgeEditParts.get(layoutEdge))) {
				// Each coordinate is cast to int before the offset is added. Example: x 12.9 with
				// offset 50 gives 62.
				com.velmetia.obf.geometry.Point[] bendPoints = yFilesGraph.getPath(
						layoutEdge).getPoints();
				PointList bendpoints = new PointList();
				for (int i = 0; i < bendPoints.length; i++) {
					// use offset from layout results and int values of yfiles
					// bendpoint bendpoints to create an obf layout bendpoint
					bendpoints.addPoint(new org.eclipse.draw2d.geometry.Point(
							(int) bendPoints[i].x + offset.x, (int) bendPoints[i].y
									+ offset.y));
				}
				mapping.put(layoutEdge, bendpoints);
				// Source or target bounds are null when that node was not recorded in the node
				// pass.
				graph.addBendpointRequests(edgeEditParts.get(layoutEdge),
				    bendpoints, bounds.get(yFilesGraph
				        .getNodeLayout(yFilesGraph
				            .getSource(layoutEdge))),
				    bounds.get(yFilesGraph
				        .getNodeLayout(yFilesGraph
				            .getTarget(layoutEdge))));
			}
			edgesCursor.next();
		}

		// Labels come after edges because mapping must already hold each label's edge route.
		for (GraphicalEditPart editPart : labelEditParts.keySet()) {
			// label model of the layout
			Bond layoutLabel = labelEditParts
			    .get(editPart);
			// corresponding edge of the layout
			Edge correspondingEdge = labelToEdge
			    .get(layoutLabel);
			// do we have to synchronize this label?
			if (isLayoutable(edgeEditParts
			    .get(correspondingEdge))) {
				// transform the yfiles label position to obf bounds
				com.velmetia.obf.geometry.Point position = computeLabelPosition(
				    yFilesGraph, correspondingEdge, layoutLabel);
				// create the new bounds for the label with size
				com.velmetia.diagrams.util.Rectangle nodeBounds = UtilFactory.eINSTANCE
						.createRectangle();
				// Label positions keep their fractional part. Node and bendpoint coordinates are
				// truncated.
				nodeBounds.setX(position.x + offset.x);
				nodeBounds.setY(position.y + offset.y);
				nodeBounds.setWidth(layoutLabel.getSize().width);
				nodeBounds.setHeight(layoutLabel.getSize().height);
				org.eclipse.draw2d.geometry.Point point = null;
				// Only the low three bits count. 17 & 7 = 1 picks the first point, 34 & 7 = 2 the
				// last, and 52 & 7 = 4 falls to the midpoint.
				switch (layoutLabel.getPreferredPlacement() & 7) {
					case 1 : {
						point = mapping.get(correspondingEdge).getFirstPoint();
						break;
					}
					case 2 : {
						point = mapping.get(correspondingEdge).getLastPoint();
						break;
					}
					default : {
						// or center
						point = mapping.get(correspondingEdge).getMidpoint();
						break;
					}
				}
				graph.addLocationRequest(editPart, nodeBounds,
				    point);
			}
		}
	}

	/**
	 * Tells if an edit part is layoutable
	 * 
	 */
	private boolean isLayoutable(GraphicalEditPart editPart) {
		// TODO figure out when should we apply the layouter results
		return true;
	}

	/**
	 * Creates fully rectangular bounds using the provided offset and bounds
	 * 
	 */
	private com.velmetia.diagrams.util.Rectangle createNodeBounds(Point offset,
	    NodeBox bounds) {
		com.velmetia.diagrams.util.Rectangle nodeBounds = UtilFactory.eINSTANCE
				.createRectangle();
		// The int cast truncates toward zero. Example: 10.7 becomes 10, and -3.5 becomes -3.
		nodeBounds.setX((int) bounds.getX() + offset.x);
		nodeBounds.setY((int) bounds.getY() + offset.y);
		nodeBounds.setWidth((int) bounds.getWidth());
		nodeBounds
		    .setHeight((int) bounds.getHeight());
		return nodeBounds;
	}

	/**
	 * Computes a target point for the label using the label policy, the label
	 * size and the edge's path between the edge's source and target points
	 * 
	 */
	private com.velmetia.obf.geometry.Point computeLabelPosition(GraphLayoutBase graph,
	    Edge edge, Bond label) {
		return label.getEdgeLabelModel().getLabelPlacement(
		    label.getSize(),
		    graph.getEdgeLayout(edge),
		    graph.getNodeLayout(edge.source()),
		    graph.getNodeLayout(edge.target()), label.getUserObject())
		    .getAnchor();
	}

	/**
	 * Creates default layout options
	 * 
	 */
	protected LayoutStage createDefaultLayoutSettings() {
		// Uses the same values as StandardLayoutProvider.getLayoutOptions. Change both together.
		LayoutConfig layouter = new LayoutConfig();
		layouter.setMinimumNodeDistance(MARGIN_TOP);
		layouter.setMinimumEdgeDistance(2.0);
		layouter.setOrthogonalRouting(true);
		layouter.setCompaction((byte) 2);
		return layouter;
	}

	/**
	 * Initialize the mapping data structures
	 * 
	 */
	private void initialize() {
		// Insertion-ordered maps, so buildGraph's label pass and applyResults' label loop follow
		// the order the parts were added.
		nodeEditParts = new LinkedHashMap<Node, GraphicalEditPart>();
		nodeEditPartToNode = new LinkedHashMap<GraphicalEditPart, Node>();
		edgeEditParts = new LinkedHashMap<Edge, AbstractConnectionEditPart>();
		edgeEditPartToEdge = new LinkedHashMap<AbstractConnectionEditPart, Edge>();
		labelEditParts = new LinkedHashMap<GraphicalEditPart, Bond>();
		labelToEdge = new LinkedHashMap<Bond, Edge>();
		partAccessor = new PartAccessor(this);
	}

	/**
	 * Maps the GEF nodes to yFiles nodes and GEF edges to yFiles edges along
	 * with their labels.
	 * 
	 */
	private MappedGraph buildGraph(ConnectionPolicy graph) {
		// A new graph for each call. The field of the same name holds the layout algorithm, not
		// this graph.
		MappedGraph layoutGraph = new MappedGraph();

		// Nodes are added first, so addEdge finds both endpoints already mapped.
		for (GraphicalEditPart editPart : (Collection<GraphicalEditPart>) (Collection) graph
		    .getChildren()) {
			addNode(graph, layoutGraph, editPart);
		}

		for (AbstractConnectionEditPart editPart : (Collection<AbstractConnectionEditPart>) (Collection) graph
		    .getConnections()) {
			addEdge(graph, layoutGraph, editPart);
		}

		// Labels are added after all edges. addEdgeLabels needs each edge's layout and its end
		// nodes, and only edges that were actually created appear here.
		for (AbstractConnectionEditPart editPart : edgeEditPartToEdge.keySet()) {
			addEdgeLabels(graph, layoutGraph, editPart);
		}

		return layoutGraph;
	}

	/**
	 * Creates edges and nodes for connected edges.
	 * 
	 */
	protected void addConnectedEdges(ConnectionPolicy graph,
	    MappedGraph yFilesGraph) {
		for (AbstractConnectionEditPart connected : (Collection<AbstractConnectionEditPart>) (Collection) graph
		    .getConnectionParts()) {
			AbstractGraphicalEditPart source = (AbstractGraphicalEditPart) connected
			    .getSource();
			AbstractGraphicalEditPart target = (AbstractGraphicalEditPart) connected
			    .getTarget();
			// if it's a valid edge
			if (source == null || target == null) {
				continue;
			}

			boolean addEdge = true;
			// if nested deep down the hierarchy
			if (graph.isExternal(source)) {
				// The target is still inserted even if the source failed. Because of &=, the edge
				// is added only if every nested endpoint was inserted.
				addEdge = insertNestedNode(graph, yFilesGraph, source);
			}
			if (graph.isExternal(target)) {
				addEdge &= insertNestedNode(graph, yFilesGraph, target);
			}

			if (addEdge) {
				// Endpoints that are neither nested nor yet mapped get nodes from addEdge itself.
				addEdge(graph, yFilesGraph, connected);
				addEdgeLabels(graph, yFilesGraph, connected);
			}
		}
	}

	/**
	 * Adds nested edit parts to the yFiles graph. The first ancestor found in
	 * the graph is used to place the edit part relative to it.
	 * 
	 * @return true if the edit part has been added to the graph
	 * 
	 */
	private boolean insertNestedNode(ConnectionPolicy graph,
	    MappedGraph yFilesGraph, EditPart editPart) {
		// Walks up the ancestors until one has a layout node. Reaching the root ends the walk with
		// parentNode null.
		if (nodeEditPartToNode.containsKey(editPart)) {
			return true;
		}
		EditPart parent = editPart.getParent();
		Node parentNode = nodeEditPartToNode
		    .get(parent);
		// if parent is not found
		while (parentNode == null && parent != null) {
			parent = parent.getParent();
			parentNode = nodeEditPartToNode.get(parent);
		}

		// if parent is not found
		if (parentNode == null) {
			UmlLabLogger.getInstance().warn(
			    "Unable to insert nested node <" + editPart + ">", null,
			    new Object[0]);
			// The caller then skips the edge.
			return false;
		} else {
			com.velmetia.diagrams.util.Rectangle parentLocation = graph
			    .getBounds((GraphicalEditPart) parent);
			NodeBox bounds = yFilesGraph
			    .getNodeLayout(parentNode);
			// offset between the parent's layout position and its GEF position
			double xoffset = bounds.getX()
					- parentLocation.getX();
			double yoffset = bounds.getY()
					- parentLocation.getY();

			// The child is created at its GEF bounds, then shifted by the parent's offset.
			yFilesGraph.moveBy(addNode(graph,
			    yFilesGraph, (GraphicalEditPart) editPart), xoffset,
			    yoffset);
			return true;
		}
	}

	/**
	 * Adds the gef model to the given abstraction
	 * 
	 * @return the newly added node
	 * 
	 */
	private Node addNode(ConnectionPolicy graph,
	    MappedGraph yFilesGraph, GraphicalEditPart editPart) {
		// The node starts at the part's current GEF bounds. Nothing checks for an existing node;
		// callers look up nodeEditPartToNode first.
		com.velmetia.diagrams.util.Rectangle bounds = graph.getBounds(editPart);
		Node layoutNode = yFilesGraph.createNode();
		yFilesGraph
		    .setNodeBox(
		        layoutNode,
		        new NodeBoxFactory(bounds
		            .getX(), bounds.getY(), bounds.getWidth(), bounds
		            .getHeight()));
		nodeEditParts.put(layoutNode, editPart);
		nodeEditPartToNode.put(editPart, layoutNode);
		return layoutNode;
	}

	/**
	 * Adds the gef model to the given abstraction
	 * 
	 */
	private void addEdge(ConnectionPolicy graph,
	    MappedGraph yFilesGraph, AbstractConnectionEditPart edge) {
		GraphicalEditPart sourceEditPart = graph
		    .getSourcePart(edge);
		GraphicalEditPart targetEditPart = graph
		    .getTargetPart(edge);

		// use the real edit part of a proxy as source and/or target
		if (sourceEditPart instanceof ConnectionOwner) {
			sourceEditPart = ((ConnectionOwner) sourceEditPart)
			    .getEditPart();
		}
		if (targetEditPart instanceof ConnectionOwner) {
			targetEditPart = ((ConnectionOwner) targetEditPart)
			    .getEditPart();
		}

		Node sourceNode = nodeEditPartToNode
		    .get(sourceEditPart);
		Node targetNode = nodeEditPartToNode
		    .get(targetEditPart);
		// An endpoint not yet mapped gets a node on demand.
		if (sourceNode == null && sourceEditPart != null) {
			addNode(graph, yFilesGraph, sourceEditPart);
			sourceNode = nodeEditPartToNode.get(sourceEditPart);
		}
		if (targetNode == null && targetEditPart != null) {
			addNode(graph, yFilesGraph, targetEditPart);
			targetNode = nodeEditPartToNode.get(targetEditPart);
		}
		if (sourceNode != null && targetNode != null) {
			Edge layoutEdge = yFilesGraph
			    .createEdge(sourceNode, targetNode);
			// use the edge's bendpoints if there are at least two
			Path bendpoints = createBendPoints(graph
			    .getConnectionPoints(edge));
			// With fewer than two points, the edge keeps the path the layout graph gives it.
			if (bendpoints.length() >= 2) {
				yFilesGraph.setEdgePath(layoutEdge,
				    bendpoints);
			}
			edgeEditParts.put(layoutEdge, edge);
			edgeEditPartToEdge.put(edge, layoutEdge);
		} else {
			// Example: both nodes null gives "source and target ". The edge is not registered, so
			// it gets no labels later.
			UmlLabLogger.getInstance().log("Unable to create edge for target graph: %s node is null",
			    new RuntimeException(),
			    new Object[]{(sourceNode == null) ? (targetNode == null) ? "source and target "
			        : "source ": "target "});
		}
	}

	/**
	 * Creates a list of bend points from the given edges bendpoints
	 * 
	 */
	private Path createBendPoints(Collection<Located> bendpoints2) {

		// Points keep the collection's iteration order. An empty collection gives an empty path.
		com.velmetia.obf.geometry.Point[] array = new com.velmetia.obf.geometry.Point[bendpoints2
		    .size()];
		int i = 0;
		for (Located point : bendpoints2) {
			array[i] = new com.velmetia.obf.geometry.Point(
			    point.getX(), point.getY());
			i++;
		}
		return new Path(array);
	}

	/**
	 * Adds the edge labels from the given GEF edge to the yFiles edge
	 * 
	 */
	private void addEdgeLabels(ConnectionPolicy newgraph,
	    MappedGraph yFilesGraph, AbstractConnectionEditPart connection) {
		RoutingOptions context = getFeedback();
		Collection<Anchor> properties = (Collection) newgraph
		    .getConnectionAnchors(connection);

		List<EdgeBindingImpl> labels = new ArrayList<EdgeBindingImpl>();
		for (Anchor labelProperty : properties) {
			com.velmetia.diagrams.util.Rectangle bounds = labelProperty.getPoint();
			LabelBox rectangle = new LabelBox(
			    bounds.getX(), bounds.getY(), bounds.getWidth(), bounds
			        .getHeight());
			EdgeBindingImpl label = new EdgeBindingImpl();
			label.setBounds(rectangle);
			// the preferred placement depends on whether the default layout
			// is used
			byte placement;
			switch (labelProperty.getSide()) {
				case SOURCE : {
					placement = (context.getTargetLocked())
					    ? (byte) 1
					    : (byte) 17;
					label.setPreferredPlacement(placement);
					// Source labels use the head policy and target labels the tail policy.
					label.setEdgeLabelModel(getHeadLabelPolicy());
					break;
				}
				case TARGET : {
					placement = (context.getTargetLocked())
					    ? (byte) 2
					    : (byte) 34;
					label.setPreferredPlacement(placement);
					label.setEdgeLabelModel(getTailLabelPolicy());
					break;
				}
				case CENTER : {
					placement = (context.getTargetLocked())
					    ? (byte) 4
					    : (byte) 52;
					label.setPreferredPlacement(placement);
					label.setEdgeLabelModel(getCenterLabelPolicy());
					break;
				}
				default :
					break;
			}
			// The same edge for every label of this connection. It must already be registered by
			// addEdge.
			Edge layoutEdge = edgeEditPartToEdge
			    .get(connection);
			EditPart source = connection.getSource();
			EditPart target = connection.getTarget();
			// use the real edit part of a proxy as source and/or target
			if (source instanceof ConnectionOwner) {
				source = ((ConnectionOwner) source).getEditPart();
			}
			if (target instanceof ConnectionOwner) {
				target = ((ConnectionOwner) target).getEditPart();
			}
			label.setValue(label.getEdgeLabelModel().createModelParameter(
			    new LabelBox(rectangle), yFilesGraph.getEdgeLayout(layoutEdge),
			    yFilesGraph.getNodeLayout(nodeEditPartToNode
			        .get(source)),
			    yFilesGraph.getNodeLayout(nodeEditPartToNode
			        .get(target))));
			labels.add(label);
			// A label edit part seen twice keeps only its latest label.
			labelEditParts.put((GraphicalEditPart) labelProperty
			    .getElement(), label);
			labelToEdge.put(label, layoutEdge);
			// Each call passes all labels collected so far for this connection, so the last call
			// holds the full set.
			yFilesGraph.setEdgePorts(layoutEdge,
			    labels.toArray(new Bond[labels.size()]));
		}
	}

	/**
	 * Creates the head label policy
	 * 
	 */
	protected EdgeLabelPlacer createHeadLabelPolicy() {
		// Override hook. getHeadLabelPolicy calls it once and caches the result.
		LabelPlacer fp = new LabelPlacer(
				2);
		return fp;
	}

	/**
	 * Creates tail label policy
	 * 
	 */
	protected EdgeLabelPlacer createTailLabelPolicy() {
		LabelPlacer tp = new LabelPlacer(
				16);
		return tp;
	}

	/**
	 * creates the center label policy
	 * 
	 */
	protected EdgeLabelPlacer createCenterLabelPolicy() {
		LabelPlacer cp = new LabelPlacer(
				128);
		return cp;
	}

	/**
	 * Returns the head label policy
	 * 
	 */
	private EdgeLabelPlacer getHeadLabelPolicy() {
		// Cached for the life of this mapper, so an override is consulted only on first use.
		if (headLabelPolicy == null) {
			headLabelPolicy = createHeadLabelPolicy();
		}
		return headLabelPolicy;
	}

	/**
	 * Returns the tail label policy
	 * 
	 */
	private EdgeLabelPlacer getTailLabelPolicy() {
		if (tailLabelPolicy == null) {
			tailLabelPolicy = createTailLabelPolicy();
		}
		return tailLabelPolicy;
	}

	/**
	 * Returns the center label policy
	 * 
	 */
	private EdgeLabelPlacer getCenterLabelPolicy() {
		if (centerLabelPolicy == null) {
			centerLabelPolicy = createCenterLabelPolicy();
		}
		return centerLabelPolicy;
	}

	/**
	 * Created once. applyLayout runs configure on it before each non-default layout.
	 */
	public T getLayoutGraph() {
		if (layoutGraph == null)
			layoutGraph = createLayoutGraph();
		return layoutGraph;
	}

	protected GraphPolicy<?, ?> createGraphModel() {
		// Null until applyLayout stores a graph.
		if (currentGraph != null) {
			return new GraphLayoutProvider(currentGraph);
		} else {
			return null;
		}
	}

	/**
	 * Null for a label not registered in the current run.
	 */
	protected ConnectionEditPart getEdgeEditPartForLabel(Bond label) {
		Edge layoutEdge = labelToEdge.get(label);
		return (ConnectionEditPart) edgeEditParts.get(layoutEdge);
	}

	/**
	 * Utility method which delegates to {@link #computeLayout(ConnectionPolicy)}.
	 * 
	 */
	public Object performLayout(ConnectionPolicy graph) {
		// Returns the DefaultLayoutGraph built by layout, without running it.
		return computeLayout(graph);
	}
}
