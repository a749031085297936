/*
 * Builds a request of type moveAnchor. It carries the location inherited from LocationRequest plus
 * three fields set separately: the connection being edited, which end of it is moving, and the
 * edit part that end would attach to.
 */
package com.velmetia.obf.bendpoint;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.requests.LocationRequest;

public class AnchorMoveRequest extends LocationRequest {

	/**
	 * Each field stays null until its setter is called, because the constructor sets only the
	 * request type.
	 */
	private EditPart targetEditPart;
	private ConnectionEnd terminal;

	private ConnectionEditPart connectionEditPart;

	public AnchorMoveRequest() {
		super(RequestTypes.MOVE_ANCHOR);
	}

	public EditPart getTargetEditPart() {
		return targetEditPart;
	}

	public void setTargetEditPart(EditPart targetEditPart) {
		this.targetEditPart = targetEditPart;
	}

	public ConnectionEnd getTerminal() {
		return terminal;
	}

	public void setTerminal(ConnectionEnd terminal) {
		this.terminal = terminal;
	}

	public ConnectionEditPart getConnectionEditPart() {
		return connectionEditPart;
	}

	public void setConnectionEditPart(ConnectionEditPart connectionEditPart) {
		this.connectionEditPart = connectionEditPart;
	}
}
