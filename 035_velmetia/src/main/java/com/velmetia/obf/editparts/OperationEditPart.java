/*
 * Displays one UML operation as a row: createContentFigure builds an OperationFigure, and
 * refreshVisuals fills its name, visibility, multiplicity, return type and suffix decorations from
 * the Operation2 model. Parameter children go into the figure's parameter list and stereotype
 * application children into its suffix figure, placed by getContentPaneFor and addChildVisual.
 * Direct-edit requests go to an inner DirectEditSupport that shows the operation's unparsed
 * signature text in a cell editor. attachModel also attaches the model adapter to the operation's
 * parameters, raised exceptions and header. findFigure and findModel translate between the NAME,
 * VISIBILITY and TYPE handles and the figure's labels.
 */
package com.velmetia.obf.editparts;


import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.diagrams.editparts.StereotypeApplicationEditPart;
import com.velmetia.commands.delete.DeleteUmlElementCommand;
import com.velmetia.obf.diagram.DiagramUtils;
import com.velmetia.directedit.DirectEditSupport;
import com.velmetia.directedit.OperationToPropertyEditManager;
import com.velmetia.editing.parse.ParsingDirectEditPolicy;
import com.velmetia.editing.parse.ParsingCellEditor;
import com.velmetia.diagrams.classdiagram.figures.OperationFigure;
import com.velmetia.uml.unparse.OperationUnparser;
import com.velmetia.diagrams.editpolicies.DecorationAwareTextDirectEditManager;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editpolicies.DirectEditCommandPolicy;
import com.velmetia.diagrams.editpolicies.FlowLayoutChildEditPolicy;
import com.velmetia.diagrams.editpolicies.ParameterGroupEditPolicy;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.obf.util.FigureDecorator;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagrams.editpolicies.FigureModelMapper;
import com.velmetia.obf.viewers.NamedElementViewer;
import com.velmetia.uml.diagrams.classifier.Operation2;
import com.velmetia.uml.diagrams.classifier.Parameter2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.gmf.runtime.gef.ui.internal.tools.DelegatingDragEditPartsTracker;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;

/**
 * Edit part for one operation row of a classifier. As a FigureModelMapper it maps the NAME, VISIBILITY
 * and TYPE handles to the sub-labels of its OperationFigure.
 */
public class OperationEditPart
extends AbstractNodeEditPart
implements FigureModelMapper {

	/**
	 * Set only in createContentFigure. Methods that read it are valid only after the figure exists.
	 */
	private OperationFigure figureContainer;

	/**
	 * Handles direct-edit requests passed on by performRequest; the editor it creates starts from
	 * the text returned by getEditText.
	 */
	private DirectEditSupport directEditHelper = new DirectEditSupport() {
		

		// Turns the UML operation into the signature text that the direct editor shows.
		private OperationUnparser formatter = new OperationUnparser();

		@Override
		protected ParsingCellEditor createManager() {

			// The ZoomManager is read from the viewer's properties under the key
			// ZoomManager.class.toString(), and the locator is built from this part's figure and
			// content figure.
			return new OperationToPropertyEditManager(
					OperationEditPart.this, TextCellEditor.class,
					createLocator(figure, getContentFigure(), 
						(ZoomManager)getViewer().getProperty(ZoomManager.class.toString()))) {
				@Override
				protected void initCellEditor() {
					super.initCellEditor();
				}
			};
				
		}

		/**
		 * Returns the selection range for direct editor. 
		 */
		@Override
		protected Point getSelectionRange(String signatureString) {
			// getClassifier returns the operation model, so this is the operation's name. Example:
			// for "+ getSize() : int" and the name "getSize", startIdx is 2 and endIdx is 9. Only
			// the first occurrence is found; if the name is absent, the range is (-1, name length
			// - 1).
			String className = getClassifier().getName();
			int startIdx = signatureString.indexOf(className);
			int endIdx = startIdx + className.length();
			return new Point(startIdx, endIdx);
		}
		
		@Override
		public String getEditText(Request request) {
			// The model must be an Operation2 whose model element is a UML Operation, or these
			// casts throw ClassCastException.
			Operation2 model = (Operation2) getModel();
			return formatter.describeOperation((org.eclipse.uml2.uml.Operation) model.getModelElement()).toString();
		}
	};

	public OperationEditPart(){
		// Every instance registers itself with the editor plugin as soon as it is created.
		DiagramsEditorPlugin.getDefault().registerEditPart(this);
	}
	
	protected IFigure createContentFigure() {
		// The figure is stored before it is returned, because getNameLabel, getContentPaneFor and
		// refreshVisuals read figureContainer.
		figureContainer = new OperationFigure(this);
		return figureContainer;
	}

	public Label getNameLabel() {
		return figureContainer.getNameLabel();
	}

	public Operation2 getClassifier() {
		// This returns the operation model itself, not its owning classifier.
		return (Operation2) getModel();
	}
	

	/**
	 * The primary selection is dragged itself, otherwise the parent is dragged.
	 */
	public DragTracker getDragTracker(Request request) {
		// Only the primary selection is dragged as itself; any other selection state hands the
		// drag to the parent part.
		if(getSelected()==EditPart.SELECTED_PRIMARY){
			return new DragEditPartsTracker(this);
		}
		return new DelegatingDragEditPartsTracker(this, getParent());
	}
	
	public Command createDeleteCommand(GroupRequest request) 
	{
		Element element = getUmlElement();

		// With no UML element behind this part, no delete command is produced.
		if (element == null)
			return null;
		return new DeleteUmlElementCommand(com.velmetia.diagram.ui.DiagramUtils.getEditorOf(this),element, Messages.OperationEditPart_0); 
	}
	

	@Override
	protected void attachModel() {
		// Runs super first; after that the adapter is attached to each parameter, each raised
		// exception and the header.
		super.attachModel();
		Operation2 classifier = (Operation2)getDiagramElement();
		@SuppressWarnings("unchecked")
		Iterator<Parameter2> parameterIter = classifier.getParameters().iterator();
		for(;parameterIter.hasNext();){
			Parameter2 param = parameterIter.next();
			getModelAdapter().attachTo(param);
		}
		@SuppressWarnings("unchecked")
		Iterator<Parameter2> ownedIter = classifier.getRaisedExceptions().iterator();
		for(;ownedIter.hasNext();){
			Parameter2 param = ownedIter.next();
			getModelAdapter().attachTo(param);
		}
		getModelAdapter().attachTo(classifier.getHeader());
	}

	protected DirectEditManager createDirectEditManager(CellEditorLocator locator) {
		// The cell editor type passed on is NamedElementViewer.
		return new DecorationAwareTextDirectEditManager(this, NamedElementViewer.class, locator);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
        // Two direct-edit policies are installed, one under a custom role key and one under the
        // standard role, alongside flow layout and parameter-group container policies.
        installEditPolicy("CustomDirectEditPolicy", new ParsingDirectEditPolicy()); //$NON-NLS-1$
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new DirectEditCommandPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new FlowLayoutChildEditPolicy());
		installEditPolicy(EditPolicy.CONTAINER_ROLE, new ParameterGroupEditPolicy());
	}


	@Override
	public void performRequest(Request request) {
		// Direct-edit requests never reach super.performRequest; every other request does.
		if (directEditHelper.isDirectEditRequest(request)) {
			directEditHelper.handleRequest(request, figure, this);
		} else
			super.performRequest(request);
	}

	@Override
	protected void addChildVisual(EditPart childEditPart, int index) {
		// Children are placed in the container chosen by getContentPaneFor rather than a single
		// content pane; the index is converted to a position within that container.
		IFigure child = ((GraphicalEditPart) childEditPart).getFigure();
		IFigure pane = getContentPaneFor(childEditPart);
		int localIndex = 0;
		// Counts the earlier children that share this child's pane, which gives its position
		// inside that pane. Example: with children p1, p2, s1, inserting a parameter at index 2
		// gives localIndex 2, while inserting a stereotype application at index 3 gives 0. The
		// size check stops the loop when index is past the current children.
		for (int i = 0; i < index && i < getChildren().size(); i++) {
			if (getContentPaneFor((EditPart) getChildren().get(i)) == pane)
				localIndex++;
		}
		pane.add(child, localIndex);
	}

	@SuppressWarnings("unchecked")
	protected List<DiagramObject> getModelChildren() {
		// Parameters come first, then whatever DiagramUtils adds. This order sets the child
		// indices.
		List children = new ArrayList();
		// Parameters come before stereotype applications, so the global child index of a
		// stereotype application is always greater than that of any parameter.
		children.addAll(getClassifier().getParameters());
		com.velmetia.diagram.ui.DiagramUtils.addStereotypeApplications(children, getClassifier());
		return children;
	}

	protected IFigure getContentPaneFor(EditPart child) {
		// Only StereotypeApplicationEditPart children go to the suffix figure; any other child
		// goes to the parameter list.
		if (child instanceof StereotypeApplicationEditPart) {
			return figureContainer.getSuffixFigure();
		}
		return figureContainer.getParameterList();
	}
	
	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();

		Operation2 classifier = getClassifier();
		figureContainer.getNameLabel().setText(classifier.getName());
		// Abstract operations are drawn in italics and static ones underlined.
		figureContainer.setItalic(classifier.isAbstract()); 
		figureContainer.setUnderlined(classifier.isStatic()); 
		// With no header, the visibility label keeps whatever it showed before.
		if (classifier.getHeader() != null) {
			ImageRegistry registry = DiagramPlugin.getInstance()
					.getImageRegistry();
			String label = classifier.getHeader().getLabel();
			// The header's label is mapped by DiagramUtils to an image registry key.
			Image icon = registry.get(DiagramUtils.operationVisibilityIcon(label));
			figureContainer.getVisibilityLabel().setIcon(icon);
			// the text is shown only when no icon is registered for the visibility
			figureContainer.getVisibilityLabel().setText(icon == null ? label : null);
		}

		// A multiplicity is shown only when it is not exactly 1..1. For example, min 0 and max 1
		// shows "[" + label + "]", while min 1 and max 1 shows nothing.
		if (classifier.getCardinality() != null && 
		    (classifier.getCardinality().getMax() != 1 ||
		     classifier.getCardinality().getMin() != 1)) 
		{
			figureContainer.getMultiplicityLabel().setText("[" + classifier.getCardinality().getLabel() + "]");
		} else {
			figureContainer.getMultiplicityLabel().setText(""); //$NON-NLS-1$
		}
		
		String returnType = ""; //$NON-NLS-1$
		// Without a return type, the label text becomes empty.
		if (classifier.getReturnType() != null) {
			returnType = classifier.getReturnType().getName();
			
			if (classifier.getReturnType().getModelElement() != null) {
				// The tooltip shows the type's qualified name; the model element is cast to a UML
				// Classifier.
				figureContainer.getReturnTypeLabel().setToolTip(new Label(((org.eclipse.uml2.uml.Classifier) classifier.getReturnType().getModelElement()).getQualifiedName()));
			}
		}
		
		figureContainer.getReturnTypeLabel().setText(returnType);
		// Decorations are drawn into the suffix figure, the same pane that holds the stereotype
		// application children.
		FigureDecorator.decorate(com.velmetia.diagram.ui.DiagramUtils.getEditorOf(this), classifier, figureContainer.getSuffixFigure());
		refreshDecoration();
	}


	public ElementPart findModelAt(org.eclipse.draw2d.geometry.Point location) {
		// A null location gives null. A point outside the name, type and visibility labels gives
		// NONE.
		if (location == null)
			return null;
		return findModel(((OperationFigure) getContentFigure()).findFigureAt(location));
	}


	@Override
	public IFigure findFigure(ElementPart position) {
		if (position == null)
			return null;
		IFigure result = null;
		OperationFigure opFig = (OperationFigure) getContentFigure();
		// Only NAME, VISIBILITY and TYPE have a figure; any other handle gives null.
		switch (position) {
		case NAME:
			result = opFig.getNameLabel();
			break;
			
		case VISIBILITY:
			result = opFig.getVisibilityLabel();
			break;
		case TYPE:
			result = opFig.getReturnTypeLabel();
			break;
		default:
			return null;
		}
		return result;
	}

	@Override
	public ElementPart findModel(IFigure figure) {
		OperationFigure operationFigure = (OperationFigure) getContentFigure();
		// Labels are matched by identity; any other figure, including null, gives NONE.
		if (figure == operationFigure.getNameLabel()) {
			return ElementPart.NAME;
		} else if (figure == operationFigure.getReturnTypeLabel()) {
			return ElementPart.TYPE;
		} else if (figure == operationFigure.getVisibilityLabel()) {
			return ElementPart.VISIBILITY;
		}
		return ElementPart.NONE;
	}
	

	@SuppressWarnings("unchecked")
	public List<DiagramObject> getModelConnections(DiagramObject element) {
		// Children are returned only when the element equals this part's operation; otherwise an
		// empty list is returned.
		if (getClassifier() != null && getClassifier().equals(element)) {
			return com.velmetia.diagram.ui.DiagramUtils.visibleChildren(element);
		}
		return Collections.emptyList();
	}
}
