package com.velmetia.obf.layout;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.labels.Direction;

import java.util.Collection;

/**
 * Adapter interface to treat different kinds of objects equally in automatic layout.
 */
public interface Element {

	/**
	 * Element type constants.
	 */
	public static final byte KIND_A = 0;
	
	/**
	 * The kinds are the consecutive values 0 to 6. A new kind needs a value not used here, or
	 * getType could no longer tell two kinds apart.
	 */
	public static final byte KIND_B = 1;
	
	public static final byte KIND_C = 2;
	
	public static final byte KIND_D = 3;
	
	public static final byte KIND_E = 4;
	
	public static final byte KIND_F = 5;
	
	public static final byte KIND_G = 6;
	
	/**
	 * Returns the type of this element.
	 * @return the type of this element
	 */
	byte getType();
	
	/**
	 * Returns the node that is an owner of this element.
	 * @return the owner of this element
	 */
	Node getOwner();
	
	/**
	 * Returns the edge that is the anchor of this element.
	 * @return the anchor of this element
	 */
	Edge getAnchor();
	
	/**
	 * Returns the label that is associated to the start of the anchor.
	 * @return the label associated to the start
	 */
	Direction getStart();
	
	/**
	 * Returns the items at the start of the anchor.
	 * @return the items at the start
	 */
	Collection getStartItems();
	
	/**
	 * Returns the label that is associated to the end of the anchor.
	 * @return the label associated to the end
	 */
	Direction getEnd();
	
	/**
	 * Returns the items at the end of the anchor.
	 * @return the items at the end
	 */
	Collection getEndItems();
	
	/**
	 * Returns a value associated with this element.
	 * @return the value associated with this element
	 */
	Object getValue();
	
	/**
	 * Returns another value associated with this element.
	 * @return the other value associated with this element
	 */
	Object getExtra();
	
	/**
	 * Returns the group of this element.
	 * @return the group of this element
	 */
	Object getGroup();
	
	/**
	 * Returns whether the anchor is reversed.
	 * @return whether the anchor is reversed
	 */
	boolean isReversed();
	
	/**
	 * Returns whether this element is locked.
	 * @return whether this element is locked
	 */
	boolean isLocked();
	
	/**
	 * Returns settings for this elements.
	 * @return settings for this elements
	 */
	Settings getSettings();
	
	/**
	 * Sets the locked state of this element.
	 * @param locked whether this element is locked
	 */
	void setLocked(boolean locked);
	
	/**
	 * Returns whether this element is enabled.
	 * @return whether this element is enabled
	 */
	boolean isEnabled();

	/**
	 * The room the edge keeps to its neighbours; null when the layout sets none.
	 */
	default com.velmetia.obf.curves.Spacing getSpacing() {
		return null;
	}

	/**
	 * The keys of the original nodes at the edge's source and target.
	 */
	Object getSourceKey();

	Object getTargetKey();
}
