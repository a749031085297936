/*
 * Shows one UML attribute as a row of a class figure and keeps that row's labels in step with its
 * Property2 view model. The labels are the visibility, the derived slash, the name, the type, the
 * multiplicity and the default value, and a static attribute is underlined. Direct-edit requests
 * are caught in performRequest and handled by an inner DirectEditSupport, which edits the whole
 * textual form of the property with the name preselected; every other request goes to the
 * superclass. attachModel also observes the header, type and cardinality objects, so
 * refreshVisuals runs when any of them changes. findModel and findFigure map between the row's
 * labels and ElementPart values, and findModelAt uses them to hit-test a point.
 */
package com.velmetia.obf.editparts;


import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.RangeLabel;
import com.velmetia.editing.parse.ParseTarget;
import com.velmetia.editing.parse.ParsingDirectEditPolicy;
import com.velmetia.editing.parse.ParsingCellEditor;
import com.velmetia.commands.delete.DeleteUmlElementCommand;
import com.velmetia.obf.diagram.DiagramUtils;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.directedit.DirectEditSupport;
import com.velmetia.directedit.PropertyToOperationEditManager;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editpolicies.DiagramLayoutEditPolicy;
import com.velmetia.diagrams.editpolicies.DecorationAwareTextDirectEditManager;
import com.velmetia.diagrams.editpolicies.AttributeDirectEditPolicy;
import com.velmetia.diagrams.editpolicies.ClassifierGroupEditPolicy;
import com.velmetia.diagrams.classdiagram.figures.ClassFigure;
import com.velmetia.uml.unparse.PropertyUnparser;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editparts.StereotypeApplicationEditPart;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.obf.util.FigureDecorator;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagrams.editpolicies.FigureModelMapper;
import com.velmetia.obf.viewers.NamedElementViewer;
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

/**
 * Edit part for one attribute row drawn as a ClassFigure; as FigureModelMapper it maps points and
 * figures to the editable parts of the row (name, type, visibility, value, multiplicity).
 */
public class AttributeEditPart extends ValueLabelEditPart implements FigureModelMapper {


	/**
	 * Direct-edit helper whose cell editor is placed over this row's figure and content figure at
	 * the viewer's current zoom.
	 */
	private DirectEditSupport directEditHelper = new DirectEditSupport() {

		private PropertyUnparser propertyNameProvider = new PropertyUnparser();

		@Override
		protected ParsingCellEditor createManager() {
			// The ZoomManager is fetched from the viewer's properties, keyed by the string form of
			// its class.
			return new PropertyToOperationEditManager(AttributeEditPart.this,
					TextCellEditor.class, createLocator(figure, getContentFigure(),
							(ZoomManager) getViewer().getProperty(
									ZoomManager.class.toString()))) {

				@Override
				protected void initCellEditor() {
					super.initCellEditor();
				}
			};
		}

		@Override
		public String getEditText(Request request) {
			Property2 model = (Property2) getModel();
			// The edit text is the complete unparsed property, not only its name, so
			// getModelElement must return a UML Property.
			return propertyNameProvider.describeProperty((Property) model.getModelElement()).toString();
		}

		// Selects the attribute name within the edited text
		@Override
		protected Point getSelectionRange(String value) {
			String name = getAttributeModel().getName();
			// indexOf takes the first match: with value "+ count : int" and name "count", start is
			// 2 and end is 7. If the name does not occur, start is -1.
			int start = value.indexOf(name);
			int end = start + name.length();
			return new Point(start, end);
		}
	};


	/**
	 * Every method below that casts getContentFigure() to ClassFigure relies on this figure.
	 */
	protected IFigure createContentFigure() {
		return new ClassFigure(this); 
	}


	protected DirectEditManager createDirectEditManager(CellEditorLocator locator) {
		// The cell editor type passed here is NamedElementViewer.
		return new DecorationAwareTextDirectEditManager(this, NamedElementViewer.class, locator);

	}

	protected IFigure getContentPaneFor(EditPart childEditPart) {
		// Stereotype application children are laid out inside the properties box; every other
		// child goes straight into the content figure.
		if(childEditPart instanceof StereotypeApplicationEditPart) {
			return ((ClassFigure)getContentFigure()).getPropertiesBox(); 
		}
		return getContentFigure();
	}

	
	@Override
	public void performRequest(Request request) {
		// The check runs before super, so direct edits always use the helper's parsing editor
		// rather than the inherited handling.
		if (directEditHelper.isDirectEditRequest(request)) {
			directEditHelper.handleRequest(request, figure, this);
		} else {
			super.performRequest(request);
		}
	}

	
	public DragTracker getDragTracker(Request request) {
		// A row that is the primary selection is dragged itself. In any other selection state the
		// tracker is built with the parent, so the drag acts on the containing part.
		return (getSelected() == SELECTED_PRIMARY) ? new DragEditPartsTracker(this) : new DelegatingDragEditPartsTracker(this, getParent());
	}

	@Override
	protected List<DiagramObject> getModelChildren() {
		List<DiagramObject> children = new ArrayList<DiagramObject>();
		children.addAll(com.velmetia.diagram.ui.DiagramUtils.visibleChildren(getAttributeModel()));
		// the type is drawn by the row's type label
		children.remove(getAttributeModel().getType());
		// remove leaves the list unchanged when the type is not among the visible children.
		return children;
	}


	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		// Two direct-edit policies are installed: one under a custom role name and one under the
		// standard direct-edit role.
		installEditPolicy("CustomDirectEditPolicy", new ParsingDirectEditPolicy());
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new AttributeDirectEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new DiagramLayoutEditPolicy() {
			
			@Override
			protected Command getCreateCommand(CreateRequest request) {
				Object type = request.getNewObjectType();
				// The types are compared by identity with the icon constants. Creating an
				// attribute or an operation over a row is answered by the parent part's command,
				// not by this row's layout policy.
				if(type == ElementTypeIcons.attributeIcon || type == ElementTypeIcons.operationIcon) {
					return AttributeEditPart.this.getParent().getCommand(request);
				}
				return super.getCreateCommand(request); 
			}
		});
		installEditPolicy("ContainerEditPolicy", 
				new ClassifierGroupEditPolicy());
	}


	@Override
	public Command createDeleteCommand(GroupRequest deleteRequest) {
		// Returns null, so no delete is offered, when the row has no UML element.
		Property property = (Property)getUmlElement();
		if(property == null) {
			return null; 
		}
		DiagramEditor domain = com.velmetia.diagram.ui.DiagramUtils.getEditorOf(this); 
		Association assoc = property.getAssociation(); 
		if(assoc != null) {
			// This command deletes the whole association.
			DeleteUmlElementCommand cmd = new DeleteUmlElementCommand(domain, assoc, Messages.AttributeEditPart_0);
			// An association-owned end goes away together with its association
			if(property.getOwner() == assoc) { 
				return cmd;
			}
			// For an end owned by the class, chain gives one command that first deletes the
			// property and then the association, so the two are undone together.
			return new DeleteUmlElementCommand(domain, property, Messages.AttributeEditPart_0).chain(cmd);
		}
		// A plain attribute with no association is deleted on its own.
		return new DeleteUmlElementCommand(domain, property, Messages.AttributeEditPart_0); 
	}

	@Override
	protected void attachModel() {
		super.attachModel();
		// Visibility, type and multiplicity are observed so that changes to them trigger a refresh of this row.
		getModelAdapter().attachTo(((Property2)getDiagramElement()).getHeader()); 
		getModelAdapter().attachTo(((Property2)getDiagramElement()).getType()); 
		getModelAdapter().attachTo(((Property2)getDiagramElement()).getCardinality());
	}
	

	public Property2 getAttributeModel() {
		return (Property2)getModel(); 
	}
	

	public Label getNameLabel() {
		return ((ClassFigure)getContentFigure()).getNameLabel(); 
	}

	@Override 
	protected void refreshVisuals() {
		super.refreshVisuals();
		Property2 model = getAttributeModel(); 
		ClassFigure classFigure = (ClassFigure)getContentFigure(); 	
        if(model.getHeader() != null) {
            ImageRegistry imgReg = DiagramPlugin.getInstance().getImageRegistry();
            String name = model.getHeader().getLabel();
            // The icon is looked up by the visibility's label. If the registry has no image for
            // it, the label shows the text instead; with an image, the text is cleared.
            Image img = imgReg.get(DiagramUtils.propertyVisibilityIcon(name));
            classFigure.getVisibilityLabel().setIcon(img);  
            classFigure.getVisibilityLabel().setText(img != null ? null : name);
        }
 
		// The slash is both shown and enabled only for derived attributes.
		classFigure.getSlashLabel().setVisible(getAttributeModel().isDerived());
		classFigure.getSlashLabel().setEnabled(getAttributeModel().isDerived());
		classFigure.getNameLabel().setText(model.getName());
		// The type label shows an empty string when there is no type or the type has no name.
		String nm = ""; 
		if(model.getType() != null) {
			nm = model.getType().getName();
			if(nm == null) {
				nm = "";    
			}
		}
		classFigure.getTypeLabel().setText(nm);
		// The tooltip gives the qualified name of the UML property's type, read from the model
		// element rather than the view model.
		if(model.getModelElement() != null && ((Property)model.getModelElement()).getType() != null) { 
			classFigure.getTypeLabel().setToolTip(new Label(((Property)model.getModelElement()).getType().getQualifiedName()));	
		}
		RangeLabel multiplicity = model.getCardinality(); 
		if(multiplicity != null) {
			int min = multiplicity.getMin(); 
			int max = multiplicity.getMax(); 
			// The default multiplicity 1..1 is hidden. For example, 0..1 shows min 0 and max 1,
			// while 1..1 clears the label. A missing cardinality also clears it.
			if(min == 1 && max == 1) {
				classFigure.clearMultiplicity(); 
			} else {
				classFigure.setMultiplicity(min, max); 
			}
		} else {
			classFigure.clearMultiplicity(); 
		}

		// Static attributes are drawn underlined.
		classFigure.setUnderlined(model.isStatic()); 
		
		refreshValueLabel(); 

		// Decorations are drawn into the properties box, the same box that holds stereotype
		// children.
		FigureDecorator.decorate(com.velmetia.diagram.ui.DiagramUtils.getEditorOf(this), model, classFigure.getPropertiesBox()); 
		
		refreshDecoration(); 
	}


	public ElementPart findModelAt(org.eclipse.draw2d.geometry.Point p) {
		// A null point yields null rather than NONE.
		if(p == null) {
			return null; 
		}
		ClassFigure figure = (ClassFigure)getContentFigure(); 
		// A point over no label, or over a figure nested inside a label, maps to NONE.
		IFigure childFig = figure.findFigureAt(p); 
		return findModel(childFig); 
	}


	@Override
	public ElementPart findModel(IFigure contains) {
		ClassFigure figure = (ClassFigure)getContentFigure(); 
		// Matching is by identity with the label figures themselves.
		if(contains == figure.getNameLabel()) {
			return ElementPart.NAME; 
		} else if(contains == figure.getTypeLabel()) {
			return ElementPart.TYPE; 
		} else if(contains == figure.getVisibilityLabel()) {
			return ElementPart.VISIBILITY; 
		} else if(contains == figure.getValueLabel()) {
			return ElementPart.DEFAULT_VALUE; 
		} else if(contains == figure.getMultiplicityLabel()) {
			return ElementPart.CARDINALITY; 
		} else {
			return ElementPart.NONE; 
		}
	}


	@Override
	public IFigure findFigure(ElementPart feature) {
		if(feature == null) {
			return null; 
		}
		IFigure figure = null;
		ClassFigure classFigure = (ClassFigure)getContentFigure(); 
		switch(feature) {
		case NAME:
			figure = getNameLabel(); 
			break;
		case TYPE:
			figure = classFigure.getTypeLabel(); 
			break;	
		case VISIBILITY:
			figure = classFigure.getVisibilityLabel(); 
			break;
		case CARDINALITY:
			figure = classFigure.getMultiplicityLabel();	
			break;
		case DEFAULT_VALUE:
			figure = classFigure.getValueLabel(); 
			break;
		default:
			break;
		}
		return figure; 
	}



	protected ParseTarget getDirectEditType() {
		// Tells the parsing machinery to read edited text as an attribute declaration.
		return ParseTarget.ATTRIBUTE; 
	}

	
	@Override
	protected String getValueText() {
		// The value label's text is the attribute's default value.
		return getAttributeModel().getDefaultValue(); 
	}


	public List<DiagramObject> getConnectionsFor(DiagramObject model) {
		// Only this row's own model gets its visible children; any other model, including null,
		// gets an empty list.
		if(getAttributeModel() != null && getAttributeModel().equals(model)) {
			return com.velmetia.diagram.ui.DiagramUtils.visibleChildren(model);
		}
		return Collections.emptyList();
	}

}
