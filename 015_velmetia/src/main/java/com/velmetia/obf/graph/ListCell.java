package com.velmetia.obf.graph;

/**
 * A cell of an {@link ObjectList}: it holds one element and links to its neighbours. The cell
 * stays valid while it is in its list, so callers keep cells to remove or move elements in
 * constant time.
 */
public class ListCell implements ChainLink {

	ListCell prev;
	ListCell next;
	Object info;
	ObjectList owner;

	ListCell(Object info) {
		this.info = info;
	}

	public ListCell succ() {
		return next;
	}

	public ListCell pred() {
		return prev;
	}

	public ListCell next() {
		return next;
	}

	public ListCell getNext() {
		return next;
	}

	public ListCell nextCell() {
		return next;
	}

	public ListCell prev() {
		return prev;
	}

	public ListCell previous() {
		return prev;
	}

	public ListCell getPrev() {
		return prev;
	}

	public ListCell prevCell() {
		return prev;
	}

	public Object getInfo() {
		return info;
	}

	public void setInfo(Object info) {
		this.info = info;
	}

	public Object getData() {
		return info;
	}

	public void setData(Object info) {
		this.info = info;
	}

	public Object info() {
		return info;
	}

	public Object getElement() {
		return info;
	}

	public Object element() {
		return info;
	}

	public Object getValue() {
		return info;
	}

	public void setValue(Object info) {
		this.info = info;
	}

	public Object value() {
		return info;
	}

	public Object getItem() {
		return info;
	}

	public Object item() {
		return info;
	}

	public void setItem(Object info) {
		this.info = info;
	}

	public Object current() {
		return info;
	}

	public Node getNode() {
		return (Node) info;
	}

	public Node node() {
		return (Node) info;
	}

	public void setNode(Node node) {
		this.info = node;
	}

	public Edge getEdge() {
		return (Edge) info;
	}

	public com.velmetia.obf.geometry.Point getPoint() {
		return (com.velmetia.obf.geometry.Point) info;
	}

	public void setPoint(com.velmetia.obf.geometry.Point p) {
		this.info = p;
	}

	/**
	 * True while the cell is in a list.
	 */
	public boolean isValid() {
		return owner != null;
	}

	public boolean valid() {
		return owner != null;
	}

	public String toString() {
		return String.valueOf(info);
	}
}
