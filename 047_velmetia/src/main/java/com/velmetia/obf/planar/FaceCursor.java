package com.velmetia.obf.planar;

import com.velmetia.obf.graph.Cursor;

import java.util.List;

/**
 * A cursor over the faces of a planar embedding.
 */
public class FaceCursor implements Cursor {
	private final List faces;
	private int index;

	FaceCursor(List faces) {
		this.faces = faces;
	}

	public boolean ok() {
		return index >= 0 && index < faces.size();
	}

	public void next() {
		index++;
	}

	public void prev() {
		index--;
	}

	public void toFirst() {
		index = 0;
	}

	public void toLast() {
		index = faces.size() - 1;
	}

	public Object current() {
		return ok() ? faces.get(index) : null;
	}

	public int size() {
		return faces.size();
	}

	public Face face() {
		return (Face) current();
	}
}
