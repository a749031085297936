/*
 * Group request of type moveTo that adds one target point, which stays null until setLocation is
 * called.
 */
package com.velmetia.obf.bendpoint;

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

	public void setLocation(Point point) {
		this.location = point;
	}

}
