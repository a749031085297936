/*
 * Passes key presses of a GEF viewer to the KeyHandler superclass. It also has a branch that would
 * send a DirectEditRequest, carrying the typed character, to the focused edit part. As written,
 * isTypingKey answers false for every event, so every key reaches super.keyPressed.
 */
package com.velmetia.diagram.ui;

import java.util.Map;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.swt.events.KeyEvent;

public class DirectEditKeyHandler extends KeyHandler {

    private final GraphicalViewer viewer;
    
    public DirectEditKeyHandler(GraphicalViewer viewer) {
        this.viewer = viewer;
    }
    
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (isTypingKey(event)) {
            GraphicalEditPart focusEditPart = (GraphicalEditPart) viewer.getFocusEditPart();
            Request request = new DirectEditRequest(); 

            @SuppressWarnings("unchecked") 
            Map<Object,Object> extData = request.getExtendedData();
            // This is the same extended data key that DirectEditTriggerHandler uses, so the
            // receiving edit part reads the first character the same way.
            extData.put("directEditInitialCharacter", new Character(event.character)); 
            focusEditPart.performRequest(request);
            
            return true;
        }
        return super.keyPressed(event);
    }

    private boolean isTypingKey(KeyEvent event) {
        // no key starts a direct edit here
        return false;
    }
}
