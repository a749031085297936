/*
 * Starts a direct edit on the focused edit part when a letter or one of a fixed set of symbol keys
 * is pressed, and hands every other key to the KeyHandler superclass. The typed character travels
 * in the request's extended data, so the edit can begin with it.
 */
package com.velmetia.diagram.ui;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.velmetia.diagrams.editparts.ContainerNodeEditPart;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.swt.events.KeyEvent;

public class DirectEditTriggerHandler extends KeyHandler {

    private final GraphicalViewer viewer;
    /**
     * Holds single-character strings, shared by all handlers. It is filled once in the static
     * block and only read afterwards; the carriage return lets Enter open an edit too.
     */
    private static final List<String> directEditTriggers;
    
    static {
        directEditTriggers = new LinkedList<String>();
        directEditTriggers.add("+"); //$NON-NLS-1$
        directEditTriggers.add("-"); //$NON-NLS-1$
        directEditTriggers.add("#"); //$NON-NLS-1$
        directEditTriggers.add("~"); //$NON-NLS-1$
        directEditTriggers.add("<"); //$NON-NLS-1$
        directEditTriggers.add(":"); //$NON-NLS-1$
        directEditTriggers.add("\r"); //$NON-NLS-1$
    }
    
    public DirectEditTriggerHandler(GraphicalViewer viewer) {
        this.viewer = viewer;
    }
    
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (isDirectEditTrigger(event)) {
            startDirectEdit(event);
            return true;
        }
        return super.keyPressed(event);
    }

    protected boolean isDirectEditTrigger(KeyEvent event) {
        if (Character.isLetter(event.character)) {
            return true;
        }
        // The char is wrapped in a one-character string so that List.contains can compare by
        // equals. For example, '#' matches, while '*' does not and falls through to the
        // superclass.
        return directEditTriggers.contains(new String(new char[] { event.character }));
    }

    private void startDirectEdit(KeyEvent event) {
        Request request = new DirectEditRequest(); 
        EditPart focusEditPart = viewer.getFocusEditPart();
        if (focusEditPart instanceof ContainerNodeEditPart) {
            // Container nodes get a different request type, so their request goes to whatever
            // handles that type instead of the standard direct edit type.
            request.setType("CustomDirectEditPolicy"); //$NON-NLS-1$
        }
        
        @SuppressWarnings("unchecked") 
        Map<Object, Object> extData = request.getExtendedData();
        extData.put("directEditInitialCharacter", new Character(event.character)); //$NON-NLS-1$
        focusEditPart.performRequest(request);
    }
}
