/*
 * Selection handle for moving diagram elements. It draws a double border whose colors come from
 * preferences and creates a drag tracker that extends move commands. The tracker wraps any
 * executable command from the default drag behavior together with a route-connections command over
 * the moved edit parts. Both therefore run as one compound command.
 */
package com.velmetia.obf.figures;

import com.velmetia.diagram.locators.MoveHandleBoundsLocator;
import com.velmetia.command.RouteConnectionsCommand;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ImageColorRegistry;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.bendpoint.TypedChangeBoundsRequest;

import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.Locator;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.handles.MoveHandle;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Color;

public class ElementMoveHandle extends MoveHandle {

    /**
     * Both static fields are resolved once, when the class loads, and are shared by every handle
     * instance.
     */
    private static final IPreferenceStore preferenceStore = DiagramsEditorPlugin
            .getDefault().getPreferenceStore();

    private static final ImageColorRegistry colorProvider = DiagramsEditorPlugin
            .getDefault().getColorRegistry();

    public ElementMoveHandle(final GraphicalEditPart owner) {
        // Uses a default locator built from the owner's figure.
        this(owner, new MoveHandleBoundsLocator(owner.getFigure()));
    }

    public ElementMoveHandle(final GraphicalEditPart owner,
            final Locator locator) {
        super(owner, locator);
    }

    @Override
    protected void initialize() {
        super.initialize();

        // The colors are read during initialization, so a preference change affects only handles
        // created after it.
        final String mainColor = preferenceStore
                .getString("com.velmetia.diagrams.editor.DefaultOuterSelectionColor");
        final Color outerColor = colorProvider.parseColor(mainColor);

        final String light = preferenceStore
                .getString("com.velmetia.diagrams.editor.DefaultInnerSelectionColor");
        final Color innerColor = colorProvider.parseColor(light);

        // Two 2-pixel line borders are nested, with the outer color drawn outside the inner one,
        // giving a 4-pixel frame.
        final LineBorder outerLineBorder = new LineBorder(outerColor, 2);
        final LineBorder innerLineBorder = new LineBorder(innerColor, 2);
        setBorder(new CompoundBorder(outerLineBorder, innerLineBorder));
    }

    @Override
    protected DragTracker createDragTracker() {
        DragEditPartsTracker dragEditPartsTracker = new DragEditPartsTracker(
                getOwner()) {
            @Override
            protected Command getCommand() {
                // An executable move is wrapped together with a route-connections command for the
                // moved edit parts. A TypedChangeBoundsRequest is not rerouted.
                Command mainCommand = super.getCommand();
                // A null or non-executable command is returned unchanged, without routing.
                if (mainCommand != null && mainCommand.canExecute()) {
                    CompoundCommand command = new CompoundCommand();
                    command.add(mainCommand);
                    Request targetRequest = getTargetRequest();
                    if (targetRequest instanceof ChangeBoundsRequest
                            && !(targetRequest instanceof TypedChangeBoundsRequest)) {
                        RouteConnectionsCommand routeConnectionsCommand = new RouteConnectionsCommand(
                                DiagramUtils.getEditorOf(ElementMoveHandle.this.getOwner()), false);
                        routeConnectionsCommand
                                .setElements(((ChangeBoundsRequest) targetRequest)
                                        .getEditParts());
                        command.add(routeConnectionsCommand);
                    }
                    // unwrap returns the move command by itself when no routing command was added,
                    // instead of a compound with one child.
                    return command.unwrap();
                }
                return mainCommand;
            }
        };
        // Gives the tracker the handle's cursor as its default.
        dragEditPartsTracker.setDefaultCursor(getCursor());
        return dragEditPartsTracker;
    }
}
