/*
 * A GEF location request, always typed MOVE_ANCHOR by its constructor, that also carries a
 * connection edit part, which terminal of it is affected and a target edit part.
 */
package com.velmetia.obf.requests;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.requests.LocationRequest;

public class MoveAnchorRequest extends LocationRequest {

    /**
     * All three fields start null and are neither checked nor defaulted here, so readers must
     * allow for unset values.
     */
    private EditPart targetEditPart;
    private AnchorTerminal anchorTerminal;
    private ConnectionEditPart connectionEditPart;

    public MoveAnchorRequest() {
        // Because the type is fixed here, code matching on MOVE_ANCHOR recognises the request
        // without a setType call.
        super(RequestTypes.MOVE_ANCHOR);
    }

    public EditPart getTargetEditPart() {
        return targetEditPart;
    }

    public void setTargetEditPart(EditPart targetEditPart) {
        this.targetEditPart = targetEditPart;
    }

    public AnchorTerminal getAnchorTerminal() {
        return anchorTerminal;
    }

    public void setAnchorTerminal(AnchorTerminal anchorTerminal) {
        this.anchorTerminal = anchorTerminal;
    }

    public ConnectionEditPart getConnectionEditPart() {
        return connectionEditPart;
    }

    public void setConnectionEditPart(ConnectionEditPart connectionEditPart) {
        this.connectionEditPart = connectionEditPart;
    }
}
