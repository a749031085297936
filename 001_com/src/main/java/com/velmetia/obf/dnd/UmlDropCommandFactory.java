/*
 * Builds the undoable command that places dropped UML elements on a diagram. The request's objects
 * are filtered by type lists that subclasses may override, and the whole drop is refused if any
 * object fails. For each accepted element it chains an insert command with listeners that set its
 * bounds and optional compartment state, followed by a diagram refresh and connection routing. The
 * dropped elements are then selected.
 */
package com.velmetia.obf.dnd;

import com.velmetia.command.CommandFactory;
import com.velmetia.command.InsertIntoDiagramCommand;
import com.velmetia.command.RefreshDiagramCommand;
import com.velmetia.command.RouteConnectionsCommand;
import com.velmetia.command.SelectVisualElementCommand;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.command.SetCompartmentCollapsedCommand;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.request.DropRequest2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;

public abstract class UmlDropCommandFactory implements CommandFactory {

    /**
     * Both type lists are built on first use and cached for the life of the factory.
     */
    private List<Class<?>> acceptedTypes;
    private List<Class<?>> rejectedTypes;

    private List<Class<?>> getAcceptedTypes() {
        if (acceptedTypes == null)
            acceptedTypes = createAcceptedTypes();
        return acceptedTypes;
    }

    private List<Class<?>> getRejectedTypes() {
        if (rejectedTypes == null)
            rejectedTypes = createRejectedTypes();
        return rejectedTypes;
    }

    /**
     * Accepted types are matched with isAssignableFrom, so subtypes of Comment or Stereotype also
     * pass.
     */
    protected List<Class<?>> createAcceptedTypes() {
        final List<Class<?>> acceptedElements = new ArrayList<Class<?>>();
        acceptedElements.add(Comment.class);
        acceptedElements.add(Stereotype.class);
        return acceptedElements;
    }

    protected List<Class<?>> createRejectedTypes() {
        final List<Class<?>> knownRejected = new ArrayList<Class<?>>();
        knownRejected.add(Behavior.class);
        knownRejected.add(Model.class);
        knownRejected.add(Profile.class);
        return knownRejected;
    }

    @Override
    public Command createCommand(final DropRequest2 request, final DiagramEditor diagramEditor) {
        final List<Element> dropEventData = new LinkedList<Element>();
        List<?> objects = request.getObjects();
        // A null object list leaves the result empty and therefore yields a null command.
        if (objects != null) {
            for (final Object object : objects) {
                if (accept(object))
                    dropEventData.add((Element) object);
                else
                    return null; // Accept all or nothing.
            }
        }
        // Null means nothing is dropped, both for an empty request and, in the loop above, for any
        // rejected object.
        if (dropEventData.size() == 0) {
            return null;
        }
        Point location = request.getLocation();
        final GraphicalViewer viewer = (GraphicalViewer) diagramEditor.getAdapter(GraphicalViewer.class);
        final ZoomManager zoomManager = (ZoomManager) viewer.getProperty(ZoomManager.class.toString());
        final float zoomFactor = (float) zoomManager.getZoom();

        // Converts the drop point from pixels at the current zoom into diagram coordinates, then
        // adds the scroll offset. Example: at zoom 2.0, a drop at (100, 60) with the view scrolled
        // to (40, 10) scales to (50, 30) and translates to (90, 40).
        location.scale(1 / zoomFactor);
        if (viewer.getControl() instanceof FigureCanvas)
            location.translate(((FigureCanvas) viewer.getControl()).getViewport().getViewLocation());

        CompoundCommand mainCommand = new CompoundCommand(EditorMessages.UMLElementDropHandler_0);
        for (final Element element : dropEventData) {
            InsertIntoDiagramCommand insertCmd = new InsertIntoDiagramCommand(diagramEditor, element);
            // Subclasses may return null, in which case no compartment state is set for the
            // inserted element.
            SetCompartmentCollapsedCommand collapsedCommand = createCompanionCommand(diagramEditor);
            if (collapsedCommand != null) {
                insertCmd.addListener(collapsedCommand);
            }
            SetBoundsCommand boundsCommand = new SetBoundsCommand(diagramEditor);
            // Each bounds command gets its own copy of the point, so every dropped element is
            // placed at the same diagram location.
            boundsCommand.setLocation(location.getCopy());
            insertCmd.addListener(boundsCommand);
            mainCommand.add(insertCmd);
            mainCommand.add(new RefreshDiagramCommand(diagramEditor));
            RouteConnectionsCommand routeCmd = new RouteConnectionsCommand(diagramEditor);
            // Each routing command is given the full list of dropped elements, not only the
            // current one.
            routeCmd.setElements(dropEventData);
            mainCommand.add(routeCmd);
        }

        // The selection command is appended only when the commands built so far can execute.
        if (mainCommand.canExecute()) {
            mainCommand.add(new SelectVisualElementCommand(diagramEditor, dropEventData, true, true));
        }
        return mainCommand;
    }

    protected abstract SetCompartmentCollapsedCommand createCompanionCommand(DiagramEditor diagramEditor);

    /**
     * Rejected types are checked first and take priority, so an object that matches both lists is
     * refused. An object that matches neither list is also refused.
     */
    private boolean accept(final Object object) {
        boolean accepted = true;
        final Class<?> clazz = object.getClass();
        for (final Class<?> reject : getRejectedTypes()) {
            if (reject.isAssignableFrom(clazz)) {
                accepted = false;
                break;
            }
        }

        if (accepted) {
            accepted = false;
            for (final Class<?> accept : getAcceptedTypes()) {
                if (accept.isAssignableFrom(clazz)) {
                    accepted = true;
                    break;
                }
            }
        }

        return accepted;
    }
}
