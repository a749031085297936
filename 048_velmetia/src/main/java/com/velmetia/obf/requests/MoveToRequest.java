/*
 * A group request typed MOVE_TO that adds one draw2d point; the location stays null until
 * setLocation is called.
 */
package com.velmetia.obf.requests;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.requests.GroupRequest;

public class MoveToRequest extends GroupRequest {

    private Point location;

    public MoveToRequest() {
        super(RequestTypes.MOVE_TO);
    }

    public Point getLocation() {
        return location;
    }

    public void setLocation(Point location) {
        this.location = location;
    }
}
