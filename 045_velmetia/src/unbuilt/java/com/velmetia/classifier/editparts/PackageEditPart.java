/*
 * Drives a package node: a PackageFigure whose tab figure and content frame each get a bounds
 * listener when the figure is built, removed again in deactivate. refreshVisuals sets the package
 * name and a qualified-name tooltip, and the region methods know only the name label. The
 * connection methods add the package's links, relations and dependencies to the superclass lists,
 * each only when both of its ends are shown.
 */
package com.velmetia.classifier.editparts;

import com.velmetia.diagrams.DiagramConnection;
import com.velmetia.diagrams.DiagramLink;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.obf.editing.ExplorativeBrowsingPolicy;
import com.velmetia.obf.editparts.AbstractGraphicalEditPart2;
import com.velmetia.obf.editparts.ChildEditPartFactory;
import com.velmetia.obf.editpolicies.PackageConnectionEditPolicy;
import com.velmetia.diagram.editpolicies.PackageContainerEditPolicy;
import com.velmetia.classdiagram.figure.PackageFigure;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.panes.ContentPane;
import com.velmetia.obf.support.ChildFactoryType;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.DiagramPackage;
import com.velmetia.uml.diagrams.classifier.PackageDependency;
import com.velmetia.uml.diagrams.classifier.PackageRelation;

import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Element;

public class PackageEditPart extends AbstractGraphicalEditPart2 {

    /**
     * Listeners on the tab figure and the content frame; they stay null until createPrimaryFigure
     * runs, which is why deactivate checks them.
     */
    FigureBoundsListener primaryBoundsListener;
    FigureBoundsListener secondaryBoundsListener;

    protected ChildFactoryType<PackageEditPart, PackageFigure> createChildFactory() {
        // The raw cast lets a plain ChildEditPartFactory stand in for the parameterised factory
        // type.
        return (ChildFactoryType) new ChildEditPartFactory();
    }

    protected IFigure createPrimaryFigure() {
        PackageFigure pk = new PackageFigure(this);
        // Each listener is attached to its figure before initialize() is called, and the same two
        // figures are looked up again in deactivate to detach them.
        primaryBoundsListener = new FigureBoundsListener(this, pk.getTabFigure());
        pk.getTabFigure().addFigureListener(primaryBoundsListener);
        primaryBoundsListener.initialize();

        secondaryBoundsListener = new FigureBoundsListener(this, pk.getContentFrame());
        pk.getContentFrame().addFigureListener(secondaryBoundsListener);
        secondaryBoundsListener.initialize();

        return pk;
    }

    @Override
    public void deactivate() {
        // remove listeners
        if (primaryBoundsListener != null) {
            // Each listener is disposed and then detached from the figure it was added to;
            // super.deactivate runs only after both are handled.
            primaryBoundsListener.dispose();
            ((PackageFigure) getPrimaryFigure()).getTabFigure().removeFigureListener(primaryBoundsListener);
        }
        if (secondaryBoundsListener != null) {
            secondaryBoundsListener.dispose();
            ((PackageFigure) getPrimaryFigure()).getContentFrame().removeFigureListener(secondaryBoundsListener);
        }
        super.deactivate();
    }

    protected FigureBoundsListener createFigureListener(IFigure figure) {
        return null;
    }

    /**
     * Create a command that deletes the semantic element.
     */
    public Command createDeleteCommand(GroupRequest deleteRequest) {
        Element element = getSemanticElement();
        // With no semantic element, null is returned and no DeleteCommand is built.
        if (element == null) {
            return null;
        } else {
            return new DeleteCommand(DiagramUtils.getEditorOf(this), element,
                    Messages.PackageEditPart_0);
        }
    }

    /**
     * Obtain reference to package model object.
     * 
     * @return package model object
     */
    protected DiagramPackage getPackage() {
        return (DiagramPackage) getModel();
    }

    /**
     * Obtain reference to name label in figure.
     * 
     * @return name label
     */
    public Label getNameLabel() {
        return ((PackageFigure) getPrimaryFigure()).getNameLabel();
    }

    @Override
    protected void createEditPolicies() {
        super.createEditPolicies();

        // These are installed after the superclass's policies, so they replace any under the same
        // roles; explorative browsing uses a plain string role key.
        installEditPolicy(EditPolicy.CONTAINER_ROLE, new PackageContainerEditPolicy());

        installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new PackageConnectionEditPolicy());

        installEditPolicy("explorativeBrowsingRole", new ExplorativeBrowsingPolicy());

    }

    @Override
    protected void refreshVisuals() {
        super.refreshVisuals();

        ((PackageFigure) getPrimaryFigure()).setPackageName(getPackage().getName());
        // The tooltip is set only when a UML element exists, cast to Package for its qualified
        // name; without one no tooltip is set here.
        if (getPackage().getElement() != null) {
            Label tooltip = new Label(((org.eclipse.uml2.uml.Package) getPackage().getElement())
                    .getQualifiedName());
            ((PackageFigure) getPrimaryFigure()).getNameCompartment().setToolTip(tooltip);

        }

        refreshChildVisuals();
    }

    // ==========================
    // Editpart regions support
    // ==========================

    /** {@inheritDoc} */
    public ElementPart getRegionAt(Point p) {
        if (p == null)
            return null;

        IFigure figure = ((PackageFigure) getPrimaryFigure()).findFigureAt(p);

        return getRegionForFigure(figure);
    }

    /** {@inheritDoc} */
    public IFigure getFigureForRegion(ElementPart region) {
        if (region == null)
            return null;

        IFigure regionFigure = null;
        PackageFigure fig = (PackageFigure) getPrimaryFigure();
        // Only NAME has a figure; the null check above keeps the switch from throwing on a null
        // region.
        switch (region) {
        case NAME:
            regionFigure = fig.getNameLabel();
            break;
        default:
            regionFigure = null;
        }
        return regionFigure;
    }

    /** {@inheritDoc} */
    public ElementPart getRegionForFigure(IFigure figure) {
        PackageFigure fig = (PackageFigure) getPrimaryFigure();

        // A null figure counts as the name region, unlike the operation part; any figure other
        // than the name label is NONE.
        if (figure == null || figure == fig.getNameLabel())
            return ElementPart.NAME;
        else
            return ElementPart.NONE;
    }

    @Override
    public List<DiagramConnection> getModelSourceConnections() {
        DiagramPackage diagramElement = getPackage();
        // Entries below are appended to the list the superclass returns.
        List<DiagramConnection> modelSourceConnections = super.getModelSourceConnections();
        DiagramLink dl = diagramElement.getOutgoingLink();
        // A connection is added only when it and its far end are both shown: a visible link to a
        // hidden package is left out.
        if (dl != null && DiagramUtils.isShown(dl)
                && DiagramUtils.isShown(dl.getTargetElement())) {
            modelSourceConnections.add(dl);
        }

        // Relations and then dependencies follow the same both-ends-shown rule, in that order
        // after the outgoing link.
        for (Iterator<PackageRelation> iter = diagramElement.getOutgoingConnections()
                .iterator(); iter.hasNext();) {
            PackageRelation connection = iter.next();
            if (DiagramUtils.isShown(connection) && DiagramUtils.isShown(connection.getTargetElement())) {
                modelSourceConnections.add(connection);
            }
        }
        for (Iterator<PackageDependency> iter = diagramElement.getOutgoingDependencies()
                .iterator(); iter.hasNext();) {
            PackageDependency connection = iter.next();
            {
                if (DiagramUtils.isShown(connection) && DiagramUtils.isShown(connection.getTargetElement())) {
                    modelSourceConnections.add(connection);
                }
            }
        }
        return modelSourceConnections;
    }

    @Override
    public List<DiagramConnection> getModelTargetConnections() {
        DiagramPackage diagramElement = getPackage();
        // Mirrors the source side, checking each incoming connection's source element instead of
        // its target; incoming links come as a list here, unlike the single outgoing link.
        List<DiagramConnection> modelTargetConnections = super.getModelTargetConnections();

        for (Iterator<DiagramLink> iter = diagramElement.getIncomingLinks()
                .iterator(); iter.hasNext();) {
            DiagramLink connection = iter.next();
            if (DiagramUtils.isShown(connection) && DiagramUtils.isShown(connection.getSourceElement())) {
                modelTargetConnections.add(connection);
            }
        }

        for (Iterator<PackageRelation> iter = diagramElement.getIncomingConnections()
                .iterator(); iter.hasNext();) {
            PackageRelation connection = iter.next();
            if (DiagramUtils.isShown(connection) && DiagramUtils.isShown(connection.getSourceElement())) {
                modelTargetConnections.add(connection);
            }
        }

        for (Iterator<PackageDependency> iter = diagramElement.getIncomingDependencies()
                .iterator(); iter.hasNext();) {
            PackageDependency connection = iter.next();
            if (DiagramUtils.isShown(connection) && DiagramUtils.isShown(connection.getSourceElement())) {
                modelTargetConnections.add(connection);
            }
        }

        return modelTargetConnections;
    }

    protected ContentPane getCompartmentPane() {
        // The name compartment serves as this part's compartment pane.
        return ((PackageFigure) getPrimaryFigure()).getNameCompartment();
    }

    public boolean isResizable() {
        return true;
    }

}
