/*
 * GEF request of the DROP type that carries a drop location, the dropped objects and an int
 * detail; the fields are null or zero until they are set.
 */
package com.velmetia.obf.request;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;

public class DropRequest2 extends Request {

	private Point location;

	private List<? extends Object> objects;

	private int detail;

	public int getDetail() {
		return detail;
	}

	public void setDetail(int detail) {
		this.detail = detail;
	}

	/**
	 * The constructor fixes the type, so the request matches handlers keyed on DROP.
	 */
	public DropRequest2() {
		super(RequestTypeConstants.DROP);
	}

	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
	}

	public List<? extends Object> getObjects() {
		return objects;
	}

	public void setObjects(List<? extends Object> objects) {
		this.objects = objects;
	}

}
