package com.velmetia.obf.graph;

import java.util.Collection;
import java.util.Iterator;

/**
 * A list of nodes.
 */
public class NodeList extends PointList {

	public NodeList() {
	}

	public NodeList(Cursor c) {
		super(c);
	}

	public NodeList(Collection c) {
		super(c);
	}

	public NodeList(Iterator it) {
		super(it);
	}

	public NodeList(Node[] a) {
		super(a);
	}

	/**
	 * Creates a list holding the one node.
	 */
	public NodeList(Node v) {
		addLast(v);
	}

	public void addNode(Node v) {
		addLast(v);
	}

	public Node firstNode() {
		return first();
	}

	public Node lastNode() {
		return last();
	}

	public Node popNode() {
		return removeFirst();
	}

	public Node popLastNode() {
		return removeLast();
	}

	public Node first() {
		return (Node) super.first();
	}

	public Node last() {
		return (Node) super.last();
	}

	public Node removeFirst() {
		return (Node) super.removeFirst();
	}

	public Node removeLast() {
		return (Node) super.removeLast();
	}

	public Node pop() {
		return removeFirst();
	}

	public Node popFirst() {
		return removeFirst();
	}

	public Node popLast() {
		return removeLast();
	}

	public Node takeFirst() {
		return removeFirst();
	}

	public Node take() {
		return removeFirst();
	}

	public Node poll() {
		return isEmpty() ? null : removeFirst();
	}

	public Node[] toArray() {
		return toNodeArray();
	}

	public Node[] toNodeArray() {
		Node[] a = new Node[size];
		int i = 0;
		for (ListCell c = head; c != null; c = c.next) {
			a[i++] = (Node) c.info;
		}
		return a;
	}

	public NodeListCursor cursor() {
		return new NodeListCursor(this);
	}

	public NodeListCursor nodes() {
		return cursor();
	}

	public NodeListCursor nodeCursor() {
		return cursor();
	}

	/**
	 * The cursor of a node list.
	 */
	public static class NodeListCursor extends ListCursor implements NodeCursor {

		NodeListCursor(NodeList list) {
			super(list);
		}

		public Node current() {
			return (Node) super.current();
		}

		public Node node() {
			return current();
		}

		public void cyclicNext() {
			super.cyclicNext();
		}

		public void cyclicPrev() {
			super.cyclicPrev();
		}
	}
}
