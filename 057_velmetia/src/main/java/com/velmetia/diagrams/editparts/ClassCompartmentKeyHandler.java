/*
 * Starts in-place editing when the user types on a focused diagram element. keyPressed checks
 * whether the typed character is a letter or one of a fixed set of prefix characters. If so, it
 * sends a DirectEditRequest to the viewer's focused edit part with that character attached, so the
 * editor can open already holding it, and consumes the key. Any other key goes to the base
 * KeyHandler.
 */
package com.velmetia.diagrams.editparts;

import java.util.LinkedList;
import java.util.List;

import com.velmetia.diagrams.editparts.ContainerNodeEditPart;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.swt.events.KeyEvent;

public class ClassCompartmentKeyHandler extends KeyHandler {

    private final GraphicalViewer viewer;
    /**
     * Characters besides letters that start an edit: the four visibility marks, "<", ":" and
     * carriage return. The list is filled once by the static block below and is compared by
     * one-character strings.
     */
    private static final List<String> validPrefixes = new LinkedList<String>();

    static {
        validPrefixes.add("+");
        validPrefixes.add("-");
        validPrefixes.add("#");
        validPrefixes.add("~");
        validPrefixes.add("<");
        validPrefixes.add(":");
        validPrefixes.add("\r");
    }

    public ClassCompartmentKeyHandler(GraphicalViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (isEditableKey(event)) {
            startDirectEdit(event);
            return true;
        }

        return super.keyPressed(event);
    }

    protected boolean isEditableKey(KeyEvent event) {
        if (Character.isLetter(event.character))
            return true;

        // Wrapping the char in a one-element array makes a one-character string, so '#' becomes
        // "#" and matches the list entry.
        return validPrefixes.contains(String.valueOf(new char[] { event.character }));
    }

    private void startDirectEdit(KeyEvent event) {
        Request req = new DirectEditRequest();
        EditPart part = viewer.getFocusEditPart();

        // For a ContainerNodeEditPart the request type is replaced, so the request goes to
        // whatever handles that type name instead of the standard direct-edit type a
        // DirectEditRequest starts with.
        if (part instanceof ContainerNodeEditPart) {
            req.setType("CustomDirectEditPolicy");
        }

        req.getExtendedData().put("directEditInitialCharacter", new Character(event.character));

        part.performRequest(req);
    }
}
