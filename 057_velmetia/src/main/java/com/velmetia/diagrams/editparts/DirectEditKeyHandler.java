/*
 * When isEditTrigger accepts a key, the handler sends a DirectEditRequest carrying the typed
 * character to the viewer's focused edit part and consumes the key. Any other key goes to the base
 * KeyHandler.
 */
package com.velmetia.diagrams.editparts;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.swt.events.KeyEvent;

public class DirectEditKeyHandler extends KeyHandler {

	private final GraphicalViewer viewer;

	public DirectEditKeyHandler(GraphicalViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (isEditTrigger(event)) {
			// The cast requires the focused part to be a GraphicalEditPart; any other kind throws
			// ClassCastException.
			GraphicalEditPart part = (GraphicalEditPart) viewer.getFocusEditPart();

			DirectEditRequest req = new DirectEditRequest();

			req.getExtendedData().put("directEditInitialCharacter", new Character(event.character));

			part.performRequest(req);

			return true;
		}
		return super.keyPressed(event);
	}

	private boolean isEditTrigger(KeyEvent event) {
		return false;
	}
}
