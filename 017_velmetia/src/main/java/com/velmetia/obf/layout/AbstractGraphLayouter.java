package com.velmetia.obf.layout;

import com.velmetia.diagrams.util.LayoutBounds;
import com.velmetia.diagrams.util.LayoutPoint;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.obf.core.LayoutFeatures;
import com.velmetia.obf.core.LayoutTemplate;
import com.velmetia.obf.core.NestedNodeEditPart;
import com.velmetia.obf.configurators.EdgeFlagConfigurator;
import com.velmetia.obf.configurators.EdgeVisibilityConfigurator;
import com.velmetia.obf.configurators.NodeVisibilityConfigurator;
import com.velmetia.obf.configurators.PortConstraintConfigurator;
import com.velmetia.obf.diagram.DiagramModel;
import com.velmetia.obf.diagram.LayoutOptions;
import com.velmetia.obf.diagram.LayoutStep;
import com.velmetia.obf.diagram.PortDescriptor;
import com.velmetia.obf.logging.Logging;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeFlagMap;
import com.velmetia.obf.graph.EdgeRef;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeRef;
import com.velmetia.obf.geometry.BoundsData;
import com.velmetia.obf.geometry.EdgeDataRef;
import com.velmetia.obf.geometry.PointData;
import com.velmetia.obf.geometry.PolylineData;
import com.velmetia.obf.graphlayout.GraphModel;
import com.velmetia.obf.graphlayout.GraphWrapper;
import com.velmetia.obf.graphlayout.LayoutGraph;
import com.velmetia.obf.graphlayout.LayoutOption;
import com.velmetia.obf.graphlayout.Layouter;
import com.velmetia.obf.graphlayout.LayouterInvoker;
import com.velmetia.obf.graphlayout.NodeData;
import com.velmetia.obf.graphlayout.Port;
import com.velmetia.obf.graphlayout.PortConstraint;
import com.velmetia.obf.graphlayout.PortLayout;
import com.velmetia.obf.graphlayout.PortSideConstraint;
import com.velmetia.obf.graphlayout.RectangleData;
import com.velmetia.obf.config.LayoutConfig;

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

public abstract class AbstractGraphLayouter<T extends Layouter> extends LayoutTemplate<GraphModel> {
	/**
	 * Margin added after the graph is moved to the origin, e.g. bounding box at (200, 150) gives
	 * translation (-190, -120), so its corner lands at (10, 30).
	 */
	private static final int NODE_X_OFFSET = 10;
	private static final int NODE_Y_OFFSET = 30;

	/**
	 * These maps are rebuilt by initialize() on every layout() call. addNode and addEdge keep each
	 * pair inverse to the other.
	 */
	private Map<NodeRef, GraphicalEditPart> nodeEditParts;
	private Map<GraphicalEditPart, NodeRef> editPartNodes;
	private Map<EdgeRef, AbstractConnectionEditPart> edgeEditParts;
	private Map<AbstractConnectionEditPart, EdgeRef> connectionEdges;
	private Map<GraphicalEditPart, Port> editPartPorts;
	private Map<Port, EdgeRef> portEdges;
	private PortConstraint primaryPortConstraint;
	private PortConstraint secondaryPortConstraint;
	private PortConstraint tertiaryPortConstraint;
	private T layouter;
	protected GraphModel layoutGraph;
	private LayoutLookup lookup;

	/**
	 * Builds a new collection on each call. Node visibility is configured only for incremental
	 * layouts.
	 */
	protected Collection<LayoutConfigurator<T>> createLayoutConfigurators() {
		Collection<LayoutConfigurator<T>> configurators = new ArrayList<LayoutConfigurator<T>>();

		configurators.add(new EdgeFlagConfigurator<T>());
		configurators.add(new PortConstraintConfigurator<T>());
		configurators.add(new EdgeVisibilityConfigurator<T>());

		if (getLayoutOptions().isIncrementalLayout()) {
			configurators.add(new NodeVisibilityConfigurator<T>());
		}
		return configurators;
	}

	protected abstract T createLayouter();

	/**
	 * Lookups take Object so LayoutLookup can pass any key. They return null when the key was
	 * never mapped.
	 */
	protected GraphicalEditPart findNodeEditPart(Object layout) {
		return nodeEditParts.get(layout);
	}

	protected NodeRef findNode(Object modelObject) {
		return editPartNodes.get(modelObject);
	}

	protected AbstractConnectionEditPart findEdgeEditPart(Object layout) {
		return edgeEditParts.get(layout);
	}

	protected EdgeRef findEdge(Object modelObject) {
		return connectionEdges.get(modelObject);
	}

	protected Port findPort(Object modelObject) {
		return editPartPorts.get(modelObject);
	}

	protected abstract void configureLayouter(T layouter);

	/**
	 * initialize() must run first so mappings from an earlier diagram are dropped. Configurators
	 * run on the finished graph with the lookup for this run.
	 */
	public GraphModel layout(DiagramModel diagramModel) {
		initialize();

		GraphModel layoutGraph = createLayoutGraph(diagramModel);

		applyLayoutExtensions(diagramModel, layoutGraph);

		return layoutGraph;
	}

	@Override
	public void populateGraph(DiagramModel diagramModel, GraphModel layoutGraph) {
		// The graph is kept only in debug mode, so createLayoutContext() returns null otherwise.
		if (LayoutFeatures.isDebugEnabled()) {
			this.layoutGraph = layoutGraph;
		}

		Layouter layouter = null;

		// The default layouter is used for label-only runs and always for the second pass after
		// nested edges are added.
		Layouter defaultLayouter = DefaultLayoutFactory.createDefaultLayout();

		if (!getLayoutOptions().isLabelLayoutOnly()) {
			configureLayouter(getLayouter());
			layouter = getLayouter();
		} else {
			layouter = defaultLayouter;
		}

		if (getLayoutOptions().isLayoutStepEnabled()) {
			addLayoutStep(new LayoutDataProvider(new GraphWrapper(layoutGraph)));
		}
		// The first pass runs before nested connections exist in the graph, so nested nodes do not
		// take part in the main layout.
		new LayouterInvoker(layouter).doLayout(layoutGraph);

		// Nested nodes are added at positions shifted with their laid-out parents. Routing flags
		// are set, then the default layouter runs over the whole graph again.
		if (!diagramModel.getNestedConnections().isEmpty()) {
			addNestedEdges(diagramModel, layoutGraph);

			applyEdgeRouting(diagramModel, layoutGraph);

			new LayouterInvoker(defaultLayouter).doLayout(layoutGraph);
		}
		applyLayoutResults(diagramModel, layoutGraph);
	}

	/**
	 * Flags each connection as routed when it is nested. If the selection holds any connection,
	 * only selected nested connections are flagged. Connections with a missing end are skipped.
	 */
	protected void applyEdgeRouting(DiagramModel diagramModel, GraphModel layoutGraph) {
		Collection<?> routedEdges = diagramModel.getNestedConnections();

		boolean edgeSelection = false;

		LayoutOptions options = getLayoutOptions();

		if (options.getSelection() != null && !options.getSelection().isEmpty()) {
			for (Object element : options.getSelection()) {
				if (element instanceof AbstractConnectionEditPart) {
					edgeSelection = true;

					break;
				}
			}
		}

		EdgeFlagMap edgeFlagMap = layoutGraph.createEdgeMap();

		Collection<AbstractConnectionEditPart> allEdges = new ArrayList<AbstractConnectionEditPart>();

		allEdges.addAll((Collection) diagramModel.getConnections());
		allEdges.addAll((Collection) diagramModel.getNestedConnections());

		for (AbstractConnectionEditPart edge : allEdges) {
			if (edge.getSource() == null || edge.getTarget() == null) {
				continue;
			}
			boolean isRouted = false;

			if (edgeSelection) {
				isRouted = options.getSelection().contains(edge) && routedEdges.contains(edge);
			} else {
				isRouted = routedEdges.contains(edge);
			}

			edgeFlagMap.setBool(connectionEdges.get(edge), isRouted);
		}

		// LabelPlacementDataProvider reads this key to choose which edges' ports get labels
		// placed.
		layoutGraph.addDataProvider(LayoutOption.SELECTED_EDGES, edgeFlagMap);
	}

	private void applyLayoutExtensions(DiagramModel diagramModel, GraphModel layoutGraph) {
		if (createLayoutConfigurators() != null) {
			for (LayoutConfigurator<T> configurator : createLayoutConfigurators()) {
				configurator.configure(layoutGraph, getLayouter(), getLayoutOptions(), diagramModel, lookup);
			}
		}
	}

	/**
	 * Label-only and incremental runs keep coordinates as computed (zero translation). Otherwise
	 * the whole drawing is shifted to the fixed margin.
	 */
	protected void applyLayoutResults(DiagramModel model, GraphModel layoutGraph) {
		Point translation = null;

		if (getLayoutOptions().isLabelLayoutOnly() || getLayoutOptions().isIncrementalLayout()) {
			translation = new Point();
		} else {
			Point originalLocation = layoutGraph.getBoundingBox().getLocation();
			translation = new Point(-originalLocation.x, -originalLocation.y);
			translation.setLocation(NODE_X_OFFSET + translation.x, NODE_Y_OFFSET + translation.y);
		}

		// Keyed by NodeData so the edge loop can pass the final bounds of both ends.
		Map<NodeData, LayoutBounds> computedBounds = new HashMap<NodeData, LayoutBounds>();

		NodeCursor nodeCursor = layoutGraph.nodes();

		while (nodeCursor.isValid()) {
			NodeRef node = nodeCursor.node();

			NodeData data = layoutGraph.getNodeData(node);

			GraphicalEditPart editPart = nodeEditParts.get(node);

			if (editPart != null && isIncluded(editPart)) {
				LayoutBounds bounds = createNodeBounds(translation, data);

				model.setNodeBounds(editPart, model.getBounds(editPart), bounds);
				computedBounds.put(data, bounds);
			}
			nodeCursor.next();
		}

		// Insertion order follows the graph's edge order. Each point is cast to int before
		// translation, so 12.7 becomes 12.
		Map<EdgeRef, PointList> computedBendPoints = new LinkedHashMap<EdgeRef, PointList>();

		EdgeCursor edgeCursor = layoutGraph.edges();

		while (edgeCursor.isValid()) {
			EdgeRef edge = edgeCursor.edge();

			if (isIncluded(edgeEditParts.get(edge))) {
				PointData[] bendFrames = layoutGraph.getPath(edge).getPoints();
				PointList points = new PointList();

				for (int i = 0; i < bendFrames.length; i++) {
					points.addPoint(new org.eclipse.draw2d.geometry.Point(
							(int) bendFrames[i].x + translation.x,
							(int) bendFrames[i].y + translation.y));
				}
				computedBendPoints.put(edge, points);

				model.setEdgePoints(edgeEditParts.get(edge), points,
						computedBounds.get(layoutGraph.getNodeData(layoutGraph.getSource(edge))),
						computedBounds.get(layoutGraph.getNodeData(layoutGraph.getTarget(edge))));
			}
			edgeCursor.next();
		}

		// Port positions are recomputed from the laid-out edge using the model parameter stored in
		// addPorts.
		for (GraphicalEditPart part : editPartPorts.keySet()) {
			Port port = editPartPorts.get(part);

			EdgeRef edge = portEdges.get(port);

			if (isIncluded(edgeEditParts.get(edge))) {
				PointData location = computePortLocation(layoutGraph, edge, port);
				LayoutBounds bounds = UtilFactory.eINSTANCE.createLayoutBounds();

				bounds.setX((location.x + translation.x));
				bounds.setY((location.y + translation.y));
				bounds.setWidth(port.getBox().width);
				bounds.setHeight(port.getBox().height);

				// addPorts sets 17 or 1 for source (low bits 1, first point) and 34 or 2 for
				// target (last point); 52 or 4 has low bits 4 and falls to the midpoint.
				org.eclipse.draw2d.geometry.Point anchor = null;

				// the lower three bits of the placement select the anchor on the edge path
				switch ((port.getPlacement() & 7)) {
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

				model.setPortBounds(part, bounds, anchor);
			}
		}
	}

	private boolean isIncluded(GraphicalEditPart editPart) {
		return true;
	}

	/**
	 * Coordinates are truncated to int before the translation is added.
	 */
	private LayoutBounds createNodeBounds(Point translation, NodeData data) {
		LayoutBounds bounds = UtilFactory.eINSTANCE.createLayoutBounds();

		bounds.setX((int) data.getX() + translation.x);
		bounds.setY((int) data.getY() + translation.y);
		bounds.setWidth((int) data.getWidth());
		bounds.setHeight((int) data.getHeight());
		return bounds;
	}

	private PointData computePortLocation(LayoutGraph layoutGraph, EdgeRef edge, Port port) {
		return port.getModel()
				.computeLayout(port.getBox(), layoutGraph.getEdgeLayout(edge),
						layoutGraph.getNodeData(edge.source()), layoutGraph.getNodeData(edge.target()),
						port.getModelParameter())
				.getBounds().getAnchor();
	}

	/**
	 * Same values as LabelPlacementLayouter.getDefaultSettings().
	 */
	protected Layouter createDefaultSettings() {
		LayoutConfig config = new LayoutConfig();
		config.setDistance(30);
		config.setSpacingFactor(2.0);
		config.setAutoFlipping(true);
		config.setPreferredPlacement((byte) 2);
		return config;
	}

	/**
	 * LinkedHashMap keeps diagram order, so addPorts visits connections in the order addEdge
	 * created them. The layouter and port constraints are not reset here.
	 */
	private void initialize() {
		nodeEditParts = new LinkedHashMap<NodeRef, GraphicalEditPart>();
		editPartNodes = new LinkedHashMap<GraphicalEditPart, NodeRef>();
		edgeEditParts = new LinkedHashMap<EdgeRef, AbstractConnectionEditPart>();
		connectionEdges = new LinkedHashMap<AbstractConnectionEditPart, EdgeRef>();
		editPartPorts = new LinkedHashMap<GraphicalEditPart, Port>();
		portEdges = new LinkedHashMap<Port, EdgeRef>();

		lookup = new LayoutLookup(this);
	}

	/**
	 * Order matters: connections may add end nodes absent from getNodes(), and ports need both the
	 * edge and its end nodes to exist.
	 */
	private GraphModel createLayoutGraph(DiagramModel diagramModel) {
		GraphModel layoutGraph = new GraphModel();

		for (GraphicalEditPart part : (Collection<GraphicalEditPart>) (Collection) diagramModel.getNodes()) {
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
	 * A nested connection is added only if every nested end could be inserted. The target is still
	 * inserted even when the source failed, because &= evaluates both sides.
	 */
	protected void addNestedEdges(DiagramModel diagramModel, GraphModel layoutGraph) {
		for (AbstractConnectionEditPart connection : (Collection<AbstractConnectionEditPart>) (Collection) diagramModel
				.getNestedConnections()) {
			AbstractGraphicalEditPart source = (AbstractGraphicalEditPart) connection.getSource();
			AbstractGraphicalEditPart target = (AbstractGraphicalEditPart) connection.getTarget();

			if (source == null || target == null) {
				continue;
			}
			boolean addElements = true;

			if (diagramModel.isNested(source)) {
				addElements = insertNestedNode(diagramModel, layoutGraph, source);
			}

			if (diagramModel.isNested(target)) {
				addElements &= insertNestedNode(diagramModel, layoutGraph, target);
			}

			if (addElements) {
				addEdge(diagramModel, layoutGraph, connection);
				addPorts(diagramModel, layoutGraph, connection);
			}
		}
	}

	/**
	 * Places the part relative to its nearest ancestor that is in the graph, moved by as much as
	 * the layout moved that ancestor. Example: ancestor drawn at (100, 50), laid out at (300, 80),
	 * gives a shift of (200, 30), so a child at (120, 70) goes to (320, 100).
	 */
	private boolean insertNestedNode(DiagramModel diagramModel, GraphModel layoutGraph,
			EditPart part) {
		EditPart parentEditPart = part.getParent();

		NodeRef parent = editPartNodes.get(parentEditPart);

		while (parent == null && parentEditPart != null) {
			parentEditPart = parentEditPart.getParent();
			parent = editPartNodes.get(parentEditPart);
		}

		// No ancestor in the graph: nothing is added and the caller skips the connection.
		if (parent == null) {
			Logging.getLogger().warning("Unable to insert nested node <" + part + ">", null, new Object[0]);

			return false;
		}
		// The found ancestor must be a GraphicalEditPart, or this cast throws.
		LayoutBounds parentBounds = diagramModel.getBounds((GraphicalEditPart) parentEditPart);
		NodeData parentData = layoutGraph.getNodeData(parent);

		double xDiff = parentData.getX() - parentBounds.getX();
		double yDiff = parentData.getY() - parentBounds.getY();

		NodeRef nested = addNode(diagramModel, layoutGraph, (GraphicalEditPart) part);

		layoutGraph.moveBy(nested, xDiff, yDiff);
		return true;
	}

	/**
	 * Each call creates a new node. Adding the same part twice overwrites both map entries with
	 * the newer node.
	 */
	private NodeRef addNode(DiagramModel diagramModel, GraphModel layoutGraph,
			GraphicalEditPart part) {
		LayoutBounds bounds = diagramModel.getBounds(part);
		NodeRef node = layoutGraph.createNode();

		layoutGraph.setNodeRectangle(node, new RectangleData(bounds.getX(), bounds.getY(), bounds.getWidth(),
				bounds.getHeight()));

		nodeEditParts.put(node, part);
		editPartNodes.put(part, node);
		return node;
	}

	/**
	 * Ends that are NestedNodeEditPart are replaced by their node edit part. Ends not yet in the
	 * graph are added as nodes here.
	 */
	private void addEdge(DiagramModel diagramModel, GraphModel layoutGraph,
			AbstractConnectionEditPart connection) {
		GraphicalEditPart sourcePart = (GraphicalEditPart) diagramModel.getSource(connection);
		GraphicalEditPart targetPart = (GraphicalEditPart) diagramModel.getTarget(connection);

		if (sourcePart instanceof NestedNodeEditPart) {
			sourcePart = ((NestedNodeEditPart) sourcePart).getNodeEditPart();
		}

		if (targetPart instanceof NestedNodeEditPart) {
			targetPart = ((NestedNodeEditPart) targetPart).getNodeEditPart();
		}

		NodeRef source = editPartNodes.get(sourcePart);
		NodeRef target = editPartNodes.get(targetPart);

		if (source == null && sourcePart != null) {
			addNode(diagramModel, layoutGraph, sourcePart);
			source = editPartNodes.get(sourcePart);
		}

		if (target == null && targetPart != null) {
			addNode(diagramModel, layoutGraph, targetPart);
			target = editPartNodes.get(targetPart);
		}

		if (source != null && target != null) {
			EdgeRef edge = layoutGraph.createEdge(source, target);

			PolylineData bendPoints = createEdgeBends(diagramModel.getBendPoints(connection));

			// With fewer than two bend points the graph's default path is kept.
			if (bendPoints.length() >= 2) {
				layoutGraph.setPath(edge, bendPoints);
			}
			edgeEditParts.put(edge, connection);
			connectionEdges.put(connection, edge);
		} else {
			Logging.getLogger().error("Unable to create edge for target graph: %s node is null",
					new RuntimeException(), new Object[] { source == null
							? target == null ? "source and target " : "source " : "target " });
		}
	}

	private PolylineData createEdgeBends(Collection<LayoutPoint> graphicalBendPoints) {
		PointData[] frames = new PointData[graphicalBendPoints.size()];

		int i = 0;

		for (LayoutPoint point : graphicalBendPoints) {
			frames[i] = new PointData(point.getX(), point.getY());

			i++;
		}

		return new PolylineData(frames);
	}

	/**
	 * Label-only runs use placements 1, 2 and 4. Otherwise 17, 34 and 52 are used, whose low three
	 * bits are the same, so applyLayoutResults anchors both alike.
	 */
	private void addPorts(DiagramModel diagramModel, GraphModel layoutGraph,
			AbstractConnectionEditPart connection) {
		LayoutOptions options = getLayoutOptions();

		Collection<PortDescriptor> ports = (Collection<PortDescriptor>) (Collection) diagramModel
				.getPorts(connection);

		List<Port> finalPorts = new ArrayList<Port>();

		for (PortDescriptor modelPort : ports) {
			LayoutBounds modelPortBounds = modelPort.getBounds();

			BoundsData layoutBounds = new BoundsData(modelPortBounds.getX(), modelPortBounds.getY(),
					modelPortBounds.getWidth(), modelPortBounds.getHeight());

			PortLayout port = new PortLayout();

			port.setBounds(layoutBounds);

			switch (modelPort.getConstraint()) {
			case SOURCE:
				port.setPlacement((byte) (options.isLabelLayoutOnly() ? 1 : 17));
				port.setPortConstraint(getPrimaryPortConstraint());
				break;

			case TARGET:
				port.setPlacement((byte) (options.isLabelLayoutOnly() ? 2 : 34));
				port.setPortConstraint(getSecondaryPortConstraint());
				break;

			case CENTER:
				port.setPlacement((byte) (options.isLabelLayoutOnly() ? 4 : 52));
				port.setPortConstraint(getTertiaryPortConstraint());
				break;
			}

			EdgeRef edge = connectionEdges.get(connection);

			Object source = connection.getSource();
			Object target = connection.getTarget();

			if (source instanceof NestedNodeEditPart) {
				source = ((NestedNodeEditPart) source).getNodeEditPart();
			}

			if (target instanceof NestedNodeEditPart) {
				target = ((NestedNodeEditPart) target).getNodeEditPart();
			}

			// The parameter is computed against the edge's path and end nodes as they are now.
			// computePortLocation later reapplies it to the laid-out geometry.
			port.setModelParameter(port.getModel().createModelParameter(
					new EdgeDataRef(layoutBounds),
					layoutGraph.getEdgeLayout(edge),
					layoutGraph.getNodeData(editPartNodes.get(source)),
					layoutGraph.getNodeData(editPartNodes.get(target))));
			finalPorts.add(port);

			editPartPorts.put((GraphicalEditPart) modelPort.getEditPart(), port);
			portEdges.put(port, edge);

			// Called once per port with the growing list, so after the loop the edge holds all
			// ports of this connection.
			layoutGraph.setPorts(edge, finalPorts.toArray(new Port[finalPorts.size()]));
		}
	}

	/**
	 * Subclasses may override these. Each is created once per layouter instance by its getter and
	 * shared by every port of that kind.
	 */
	protected PortConstraint createPrimaryPortConstraint() {
		return new PortSideConstraint(2);
	}

	protected PortConstraint createSecondaryPortConstraint() {
		return new PortSideConstraint(16);
	}

	protected PortConstraint createTertiaryPortConstraint() {
		return new PortSideConstraint(128);
	}

	private PortConstraint getPrimaryPortConstraint() {
		if (primaryPortConstraint == null) {
			primaryPortConstraint = createPrimaryPortConstraint();
		}
		return primaryPortConstraint;
	}

	private PortConstraint getSecondaryPortConstraint() {
		if (secondaryPortConstraint == null) {
			secondaryPortConstraint = createSecondaryPortConstraint();
		}
		return secondaryPortConstraint;
	}

	private PortConstraint getTertiaryPortConstraint() {
		if (tertiaryPortConstraint == null) {
			tertiaryPortConstraint = createTertiaryPortConstraint();
		}
		return tertiaryPortConstraint;
	}

	/**
	 * Created on first use and reused across layout() calls.
	 */
	public T getLayouter() {
		if (layouter == null) {
			layouter = createLayouter();
		}
		return layouter;
	}

	/**
	 * Non-null only when debug mode stored the graph in populateGraph.
	 */
	protected LayoutStep<?, ?> createLayoutContext() {
		if (layoutGraph != null) {
			return new LayoutDataProvider(layoutGraph);
		}
		return null;
	}

	/**
	 * Returns null if the port belongs to no mapped connection.
	 */
	protected ConnectionEditPart findConnection(Port port) {
		EdgeRef edge = portEdges.get(port);

		return (ConnectionEditPart) edgeEditParts.get(edge);
	}

	public Object execute(DiagramModel model) {
		return layout(model);
	}
}
