/*
 * Drives an operation node on a class diagram: the model is a DiagramOperation and the figure an
 * OperationFigure built in createPrimaryFigure, whose labels refreshVisuals fills from the model.
 * Child edit parts come from getModelChildren (compartments, then owned children), and
 * addChildVisual splits them between the figure's trailing figure and its parameter list. Direct
 * edit requests that the inner manager understands open a text editor seeded with the formatted
 * operation signature, with the name preselected; other requests go to the superclass. The region
 * methods map the prefix, name and owner labels to ElementPart values and back.
 */
package com.velmetia.classifier.editparts;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.obf.core.DiagramPlugin;
import com.velmetia.obf.directedit.DirectEditManagerBase;
import com.velmetia.obf.directedit.LabelCellEditor;
import com.velmetia.obf.editing.DirectEditManagerImpl;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.obf.editparts.CompartmentEditPart;
import com.velmetia.diagram.editpolicies.ClassifierFlowLayoutEditPolicy;
import com.velmetia.diagram.editpolicies.DirectEditCommandPolicy;
import com.velmetia.diagram.editpolicies.ParameterContainerEditPolicy;
import com.velmetia.obf.editsupport.CellEditor2;
import com.velmetia.obf.editsupport.CustomDirectEditPolicy;
import com.velmetia.classdiagram.figure.OperationFigure;
import com.velmetia.obf.images.ImageKeys;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.obf.support.EditPartRegionProvider;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.support.FigureSyncHelper;
import com.velmetia.obf.text.ProfileExtension;
import com.velmetia.obf.assist.ElementPropertyViewer;
import com.velmetia.uml.diagrams.classifier.Compartment;
import com.velmetia.uml.diagrams.classifier.DiagramOperation;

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

public class ClassifierEditPart3 extends AbstractNodeEditPart implements EditPartRegionProvider {

/** 
     * Basic direct edit manager
     */
    private DirectEditManagerBase directEditManager = new DirectEditManagerBase() {
        // Formats the Operation into the full signature text that getEditText hands to the cell
        // editor.
        private ProfileExtension signatureFormatter = new ProfileExtension();

        /** {@inheritDoc} */
        @Override
        protected CellEditor2 createCellEditor() {
            // The TextCellEditor is placed by a locator built from the node figure, the primary
            // figure and the viewer's zoom manager, which is looked up under the key
            // ZoomManager.class.toString().
            return new LabelCellEditor(ClassifierEditPart3.this, TextCellEditor.class,
                    createLocator(ClassifierEditPart3.this.figure, ClassifierEditPart3.this.getPrimaryFigure(),
                            (ZoomManager) ClassifierEditPart3.this.getViewer().getProperty(
                            ZoomManager.class.toString()))) {
                @Override
                protected void initCellEditor() {
                    super.initCellEditor();
                }
            };
        }

        /** {@inheritDoc} */
        @Override
        protected Point getNameSelection(String editValue) {
            String editText = getClassifier().getName();
            // Selects the name inside the signature text: for edit value "+ run(x : int)" and name
            // "run", indexOf gives 2 and the end is 2 + 3 = 5. If the name does not occur, indexOf
            // returns -1 and the point becomes (-1, length - 1).
            int startIndex = editValue.indexOf(editText);
            int endIndex = startIndex + editText.length();
            return new Point(startIndex, endIndex);
        }

        /**
         * Return the formatted operation as edit-text.
         */
        @Override
        public String getEditText(Request request) {
            // Both casts assume the model is a DiagramOperation wrapping a UML Operation; any
            // other model throws ClassCastException here.
            DiagramOperation classifier = (DiagramOperation) ClassifierEditPart3.this.getModel();
            Operation operation = (Operation) classifier.getElement();
            return signatureFormatter.format(operation).toString();
        }
    };

    /** classifier figure, provides a separate content area where children are added/layout-ed */
    private OperationFigure classFigure;

    /**
     * Keeps the new figure in classFigure as well as returning it; getNameLabel,
     * getContentFigureFor and refreshVisuals read that field and would hit a null if called before
     * this runs.
     */
    protected IFigure createPrimaryFigure() {
        classFigure = new OperationFigure(this);
        return classFigure;
    }
    
    public ClassifierEditPart3() {
        // register this editpart with the editor plugin
        DiagramsEditorPlugin.getInstance().register(this);
    }

    /**
     * Obtain reference to name label in figure.
     * 
     * @return name label
     */
    public Label getNameLabel() {
        return classFigure.getNameLabel();
    }

    /**
     * Obtain reference to model element.
     * 
     * @return model element
     */
    public DiagramOperation getClassifier() {
        // Casts the model to DiagramOperation; the direct edit manager, getModelChildren,
        // refreshVisuals and getChildrenOf all go through it.
        return (DiagramOperation) getModel();
    }

    /**
     * Use a plain drag tracker when primary selected, otherwise delegate to the parent.
     */
    public DragTracker getDragTracker(Request request) {
        // When this part is the primary selection it drags itself; otherwise the delegating
        // tracker hands the drag to the parent edit part.
        if (getSelected() == SELECTED_PRIMARY) {
            return new DragEditPartsTracker(this);
        } else {
            return new DelegatingDragEditPartsTracker(this, getParent());
        }
    }

    /**
     * Create a command that deletes the semantic element.
     */
    public Command createDeleteCommand(GroupRequest deleteRequest) {
        Element element = getSemanticElement();
        // With no semantic element behind the node there is nothing to delete, so null is returned
        // instead of a DeleteCommand.
        if (element == null) {
            return null;
        } else {
            return new DeleteCommand(DiagramUtils.getEditorOf(this), element,
                    Messages.OperationEditPart_0);
        }
    }

    /**
     * Add model children, adding explicit entries for the child figures.
     */
    @Override
    protected void addModelChildren() {
        // Super runs first, then every primary compartment, every secondary compartment and
        // finally the stereotype are registered with the sync helper, in that order.
        super.addModelChildren();
        DiagramOperation classifier = (DiagramOperation) getModelElement();
        for (Iterator<Compartment> iter = classifier.getCompartments().iterator(); iter.hasNext();) {
            Compartment c = iter.next();
            getSyncHelper().addChildModel(c);
        }

        for (Iterator<Compartment> iter = classifier.getSecondaryCompartments().iterator(); iter
                .hasNext();) {
            Compartment c = iter.next();
            getSyncHelper().addChildModel(c);
        }

        getSyncHelper().addChildModel(classifier.getStereotype());

    }

    protected DirectEditManager createDirectEditManager(CellEditorLocator cellEditorLocator) {
        // Wraps the given locator in a DirectEditManagerImpl whose editor type is
        // ElementPropertyViewer.
        return new DirectEditManagerImpl(this, ElementPropertyViewer.class, cellEditorLocator);

    }

    /**
     * Added DirectEditPolicy editing policy
     */
    @Override
    protected void createEditPolicies() {
        // The superclass installs its policies first; GEF's installEditPolicy replaces any policy
        // already under the same role key, so the calls below win over the superclass for these
        // roles.
        super.createEditPolicies();

        installEditPolicy("CustomDirectEditPolicy", new CustomDirectEditPolicy());
        installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new DirectEditCommandPolicy());
        installEditPolicy(EditPolicy.LAYOUT_ROLE, new ClassifierFlowLayoutEditPolicy());
        installEditPolicy(EditPolicy.CONTAINER_ROLE, new ParameterContainerEditPolicy());

    }

    /**
     * Check if direct edit request to ensure that it is for name. Otherwise use basic performRequest()
     * instead.
     */
    @Override
    public void performRequest(Request request) {
        // Only requests the anonymous manager recognises start direct editing on the node figure;
        // everything else goes to the superclass.
        if (directEditManager.understandsRequest(request)) {
            directEditManager.performDirectEdit(request, figure, this);
        } else {
            super.performRequest(request);
        }
    }

    @Override
    protected void addChildVisual(EditPart childEditPart, int index) {
        // Children are not added to the default content pane; each goes to the content figure that
        // getContentFigureFor picks for its type, at the index converted to a position within it.
        IFigure child = ((GraphicalEditPart) childEditPart).getFigure();
        IFigure contentFigure = getContentFigureFor(childEditPart);
        int localIndex = 0;
        // Converts the global index to a position among siblings sharing the target figure.
        // Example: children [parameter A, compartment C, parameter B] and a parameter inserted at
        // index 3: A and B map to the parameter list, C does not, so localIndex is 2. The size
        // bound stops the loop when index exceeds the child count.
        for (int i = 0; i < index && i < getChildren().size(); i++) {
            if (getContentFigureFor((EditPart) getChildren().get(i)) == contentFigure)
                localIndex++;
        }
        contentFigure.add(child, localIndex);
    }

    /**
     * Model children: the compartments followed by the owned children.
     */
    protected List<DiagramElement> getModelChildren() {
        List<DiagramElement> list = new ArrayList<DiagramElement>();
        // Compartments come first, so their indexes precede those of owned children;
        // addChildVisual still sorts each child into its own content figure.
        list.addAll(getClassifier().getCompartments());
        DiagramUtils.addOwnedChildren(list, getClassifier());

        return list;
    }

    /**
     * Obtain the figure content pane for a given child edit-part.
     * 
     * @param child
     *            child edit part
     * @return content pane of the edit part
     */
    protected IFigure getContentFigureFor(EditPart child) {
        // Compartment edit parts go to the trailing figure; every other child goes to the
        // parameter list.
        if (child instanceof CompartmentEditPart) {
            return classFigure.getTrailingFigure();
        } else {
            return classFigure.getParameterList();
        }
    }

    @Override
    protected void refreshVisuals() {
        super.refreshVisuals();
        DiagramOperation classifier = getClassifier();

        classFigure.getNameLabel().setText(classifier.getName());
        // Abstract operations are drawn in italics, and the model's selected flag is copied onto
        // the figure.
        classFigure.setItalic(classifier.isAbstract());
        classFigure.setSelected(classifier.isSelected());
        
        if (classifier.getStereotype() != null) {
            // The stereotype label doubles as the image key: if an image is registered the prefix
            // shows only the icon, otherwise the icon is cleared and the label text is shown.
            ImageRegistry registry = DiagramPlugin.getInstance().getImageRegistry();
            String keyLabel = classifier.getStereotype().getLabel();
            Image imgStereotype = registry.get(ImageKeys.keyFor(keyLabel));
            classFigure.getPrefixLabel().setIcon(imgStereotype);
            classFigure.getPrefixLabel().setText(imgStereotype == null ? keyLabel : null);
        }
        // The multiplicity shows only when it is not exactly 1..1: bounds 0 and 1 give "[" + label
        // + "]", while bounds 1 and 1, or no multiplicity at all, clear the type label.
        if (classifier.getMultiplicity() != null
                && (classifier.getMultiplicity().getLowerBound() != 1 || classifier
                        .getMultiplicity().getUpperBound() != 1)) {
            classFigure.getTypeLabel().setText("[" + classifier.getMultiplicity().getLabel() + "]");

        } else {
            classFigure.getTypeLabel().setText("");
        }
        
        String owner = "";
        // The owner's name goes into the colon label; the tooltip with the owner's qualified name
        // is set only when the owner has a UML element, which is cast to Classifier.
        if (classifier.getOwner() != null) {
            owner = classifier.getOwner().getName();
            if (classifier.getOwner().getElement() != null) {
                Label ownerTooltip = new Label(((Classifier) classifier.getOwner().getElement())
                        .getQualifiedName());
                classFigure.getColonLabel().setToolTip(ownerTooltip);
            }   
        }
        classFigure.getColonLabel().setText(owner);
        // update the trailing compartment
        FigureSyncHelper.update(DiagramUtils.getEditorOf(this), classifier, classFigure
                .getTrailingFigure());

        // Children are refreshed after this node's labels and trailing figure have been updated.
        refreshChildVisuals();
    }

    // ==========================
    // Editpart regions support
    // ==========================

    /** {@inheritDoc} */
    public ElementPart getRegionAt(org.eclipse.draw2d.geometry.Point p) {
        // A null point maps to null rather than NONE; otherwise the figure found at the point is
        // classified by getRegionForFigure.
        if (p == null)
            return null;

        IFigure figure = ((OperationFigure) getPrimaryFigure()).findFigureAt(p);

        return getRegionForFigure(figure);
    }

    /** {@inheritDoc} */
    @Override
    public IFigure getFigureForRegion(ElementPart region) {
        // The null check must come first because a switch on a null enum reference throws
        // NullPointerException.
        if (region == null)
            return null;

        IFigure regionFigure = null;
        OperationFigure fig = (OperationFigure) getPrimaryFigure();
        // Only PREFIX, NAME and OWNER have a figure; any other region yields null.
        switch (region) {
        case PREFIX:
            regionFigure = fig.getPrefixLabel();
            break;
        case NAME:
            regionFigure = fig.getNameLabel();
            break;
        case OWNER:
            regionFigure = fig.getColonLabel();
            break;
        default:
            regionFigure = null;
        }
        return regionFigure;
    }

    /** {@inheritDoc} */
    @Override
    public ElementPart getRegionForFigure(IFigure figure) {
        OperationFigure fig = (OperationFigure) getPrimaryFigure();

        // Compares by identity against the three labels; any other figure maps to NONE.
        if (figure == fig.getNameLabel())
            return ElementPart.NAME;
        else if (figure == fig.getColonLabel())
            return ElementPart.OWNER;
        else if (figure == fig.getPrefixLabel())
            return ElementPart.PREFIX;
        else
            return ElementPart.NONE;
    }

    /** {@inheritDoc} */
    public List<DiagramElement> getChildrenOf(DiagramElement element) {

        // Visible children are returned only for this part's own operation; any other element, or
        // a missing model, gets an empty immutable list.
        if (getClassifier() != null && getClassifier().equals(element)) {

            return DiagramUtils.visibleChildren(element);

        }
        return Collections.<DiagramElement>emptyList();

    }


}
