package com.velmetia.obf.graph;

/**
 * The view of a {@link ListCell} that its callers name ChainLink.
 */
public interface ChainLink extends Cell {

	ListCell succ();

	ListCell pred();

	ListCell getNext();

	ListCell nextCell();

	ListCell getPrev();

	Object getInfo();

	void setInfo(Object info);

	Object element();

	void setValue(Object info);

	Node getNode();

	Node node();

	void setNode(Node node);

	com.velmetia.obf.geometry.Point getPoint();

	void setPoint(com.velmetia.obf.geometry.Point p);

	boolean isValid();
}
