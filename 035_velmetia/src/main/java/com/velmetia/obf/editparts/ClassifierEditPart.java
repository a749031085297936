/*
 * Shows a classifier as a GEF diagram node with three compartments (attributes, operations, nested
 * classifiers) and supplies the model children and the source and target connections that GEF
 * turns into child and connection edit parts. refreshVisuals copies the name, the abstract flag
 * (as italics) and the tooltips from the Classifier2 model into the figure, then refreshes the
 * figure and its compartments. getContentPaneFor sends each child figure to the header, the
 * footer, a compartment or the main figure, and addChildVisual turns GEF's overall child index
 * into a row within that pane. Subclasses supply the concrete figure through createMainFigure, and
 * the nestedClassifiersVisible flag decides whether the member types compartment counts as having
 * content.
 */
package com.velmetia.obf.editparts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.jface.viewers.TextCellEditor;

import com.velmetia.diagrams.CompartmentKind;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.Generalization2;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.adapters.EditPartClassArray;
import com.velmetia.obf.adapters.EditPartClassList;
import com.velmetia.obf.classfigures.NestedClassifiersCompartmentFigure;
import com.velmetia.obf.delete.DeleteClassifierCommand;
import com.velmetia.obf.diagramutil.Compartment;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.TooltipUpdater;
import com.velmetia.editing.parse.ParsingCellEditor;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editing.parse.ParsingDirectEditPolicy;
import com.velmetia.directedit.CustomDirectEditManager;
import com.velmetia.obf.figures.BaseNodeFigure;
import com.velmetia.obf.filters.FilterManager;
import com.velmetia.obf.figures.ContentFigureProvider;
import com.velmetia.obf.figures.ListCompartmentFigure;
import com.velmetia.diagrams.editpolicies.ExplorativeBrowsingEditPolicy;
import com.velmetia.diagrams.editpolicies.FigureCellEditorLocator;
import com.velmetia.layout.ScaledResizeTracker;
import com.velmetia.diagrams.editparts.ContainerNodeEditPart;
import com.velmetia.diagrams.editparts.StereotypeApplicationEditPart;
import com.velmetia.obf.parts.FooterChildEditPart;
import com.velmetia.diagrams.editpolicies.ClassifierContainerEditPolicy;
import com.velmetia.diagrams.editpolicies.ConnectionEditPolicy;
import com.velmetia.diagrams.editpolicies.ClassifierCreateEditPolicy;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.Property2;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.Dependency;
import com.velmetia.uml.diagrams.classifier.PackageImport;
import com.velmetia.uml.diagrams.classifier.TemplateBinding2;

public abstract class ClassifierEditPart extends ContainerNodeEditPart {
	/**
	 * Starts as false, so hasContentFor reports the member types compartment as empty until
	 * setNestedClassifiersVisible(true) is called.
	 */
	private boolean nestedClassifiersVisible = false;

	/**
	 * Each subclass returns its own node figure; the casts to BaseNodeFigure throughout this class
	 * rely on that return type.
	 */
	protected abstract BaseNodeFigure createMainFigure();

	public Classifier2 getClassifier() {
		return (Classifier2) getModel();
	}

	public void setNestedClassifiersVisible(boolean nestedClassifiersVisible) {
		this.nestedClassifiersVisible = nestedClassifiersVisible;
	}

	public boolean isNestedClassifiersVisible() {
		return nestedClassifiersVisible;
	}

	protected BaseNodeFigure getNamedFigure() {
		return getClassifierFigure();
	}

	// The container edit part creates the figure on first access, through createMainFigure.
	protected final BaseNodeFigure getClassifierFigure() {
		return (BaseNodeFigure) getContentFigure();
	}

	/**
	 * Fills the compartment map by kind; setCompartmentsVisible, getContentPaneFor and
	 * hasContentFor look entries up here, and a kind missing from the map would fail on the casts
	 * and getContentPane calls there.
	 */
	protected void createCompartments() {
		getCompartments().put(CompartmentKind.ATTRIBUTE_COMPARTMENT,
				new Compartment(this, CompartmentKind.ATTRIBUTE_COMPARTMENT,
				new ListCompartmentFigure()));
		getCompartments().put(CompartmentKind.METHOD_COMPARTMENT,
				new Compartment(this, CompartmentKind.METHOD_COMPARTMENT,
				new ListCompartmentFigure()));
		getCompartments().put(CompartmentKind.MEMBER_TYPES_COMPARTMENT,
				new Compartment(this, CompartmentKind.MEMBER_TYPES_COMPARTMENT,
				new NestedClassifiersCompartmentFigure()));
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		// These are installed after super.createEditPolicies(), so under GEF's role rules any
		// policy the superclass put under the same role key is replaced.
		installEditPolicy("CustomDirectEditPolicy", new ParsingDirectEditPolicy());
		installEditPolicy("GraphicalNodeEditPolicy", new ConnectionEditPolicy());
		installEditPolicy("ContainerEditPolicy", new ClassifierContainerEditPolicy());
		installEditPolicy("LayoutEditPolicy", new ClassifierCreateEditPolicy());
		installEditPolicy("explorativeBrowsingRole", new ExplorativeBrowsingEditPolicy());
	}

	// Each compartment is updated with the result of the previous one.
	protected void setCompartmentsVisible(boolean visible) {
		// The incoming flag reaches only the attribute compartment directly; the operations and
		// member types compartments receive whatever the previous addCompartmentFigure call
		// returned.
		boolean attributesVisible = addCompartmentFigure((Compartment) getCompartments().get(CompartmentKind.ATTRIBUTE_COMPARTMENT), visible);
		boolean operationsVisible = addCompartmentFigure((Compartment) getCompartments().get(CompartmentKind.METHOD_COMPARTMENT), attributesVisible);
		addCompartmentFigure((Compartment) getCompartments().get(CompartmentKind.MEMBER_TYPES_COMPARTMENT), operationsVisible);
	}

	@Override
	public Object getAdapter(Class type) {
		// Parameter parts are reported as a list and operation and attribute parts as an array;
		// any other adapter type is resolved by the superclass.
		if (type == EditPartClassList.class) {
			return new EditPartClassList(ParameterEditPart.class);
		}
		if (type == EditPartClassArray.class) {
			return new EditPartClassArray(OperationEditPart.class, AttributeEditPart.class);
		}
		return super.getAdapter(type);
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		Classifier2 classifier = getClassifier();
		BaseNodeFigure figure = (BaseNodeFigure) getContentFigure();
		// The label text follows the model name on every refresh, and abstract classifiers are
		// drawn in italics.
		getNameLabel().setText(classifier.getName());
		figure.setItalic(classifier.isAbstract());
		TooltipUpdater.updateTooltips(DiagramUtils.getEditorOf(this), classifier, figure);
		refreshFigure();
		refreshCompartments();
	}

	public Command createDeleteCommand(GroupRequest request) {
		// When no UML element backs this part, null is returned and no delete command is offered.
		return getUmlElement() == null ? null : new DeleteClassifierCommand(DiagramUtils.getEditorOf(this), getClassifier());
	}

	@Override
	public List<EdgeElement> getModelSourceConnections() {
		// Works on a copy of the superclass list. Generalizations and package imports are added
		// only when both the edge and its far end are shown, and the containment edge only when it
		// exists and both it and its enclosing item are shown. Template bindings are always added.
		// For example, a generalization whose supplier is hidden is left out, so it does not
		// become a connection.
		List list = new ArrayList<>(super.getModelSourceConnections());
		Classifier2 classifier = getClassifier();
		for (Iterator iterator = classifier.getGeneralizations().iterator(); iterator.hasNext();) {
			Dependency generalization = (Dependency) iterator.next();
			if (DiagramUtils.isShown(generalization) && DiagramUtils.isShown(generalization.getSupplier())) {
				list.add(generalization);
			}
		}
		Generalization2 ownerConnection = classifier.getContainment();
		if (ownerConnection != null && DiagramUtils.isShown(ownerConnection) && DiagramUtils.isShown(ownerConnection.getEnclosingItem())) {
			list.add(ownerConnection);
		}
		for (Iterator iterator1 = classifier.getTemplateBindings().iterator(); iterator1.hasNext();) {
			TemplateBinding2 binding = (TemplateBinding2) iterator1.next();
			list.add(binding);
		}
		for (Iterator iterator2 = classifier.getPackageImports().iterator(); iterator2.hasNext();) {
			PackageImport packageImport = (PackageImport) iterator2.next();
			if (DiagramUtils.isShown(packageImport) && DiagramUtils.isShown(packageImport.getImportedPackage())) {
				list.add(packageImport);
			}
		}
		return list;
	}

	@Override
	public List<EdgeElement> getModelTargetConnections() {
		Classifier2 classifier = getClassifier();
		// Adds directly to the list returned by the superclass. Redefinitions are kept when the
		// edge and its client are shown, and containments when the edge and the contained item are
		// shown. Template bindings are always added.
		List modelTargetConnections = super.getModelTargetConnections();
		for (Iterator iterator = classifier.getRedefinedClassifiers().iterator(); iterator.hasNext();) {
			Dependency generalization = (Dependency) iterator.next();
			if (DiagramUtils.isShown(generalization) && DiagramUtils.isShown(generalization.getClient())) {
				modelTargetConnections.add(generalization);
			}
		}
		for (Iterator iterator1 = classifier.getContainments().iterator(); iterator1.hasNext();) {
			Generalization2 connection = (Generalization2) iterator1.next();
			if (DiagramUtils.isShown(connection) && DiagramUtils.isShown(connection.getContainedItem())) {
				modelTargetConnections.add(connection);
			}
		}
		for (Iterator iterator2 = classifier.getTemplateBindingsList().iterator(); iterator2.hasNext();) {
			TemplateBinding2 binding = (TemplateBinding2) iterator2.next();
			modelTargetConnections.add(binding);
		}
		return modelTargetConnections;
	}

	@Override
	protected List<DiagramObject> getModelChildren() {
		// In this order, the children are the shown displayable attributes, the visible
		// operations, the stereotype applications, the visible parents and, if there is one, the
		// owning package.
		List modelChildren = super.getModelChildren();
		Classifier2 classifier = getClassifier();
		modelChildren.addAll(getCompartmentChildren(CompartmentKind.ATTRIBUTE_COMPARTMENT, false));
		DiagramUtils.addVisibleDiagramElements(modelChildren, classifier.getOwnedOperations());
		DiagramUtils.addStereotypeApplications(modelChildren, classifier);
		DiagramUtils.addVisibleDiagramElements(modelChildren, classifier.getAllParents());
		if (classifier.getOwningPackage() != null) {
			modelChildren.add(classifier.getOwningPackage());
		}
		// Rows that an active filter hides (the visibility of its overrides) are not drawn.
		DiagramEditor editor = DiagramUtils.getEditorOf(this);
		// When no editor is found, the list is returned without the filter pass.
		if (editor != null) {
			FilterManager filters = (FilterManager) editor.getAdapter(FilterManager.class);
			modelChildren.removeIf(child -> !filters.filterDiagram((DiagramObject) child, null).isVisible());
		}
		return modelChildren;
	}

	@Override
	protected void attachModel() {
		super.attachModel();
		// AssociationEndPair ends on both sides are observed with this classifier; null ends are
		// skipped.
		for (Iterator iterator = getClassifier().getAssociationEnds().iterator(); iterator.hasNext();) {
			AssociationEndPair association = (AssociationEndPair) iterator.next();
			AssociationEnd end = association.getSourceEnd();
			if (end != null) {
				getModelAdapter().attachTo(end);
			}
		}
		// Source ends come from getAssociationEnds, but target ends come from the inherited
		// members list.
		for (Iterator iterator1 = getClassifier().getInheritedMembers().iterator(); iterator1.hasNext();) {
			AssociationEndPair association = (AssociationEndPair) iterator1.next();
			AssociationEnd end = association.getTargetEnd();
			if (end != null) {
				getModelAdapter().attachTo(end);
			}
		}
	}

	@Override
	protected void addChildVisual(EditPart part, int index) {
		// A template signature figure goes into no content pane. It is overlaid on the comment
		// figure, positioned north-east by a ScaledResizeTracker with the fixed arguments shown,
		// and removeChildVisual takes it off the same way.
		if (part instanceof TemplateSignatureEditPart) {
			getCommentFigure().addOverlay(((TemplateSignatureEditPart) part).getFigure(), new ScaledResizeTracker(getFigure(), PositionConstants.NORTH_EAST, 0, 15, -0.3, 0.0));
		} else if (part instanceof AttributeEditPart || part instanceof OperationEditPart) {
			// The index counts all children; a row's place is after the rows before it in its compartment.
			int row = 0;
			// By the time GEF calls addChildVisual it has already inserted the part into the child
			// list, so subList(0, index) holds the parts before it. Example: children [stereotype,
			// attr A, op X, attr B] and a new attribute at index 4 give row 2, because only A and
			// B share its pane.
			for (Object before : getChildren().subList(0, index))
				if (getContentPaneFor((EditPart) before) == getContentPaneFor(part)) row++;
			super.addChildVisual(part, row);
		} else {
			super.addChildVisual(part, index);
		}
	}

	protected IFigure getContentPaneFor(EditPart part) {
		// The instanceof tests are tried in order, and the first match picks the pane. A nested
		// ClassifierEditPart goes into the member types compartment, and any other part is placed
		// directly in the main figure.
		BaseNodeFigure figure = (BaseNodeFigure) getContentFigure();
		Object pane;
		if (part instanceof AttributeEditPart) {
			pane = ((Compartment) getCompartments().get(CompartmentKind.ATTRIBUTE_COMPARTMENT)).getContentPane();
		} else if (part instanceof OperationEditPart) {
			pane = ((Compartment) getCompartments().get(CompartmentKind.METHOD_COMPARTMENT)).getContentPane();
		} else if (part instanceof StereotypeApplicationEditPart) {
			pane = figure.getHeaderPane();
		} else if (part instanceof FooterChildEditPart) {
			pane = figure.getFooterPane();
		} else if (part instanceof ClassifierEditPart) {
			pane = ((Compartment) getCompartments().get(CompartmentKind.MEMBER_TYPES_COMPARTMENT)).getContentPane();
		} else {
			pane = figure;
		}
		return (IFigure) pane;
	}

	/**
	 * Filters only on isDisplayedAsAttribute, not on isShown. Attributes come back in a new
	 * LinkedList, operations in a read-only view of the model list, and any other kind as an empty
	 * immutable list.
	 */
	public List<? extends DiagramObject> getCompartmentChildren(CompartmentKind kind) {
		if (CompartmentKind.ATTRIBUTE_COMPARTMENT.equals(kind)) {
			List list = new LinkedList<>();
			for (Iterator iterator = getClassifier().getOwnedAttributes().iterator(); iterator.hasNext();) {
				Property2 attribute = (Property2) iterator.next();
				if (attribute.isDisplayedAsAttribute()) {
					list.add(attribute);
				}
			}
			return list;
		}
		if (CompartmentKind.METHOD_COMPARTMENT.equals(kind)) {
			return Collections.unmodifiableList(getClassifier().getOwnedOperations());
		}
		return Collections.emptyList();
	}

	/**
	 * The flag picks which side of isShown is returned. With filtered false only shown elements
	 * are kept, and with filtered true only hidden ones. Attributes not displayed as attributes
	 * are always dropped, and kinds other than attribute or method give an empty list.
	 */
	public List<? extends DiagramObject> getCompartmentChildren(CompartmentKind kind, boolean filtered) {
		List list = null;
		if (CompartmentKind.ATTRIBUTE_COMPARTMENT.equals(kind)) {
			list = getClassifier().getOwnedAttributes();
		} else if (CompartmentKind.METHOD_COMPARTMENT.equals(kind)) {
			list = getClassifier().getOwnedOperations();
		}
		if (list != null) {
			List result = new ArrayList<>(list.size());
			for (DiagramObject element : (List<DiagramObject>) list) {
				// Because && binds before ||, the test reads as "a Property2 that is not displayed
				// as an attribute" or "the isShown test disagrees with the flag". Example: a shown
				// operation with filtered true gives !true != true, which is true, so it is
				// skipped.
				if (element instanceof Property2
						&& !((Property2) element).isDisplayedAsAttribute()
						|| !DiagramUtils.isShown(element) != filtered) {
					continue;
				}
				result.add(element);
			}
			return result;
		}
		return Collections.emptyList();
	}

	@Override
	protected void removeChildVisual(EditPart part) {
		// This mirrors addChildVisual: signature figures come off the comment figure's overlay,
		// and every other part goes through the superclass.
		if (part instanceof TemplateSignatureEditPart) {
			IFigure figure = ((TemplateSignatureEditPart) part).getFigure();
			getCommentFigure().removeOverlay(figure);
		} else {
			super.removeChildVisual(part);
		}
	}

	@Override
	protected boolean hasContentFor(CompartmentKind kind) {
		// The member types compartment needs both superclass content and the visibility flag; for
		// example, with the flag false it reports no content even when nested classifiers exist.
		// Other kinds keep the superclass answer.
		boolean shown = super.hasContentFor(kind);
		if (shown && kind == CompartmentKind.MEMBER_TYPES_COMPARTMENT) {
			shown &= nestedClassifiersVisible;
		}
		return shown;
	}

	/**
	 * Only ElementPart.NAME maps to a figure, the name label; a null target or any other part
	 * yields null.
	 */
	public IFigure findFigure(ElementPart target) {
		if (target == null) {
			return null;
		}
		Label label = null;
		BaseNodeFigure figure = (BaseNodeFigure) getContentFigure();
		switch (target) {
			case NAME:
				label = figure.getNameLabel();
				break;
			default:
				break;
		}
		return label;
	}

	public ElementPart findModel(IFigure figure) {
		// This is the reverse of findFigure: only the exact name label instance maps to NAME, and
		// any other figure gives NONE.
		if (figure == ((BaseNodeFigure) getContentFigure()).getNameLabel()) {
			return ElementPart.NAME;
		}
		return ElementPart.NONE;
	}

	protected ParsingCellEditor createDirectEditManager() {
		// Creates a text cell editor positioned by a FigureCellEditorLocator against the node's
		// content figure.
		return new CustomDirectEditManager(this, TextCellEditor.class, new FigureCellEditorLocator(getContentFigure())) {
			@Override
			protected void initCellEditor() {
				super.initCellEditor();
			}
		};
	}

	protected ContentFigureProvider getHeaderFigure() {
		return getClassifierFigure().getHeader();
	}

	/**
	 * By default classifier nodes report themselves as not nested but explorable.
	 */
	public boolean isNested() {
		return false;
	}

	public boolean isExplorable() {
		return true;
	}
}
