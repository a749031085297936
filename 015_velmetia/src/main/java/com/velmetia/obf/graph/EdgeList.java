package com.velmetia.obf.graph;

import java.util.Collection;
import java.util.Iterator;

/**
 * A list of edges.
 */
public class EdgeList extends PointList {

	public EdgeList() {
	}

	public EdgeList(Cursor c) {
		super(c);
	}

	public EdgeList(Collection c) {
		super(c);
	}

	public EdgeList(Iterator it) {
		super(it);
	}

	public EdgeList(Edge[] a) {
		super(a);
	}

	/**
	 * Creates a list holding the one edge.
	 */
	public EdgeList(Edge e) {
		addLast(e);
	}

	public Edge firstEdge() {
		return first();
	}

	public Edge lastEdge() {
		return last();
	}

	public Edge popEdge() {
		return removeFirst();
	}

	public Edge popLastEdge() {
		return removeLast();
	}

	public Edge first() {
		return (Edge) super.first();
	}

	public Edge last() {
		return (Edge) super.last();
	}

	public Edge removeFirst() {
		return (Edge) super.removeFirst();
	}

	public Edge removeLast() {
		return (Edge) super.removeLast();
	}

	public Edge pop() {
		return removeFirst();
	}

	public Edge popFirst() {
		return removeFirst();
	}

	public Edge popLast() {
		return removeLast();
	}

	public Edge takeFirst() {
		return removeFirst();
	}

	public Edge take() {
		return removeFirst();
	}

	public Edge poll() {
		return isEmpty() ? null : removeFirst();
	}

	public Edge[] toArray() {
		return toEdgeArray();
	}

	public Edge[] toEdgeArray() {
		Edge[] a = new Edge[size];
		int i = 0;
		for (ListCell c = head; c != null; c = c.next) {
			a[i++] = (Edge) c.info;
		}
		return a;
	}

	public EdgeListCursor cursor() {
		return new EdgeListCursor(this);
	}

	public EdgeListCursor edges() {
		return cursor();
	}

	public EdgeListCursor edgeCursor() {
		return cursor();
	}

	/**
	 * The cursor of a edge list.
	 */
	public static class EdgeListCursor extends ListCursor implements EdgeCursor {

		EdgeListCursor(EdgeList list) {
			super(list);
		}

		public Edge current() {
			return (Edge) super.current();
		}

		public Edge edge() {
			return current();
		}

		public void cyclicNext() {
			super.cyclicNext();
		}

		public void cyclicPrev() {
			super.cyclicPrev();
		}
	}

	/**
	 * The edges of the cursor that the filter marks.
	 */
	public EdgeList(EdgeCursor c, DataProvider filter) {
		for (; c.ok(); c.next()) {
			if (filter != null && filter.getBool(c.edge())) {
				add(c.edge());
			}
		}
	}
}
