/*
 * Serves as the base edit part for diagram nodes. It exposes nested models as children and the
 * visible incoming and outgoing connections as connection models, and it builds chopbox anchors
 * from stored positions or from request positions. On activate it attaches a single notifying
 * adapter to the node, its style and each public style, and it registers a listener with the
 * problem marker manager; deactivate removes both in the opposite order. Model notifications run
 * refreshVisuals or refresh, and refreshVisuals pushes the style into the main figure through the
 * figure refresher. Markers on the semantic UML element become IStatus values for the
 * marker-status superclass, and open or direct-edit requests open a text cell editor or are passed
 * to a NamedEditPart child.
 */
package com.velmetia.comments;

import com.velmetia.diagrams.editparts.NamedEditPart;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.ConnectableModel;
import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.diagrams.ContainerConnection;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.NestedModel;
import com.velmetia.diagrams.NodeConnection;
import com.velmetia.diagrams.ParentModel;
import com.velmetia.diagrams.PublicStyle;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.AbstractFigureStyler;
import com.velmetia.diagrams.editparts.ElementKind;
import com.velmetia.diagrams.editparts.ElementPart;
import com.velmetia.diagrams.editparts.FigureStyleUpdater;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.NotifyingAdapter;
import com.velmetia.diagrams.editparts.TextCellEditorLocator;
import com.velmetia.diagrams.editpolicies.ComponentDeletionEditPolicy;
import com.velmetia.obf.editpolicies.ConnectionCreationTarget;
import com.velmetia.obf.editpolicies.ItemLayoutEditPolicy;
import com.velmetia.obf.editpolicies.NodeConnectionEditPolicy;
import com.velmetia.obf.editpolicies.RelativeChopboxAnchor;
import com.velmetia.diagram.editpolicies.TextDirectEditManager;
import com.velmetia.diagrams.editpolicies.NameDirectEditPolicy;
import com.velmetia.obf.licensing.LicenseFacade;
import com.velmetia.emf.util.ProblemMarkerManager;
import com.velmetia.obf.directedit.ParsedKind;
import com.velmetia.obf.ui.DisplayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.requests.LocationRequest;
import org.eclipse.gef.requests.SelectionRequest;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.uml2.uml.Element;

public abstract class AbstractDiagramItemEditPart extends MarkerStatusEditPart
		implements DeleteCommandProvider, DirectEditTarget, ConnectionCreationTarget {
	/**
	 * A shared zero-length result, so a part with no markers needs no new array.
	 */
	private static final IStatus[] EMPTY_STATUSES = new IStatus[0];

	/**
	 * Created lazily and dropped in detachAdapters, so every activation attaches a fresh adapter.
	 */
	private NotifyingAdapter adapter;
	
	/**
	 * Applied to the main figure on every refreshVisuals call.
	 */
	protected final AbstractFigureStyler<AbstractDiagramItemEditPart, IFigure> figureRefresher;

	/**
	 * Built on the first getDirectEditManager call and reused after that.
	 */
	protected DirectEditManager directEditManager;

	/**
	 * A single instance per part, so deactivate removes the same object that activate registered.
	 */
	private final MarkerListener markerListener = new MarkerListener();

	/**
	 * Creates an edit part instance
	 */
	public AbstractDiagramItemEditPart() {

		// createFigureRefresher is called from the constructor, so a subclass override runs before
		// that subclass's own field initialisers have run.
		figureRefresher = (AbstractFigureStyler<AbstractDiagramItemEditPart, IFigure>) createFigureRefresher();

	}

	/**
	 * Returns the node model of the edit part object
	 * @see #getModel()
	 * @return node model (or null if model is not of type) {@link DiagramObject}
	 */
	public DiagramObject getNodeModel() {
		final Object model = getModel();
		// Returns null for any model that is not a DiagramObject.
		return model instanceof DiagramObject ? (DiagramObject) model : null;
	}

	/**
	 * Default refresher. Subclasses may return their own styler here.
	 */
	protected AbstractFigureStyler<? extends AbstractDiagramItemEditPart, ? extends IFigure> createFigureRefresher() {
		return new FigureStyleUpdater<>();
	}

	/**
	 * Returns null when the model is not a DiagramObject or when it has no style.
	 */
	protected VisualStyle getStyle() {
		VisualStyle style = null;
		if (getNodeModel() != null) {
			style = getNodeModel().getStyle();
		}
		return style;
	}

	public void activate() {
		super.activate();
		attachAdapters();
		// Adapters are attached first, then the marker listener.
		attachMarkerListener();
	}

	private void attachMarkerListener() {
		// With no marker manager, no listener is registered and markers never trigger a refresh.
		ProblemMarkerManager mgr = getMarkerManager();
		if (mgr != null) {
			mgr.addListener(markerListener);
		}
	}

	protected ProblemMarkerManager getMarkerManager() {

		LicenseFacade facade = LicenseFacade.getDefault();
		// Returns null when there is no default LicenseFacade; every caller in this class checks
		// for null.
		return facade == null ? null : facade.getMarkerManager();
	}

	/**
	 * This requires a DiagramObject, because the public styles are read from it without a null check.
	 * The style may be absent. The raw double cast views the map's values as PublicStyle.
	 */
	protected void attachAdapters() {
		// The node, its style and its public styles all share this one adapter, so a single
		// detachFromAll in detachAdapters releases them all.
		getModelAdapter().attachTo(getNodeModel());
		getModelAdapter().attachTo(getStyle());

		for (PublicStyle publicStyle : (Collection<PublicStyle>) (Collection) getNodeModel().getPublicStyles().values()) {
			getModelAdapter().attachTo(publicStyle);
		}
	}

	public void deactivate() {
		// This runs the steps of activate in reverse: the listener goes first, then the adapters,
		// then the superclass.
		detachMarkerListener();
		detachAdapters();
		super.deactivate();
	}

	private void detachMarkerListener() {
		ProblemMarkerManager mgr = getMarkerManager();
		if (mgr != null) {
			mgr.removeListener(markerListener);
		}
	}

	@Override
	public Command createDeleteCommand(GroupRequest deleteRequest) {
		return null;
	}

	protected void detachAdapters() {
		getModelAdapter().detachFromAll();
		setModelAdapter(null);
	}

	/**
	 * Only a ParentModel has children here; any other model gives an empty list. Nested models are
	 * listed in model order with no visibility filter.
	 */
	protected List<DiagramObject> getModelChildren() {
		final List<DiagramObject> list = new ArrayList<DiagramObject>();
		
		final Object model = getModel();
		if(model instanceof ParentModel){
			
			for (final NestedModel nodeModel : ((ParentModel)model).getNestedModels())
				list.add(nodeModel);
		}

		return list;
	}

	/**
	 * returns the direct edit label figure of the edit part
	 * 
	 * @return label figure
	 */
	public abstract Label getLabelFigure();

	/**
	 * The list is filled from two groups. First come a TextContainer's contained connections, kept
	 * when both the connection and its source are visible. Then come a ConnectableModel's incoming
	 * node connections, kept when their source node is visible. A model of both types contributes
	 * both groups, with the contained ones first.
	 */
	protected List<ConnectionModel> getModelTargetConnections() {
		List<ConnectionModel> list = new ArrayList<ConnectionModel>();
		if (getNodeModel() instanceof TextContainer) {
			for (ContainerConnection connection : ((TextContainer) getNodeModel()).getContainedConnections()) {
				if (connection != null && DiagramUtils.isVisible(connection) && DiagramUtils.isVisible(connection.getSource())) {
					list.add(connection);
				}

			}
		}

		if (getNodeModel() instanceof ConnectableModel) {
			for (NodeConnection connection : ((ConnectableModel) getNodeModel()).getIncomingConnections()) {
				if (connection != null && DiagramUtils.isVisible(connection.getSourceNode())) {
					list.add(connection);
				}
			}
		}

		return list;
	}

	/**
	 * Lists only outgoing node connections whose target node is visible. This method adds none of
	 * the contained connections.
	 */
	protected List<ConnectionModel> getModelSourceConnections() {
		List<ConnectionModel> list = new ArrayList<ConnectionModel>();
		if (getNodeModel() instanceof ConnectableModel) {
			for (NodeConnection connection : ((ConnectableModel) getNodeModel()).getOutgoingConnections()) {
				if (connection != null && DiagramUtils.isVisible(connection.getTargetNode())) {
					list.add(connection);
				}
			}
		}

		return list;
	}

	@Override
	public void performRequest(Request req) {
		// Open and direct-edit requests go to performDirectEdit only while a direct-edit policy is
		// installed; otherwise they, like every other request, go to the superclass. An open
		// request is cast to SelectionRequest.
		if (req.getType() == RequestConstants.REQ_OPEN) {
			final EditPolicy editPolicy = getEditPolicy(EditPolicy.DIRECT_EDIT_ROLE);
			if (editPolicy != null) {
				performDirectEdit((SelectionRequest) req);
			} else {
				super.performRequest(req);
			}

		} else if (req.getType() == RequestConstants.REQ_DIRECT_EDIT) {
			final EditPolicy editPolicy = getEditPolicy(EditPolicy.DIRECT_EDIT_ROLE);
			if (editPolicy != null) {
				performDirectEdit((DirectEditRequest) req);
			} else {
				super.performRequest(req);
			}
		} else {
			super.performRequest(req);
		}

	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new NameDirectEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new ItemLayoutEditPolicy());
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentDeletionEditPolicy());
		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new NodeConnectionEditPolicy());

	}

	public void performDirectEdit(final LocationRequest request) {

		// if there is a direct edit policy we have to perform the direct edit on that one
		EditPart directEditEditPart = null;
		// The first NamedEditPart child in child order takes the whole request in place of this
		// part.
		for (EditPart child : (List<EditPart>) getChildren()) {
			if (child instanceof NamedEditPart) {
				directEditEditPart = child;
				break;
			}

		}

		if (directEditEditPart != null) {
			directEditEditPart.performRequest(request);
		}
		// normal edit
		else {

			IFigure figure = null;
			Object initialText = null;

			Point p = request.getLocation();
			if (p != null) {
				// The request's point is converted in place to figure-relative coordinates. A null
				// location skips this step and later falls back to the direct-edit figure.
				getFigure().translateToRelative(p);
			}

			// perform hittest to get if the figure can be edited
			// return here since it is not editable too
			if (getHitPart(p) == ElementPart.NONE) {
				return;
			}

			// get the figure under point
			if (p == null) {
				figure = getDirectEditFigure();
			} else {
				// findFigureAt can return a nested figure, which getPartForFigure then maps to the
				// part that will be edited.
				figure = getFigure().findFigureAt(p);
			}

			if (figure != null) {
				// This cast needs createDirectEditManager to return a TextDirectEditManager.
				final TextDirectEditManager manager = (TextDirectEditManager) getDirectEditManager();
				ElementPart part = getPartForFigure(figure);
				// A key that started the edit arrives as a Character and seeds the editor's text.
				// A carriage return, or anything that is not a Character, opens the editor with
				// plain show().
				initialText = request.getExtendedData().get("directEditInitialCharacter");

				manager.setDirectEditFeature(part);
				if (initialText instanceof Character && !initialText.toString().equals("\r")) {
					manager.showWithInitialText(initialText.toString());
				} else {
					manager.show();
				}

			}

		}
	}

	/**
	 * Returns the default direct edit mode for the edit part.
	 * 
	 * @return default direct edit mode
	 */
	protected ParsedKind getDefaultDirectEditMode() {
		return ParsedKind.NONE;
	}

	/**
	 * Defaults to the label figure. getDirectEditManager only accepts a Label.
	 */
	public Figure getDirectEditFigure() {
		return getLabelFigure();
	}

	public DirectEditManager getDirectEditManager() {
		// A figure that is not a Label, including null, throws a RuntimeException whose message
		// names the figure's class, or "null" when getLabelFigure returned null.
		if (directEditManager == null) {
			Figure figure = getDirectEditFigure();
			CellEditorLocator label = null;
			if (figure instanceof Label) {
				label = new TextCellEditorLocator((Label) figure);

			}

			if (label == null) {
				throw new RuntimeException(
						String.format(EditorMessages.DiagramItemEditPart_1,
								figure != null ? figure.getClass().getName() : "null")); //$NON-NLS-1$
			}

			directEditManager = createDirectEditManager(label);
		}

		return directEditManager;
	}

	/**
	 * The default manager edits with a TextCellEditor placed by the given locator.
	 */
	protected DirectEditManager createDirectEditManager(CellEditorLocator label) {
		return new TextDirectEditManager(this, TextCellEditor.class, label);
	}

	public void setModelAdapter(NotifyingAdapter adapter) {
		this.adapter = adapter;
	}

	protected NotifyingAdapter getModelAdapter() {
		if (adapter == null)
			adapter = new NotifyingAdapter() {
				@Override
				public void onReattach() {
					// Reattaching runs the full attachAdapters again: node, style and public
					// styles.
					attachAdapters();
				}

				@Override
				public void handleNotification(Notification msg) {
					switch (msg.getEventType()) {
					case Notification.SET:
						// When the style reference is replaced, the adapter also attaches to the
						// new style object, so that style's attribute changes reach it.
						if (msg.getFeature().equals(DiagramsPackage.eINSTANCE.getChildModel_Style())) {
							attachTo((EObject) msg
									.getNewValue());
						}

						// Attribute changes need only the visuals. A changed reference may alter
						// children or connections, so it gets a full refresh.
						if (msg.getFeature() instanceof EAttribute) {
							if (DiagramUtils.hasRootViewer(AbstractDiagramItemEditPart.this)) {
								refreshVisuals();
							}
						} else {
							if (DiagramUtils.hasRootViewer(AbstractDiagramItemEditPart.this)) {
								refresh();
							}
						}
						break;
					default:
						// Every other event type, such as add or remove, triggers a full refresh
						// while the part is in a viewer.
						if (DiagramUtils.hasRootViewer(AbstractDiagramItemEditPart.this)) {
							refresh();
						}
						break;

					}

				}
			};
		return adapter;
	}

	/**
	 * Returns null unless the semantic element is a UML Element. Both getMarkerStatuses and the
	 * marker listener compare against this value.
	 */
	public org.eclipse.uml2.uml.Element getElement() {
		EObject eObject = getEObject();
		if (eObject instanceof org.eclipse.uml2.uml.Element) {
			return (org.eclipse.uml2.uml.Element) eObject;
		}
		return null;
	}

	public EObject getEObject() {
		// The cast is unchecked, so a semantic element that is not an EObject throws
		// ClassCastException.
		return (EObject) DiagramUtils.getSemanticElement(this);
	}

	public IEditorPart getEditorPart2() {

		// Assumes that the viewer's edit domain is a DefaultEditDomain.
		DefaultEditDomain domain = (DefaultEditDomain) getViewer().getEditDomain();

		return domain.getEditorPart();
	}

	/**
	 * With these three defaults nothing can be hit and no figure maps to a part. Overriding them
	 * is what enables direct edit by part.
	 */
	@Override
	public ElementPart getHitPart(Point point) {
		return ElementPart.NONE;
	}

	@Override
	public IFigure getFigureForPart(ElementPart part) {
		return null;
	}

	@Override
	public ElementPart getPartForFigure(IFigure figure) {
		return ElementPart.NONE;
	}

	public boolean isReadOnly() {
		return false;
	}

	/**
	 * Returns null when the figure has no parent or the parent has no layout manager.
	 */
	public Object getFigureConstraint(IFigure figure) {
		Object value = null;
		if (figure.getParent() != null && figure.getParent().getLayoutManager() != null) {
			value = figure.getParent().getLayoutManager().getConstraint(figure);
		}

		return value;
	}

	@Override
	protected void refreshVisuals() {
		// The superclass refresh runs first; then the figure refresher applies the model's style
		// to the main figure.
		super.refreshVisuals();
		refreshFigureLayout();

	}

	protected void refreshFigureLayout() {
		figureRefresher.update(this, getMainFigure());

	}

	public ConnectionAnchor getSourceConnectionAnchor(final ConnectionEditPart connectionEditPart) {

		// A stored source anchor becomes a precision point relative to the main figure. Without
		// one, the anchor is built with its point-less constructor.
		final Located anchorPos = ((ConnectionModel) connectionEditPart.getModel()).getSourceAnchor();
		final RelativeChopboxAnchor anchor;

		if (anchorPos != null) {

			anchor = new RelativeChopboxAnchor(getMainFigure(), new PrecisionPoint(DiagramUtils.toPoint(anchorPos)));

		} else {

			anchor = new RelativeChopboxAnchor(getMainFigure());
		}

		return anchor;
	}

	@Override
	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		// A create-connection request whose new object is neither of the two connection kinds is
		// passed to a parent NodeEditPart when there is one. Every other request is anchored at
		// its own location on this figure.
		boolean createConnection = true;
		if (request instanceof CreateConnectionRequest) {

			createConnection = isConnectionCreation((CreateConnectionRequest) request);
		}

		// if is creating connection parent is responsible for
		// anchor
		if (!createConnection && (getParent() instanceof NodeEditPart)) {

			return ((NodeEditPart) getParent()).getSourceConnectionAnchor(request);
		} else {
			Point location = DiagramUtils.getRequestLocation(request);
			getMainFigure().translateToRelative(location);
			return new RelativeChopboxAnchor(getMainFigure(), toAnchorPoint(location));
		}
	}

	public ConnectionAnchor getTargetConnectionAnchor(final ConnectionEditPart connectionEditPart) {

		// This mirrors the source side, using the model's stored target anchor.
		final Located anchorPos = ((ConnectionModel) connectionEditPart.getModel()).getTargetAnchor();
		final RelativeChopboxAnchor anchor;

		if (anchorPos != null) {

			anchor = new RelativeChopboxAnchor(getMainFigure(), new PrecisionPoint(DiagramUtils.toPoint(anchorPos)));
		} else {

			anchor = new RelativeChopboxAnchor(getMainFigure());
		}

		return anchor;
	}

	@Override
	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		// The same rule as for source anchors decides whether the parent supplies the anchor.
		boolean createConnection = true;
		if (request instanceof CreateConnectionRequest) {

			createConnection = isConnectionCreation((CreateConnectionRequest) request);
		}

		// if is creating connection parent is responsible for
		// anchor
		if (!createConnection && (getParent() instanceof NodeEditPart)) {

			return ((NodeEditPart) getParent()).getTargetConnectionAnchor(request);
		} else {
			final Point location = DiagramUtils.getRequestLocation(request);
			getMainFigure().translateToRelative(location);
			return new RelativeChopboxAnchor(getMainFigure(), toAnchorPoint(location));
		}
	}

	/**
	 * Returns the location's offset from the figure's top-left corner. For example, bounds at
	 * (100,50) and a location of (130,70) give (30,20). A null location gives (.5,.5).
	 */
	public PrecisionPoint toAnchorPoint(Point location) {
		PrecisionPoint anchorPoint = null;
		if (location != null) {
			// Get Rectangle from figure
			Rectangle bounds = getMainFigure().getBounds().getCopy();
			// Calculate the offset of the location from the figure position
			Dimension dim = location.getDifference(bounds.getLocation());
			anchorPoint = new PrecisionPoint(dim.width, dim.height);
		} else {
			anchorPoint = new PrecisionPoint(.5, .5);
		}
		return anchorPoint;
	}

	public PrecisionPoint getAnchorPoint(Request request) {
		// Uses the request location as given, without the translateToRelative step that the anchor
		// methods apply.
		return toAnchorPoint(DiagramUtils.getRequestLocation(request));
	}

	@Override
	public boolean isConnectionCreation(final CreateConnectionRequest request) {
		Object newObjType = request.getNewObjectType();
		// Only these two element kinds count as connection creation. Any other new object type
		// sends anchor requests to the parent.
		return newObjType == ElementKind.SYSTEM_CONNECTION || newObjType == ElementKind.USECASE_CONNECTION;
	}

	@Override
	protected IStatus[] getMarkerStatuses() {
		// The result is empty when the element or the manager is missing, or when there are no
		// markers. Otherwise there is one status per marker, in the collection's iteration order.
		final Element element = getElement();
		final ProblemMarkerManager markerManager = getMarkerManager();
		IStatus[] result;
		if (element == null || markerManager == null) {
			result = EMPTY_STATUSES;
		} else {
			final Collection<IMarker> markers = markerManager.getMarkers(element);
			result = markers.isEmpty() ? EMPTY_STATUSES : toStatuses(markers);
		}
		return result;
	}

	protected static IStatus[] toStatuses(Collection<IMarker> markers) {
		// The array is sized from size(), and next() is called exactly that many times.
		final IStatus[] result = new IStatus[markers.size()];
		final Iterator<IMarker> iter = markers.iterator();
		for (int i = 0; i < result.length; ++i) {
			result[i] = toStatus(iter.next());
		}
		return result;
	}

	private static IStatus toStatus(IMarker marker) {

		// Each status carries this plugin id and the marker's message, or an empty message when
		// the marker has none.
		return new Status(getMarkerSeverity(marker), "com.velmetia.diagrams.editor", getMarkerMessage(marker));
	}

	private static String getMarkerMessage(IMarker marker) {
		return marker.getAttribute(IMarker.MESSAGE, ""); //$NON-NLS-1$
	}

	/**
	 * A marker without a severity counts as info, and any value outside the three known severities
	 * becomes OK. For example, a severity of 5 gives IStatus.OK.
	 */
	private static int getMarkerSeverity(IMarker marker) {
		int umlSeverity = marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
		switch (umlSeverity) {
		case IMarker.SEVERITY_INFO:
			return IStatus.INFO;
		case IMarker.SEVERITY_WARNING:
			return IStatus.WARNING;
		case IMarker.SEVERITY_ERROR:
			return IStatus.ERROR;
		default:
			return IStatus.OK;
		}
	}

	/**
	 * Compares each event's element by identity with getElement(). Batch events stop at the first
	 * match, so one batch causes at most one refresh.
	 */
	private class MarkerListener implements ProblemMarkerManager.Listener {
		public void onMarkerAdded(EObject element, IMarker marker) {
			refreshIfAffected(element);
		}

		public void onMarkersAdded(Collection<Map.Entry<EObject, IMarker>> entries) {
			refreshIfElementMarked(entries);
		}

		public void onMarkerRemoved(EObject element, IMarker marker) {
			refreshIfAffected(element);
		}

		public void onMarkersRemoved(Collection<Map.Entry<EObject, IMarker>> entries) {
			refreshIfElementMarked(entries);
		}

		private void refreshIfAffected(EObject eObject) {
			if (eObject == getElement()) {
				refreshOnUiThread();
			}
		}

		private void refreshOnUiThread() {
			// syncExec blocks the notifying thread until refreshVisuals has run on the SWT display
			// thread, where figure changes must be made.
			DisplayUtil.getDisplay().syncExec(new Runnable() {
				public void run() {
					refreshVisuals();
				}
			});
		}

		private void refreshIfElementMarked(Collection<Map.Entry<EObject, IMarker>> entries) {
			final Element element = getElement();
			for (Map.Entry<EObject, IMarker> entry : entries) {
				if (entry.getKey() == element) {
					refreshOnUiThread();
					break;
				}
			}
		}
	}

}
