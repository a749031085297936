package com.velmetia.layout;

/**
 * The memento a hierarchic layouter keeps from one layout to the next, and the flags that say which
 * of its steps take their result from it (1: the layering, 2: the sequencing).
 */
public interface MementoSupport {
	Object getMemento();

	void setMemento(Object memento);

	/**
	 * A new, empty memento.
	 */
	Object createMemento();

	boolean hasFlag(byte flag);

	void setFlag(byte flag, boolean set);
}
