/*
 * Builds a layout graph from a GEF diagram, runs a layout stage on it, and turns the computed
 * geometry back into resize, bendpoint and location requests on the diagram model. computeLayout
 * must come first: it resets the six lookup maps, adds a node per child edit part, an edge per
 * connection and ports per connection anchor, then lets each configurator adjust the graph and
 * layouter. applyLayout then runs the chosen layouter, adds nested edges and routing flags when
 * the model has connection parts, and reads node bounds, edge paths and port positions back
 * through the maps filled in computeLayout. Subclasses supply the layouter type and its
 * configuration.
 */
package com.velmetia.obf.layout;

import com.velmetia.diagrams.connection.Anchor;
import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.GraphPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.diagrams.layout.ConnectionOwner;
import com.velmetia.diagrams.layout.LayoutPlugin;
import com.velmetia.diagrams.layout.LayoutProvider;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.Rectangle;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.obf.config.LayoutConfig;
import com.velmetia.obf.configurators.EdgeFlagConfigurator;
import com.velmetia.obf.configurators.EdgeVisibilityConfigurator;
import com.velmetia.obf.configurators.NodeVisibilityConfigurator;
import com.velmetia.obf.configurators.PortConstraintConfigurator;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeFlagMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Path;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.graphlayout.GraphWrapper;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.keys.FlagMapKeys;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.graphlayout.LayouterInvoker;
import com.velmetia.labels.NodeBox;
import com.velmetia.labels.Bond;
import com.velmetia.labels.EdgeLabelPlacer;
import com.velmetia.labels.EdgeBindingImpl;
import com.velmetia.labels.LabelPlacer;
import com.velmetia.labels.NodeBoxFactory;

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
 * A base class that may be used to easily provide support for using YFiles layout
 * capabilities from a diagram model that is based on GEF
 */

public abstract class AbstractGraphLayouter<T extends LayoutStage> extends LayoutProvider<MappedGraph> {
	/**
	 * Added to the translation when the layout is moved, so the top-left of the layout's bounding
	 * box lands at (10, 30) in the diagram.
	 */
	private static final int NODE_X_OFFSET = 10;
	private static final int NODE_Y_OFFSET = 30;

	/**
	 * Two-way map between layout nodes and their edit parts; addNode always writes both directions
	 * together, and initialize rebuilds every map here at the start of each computeLayout.
	 */
	private Map<Node, GraphicalEditPart> nodeEditParts;
	private Map<GraphicalEditPart, Node> editPartNodes;
	/**
	 * Two-way map between layout edges and connections, filled only when addEdge resolves both end
	 * nodes.
	 */
	private Map<Edge, AbstractConnectionEditPart> edgeEditParts;
	private Map<AbstractConnectionEditPart, Edge> connectionEdges;
	/**
	 * Each port edit part maps to the port built for it, and each port to the edge it sits on;
	 * applyLayoutResults walks these to place ports.
	 */
	private Map<GraphicalEditPart, Bond> editPartPorts;
	private Map<Bond, Edge> portEdges;
	/**
	 * Built lazily by the getters below and kept for the life of this instance, since initialize
	 * does not reset them.
	 */
	private EdgeLabelPlacer primaryPortConstraint;
	private EdgeLabelPlacer secondaryPortConstraint;
	private EdgeLabelPlacer tertiaryPortConstraint;
	private T layouter;
	/**
	 * Set by applyLayout only when debug windows are enabled; createGraphModel returns null until
	 * then.
	 */
	protected MappedGraph layoutGraph;
	private LayoutLookup lookup;

	/**
	 * Builds a fresh list on each call; the node visibility configurator is added only when the
	 * source is locked. An override returning null is skipped by applyLayoutExtensions.
	 */
	protected Collection<LayoutConfigurator<T>> createLayoutConfigurators() {
		Collection<LayoutConfigurator<T>> configurators = new ArrayList<LayoutConfigurator<T>>();

		configurators.add(new EdgeFlagConfigurator<T>());
		configurators.add(new PortConstraintConfigurator<T>());
		configurators.add(new EdgeVisibilityConfigurator<T>());

		if (getFeedback().getSourceLocked()) {
			configurators.add(new NodeVisibilityConfigurator<T>());
		}
		return configurators;
	}

	protected abstract T createLayouter();

	/**
	 * Lookups used by configurators through LayoutLookup; each returns null for an object not
	 * mapped during the latest computeLayout.
	 */
	protected GraphicalEditPart findNodeEditPart(Object layout) {
		return nodeEditParts.get(layout);
	}

	protected Node findNode(Object modelObject) {
		return editPartNodes.get(modelObject);
	}

	protected AbstractConnectionEditPart findEdgeEditPart(Object layout) {
		return edgeEditParts.get(layout);
	}

	protected Edge findEdge(Object modelObject) {
		return connectionEdges.get(modelObject);
	}

	protected Bond findPort(Object modelObject) {
		return editPartPorts.get(modelObject);
	}

	protected abstract void configureLayouter(T layouter);

	public MappedGraph computeLayout(ConnectionPolicy diagramModel) {
		// Runs first so mappings from an earlier run never mix with the new graph.
		initialize();

		MappedGraph layoutGraph = createLayoutGraph(diagramModel);

		applyLayoutExtensions(diagramModel, layoutGraph);

		return layoutGraph;
	}

	@Override
	public void applyLayout(ConnectionPolicy diagramModel, MappedGraph layoutGraph) {
		if (LayoutPlugin.isDebugWindowsEnabled()) {
			this.layoutGraph = layoutGraph;
		}

		LayoutStage layouter = null;

		// Always built, because it also runs as a second pass after edge routing whenever the
		// model has connection parts.
		LayoutStage defaultLayouter = DefaultLayoutFactory.createDefaultLayout();

		// With the target locked, the subclass layouter and its configuration are skipped in
		// favour of the default layout.
		if (!getFeedback().getTargetLocked()) {
			configureLayouter(getLayouter());
			layouter = getLayouter();
		} else {
			layouter = defaultLayouter;
		}

		if (getFeedback().getSelectable()) {
			setGraphModel(new LayoutDataProvider(new GraphWrapper(layoutGraph)));
		}
		new LayouterInvoker(layouter).doLayout(layoutGraph);

		// Nested edges are added only after the main layout, so nested nodes are placed relative
		// to where their ancestors ended up.
		if (!diagramModel.getConnectionParts().isEmpty()) {
			addNestedEdges(diagramModel, layoutGraph);

			applyEdgeRouting(diagramModel, layoutGraph);

			new LayouterInvoker(defaultLayouter).doLayout(layoutGraph);
		}
		applyLayoutResults(diagramModel, layoutGraph);
	}

	/**
	 * Publishes under SELECTED_EDGES a flag per edge telling whether it is routed: when any
	 * selected target is a connection, only edges that are both selected and among the connection
	 * parts are flagged; otherwise every connection part is.
	 */
	protected void applyEdgeRouting(ConnectionPolicy diagramModel, MappedGraph layoutGraph) {
		Collection<?> routedEdges = diagramModel.getConnectionParts();

		boolean edgeSelection = false;

		RoutingOptions options = getFeedback();

		if (options.getTargets() != null && !options.getTargets().isEmpty()) {
			for (Object element : options.getTargets()) {
				if (element instanceof AbstractConnectionEditPart) {
					edgeSelection = true;

					break;
				}
			}
		}

		EdgeFlagMap edgeFlagMap = layoutGraph.createEdgeMap();

		Collection<AbstractConnectionEditPart> allEdges = new ArrayList<AbstractConnectionEditPart>();

		// An edge present in both collections is visited twice with the same result.
		allEdges.addAll((Collection) diagramModel.getConnections());
		allEdges.addAll((Collection) diagramModel.getConnectionParts());

		for (AbstractConnectionEditPart edge : allEdges) {
			// Dangling connections have no layout edge and are left unflagged.
			if (edge.getSource() == null || edge.getTarget() == null) {
				continue;
			}
			boolean isRouted = false;

			if (edgeSelection) {
				isRouted = options.getTargets().contains(edge) && routedEdges.contains(edge);
			} else {
				isRouted = routedEdges.contains(edge);
			}

			edgeFlagMap.setBool(connectionEdges.get(edge), isRouted);
		}

		layoutGraph.addDataProvider(FlagMapKeys.SELECTED_EDGES, edgeFlagMap);
	}

	private void applyLayoutExtensions(ConnectionPolicy diagramModel, MappedGraph layoutGraph) {
		if (createLayoutConfigurators() != null) {
			for (LayoutConfigurator<T> configurator : createLayoutConfigurators()) {
				// Each configurator gets the lookup so it can map layout elements back to edit
				// parts.
				configurator.configure(layoutGraph, getLayouter(), getFeedback(), diagramModel, lookup);
			}
		}
	}

	protected void applyLayoutResults(ConnectionPolicy model, MappedGraph layoutGraph) {
		Point translation = null;

		// When either end is locked, coordinates are written back unshifted; otherwise the layout
		// is moved so its bounding box starts at the offsets. For example a bounding box at (-40,
		// 5) gives translation (40 + 10, -5 + 30) = (50, 25), so a node laid out at x -40 lands at
		// x 10.
		if (getFeedback().getTargetLocked() || getFeedback().getSourceLocked()) {
			translation = new Point();
		} else {
			Point originalLocation = layoutGraph.getBoundingBox().getLocation();
			translation = new Point(-originalLocation.x, -originalLocation.y);
			translation.setLocation(NODE_X_OFFSET + translation.x, NODE_Y_OFFSET + translation.y);
		}

		// Final node bounds keyed by layout box, so each edge's bendpoint request can pass the new
		// bounds of its end nodes.
		Map<NodeBox, Rectangle> computedBounds = new HashMap<NodeBox, Rectangle>();

		NodeCursor nodeCursor = layoutGraph.nodes();

		while (nodeCursor.isValid()) {
			Node node = nodeCursor.node();

			NodeBox data = layoutGraph.getNodeLayout(node);

			GraphicalEditPart editPart = nodeEditParts.get(node);

			if (editPart != null && isIncluded(editPart)) {
				Rectangle bounds = createNodeBounds(translation, data);

				model.addResizeRequest(editPart, model.getBounds(editPart), bounds);
				computedBounds.put(data, bounds);
			}
			nodeCursor.next();
		}

		// Port placement below reads the first, last or middle point of these translated paths.
		Map<Edge, PointList> computedBendPoints = new LinkedHashMap<Edge, PointList>();

		EdgeCursor edgeCursor = layoutGraph.edges();

		while (edgeCursor.isValid()) {
			Edge edge = edgeCursor.edge();

			if (isIncluded(edgeEditParts.get(edge))) {
				// Layout coordinates are doubles and are truncated to int before the translation
				// is added.
				com.velmetia.obf.geometry.Point[] bendFrames = layoutGraph.getPath(edge).getPoints();
				PointList points = new PointList();

				for (int i = 0; i < bendFrames.length; i++) {
					points.addPoint(new org.eclipse.draw2d.geometry.Point(
							(int) bendFrames[i].x + translation.x,
							(int) bendFrames[i].y + translation.y));
				}
				computedBendPoints.put(edge, points);

				model.addBendpointRequests(edgeEditParts.get(edge), points,
						computedBounds.get(layoutGraph.getNodeLayout(edge.source())),
						computedBounds.get(layoutGraph.getNodeLayout(edge.target())));
			}
			edgeCursor.next();
		}

		// Each port is placed at the anchor its label model computes from the final layout, keeps
		// its box size, and is tied to a point on its edge's translated path.
		for (GraphicalEditPart part : editPartPorts.keySet()) {
			Bond port = editPartPorts.get(part);

			Edge edge = portEdges.get(port);

			if (isIncluded(edgeEditParts.get(edge))) {
				com.velmetia.obf.geometry.Point location = computePortLocation(layoutGraph, edge, port);
				Rectangle bounds = UtilFactory.eINSTANCE.createRectangle();

				bounds.setX((int) location.x + translation.x);
				bounds.setY((int) location.y + translation.y);
				bounds.setWidth(port.getBox().getWidth());
				bounds.setHeight(port.getBox().getHeight());

				org.eclipse.draw2d.geometry.Point anchor = null;

				// the lower three bits of the placement select the anchor on the edge path
				switch ((port.getPreferredPlacement() & 7)) {
				// Worked values: source ports get 17 or 1, and 17 & 7 = 1 picks the first point;
				// target ports get 34 or 2, and 34 & 7 = 2 picks the last; center ports get 52 or
				// 4, both masking to 4, which falls to the midpoint.
				case 1:
					anchor = computedBendPoints.get(edge).getFirstPoint();

					break;

				case 2:
					anchor = computedBendPoints.get(edge).getLastPoint();

					break;

				default:
					anchor = computedBendPoints.get(edge).getMidpoint();
					break;
				}

				model.addLocationRequest(part, bounds, anchor);
			}
		}
	}

	private boolean isIncluded(GraphicalEditPart editPart) {
		return true;
	}

	/**
	 * Truncates the layout box to int and shifts only its position by the translation.
	 */
	private Rectangle createNodeBounds(Point translation, NodeBox data) {
		Rectangle bounds = UtilFactory.eINSTANCE.createRectangle();

		bounds.setX((int) data.getX() + translation.x);
		bounds.setY((int) data.getY() + translation.y);
		bounds.setWidth((int) data.getWidth());
		bounds.setHeight((int) data.getHeight());
		return bounds;
	}

	/**
	 * Asks the port's label model for a placement from the port size, the edge path and both end
	 * node layouts, and returns that placement's anchor as the port's x and y.
	 */
	private com.velmetia.obf.geometry.Point computePortLocation(GraphLayoutBase layoutGraph, Edge edge, Bond port) {
		return port.getEdgeLabelModel()
				.getLabelPlacement(port.getSize(), layoutGraph.getEdgeLayout(edge),
						layoutGraph.getNodeLayout(edge.source()), layoutGraph.getNodeLayout(edge.target()),
						port.getUserObject())
				.getAnchor();
	}

	protected LayoutStage createDefaultSettings() {
		LayoutConfig config = new LayoutConfig();
		config.setMinimumNodeDistance(30);
		config.setMinimumEdgeDistance(2.0);
		config.setOrthogonalRouting(true);
		config.setCompaction((byte) 2);
		return config;
	}

	/**
	 * LinkedHashMaps keep insertion order, so later passes visit nodes, edges and ports in
	 * creation order; the lookup is rebound to this instance each run.
	 */
	private void initialize() {
		nodeEditParts = new LinkedHashMap<Node, GraphicalEditPart>();
		editPartNodes = new LinkedHashMap<GraphicalEditPart, Node>();
		edgeEditParts = new LinkedHashMap<Edge, AbstractConnectionEditPart>();
		connectionEdges = new LinkedHashMap<AbstractConnectionEditPart, Edge>();
		editPartPorts = new LinkedHashMap<GraphicalEditPart, Bond>();
		portEdges = new LinkedHashMap<Bond, Edge>();

		lookup = new LayoutLookup(this);
	}

	/**
	 * Order matters: all child nodes exist before edges look up their ends, and ports come last
	 * because they need each edge's layout and its end node layouts.
	 */
	private MappedGraph createLayoutGraph(ConnectionPolicy diagramModel) {
		MappedGraph layoutGraph = new MappedGraph();

		for (GraphicalEditPart part : (Collection<GraphicalEditPart>) (Collection) diagramModel.getChildren()) {
			addNode(diagramModel, layoutGraph, part);
		}

		for (AbstractConnectionEditPart connection : (Collection<AbstractConnectionEditPart>) (Collection) diagramModel
				.getConnections()) {
			addEdge(diagramModel, layoutGraph, connection);
		}

		for (AbstractConnectionEditPart part : connectionEdges.keySet()) {
			addPorts(diagramModel, layoutGraph, part);
		}

		return layoutGraph;
	}

	/**
	 * For each connection part with both ends, an external end not yet in the graph is inserted
	 * under its nearest mapped ancestor; the edge and ports are added only if every needed
	 * insertion succeeded. The &= still attempts the target insertion after a failed source
	 * insertion.
	 */
	protected void addNestedEdges(ConnectionPolicy diagramModel, MappedGraph layoutGraph) {
		for (AbstractConnectionEditPart connection : (Collection<AbstractConnectionEditPart>) (Collection) diagramModel
				.getConnectionParts()) {
			AbstractGraphicalEditPart source = (AbstractGraphicalEditPart) connection.getSource();
			AbstractGraphicalEditPart target = (AbstractGraphicalEditPart) connection.getTarget();

			if (source == null || target == null) {
				continue;
			}
			boolean addElements = true;

			if (diagramModel.isExternal(source) && !editPartNodes.containsKey(source)) {
				addElements = insertNestedNode(diagramModel, layoutGraph, source);
			}

			if (diagramModel.isExternal(target) && !editPartNodes.containsKey(target)) {
				addElements &= insertNestedNode(diagramModel, layoutGraph, target);
			}

			if (addElements) {
				addEdge(diagramModel, layoutGraph, connection);
				addPorts(diagramModel, layoutGraph, connection);
			}
		}
	}

	/**
	 * Walks up parents to the nearest one that is a layout node, returning false after a warning
	 * if none is. The offset is that ancestor's layout position minus its diagram position, so the
	 * nested node follows its move: an ancestor at diagram x 100 laid out at x 250 gives xDiff
	 * 150, and a nested node at diagram x 120 ends at 270.
	 */
	private boolean insertNestedNode(ConnectionPolicy diagramModel, MappedGraph layoutGraph,
			EditPart part) {
		EditPart parentEditPart = part.getParent();

		Node parent = editPartNodes.get(parentEditPart);

		while (parent == null && parentEditPart != null) {
			parentEditPart = parentEditPart.getParent();
			parent = editPartNodes.get(parentEditPart);
		}

		if (parent == null) {
			UmlLabLogger.getInstance().warn("Unable to insert nested node <" + part + ">", null, new Object[0]);

			return false;
		}
		Rectangle parentBounds = diagramModel.getBounds((GraphicalEditPart) parentEditPart);
		NodeBox parentData = layoutGraph.getNodeLayout(parent);

		double xDiff = parentData.getX() - parentBounds.getX();
		double yDiff = parentData.getY() - parentBounds.getY();

		Node nested = addNode(diagramModel, layoutGraph, (GraphicalEditPart) part);

		layoutGraph.moveBy(nested, xDiff, yDiff);
		return true;
	}

	/**
	 * Creates a node at the part's diagram bounds and records it in both directions; adding the
	 * same part twice replaces its reverse mapping with the newer node.
	 */
	private Node addNode(ConnectionPolicy diagramModel, MappedGraph layoutGraph,
			GraphicalEditPart part) {
		Rectangle bounds = diagramModel.getBounds(part);
		Node node = layoutGraph.createNode();

		layoutGraph.setNodeBox(node, new NodeBoxFactory(bounds.getX(), bounds.getY(), bounds.getWidth(),
				bounds.getHeight()));

		nodeEditParts.put(node, part);
		editPartNodes.put(part, node);
		return node;
	}

	/**
	 * Ends that are ConnectionOwner are replaced by their node edit part. Ends not yet in the
	 * graph are added as nodes here.
	 */
	private void addEdge(ConnectionPolicy diagramModel, MappedGraph layoutGraph,
			AbstractConnectionEditPart connection) {
		GraphicalEditPart sourcePart = diagramModel.getSourcePart(connection);
		GraphicalEditPart targetPart = diagramModel.getTargetPart(connection);

		if (sourcePart instanceof ConnectionOwner) {
			sourcePart = ((ConnectionOwner) sourcePart).getEditPart();
		}

		if (targetPart instanceof ConnectionOwner) {
			targetPart = ((ConnectionOwner) targetPart).getEditPart();
		}

		Node source = editPartNodes.get(sourcePart);
		Node target = editPartNodes.get(targetPart);

		if (source == null && sourcePart != null) {
			addNode(diagramModel, layoutGraph, sourcePart);
			source = editPartNodes.get(sourcePart);
		}

		if (target == null && targetPart != null) {
			addNode(diagramModel, layoutGraph, targetPart);
			target = editPartNodes.get(targetPart);
		}

		if (source != null && target != null) {
			Edge edge = layoutGraph.createEdge(source, target);

			// The diagram's path is copied only when it has at least two points; otherwise the
			// graph's default path stays.
			Path bendPoints = createEdgeBends(diagramModel.getConnectionPoints(connection));

			if (bendPoints.length() >= 2) {
				layoutGraph.setPath(edge, bendPoints);
			}
			edgeEditParts.put(edge, connection);
			connectionEdges.put(connection, edge);
		} else {
			// The message names the missing end: "source and target " when both are null,
			// otherwise whichever one is.
			UmlLabLogger.getInstance().log("Unable to create edge for target graph: %s node is null",
					new RuntimeException(), new Object[] { source == null
							? target == null ? "source and target " : "source " : "target " });
		}
	}

	/**
	 * Copies the connection points, in iteration order, into a layout path; an empty collection
	 * yields an empty path.
	 */
	private Path createEdgeBends(Collection<Located> graphicalBendPoints) {
		com.velmetia.obf.geometry.Point[] frames = new com.velmetia.obf.geometry.Point[graphicalBendPoints.size()];

		int i = 0;

		for (Located point : graphicalBendPoints) {
			frames[i] = new com.velmetia.obf.geometry.Point(point.getX(), point.getY());

			i++;
		}

		return new Path(frames);
	}

	/**
	 * Builds one port per connection anchor; the placement byte depends on the anchor's side and
	 * on whether the target is locked, and each side gets its own placer. The port's value comes
	 * from that placer, using the port bounds, edge layout and end node layouts, with
	 * ConnectionOwner ends swapped for their edit parts as in addEdge.
	 */
	private void addPorts(ConnectionPolicy diagramModel, MappedGraph layoutGraph,
			AbstractConnectionEditPart connection) {
		RoutingOptions options = getFeedback();

		Collection<Anchor> ports = (Collection<Anchor>) (Collection) diagramModel
				.getConnectionAnchors(connection);

		List<Bond> finalPorts = new ArrayList<Bond>();

		for (Anchor modelPort : ports) {
			Rectangle modelPortBounds = modelPort.getPoint();

			LabelBox layoutBounds = new LabelBox(modelPortBounds.getX(), modelPortBounds.getY(),
					modelPortBounds.getWidth(), modelPortBounds.getHeight());

			EdgeBindingImpl port = new EdgeBindingImpl();

			port.setBounds(layoutBounds);

			switch (modelPort.getSide()) {
			case SOURCE:
				port.setPreferredPlacement((byte) (options.getTargetLocked() ? 1 : 17));
				port.setEdgeLabelModel(getPrimaryPortConstraint());
				break;

			case TARGET:
				port.setPreferredPlacement((byte) (options.getTargetLocked() ? 2 : 34));
				port.setEdgeLabelModel(getSecondaryPortConstraint());
				break;

			case CENTER:
				port.setPreferredPlacement((byte) (options.getTargetLocked() ? 4 : 52));
				port.setEdgeLabelModel(getTertiaryPortConstraint());
				break;
			}

			Edge edge = connectionEdges.get(connection);

			Object source = connection.getSource();
			Object target = connection.getTarget();

			if (source instanceof ConnectionOwner) {
				source = ((ConnectionOwner) source).getEditPart();
			}

			if (target instanceof ConnectionOwner) {
				target = ((ConnectionOwner) target).getEditPart();
			}

			port.setValue(port.getEdgeLabelModel().createModelParameter(
					new LabelBox(layoutBounds),
					layoutGraph.getEdgeLayout(edge),
					layoutGraph.getNodeLayout(editPartNodes.get(source)),
					layoutGraph.getNodeLayout(editPartNodes.get(target))));
			finalPorts.add(port);

			editPartPorts.put((GraphicalEditPart) modelPort.getElement(), port);
			portEdges.put(port, edge);

			// Runs after each anchor with the ports built so far, so after the loop the edge holds
			// all of them; a connection with no anchors leaves the edge's ports untouched.
			layoutGraph.setEdgePorts(edge, finalPorts.toArray(new Bond[finalPorts.size()]));
		}
	}

	/**
	 * Hooks a subclass may override; each is called at most once per instance through the lazy
	 * getters below.
	 */
	protected EdgeLabelPlacer createPrimaryPortConstraint() {
		return new LabelPlacer(2);
	}

	protected EdgeLabelPlacer createSecondaryPortConstraint() {
		return new LabelPlacer(16);
	}

	protected EdgeLabelPlacer createTertiaryPortConstraint() {
		return new LabelPlacer(128);
	}

	private EdgeLabelPlacer getPrimaryPortConstraint() {
		if (primaryPortConstraint == null) {
			primaryPortConstraint = createPrimaryPortConstraint();
		}
		return primaryPortConstraint;
	}

	private EdgeLabelPlacer getSecondaryPortConstraint() {
		if (secondaryPortConstraint == null) {
			secondaryPortConstraint = createSecondaryPortConstraint();
		}
		return secondaryPortConstraint;
	}

	private EdgeLabelPlacer getTertiaryPortConstraint() {
		if (tertiaryPortConstraint == null) {
			tertiaryPortConstraint = createTertiaryPortConstraint();
		}
		return tertiaryPortConstraint;
	}

	/**
	 * Created on first use and reused for every later layout on this instance.
	 */
	public T getLayouter() {
		if (layouter == null) {
			layouter = createLayouter();
		}
		return layouter;
	}

	/**
	 * Wraps the graph kept by applyLayout; null unless debug windows were enabled and applyLayout
	 * has run.
	 */
	protected GraphPolicy<?, ?> createGraphModel() {
		if (layoutGraph != null) {
			return new LayoutDataProvider(layoutGraph);
		}
		return null;
	}

	/**
	 * Resolves a port to its edge and then to that edge's connection; null when either lookup
	 * misses.
	 */
	protected ConnectionEditPart findConnection(Bond port) {
		Edge edge = portEdges.get(port);

		return (ConnectionEditPart) edgeEditParts.get(edge);
	}

	/**
	 * Only builds and configures the graph; the layout itself runs later in applyLayout.
	 */
	public Object execute(ConnectionPolicy model) {
		return computeLayout(model);
	}
}
