package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.OperationContainer;
import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.editpolicies.OrthogonalAnchor;
import com.velmetia.diagrams.editpolicies.TextDirectEditManager;
import com.velmetia.diagram.ui.AbstractFigureStyler;
import com.velmetia.diagram.ui.ElementFigureStyler;
import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.LabelCellEditorLocator;
import com.velmetia.diagram.ui.NotifyingAdapter;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagrams.editpolicies.DiagramLayoutEditPolicy;
import com.velmetia.diagrams.editpolicies.NameDirectEditPolicy;
import com.velmetia.diagrams.editpolicies.ComponentDeletionEditPolicy;
import com.velmetia.diagrams.editpolicies.DelegatingConnectionEditPolicy;
import com.velmetia.diagrams.editpolicies.FigureModelMapper;
import com.velmetia.editing.parse.ParseTarget;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.emf.util.ProblemMarkerManager;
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

import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.Dependency;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.KeywordContainer;
import com.velmetia.diagrams.Keyword;
import com.velmetia.diagrams.util.Located;

/**
 * Base class for edit parts of diagram elements, containing common behavior.
 */
public abstract class AbstractModelElementEditPart extends ProblemDecoratedEditPart implements DeletionAware, ConnectionTargetEditPart, FigureModelMapper {

	/**
	 * One shared empty array stands for "no problems" so that no new array is allocated per call.
	 */
	private static final IStatus[] NO_STATUSES = new IStatus[0];

	// Used to listen to changes to the UML element or diagram (Diagram Element).
    private NotifyingAdapter modelAdapter;

    /**
     * The direct edit manager
     */
    protected DirectEditManager directEditManager;

    /**
     * Applies the styles to the figure of this edit part
     */
    protected final AbstractFigureStyler<AbstractModelElementEditPart, IFigure> figureRefresher;

    private final MarkerChangeListener markerListener;
    
    public AbstractModelElementEditPart() {
        super();
        this.markerListener = new MarkerChangeListener();
        // createFigureRefresher runs inside this constructor, before any subclass field is
        // initialized, so overrides must not read subclass state. The cast is unchecked.
        this.figureRefresher = (AbstractFigureStyler<AbstractModelElementEditPart, IFigure>) createFigureRefresher();
    }
    
    /**
     * Answer the underlying diagram Element model object (if the cast is possible)
     * @return DiagramObject or null, if the cast isn't possible
     */
    public DiagramObject getDiagramElement() {
    	Object result = getModel();
    	if (result instanceof DiagramObject) {
    		return (DiagramObject) result;
    	}
    	return null;
    }

	/**
	 * Creates the figureRefresher instance
	 *
	 * @return the figureRefresher instance
	 */
	protected AbstractFigureStyler<? extends AbstractModelElementEditPart, ? extends IFigure> createFigureRefresher() {
		return new ElementFigureStyler<>();
	}

	protected VisualStyle getStyle() {
		VisualStyle result = null;
		if (this.getDiagramElement() != null) {
			result  = this.getDiagramElement().getStyle();
		}
		return result;
	}

	public void activate() {
        super.activate();
        attachModel();
        
		registerMarkerListener();
    }

	private void registerMarkerListener() {
		ProblemMarkerManager markerManager = getMarkerManager();
		if (markerManager != null) {
			markerManager.addListener(markerListener);
		}
	}

	protected ProblemMarkerManager getMarkerManager() {
		final UmlLabPlugin contextMenuSupport = UmlLabPlugin.getInstance();
		// Without a UmlLabPlugin there is no marker manager. Marker listening is then
		// skipped and no statuses are shown.
		return contextMenuSupport == null ? null : contextMenuSupport.getRegistry();
	}
	
    /**
     * Attaches Listeners to the models: the diagram element, its style and its comment states
     */
	protected void attachModel() {
		getModelAdapter().attachTo(getDiagramElement());
		getModelAdapter().attachTo(this.getStyle());
        // This requires the model to be a DiagramObject, because getDiagramElement() is
        // dereferenced without a null check. Each comment state is listened to as well.
        Iterator states = getDiagramElement().getVisualAttributeProperties().values().iterator();
        while (states.hasNext()) {
            getModelAdapter().attachTo((Diagram) states.next());
        }
	}

    /**
     * 
     * @see org.eclipse.gef.EditPart#deactivate()
     */
    public void deactivate() {
    	unregisterMarkerListener();
		detachModel();
		super.deactivate();
	}

	private void unregisterMarkerListener() {
		ProblemMarkerManager markerManager = getMarkerManager();
		if (markerManager != null) {
			markerManager.removeListener(markerListener);
		}
	}

    /**
     * Override in subclasses to provide a more specific command for
     * deleting this ModelEntity.
     * 
     * @return Null by default denoting a delete is not required.
     */
    public Command createDeleteCommand(GroupRequest request) {
        return null;
    }

    /**
     * Detaches Listeners on the domain.
     */
    protected void detachModel() {
    	getModelAdapter().detachAll();
        // The adapter is dropped so the next attachModel creates a fresh one.
        setModelAdapter((NotifyingAdapter) null);
    }

    /**
     * Return a List of things to display.
     * We give back the keywords of the model, if it owns any.
     */
    protected List<DiagramObject> getModelChildren() {
        List<DiagramObject> all = new ArrayList<DiagramObject>();
        Object model = getModel();
        // Keywords are returned in the owner's order. A model that owns no keywords yields an
        // empty list, never null.
        if (model instanceof KeywordContainer) {
            Iterator it = ((KeywordContainer) model).getKeywords().iterator();
            while (it.hasNext()) {
                Keyword keyword = (Keyword) it.next();
                    all.add(keyword);
            }
            
            return all;
        }
        return all;
    }

    /**
     * @return Label for the name of this entity in the diagram.
     */
    public abstract  Label getNameLabel();

    /**
     * @return List of connection models to me.
     */
    protected List<EdgeElement> getModelTargetConnections() {
        List<EdgeElement> connections = new ArrayList<EdgeElement>();
        // Dependencies to this element whose client is shown.
        if (getDiagramElement() instanceof DiagramElement)
            for (Dependency dependency : ((DiagramElement) getDiagramElement()).getIncoming())
                if (DiagramUtils.isShown(dependency) && DiagramUtils.isShown(dependency.getFromElement())) connections.add(dependency);
        if (getDiagramElement() instanceof TextContainer) {
	        Iterator<AttributeOwner> nodeConnectionModels = ((TextContainer)getDiagramElement()).getOperations().iterator();
	        while (nodeConnectionModels.hasNext()) {
	        	AttributeOwner nodeConnection = nodeConnectionModels.next();
	        	if (nodeConnection != null) {
		        	// A node connection is shown only if both it and its comment are shown. Null
		        	// entries are skipped.
		        	if (DiagramUtils.isShown((nodeConnection)) && DiagramUtils.isShown(nodeConnection.getSourceItem())) {
		        		connections.add(nodeConnection);
		        	}
	        	}
	        }
        }
        
        // A model can be both a TextContainer and an OperationContainer, and then both kinds of
        // connection are returned in one list.
        if (getDiagramElement() instanceof OperationContainer) {
        	Iterator<OperationNode> connectionModels = ((OperationContainer)getDiagramElement()).getOperationsIn().iterator();
            while (connectionModels.hasNext()) {
                OperationNode connection = connectionModels.next();
                if (connection != null) {
                	// Connectable target edges are filtered on the visibility of their target
                	// node.
                	if (DiagramUtils.isShown(connection.getParameters())) {
                	
                		connections.add(connection);
                	}
                }
            }
            
            return connections;
        }
        
        return connections;
        

    }

    /**
     * @see org.eclipse.gef.NodeEditPart#getModelSourceConnections()
     */
    protected List<EdgeElement> getModelSourceConnections() {
        List<EdgeElement> connections = new ArrayList<EdgeElement>();
        // Dependencies of this element whose supplier is shown.
        if (getDiagramElement() instanceof DiagramElement)
            for (Dependency dependency : ((DiagramElement) getDiagramElement()).getOutgoing())
                if (DiagramUtils.isShown(dependency) && DiagramUtils.isShown(dependency.getToElement())) connections.add(dependency);
        if (getDiagramElement() instanceof OperationContainer) {
        	Iterator<OperationNode> connectionModels = ((OperationContainer)getDiagramElement()).getOperationsOut().iterator();
            while (connectionModels.hasNext()) {
                OperationNode connection = connectionModels.next();
                if (connection != null) {
	                // Source edges are filtered on the visibility of their source node.
	                if (DiagramUtils.isShown(connection.getReturnParameters())) {
	                	connections.add(connection);
	                }
                }
            }
            
            return connections;
        }
        
        return connections;
    }

    /**
     * Accomodates direct edit double-clicks
     * @see org.eclipse.gef.EditPart#performRequest(org.eclipse.gef.Request)
     */
    public void performRequest(Request req) {
        // A double click (REQ_OPEN) or a direct edit request is handled here only when a direct
        // edit policy is installed. Otherwise it goes to the superclass.
        if (req.getType() == RequestConstants.REQ_OPEN
                && getEditPolicy(EditPolicy.DIRECT_EDIT_ROLE) != null) {
            handleLocationRequest((SelectionRequest) req);
        }
        else if (req.getType() == RequestConstants.REQ_DIRECT_EDIT
                && getEditPolicy(EditPolicy.DIRECT_EDIT_ROLE) != null) {
            handleLocationRequest((DirectEditRequest) req);
        }
        else {
            super.performRequest(req);
        }
    }

    /**
     * Create the policies required to handle editing/constraining the name of an element; diagram element editing.
     * 
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createEditPolicies()
     */
    protected void createEditPolicies() {
        // Policies installed here replace any installed by the superclass under the same role.
        super.createEditPolicies();
        installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new NameDirectEditPolicy());
        installEditPolicy(EditPolicy.LAYOUT_ROLE, new DiagramLayoutEditPolicy());
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentDeletionEditPolicy());
        // Manage the creation of connections
        installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new DelegatingConnectionEditPolicy());
    }


    /**
     * Handles direct edit request, make sure a name editpart is initialized and ready for edit
     * 
     * @param request the location request
     */
    public void handleLocationRequest(LocationRequest request) {
    	EditPart namePart = null;
    	// Only the first NamedEditPart child receives the request.
    	for (EditPart childEditPart : (List<EditPart>) getChildren()) {
    		if (childEditPart instanceof NamedEditPart) {
    			namePart = childEditPart;
    			break;
    		}
    	}
		// if there's one label then we already know which one is wanted for editing
		if (namePart != null) {
		    // let the namelabel's editpart handle the location request
		    namePart.performRequest(request);
		}
    	
    	else 
    	{
	        Point lpoint = request.getLocation();
	        if (lpoint != null) {
	            // The request location is converted from absolute to this figure's coordinates
	            // before the hit tests.
	            getFigure().translateToRelative(lpoint);
	        }
	        ElementPart part = findModelAt(lpoint);
	        // The base findModelAt always returns NONE. Without a named child, direct editing
	        // therefore only happens in subclasses that override it.
	        if(part == ElementPart.NONE) {
	            return;
	        }
	        IFigure cellFigure;
	        // A request without a location, such as one started from the keyboard, edits the name
	        // figure.
	        if (lpoint == null) {
	            cellFigure = getNameFigure();
	        }
	        else {
	            cellFigure = getFigure().findFigureAt(lpoint);
	        }
	        
	        if (cellFigure != null) {
	            // The cast requires createDirectEditManager to return a TextDirectEditManager.
	            TextDirectEditManager directEditManager = (TextDirectEditManager) getDirectEditManager();
	            
	            ElementPart directEditFeature = findModel(cellFigure);
	            
	            Object initialCharacter = request.getExtendedData().get("directEditInitialCharacter");
	            
	            directEditManager.setDirectEditFeature(directEditFeature);
	            
	            // A typed character seeds the editor text. A carriage return only opens the
	            // editor, leaving the text as it is.
	            if (initialCharacter instanceof Character && ! initialCharacter.toString().equals("\r"))
	              // Triggered direct editing by a displayable key stroke 
	              directEditManager.showWithText(initialCharacter.toString());               
	            else  
	              // Triggered direct editing by any other other means
	              directEditManager.show();
	        }
	    }
    	    
    }

	/**
	 * @return the direct edit target, ParseTarget.NONE by default
	 */
	protected ParseTarget getDirectEditType() {
		return ParseTarget.NONE;
	}

    /**
     * @return the figure used for direct editing, the name label by default
     */
    public Figure getNameFigure() {
        return getNameLabel();
    }

    /**
     * Just call the diagram name label for now.
     * @return DirectEditManager used to edit the name.
     */
    public DirectEditManager getDirectEditManager() {
        if (directEditManager == null) {
            CellEditorLocator cellEditorLocator = null;
            Figure figure = getNameFigure();
           	// The name figure must be a Label. Any other figure, or null, throws with the figure's
           	// class name or "null".
           	if (figure instanceof Label)
          		cellEditorLocator = new LabelCellEditorLocator(
          				(Label) figure);

            if (cellEditorLocator == null)
            	throw new RuntimeException(String.format(
            			EditorMessages.DiagramItemEditPart_1,
                        (figure != null ? figure.getClass().getName() : "null"))); //$NON-NLS-1$


            directEditManager = createDirectEditManager(cellEditorLocator);
        }
        return directEditManager;
    }

    /**
     * Create a direct edit manager for the specified cell editor locator
     * 
     * @param locator the cell editor locator
     * @return the new direct edit manager
     */
    protected DirectEditManager createDirectEditManager(CellEditorLocator locator) {
        return new TextDirectEditManager(this, TextCellEditor.class, locator);
    }

    /**
     * @param modelAdapter the modelAdapter to set
     */
    public void setModelAdapter(NotifyingAdapter modelAdapter) {
        this.modelAdapter = modelAdapter;
    }

    protected NotifyingAdapter getModelAdapter() {
        if (modelAdapter == null) {
            modelAdapter = new NotifyingAdapter() {
                public void refresh() {
                    attachModel();
                }

                public void onNotification(Notification notification) {
                    switch (notification.getEventType()) {
                    case Notification.SET:
                        // When the element feature is reassigned, the adapter also starts
                        // listening to the new element. The old element is not detached here.
                        if (notification.getFeature().equals(DiagramsPackage.eINSTANCE.getDiagramItem_ModelElement())) {
                            // listen to the new element if the element feature has changed
                            attachTo((EObject)notification.getNewValue());
                        }
                        if (notification.getFeature() instanceof EAttribute) {
                            if (DiagramUtils
                                    .hasRootViewer(AbstractModelElementEditPart.this)) {
                                refreshVisuals();
                            }
                            // This break leaves only the switch. Every notification still ends in
                            // the full refresh below, and an attribute SET refreshes the visuals
                            // first.
                            break;
                        }
                    }
                    if (DiagramUtils.hasRootViewer(AbstractModelElementEditPart.this)) {
                        AbstractModelElementEditPart.this.refresh();
                    }
                }
            };
        }
        return modelAdapter;
    }


    /**
     * @return the model element if it is a UML Element, otherwise null
     */
    public Element getUmlElement() {
		Object modelElement = getModelElement();
		if (modelElement instanceof Element) return (Element) modelElement;
		
		return null;
	}

    /**
     * @return the model element of this edit part as resolved by DiagramUtils
     */
    public EObject getModelElement() {
    	
    	EObject result = (EObject) DiagramUtils.getModelElementOf(this);
		
		return result;
    }
    
    /**
     * Find the IEditorPart containing the EditPart
     */
    public IEditorPart getEditor() {
        // This assumes the viewer's edit domain is a DefaultEditDomain.
        return ((DefaultEditDomain) getViewer().getEditDomain()).getEditorPart();
    }
    
    // ELEMENT MAPPER:

    /**
     * Override in subclasses to find the right part.
     */
    public ElementPart findModelAt(Point location) {
    	return ElementPart.NONE;
    }

    /**
     * Override in subclasses to find the right part.
     */
	public IFigure findFigure(ElementPart modelElementPart) {
		return null;
	}

	/**
     * Override in subclasses to find the right part.
     */
	public ElementPart findModel(IFigure figure) {
		return ElementPart.NONE;
	}

	/**
	 * @param figure
	 * @return the layout constraint of the figure in its parents layoutmanager
	 */
	public Object getFigureConstraint(IFigure figure) {
		Object constraint = null;
		// The constraint is null when the figure has no parent or the parent has no layout
		// manager.
		if (figure.getParent()!=null){
			if (figure.getParent().getLayoutManager() !=null)                                                             
				constraint = figure.getParent().getLayoutManager().getConstraint(figure);
		}
		return constraint;
	}

    /**
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#refreshVisuals()
     */
    protected void refreshVisuals() {
    	super.refreshVisuals();
        refreshFigure();
    }

    /** 
     * Used a hook to customize the figure style, see {@link ProblemDecoratedEditPart#refreshVisuals()} 
     */
    protected void refreshFigure() {
		this.figureRefresher. applyStyles(this, getContentFigure());
	}

    /**
     * Return an anchor for the given ConnectionEditPart's source location 
     * from the model or, if there is none, the central anchor 
     * @see org.eclipse.gef.editparts.AbstractNodeEditPart#getSourceConnectionAnchor(org.eclipse.gef.EditPart)
     */
    public ConnectionAnchor getSourceConnectionAnchor(
            ConnectionEditPart connEditPart) {
    	Located sourceLocation = ((EdgeElement) connEditPart.getModel()).getLineStyle();
    	
    	if (sourceLocation != null) {
    		// A stored source location pins the anchor. Without one, the anchor is the figure's
    		// default.
    		return new OrthogonalAnchor(getContentFigure(),new PrecisionPoint((DiagramUtils.toPrecisionPoint(sourceLocation))));
    	}
    	else {
    		return new OrthogonalAnchor(getContentFigure());
    	}
    	
    	
    }

    /**
     * @see org.eclipse.gef.NodeEditPart#getSourceConnectionAnchor(org.eclipse.gef.Request)
     */
    public ConnectionAnchor getSourceConnectionAnchor(Request request) {
        boolean useParentAnchor = false;
        if (request instanceof CreateConnectionRequest) {
            // For a connection type this part does not accept, the parent node supplies the anchor
            // when the parent is a NodeEditPart.
            useParentAnchor = ! acceptsConnection((CreateConnectionRequest) request);
        }
        
        if (useParentAnchor && getParent() instanceof NodeEditPart) {
            return ((NodeEditPart) getParent()).getSourceConnectionAnchor(request);
        }
        else {
            Point p = DiagramUtils.getRequestLocation(request);
            getContentFigure().translateToRelative(p);
            return new OrthogonalAnchor(getContentFigure(), getRelativePoint(p));
        }
    }

    /**
     * Return an anchor for the given ConnectionEditPart's target location 
     * from the model or, if there is none, the central anchor
     * 
     * @see org.eclipse.gef.editparts.AbstractNodeEditPart#getTargetConnectionAnchor(org.eclipse.gef.EditPart)
     */
    public ConnectionAnchor getTargetConnectionAnchor(
            ConnectionEditPart connEditPart) {
    	
    	Located targetLocation = ((EdgeElement) connEditPart.getModel()).getSourceStyle();
    	
    	if (targetLocation != null) {
    		return new OrthogonalAnchor(getContentFigure(),new PrecisionPoint((DiagramUtils.toPrecisionPoint(targetLocation))));
    	}
    	else {
    		return new OrthogonalAnchor(getContentFigure());
    	}
    }

    /**
     * @see org.eclipse.gef.NodeEditPart#getTargetConnectionAnchor(org.eclipse.gef.Request)
     */
    public ConnectionAnchor getTargetConnectionAnchor(Request request) {
        boolean useParentAnchor = false;
        if (request instanceof CreateConnectionRequest) {
            useParentAnchor = ! acceptsConnection((CreateConnectionRequest) request);
        }
        
        if (useParentAnchor && getParent() instanceof NodeEditPart) {
            return ((NodeEditPart) getParent()).getTargetConnectionAnchor(request);
        }
        else {
            Point p = DiagramUtils.getRequestLocation(request);
            getContentFigure().translateToRelative(p);
            return new OrthogonalAnchor(getContentFigure(), getRelativePoint(p));
        }
    }

    /**
     * @param requestLocation absolute figure location to translate to relative point.
     * @return Precise point with the coordinates relative to our main figure, or the center if the location is null
     */
    public PrecisionPoint getRelativePoint(Point requestLocation) {
        PrecisionPoint rp;
        if (requestLocation != null) {
            // The relative point is the offset from the figure's top-left corner. For example, a
            // location of (130,45) on bounds at (100,40) gives (30,5). A null location gives
            // (0.5,0.5).
            Dimension distanceToRequest = requestLocation.getDifference(getContentFigure().getBounds().getCopy().getLocation());
            rp = new PrecisionPoint(distanceToRequest.width, distanceToRequest.height);
        }
        else {
            rp = new PrecisionPoint(0.5d, 0.5d);
        }
        return rp;
    }

    /**
     * @param request asking an anchor
     * @return Precise point with the coordinates relative to our main figure
     */
    public PrecisionPoint getRelativeRequestPoint(Request request) {
        return getRelativePoint(DiagramUtils.getRequestLocation(request));
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.NodeEditPart#acceptsConnection(org.eclipse.gef.requests.CreateConnectionRequest)
     */
    public boolean acceptsConnection(CreateConnectionRequest r) {
        Object newObjectType = r.getNewObjectType();
        // Only these two kinds are accepted, and they are compared by identity.
        if (newObjectType == ElementKind.CONNECTION
             || newObjectType == ElementKind.COMMENT_CONNECTION) {
            return true;
        }
        
        return false;
    }

    @Override
    protected IStatus[] getStatuses() {
    	Element diagramElement = getUmlElement();
		// Without a UML element or a marker manager there are no statuses.
		if (diagramElement == null)
			return NO_STATUSES;

		ProblemMarkerManager markerManager = getMarkerManager();
		if (markerManager == null)
			return NO_STATUSES;

		Collection<IMarker> markers = markerManager.getMarkers(diagramElement);
		return markers.isEmpty() ? NO_STATUSES : toStatuses(markers);
	}
	
	protected static IStatus[] toStatuses(Collection<IMarker> markers) {
        // The array is sized from size() and filled by iteration, so the collection must not
        // change while this runs.
        IStatus[] status = new IStatus[markers.size()];
        Iterator<IMarker> markersit = markers.iterator();
        for (int i = 0; i < status.length; i++) {
            status[i] = toStatus(markersit.next());
        }
        
        return status;
	}
	
	private static IStatus toStatus(IMarker marker) {
		return new Status(getSeverity(marker), "com.velmetia.diagrams.editor",
				getMessage(marker));
	}
	

	private static String getMessage(IMarker marker) {
		// A marker without a message yields an empty status message.
		return marker.getAttribute(IMarker.MESSAGE, ""); //$NON-NLS-1$
	}
	
	private static int getSeverity(IMarker marker) {
		// A marker without a severity counts as info. Unknown severity values map to OK.
		switch (marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO)) {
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
	
    private class MarkerChangeListener implements ProblemMarkerManager.MarkerListener {

		public void markerAdded(EObject element, IMarker marker) {
			refreshIfAffected(element);
		}

		public void markersAdded(Collection<Map.Entry<EObject, IMarker>> markers) {
			refreshIfAnyAffected(markers);
		}

		public void markerRemoved(EObject element, IMarker marker) {
			refreshIfAffected(element);
		}

		public void markersRemoved(Collection<Map.Entry<EObject, IMarker>> markers) {
			refreshIfAnyAffected(markers);
		}
        
        private void refreshIfAffected(EObject element) {
            // The match is by identity with the current UML element.
            if (element == getUmlElement()) {
            	doRefresh();
            }
        }
        
        private void doRefresh() {
			// syncExec runs the refresh on the UI thread and blocks the notifying thread until it
			// finishes.
			DisplayUtil.getStandardDisplay().syncExec(new Runnable() {

				public void run() {
					refreshVisuals();
				}
			});
        	
        }
        
        private void refreshIfAnyAffected(
        		Collection<Map.Entry<EObject, IMarker>> markers) {
        	Element expected = getUmlElement();
			for (Map.Entry<EObject, IMarker> entry : markers) {
        		// A batch causes at most one refresh, however many of its markers match.
        		if (entry.getKey() == expected) {
        			doRefresh();
        			break;
        		}
        	}
        }
    }

	public boolean isLabelEditable() {
		// Labels are not editable by default.
		return false;
	}
	
}
