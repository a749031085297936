/*
 * Edit part for a classifier diagram element (its model is cast to Classifier2): it builds its
 * node figure lazily through the subclass's createNodeFigure, keeps three child entries
 * (attributes, operations, nested classifiers) and places each child edit part's figure into the
 * matching container or compartment. Children and source and target connections are read from the
 * classifier and filtered with DiagramUtils.isShown, which checks both a connection and its far
 * end; attachments are added without that check. refreshVisuals pushes the name and display state
 * to the figure, then refreshes visibility, node state and child entries. Template signature
 * children go to the decoration layer rather than the figure's content. Code that reads the child
 * entries casts the looked-up entry directly, so initChildLists must have filled all three kinds
 * first.
 */
package com.velmetia.classifier.editparts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.jface.viewers.TextCellEditor;

import com.velmetia.diagrams.ChildKind;
import com.velmetia.diagrams.DiagramConnection;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramLink;
import com.velmetia.obf.commands.DeleteClassifierCommand;
import com.velmetia.obf.directedit.CustomDirectEditPolicy;
import com.velmetia.obf.interaction.ExplorativeBrowsingPolicy;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.support.FigureSyncHelper;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.ClassifierAttachment;
import com.velmetia.uml.diagrams.classifier.ClassifierConnection;
import com.velmetia.uml.diagrams.classifier.ClassifierRelationship;

public abstract class ClassifierEditPart extends com.velmetia.obf.graphical.ConnectionEditPart2 {

    /**
     * Cached node figure; it stays null until ensureNodeFigure first runs and is then reused for
     * the life of the part.
     */
    private com.velmetia.obf.figures.AbstractNodeFigure figure;
    /**
     * Starts false, so the nested-classifier kind is hidden by isChildKindVisible until
     * setShowNested(true) is called.
     */
    private boolean showNested = false;

    /**
     * Called at most once per part, from ensureNodeFigure; the result must be non-null because a
     * listener is attached to it straight away.
     */
    protected abstract com.velmetia.obf.figures.AbstractNodeFigure createNodeFigure();

    public com.velmetia.uml.diagrams.classifier.Classifier2 getClassifier() {
        return (com.velmetia.uml.diagrams.classifier.Classifier2) getModel();
    }

    /**
     * Only stores the flag; nothing here refreshes the part, so a change shows up only at the next
     * refresh that consults isChildKindVisible.
     */
    public void setShowNested(boolean value) {
        showNested = value;
    }

    public boolean isShowNested() {
        return showNested;
    }

    protected com.velmetia.obf.figures.LabeledFigure getNodeFigure() {
        return ensureNodeFigure();
    }

    /**
     * Creates the figure on first call and returns the cached one afterwards; getNodeFigure and
     * getNodeLayoutHelper both go through here, so whichever of them runs first creates it. Being
     * final keeps subclasses from bypassing the cache.
     */
    protected final com.velmetia.obf.figures.AbstractNodeFigure ensureNodeFigure() {
        if (figure == null) {
            figure = createNodeFigure();
            figure.addFigureListener(new FigureListener() {

                public void figureMoved(IFigure source) {
                    handleFigureMoved();
                }
            });
            // Runs only on the creating call, after the move listener is attached, so the hook
            // already sees a figure that reports moves to handleFigureMoved.
            figureCreated();
        }
        return figure;
    }

    /**
     * Registers one child entry with its container figure per child kind.
     */
    protected void initChildLists() {
        // Attributes and operations each get a BaseScrollFigure as container, and nested
        // classifiers get a ScrollableDiagramFigure; getFigureFor later hands out these containers
        // as parents for child figures.
        getChildEntries()
                .put(ChildKind.ATTRIBUTES,
                        new com.velmetia.obf.support.ChildEntry(this, ChildKind.ATTRIBUTES, new com.velmetia.obf.figures.BaseScrollFigure()));
        getChildEntries()
                .put(ChildKind.OPERATIONS,
                        new com.velmetia.obf.support.ChildEntry(this, ChildKind.OPERATIONS, new com.velmetia.obf.figures.BaseScrollFigure()));
        getChildEntries()
                .put(
                        ChildKind.NESTED_CLASSIFIERS,
                        new com.velmetia.obf.support.ChildEntry(this, ChildKind.NESTED_CLASSIFIERS, new com.velmetia.classdiagram.figure.ScrollableDiagramFigure()));
    }

    @Override
    protected void createEditPolicies() {

        // Super runs first, and installing a policy under a role that is already taken replaces it
        // in GEF, so the policies below win over any that super set for the same roles.
        super.createEditPolicies();

        installEditPolicy("CustomDirectEditPolicy", new CustomDirectEditPolicy());
        installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new com.velmetia.diagram.editpolicies.UmlConnectionEditPolicy());
        installEditPolicy(EditPolicy.CONTAINER_ROLE, new com.velmetia.diagram.editpolicies.ClassifierContainerEditPolicy());
        installEditPolicy(EditPolicy.LAYOUT_ROLE, new com.velmetia.diagram.editpolicies.ClassifierCreateEditPolicy());
        installEditPolicy("explorativeBrowsingRole", new ExplorativeBrowsingPolicy());
    }

    /**
     * parentVisble seeds only the attributes entry. Because each later entry receives the value
     * returned for the one before it, not the parent's flag, the call order attributes,
     * operations, nested classifiers decides the result.
     */
    protected void updateVisibility(boolean parentVisble) {

        // each entry's visibility is passed on to the next entry
        boolean l_vEC = updateEntryVisibility((com.velmetia.obf.support.ChildEntry) getChildEntries().get(ChildKind.ATTRIBUTES), parentVisble);
        l_vEC = updateEntryVisibility((com.velmetia.obf.support.ChildEntry) getChildEntries().get(ChildKind.OPERATIONS), l_vEC);
        l_vEC = updateEntryVisibility((com.velmetia.obf.support.ChildEntry) getChildEntries().get(ChildKind.NESTED_CLASSIFIERS), l_vEC);
    }

    @Override
    public Object getAdapter(Class key) {

        // Each call builds a new descriptor object: group one names ParameterSetEditPart, group
        // two names ClassifierEditPart3 and AttributeEditPart; other keys go to super.
        if (key == com.velmetia.obf.adapters.EditPartClassGroupOne.class) {
            return new com.velmetia.obf.adapters.EditPartClassGroupOne(ParameterSetEditPart.class);
        }
        if (key == com.velmetia.obf.adapters.EditPartClassGroupTwo.class) {
            return new com.velmetia.obf.adapters.EditPartClassGroupTwo(ClassifierEditPart3.class, AttributeEditPart.class);
        }
        return super.getAdapter(key);
    }

    @Override
    protected void refreshVisuals() {

        super.refreshVisuals();
        com.velmetia.uml.diagrams.classifier.Classifier2 l_UC = getClassifier();
        // The primary figure is assumed to be an AbstractNodeFigure, the type createNodeFigure
        // returns.
        com.velmetia.obf.figures.AbstractNodeFigure l_NF = (com.velmetia.obf.figures.AbstractNodeFigure) getPrimaryFigure();

        getTitleLabel().setText(l_UC.getName());
        l_NF.setDisplayState(l_UC.getDisplayState());

        // Visibility is synchronised against the editor that owns this part, using the classifier
        // and its figure.
        FigureSyncHelper.refreshVisibility(com.velmetia.diagram.ui.DiagramUtils.getEditorOf(this), l_UC, l_NF);

        refreshNodeState();

        // Child entries are refreshed last, after the node state is up to date.
        refreshChildEntries();
    }

    public Command createDeleteCommand(GroupRequest deleteRequest) {

        // Without a semantic element no command is returned, and subclasses such as the component
        // part rely on that null to skip relabelling.
        if (getSemanticElement() == null)
            return null;
        return new DeleteClassifierCommand(com.velmetia.diagram.ui.DiagramUtils.getEditorOf(this), getClassifier());
    }

    @Override
    public List<DiagramConnection> getModelSourceConnections() {

        // Super's list is copied first, so adding to it below leaves whatever super returned
        // untouched.
        List<DiagramConnection> l_cl = new ArrayList<DiagramConnection>(super
                .getModelSourceConnections());
        com.velmetia.uml.diagrams.classifier.Classifier2 l_C = getClassifier();

        // A relationship is kept only if it and its target classifier are both shown; for example
        // a relationship to a hidden class is skipped, so no connection is created toward a node
        // that is not on the diagram.
        for (Iterator<ClassifierRelationship> l_it = l_C.getOutgoingRelationships().iterator(); l_it.hasNext();) {
            ClassifierRelationship l_r = l_it.next();
            if (!com.velmetia.diagram.ui.DiagramUtils.isShown(l_r)
                    || !com.velmetia.diagram.ui.DiagramUtils.isShown(l_r.getTargetClassifier()))
                continue;
            l_cl.add(l_r);
        }

        // A classifier has at most one outgoing link; it may be null, and it needs both itself and
        // its target shown.
        DiagramLink l_rE = l_C.getOutgoingLink();
        if (l_rE != null && com.velmetia.diagram.ui.DiagramUtils.isShown(l_rE)
                && com.velmetia.diagram.ui.DiagramUtils.isShown(l_rE.getLinkTarget())) {
            l_cl.add(l_rE);
        }

        // Outgoing attachments are added with no visibility check.
        for (Iterator<ClassifierAttachment> l_it = l_C.getOutgoingAttachments().iterator(); l_it.hasNext();) {
            ClassifierAttachment l_r = l_it.next();
            l_cl.add(l_r);
        }

        // Outgoing connections use the same two-sided filter as relationships, checking the
        // connection target.
        for (Iterator<ClassifierConnection> l_it = l_C.getOutgoingConnections().iterator(); l_it.hasNext();) {
            ClassifierConnection l_r = l_it.next();
            if (!com.velmetia.diagram.ui.DiagramUtils.isShown(l_r)
                    || !com.velmetia.diagram.ui.DiagramUtils.isShown(l_r.getConnectionTarget()))
                continue;
            l_cl.add(l_r);
        }

        return l_cl;
    }

    @Override
    public List<DiagramConnection> getModelTargetConnections() {

        com.velmetia.uml.diagrams.classifier.Classifier2 l_C = getClassifier();

        // Unlike the source side, the list from super is added to directly, so it must be mutable.
        List l_lC = super.getModelTargetConnections();

        // Incoming items are checked against their source end: the source classifier, link source
        // or connection source must be shown as well.
        for (Iterator<ClassifierRelationship> l_it = l_C.getIncomingRelationships().iterator(); l_it.hasNext();) {
            ClassifierRelationship l_r = l_it.next();
            if (!com.velmetia.diagram.ui.DiagramUtils.isShown(l_r)
                    || !com.velmetia.diagram.ui.DiagramUtils.isShown(l_r.getSourceClassifier()))
                continue;
            l_lC.add(l_r);
        }

        for (Iterator<DiagramLink> l_it = l_C.getIncomingLinks().iterator(); l_it.hasNext();) {
            DiagramLink l_r = l_it.next();
            if (!com.velmetia.diagram.ui.DiagramUtils.isShown(l_r)
                    || !com.velmetia.diagram.ui.DiagramUtils.isShown(l_r.getLinkSource()))
                continue;
            l_lC.add(l_r);
        }

        for (Iterator<ClassifierAttachment> l_it = l_C.getIncomingAttachments().iterator(); l_it.hasNext();) {
            ClassifierAttachment l_r = l_it.next();
            l_lC.add(l_r);
        }

        for (Iterator<ClassifierConnection> l_it = l_C.getIncomingConnections().iterator(); l_it.hasNext();) {
            ClassifierConnection l_r = l_it.next();
            if (!com.velmetia.diagram.ui.DiagramUtils.isShown(l_r)
                    || !com.velmetia.diagram.ui.DiagramUtils.isShown(l_r.getConnectionSource()))
                continue;
            l_lC.add(l_r);
        }

        return l_lC;
    }

    @Override
    protected List<DiagramElement> getModelChildren() {

        // The list from super is extended in place; the order of additions below fixes the order
        // in which children are listed.
        List<DiagramElement> l_cl = super.getModelChildren();
        com.velmetia.uml.diagrams.classifier.Classifier2 l_UC = getClassifier();

        // Only visible attributes and operations are added, followed by classifier children and
        // visible nested classifiers.
        DiagramUtils.addVisibleDiagramElements(l_cl, l_UC.getAttributes());
        DiagramUtils.addVisibleDiagramElements(l_cl, l_UC.getOperations());

        DiagramUtils.addClassifierChildren(l_cl, l_UC);
        DiagramUtils.addVisibleDiagramElements(l_cl, l_UC.getNestedClassifiers());

        // The parameter set is appended last when present, with no visibility check.
        if (l_UC.getParameterSet() != null) {
            l_cl.add(l_UC.getParameterSet());
        }
        return l_cl;
    }

    @Override
    protected void registerRelatedParts() {

        // After super, association ends are registered from both directions: the source end of
        // each source association and the target end of each target association; a null end is
        // skipped.
        super.registerRelatedParts();
        for (Iterator<com.velmetia.uml.diagrams.classifier.AssociationEndPair> l_it = getClassifier()
                .getSourceAssociations().iterator(); l_it.hasNext();) {
            com.velmetia.uml.diagrams.classifier.AssociationEndPair l_i = l_it.next();
            AssociationEnd l_u = l_i.getSourceEnd();
            if (l_u != null)
                getAssociationEndRegistry().register(l_u);
        }

        for (Iterator<com.velmetia.uml.diagrams.classifier.AssociationEndPair> l_it = getClassifier()
                .getTargetAssociations().iterator(); l_it.hasNext();) {
            com.velmetia.uml.diagrams.classifier.AssociationEndPair l_i = l_it.next();
            AssociationEnd l_u = l_i.getTargetEnd();
            if (l_u != null)
                getAssociationEndRegistry().register(l_u);
        }
    }

    // template signatures are placed on the decoration layer instead of the child list
    @Override
    protected void addChildVisual(org.eclipse.gef.EditPart child, int index) {

        if (child instanceof TemplateSignatureEditPart) {
            // The signature figure becomes a decoration tracked against this part's figure by a
            // ScaledResizeTracker; returning here keeps it out of the index-based child list that
            // super manages.
            getDecorationLayer().addDecoration(((TemplateSignatureEditPart) child).getFigure(), new com.velmetia.layout.ScaledResizeTracker(getFigure(), 17, 0,
                    15, -.3, 0));
            return;
        }

        super.addChildVisual(child, index);
    }

    /**
     * Chooses the parent figure for a child edit part. The instanceof tests run in order and the
     * first match wins: attributes go to the attributes container, ClassifierEditPart3 to the
     * operations container, compartments to the upper compartment, ElementEditPart to the lower
     * compartment, classifiers to the nested container, and anything else to the node figure
     * itself.
     */
    protected IFigure getFigureFor(EditPart editPart) {

        Object l_fC = null;
        com.velmetia.obf.figures.AbstractNodeFigure l_NF = (com.velmetia.obf.figures.AbstractNodeFigure) getPrimaryFigure();

        if (editPart instanceof AttributeEditPart) {
            l_fC = ((com.velmetia.obf.support.ChildEntry) getChildEntries()
                    .get(ChildKind.ATTRIBUTES)).getContainerFigure();
        }
        else
            if (editPart instanceof ClassifierEditPart3) {
                l_fC = ((com.velmetia.obf.support.ChildEntry) getChildEntries()
                        .get(ChildKind.OPERATIONS)).getContainerFigure();
            }
            else
                if (editPart instanceof com.velmetia.obf.graphical.CompartmentEditPart) {
                    l_fC = l_NF.getUpperCompartment();
                }
                else
                    if (editPart instanceof com.velmetia.obf.graphical.ElementEditPart) {
                        l_fC = l_NF.getLowerCompartment();
                    }
                    else
                        if (editPart instanceof ClassifierEditPart) {
                            l_fC = ((com.velmetia.obf.support.ChildEntry) getChildEntries()
                                    .get(ChildKind.NESTED_CLASSIFIERS)).getContainerFigure();
                        }
                        else {
                            l_fC = l_NF;
                        }

        return (IFigure) l_fC;
    }

    /**
     * For attributes, returns a new list holding only properties shown in the compartment; for
     * operations, an unmodifiable view of every operation with no filtering; for any other kind,
     * including nested classifiers, an empty list.
     */
    public List<? extends DiagramElement> getChildrenFor(ChildKind childKind) {

        if (ChildKind.ATTRIBUTES.equals(childKind)) {
            LinkedList<com.velmetia.uml.diagrams.classifier.Property2> l_lc = new LinkedList<com.velmetia.uml.diagrams.classifier.Property2>();
            for (Iterator<com.velmetia.uml.diagrams.classifier.Property2> l_it = getClassifier()
                    .getAttributes().iterator(); l_it.hasNext();) {
                com.velmetia.uml.diagrams.classifier.Property2 l_i = l_it.next();
                if (!l_i.isShownInCompartment())
                    continue;
                l_lc.add(l_i);
            }
            return l_lc;
        }
        else
            if (ChildKind.OPERATIONS.equals(childKind))
                return Collections.unmodifiableList(getClassifier().getOperations());
            else
                return Collections.emptyList();
    }

    /**
     * Returns either the shown or the hidden members of the attributes or operations list, chosen
     * by isHidden; any other kind yields an empty list.
     */
    public List<? extends DiagramElement> getFilteredChildren(ChildKind childKind, boolean isHidden) {

        List<? extends DiagramElement> l_dl = null;

        if (ChildKind.ATTRIBUTES.equals(childKind)) {
            l_dl = getClassifier().getAttributes();
        }
        else
            if (ChildKind.OPERATIONS.equals(childKind)) {
                l_dl = getClassifier().getOperations();
            }

        if (l_dl != null) {

            List<DiagramElement> l_aV = new ArrayList<DiagramElement>(l_dl.size());

            for (Iterator<? extends DiagramElement> l_it = l_dl.iterator(); l_it.hasNext();) {
                DiagramElement l_i = l_it.next();

                // Any Property2 that is not shown in its compartment is left out in both modes.
                if (l_i instanceof com.velmetia.uml.diagrams.classifier.Property2) {
                    com.velmetia.uml.diagrams.classifier.Property2 l_c = (com.velmetia.uml.diagrams.classifier.Property2) l_i;
                    if (!l_c.isShownInCompartment())
                        continue;
                }

                // This parses as (!isShown) == isHidden: a shown element with isHidden false gives
                // false == false and is added, while the same element with isHidden true is left
                // out.
                if (!com.velmetia.diagram.ui.DiagramUtils.isShown(l_i) == isHidden) {
                    l_aV.add(l_i);
                }
            }
            return l_aV;
        }
        else
            return Collections.emptyList();
    }

    @Override
    protected void removeChildVisual(EditPart child) {

        // Mirrors addChildVisual: template signature figures are taken off the decoration layer,
        // and every other child goes through super.
        if (child instanceof TemplateSignatureEditPart) {
            IFigure l_f = ((TemplateSignatureEditPart) child).getFigure();
            getDecorationLayer().removeDecoration(l_f);
        }
        else {
            super.removeChildVisual(child);
        }
    }

    // nested classifiers are only visible while showNested is set
    @Override
    protected boolean isChildKindVisible(ChildKind childKind) {

        // Super's answer is checked first; showNested can only turn it off, and only for nested
        // classifiers. For example, super true with showNested false gives false, while other
        // kinds pass through unchanged.
        boolean l_E = super.isChildKindVisible(childKind);
        if (l_E && childKind == ChildKind.NESTED_CLASSIFIERS) {
            l_E &= showNested;
        }
        return l_E;
    }

    /**
     * Only NAME maps to a figure, the header label; null types and every other part give null.
     */
    public IFigure getLabelFigure(ElementPart type) {

        if (type == null)
            return null;

        Label l_d2 = null;
        com.velmetia.obf.figures.LabeledFigure l_NI = (com.velmetia.obf.figures.LabeledFigure) getPrimaryFigure();

        switch (type) {
            case NAME:
                l_d2 = l_NI.getHeaderLabel();
                break;
            default:
                break;
        }

        return l_d2;
    }

    /**
     * The reverse of getLabelFigure, matching by identity: only the header label itself is
     * reported as NAME.
     */
    public ElementPart kindOfFigure(IFigure f) {

        com.velmetia.obf.figures.LabeledFigure l_NI = (com.velmetia.obf.figures.LabeledFigure) getPrimaryFigure();

        if (f == l_NI.getHeaderLabel())
            return ElementPart.NAME;

        return ElementPart.NONE;
    }

    protected com.velmetia.obf.directedit.CellEditor2 createLabelEditor() {

        // Text cell editor located over the primary figure; the anonymous subclass's
        // initCellEditor only defers to super.
        return new com.velmetia.obf.editmanagers.LabelDirectEditManager(this, TextCellEditor.class, new com.velmetia.obf.interaction.LabelCellEditorLocator(getPrimaryFigure()))
        {

            @Override
            protected void initCellEditor() {

                super.initCellEditor();
            }
        };

    }

    protected com.velmetia.obf.figures.ContentPane getNodeLayoutHelper() {
        // Goes through ensureNodeFigure, so asking for the content pane creates the figure if it
        // does not exist yet.
        return ensureNodeFigure().getContentPane();
    }

    /**
     * Direct label editing stays off even though isEditable reports the part as editable.
     */
    public boolean isLabelDirectEditable() {
        return false;
    }

    public boolean isEditable() {
        return true;
    }

}
