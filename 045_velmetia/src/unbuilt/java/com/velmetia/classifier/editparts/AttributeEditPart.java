/*
 * Shows one UML attribute as a row inside a classifier figure and handles editing, dragging,
 * creating and deleting for that row. refreshVisuals copies the wrapped Property2 view model
 * (visibility, derived flag, name, type, multiplicity, default value, modifiers) into the
 * PropertyFigure's labels. kindOfFigure and getLabelFigure map those labels to ElementPart values
 * and back, so a click point can be tied to the piece of text under it. Direct edit requests go to
 * the anonymous helper below, which starts from the formatted property text with its name
 * selected. Creating an attribute or operation here is passed up to the parent edit part.
 */
package com.velmetia.classifier.editparts;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.Multiplicity;
import com.velmetia.classdiagram.figure.PropertyFigure;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.obf.directedit.DirectEditManagerBase;
import com.velmetia.obf.directedit.TextCellEditManager;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editing.CellEditor2;
import com.velmetia.obf.editing.CellStyle;
import com.velmetia.obf.editing.CustomDirectEditPolicy;
import com.velmetia.obf.labels.DefaultExtensions;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.parts.ModifierEditPart;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.diagram.editpolicies.AttributeDirectEditPolicy;
import com.velmetia.diagram.editpolicies.ClassifierForwardingEditPolicy;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.obf.support.EditPartRegionProvider;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.support.FigureSyncHelper;
import com.velmetia.obf.tools.CreateEditPolicyBase;
import com.velmetia.obf.tools.DirectEditManagerImpl;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.obf.types.ImageKeys;
import com.velmetia.obf.assist.ElementPropertyViewer;
import com.velmetia.uml.diagrams.classifier.Property2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.gmf.runtime.gef.ui.internal.tools.DelegatingDragEditPartsTracker;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Property;

public class AttributeEditPart extends PropertyDisplayEditPart implements
		EditPartRegionProvider {

	/**
	 * Direct-edit helper shared by performRequest; its text editor is placed with the current
	 * figure, content figure and the viewer's ZoomManager so it lines up at the current zoom.
	 */
	private DirectEditManagerBase directEditPolicyHelper = new DirectEditManagerBase() {
		
		private DefaultExtensions defaultExtensions = new DefaultExtensions();

		@Override
		protected CellEditor2 createLabelEditor() {
			return new TextCellEditManager(AttributeEditPart.this, TextCellEditor.class,
					createLocator(figure,getContentFigure(),
							(ZoomManager)getViewer().getProperty(ZoomManager.class.toString()))) {

				@Override
				protected void initCellEditor() {
					super.initCellEditor();

				}

			};
		}

		@Override
		public String getInitialText(Request request) {
			// The edit text is the whole UML property formatted by DefaultExtensions, not only its
			// name.
			Property2 model = (Property2) getModel();
			return defaultExtensions.format((Property) model.getUmlElement()).toString();
		}

		// Selects only the name part of the edited text
		@Override
		protected Point getSelectionRange(String text) {		
			String name = getClassifierModel().getName();
			// The returned Point holds start and end indexes, not start and length: for text "+
			// size : int" and name "size", start is 2 and end is 6.
			final int start = text.indexOf(name);
			final int end = start + name.length();			
			return new Point(start, end);
		}

	};

	protected IFigure createNodeFigure() {
		return new PropertyFigure(this);
	}

	/**
	 * The manager built here edits through an ElementPropertyViewer placed by the given locator.
	 */
	protected DirectEditManager createDirectEditManager(CellEditorLocator locator) {
		return new DirectEditManagerImpl(this, ElementPropertyViewer.class, locator);
	}

	protected IFigure getFigureForPart(EditPart part) {
		// Modifier child figures go into the figure's modifiers area; every other child goes into
		// the content figure.
		if (part instanceof ModifierEditPart) {
			return ((PropertyFigure) getContentFigure()).getModifiersFigure();
		}

		return getContentFigure();
	}

	@Override
	public void performRequest(Request req) {
		boolean handled = false;

		// A direct edit request is used up by the helper, so super never sees it.
		if (directEditPolicyHelper.isDirectEditRequest(req)) {
			directEditPolicyHelper.performDirectEdit(req, figure, this);
			handled = true;
		}

		if (!handled) {
			super.performRequest(req);
		}
	}

	public DragTracker getDragTracker(Request request) {
		// Only the primary selection drags itself; in every other selection state the drag is
		// passed to the parent edit part.
		if (getSelected() == SELECTED_PRIMARY) {
			return new DragEditPartsTracker(AttributeEditPart.this);
		}

		else {
			return new DelegatingDragEditPartsTracker(AttributeEditPart.this, getParent());
		}
	}

	protected List<DiagramElement> getModelChildren() {
		// Copies the visible children into a new list so callers can change it without touching
		// DiagramUtils' result.
		List<DiagramElement> modelChildren = new ArrayList<DiagramElement>();
		modelChildren.addAll(DiagramUtils.visibleChildren(getClassifierModel()));
		return modelChildren;		
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy("CustomDirectEditPolicy", new CustomDirectEditPolicy()); //$NON-NLS-1$
		installEditPolicy("DirectEditPolicy", new AttributeDirectEditPolicy()); //$NON-NLS-1$
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new CreateEditPolicyBase() {
			// Creating attributes or operations is handled by the owning classifier
			@Override
			protected Command getCreateCommand(CreateRequest request) {
				Object newObjectType = request.getNewObjectType();
				if (newObjectType == ElementTypes.ATTRIBUTE
						|| newObjectType == ElementTypes.OPERATION) {
					// The new attribute or operation is created through the parent's command; any
					// other type falls back to the base create command.
					return (Command) getParent().getCommand(request);
				}

				return super.getCreateCommand(request);
			}

		});
		installEditPolicy(EditPolicy.CONTAINER_ROLE, new ClassifierForwardingEditPolicy());
	}
	
	public Command createDeleteCommand(GroupRequest request) {
		Property property = (Property) getSemanticElement();
		// Without a semantic property there is nothing to delete, so no command is returned.
		if (property == null)
			return null;
		
		DiagramEditor domain = DiagramUtils.getEditorOf(this);
		
		Association a = property.getAssociation();
		// A property that is an association end also takes its association with it.
		if (a != null){
			
			DeleteCommand assocCmd = 
				new DeleteCommand(domain, a, Messages.AttributeEditPart_0);
			// When the association itself owns the end, deleting the association is enough;
			// otherwise the property is deleted first and the association deletion is chained
			// after it.
			if (property.getOwner() == a)
				return assocCmd;
			
			return new DeleteCommand(domain, property, Messages.AttributeEditPart_0)
				.chain(assocCmd);
		}
		
		return new DeleteCommand(domain, property, Messages.AttributeEditPart_0);
	}

	@Override
	protected void registerListeners() {
		super.registerListeners();
		// The visibility and type sub-models are passed to the model listener on top of what super
		// registers.
		getModelListener().allModelsAccepted(((Property2) getViewModel()).getVisibility());
		getModelListener().allModelsAccepted(((Property2) getViewModel()).getType());
	}	

	public Property2 getClassifierModel() {
		return ((Property2) getModel());
	}

	public Label getNameLabel() {
		return ((PropertyFigure) getContentFigure()).getNameLabel();
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		Property2 model = getClassifierModel();

		PropertyFigure nodeFigure = (PropertyFigure) getContentFigure();

		// When an image is registered for the visibility label the text is cleared, so the icon
		// and the text are never both shown.
		if (model.getVisibility() != null) {
			ImageRegistry imageRegistry = DiagramPlugin.getInstance().getImageRegistry();
			String text = model.getVisibility().getLabel();
			Image image = imageRegistry.get(ImageKeys.getImageKey(text));
			nodeFigure.getVisibilityLabel().setIcon(image);
			nodeFigure.getVisibilityLabel().setText(image == null ? text : null);
		}
		
		// The derived marker is both hidden and disabled unless the property is derived.
		nodeFigure.getDerivedLabel().setVisible(getClassifierModel().isDerived());
		nodeFigure.getDerivedLabel().setEnabled(getClassifierModel().isDerived());

		nodeFigure.getNameLabel().setText(model.getName());

		// An empty type label is shown when there is no type or the type has no name.
		String typeName = ""; //$NON-NLS-1$
		if (model.getType() != null) {
			typeName = model.getType().getName();
			if (typeName == null) {
				typeName = ""; //$NON-NLS-1$
			}
		}
		nodeFigure.getTypeLabel().setText(typeName);
		
		// The tooltip gives the type's qualified name from the UML element, while the label shows
		// only its short name.
		if (model.getUmlElement() != null
				&& ((Property) model.getUmlElement()).getType() != null){
			nodeFigure.getTypeLabel().setToolTip(
					new Label(((Property)model.getUmlElement()).getType().getQualifiedName())
					);
		}

		Multiplicity multi = model.getMultiplicity();

		if (multi != null) {
			int lowerValue = multi.getLower();
			int upperValue = multi.getUpper();

			// The default multiplicity 1..1 is hidden: lower 1 and upper 1 clear the label, while
			// 0..1 or 1..* are shown.
			if (lowerValue == 1 && upperValue == 1) {
				nodeFigure.clearMultiplicity();
			} else {
				nodeFigure.setMultiplicity(lowerValue, upperValue);
			}
		} else {
			nodeFigure.clearMultiplicity();
		}

		nodeFigure.setUnderlined(model.isUnderlined());

		refreshValueLabel();

		FigureSyncHelper.updateModifiers(
				DiagramUtils.getEditorOf(this), model, nodeFigure.getModifiersFigure());

		refreshAppearance();
	}

	public ElementPart findEditPartAt(org.eclipse.draw2d.geometry.Point absolutePoint) {		
		// A null point matches no label, so the result is null rather than OTHER.
		if (absolutePoint == null)
			return null;
		
		return kindOfFigure(((PropertyFigure) getContentFigure())
				.findFigureAt(absolutePoint));
	}

	@Override
	public ElementPart kindOfFigure(IFigure fig) {
		PropertyFigure nodeFigure = (PropertyFigure) getContentFigure();
		// Figures are matched by identity; a hit on any other part of the figure, including its
		// background, yields OTHER.
		if (fig == nodeFigure.getNameLabel()) {
			return ElementPart.NAME;
		} else if (fig == nodeFigure.getTypeLabel()) {
			return ElementPart.TYPE;
		} else if (fig == nodeFigure.getVisibilityLabel()) {
			return ElementPart.VISIBILITY;
		} else if (fig == nodeFigure.getDefaultValueLabel()) {
			return ElementPart.DEFAULT_VALUE;
		} else if (fig == nodeFigure.getMultiplicityLabel()) {
			return ElementPart.CARDINALITY;
		}		

		return ElementPart.OTHER;
	}

	@Override
	public IFigure getLabelFigure(ElementPart labelKind) {
		// Reverse of kindOfFigure: OTHER or any kind not listed in the switch gives null.
		if (labelKind == null)
			return null;
		
		Label label = null;
		PropertyFigure nodeFigure = (PropertyFigure) getContentFigure();
		
		switch (labelKind) {
			case NAME:
				label = getNameLabel();
				break;
			case TYPE:
				label = nodeFigure.getTypeLabel();
				break;
			case DEFAULT_VALUE:
				label = nodeFigure.getDefaultValueLabel();
				break;
			case VISIBILITY:
				label = nodeFigure.getVisibilityLabel();
				break;				
			case CARDINALITY:
				label = nodeFigure.getMultiplicityLabel();
				break;
			default:
				break;
		}
		
		return label;
	}

	protected CellStyle getDefaultCellStyle() {
		return CellStyle.STANDARD;
	}
	
	@Override
	protected String getValueText() {
		// The shown value text is the model's default value.
		return getClassifierModel().getDefaultValue();		
	}

	public List<DiagramElement> getModelChildrenFor(DiagramElement object) {
		// Visible children are returned only when asked about this part's own model; any other
		// object gets an immutable empty list.
		if (getClassifierModel() != null && getClassifierModel().equals(object))
			return DiagramUtils.visibleChildren(object);
		
		return Collections.emptyList();
	}	
}
