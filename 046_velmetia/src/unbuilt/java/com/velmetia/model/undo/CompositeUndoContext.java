/*
 * Groups other undo contexts under one context that matches any of its children, so operations
 * tagged with a child also count for the composite. Children change through addChild and
 * removeChild. Equality and hashing depend on the set of children alone, ignoring the label and
 * child order.
 */
package com.velmetia.model.undo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;

final public class CompositeUndoContext extends UndoContext {

	private final String label;
	/**
	 * Created on the first addChild; equals and hashCode treat null and empty alike.
	 */
	private List<IUndoContext> children;
	
	/**
	 * Initializes me with no label.  My {@link #getLabel()} will delegate to
	 * the default, inherited behaviour.
	 */
	public CompositeUndoContext() {
		super();
		
		this.label = null;
	}
	
	public CompositeUndoContext(String label) {
		super();
		
		this.label = label;
	}
	
	@Override
	public String getLabel() {
		String result = label;
		
		if (result == null) {
			result = super.getLabel();
		}
		
		return result;
	}
	
	public void addChild(IUndoContext child) {
		if (children == null) {
			children = new ArrayList<IUndoContext>(2);
		}
		
		// Skips a child already present by equals, which keeps the list free of duplicates and the
		// summed hash in step with equals.
		if (!children.contains(child)) {
			children.add(child);
		}
	}
	
	public void removeChild(IUndoContext child) {
		if (children != null) {
			children.remove(child);
		}
	}
	
	@Override
	public boolean matches(IUndoContext otherContext) {
		if (otherContext == this) {
			return true;
		}
		
		// check my children
		if (children != null) {
			for (IUndoContext next : children) {
				// Checks matches in both directions, since a child may accept the other context
				// when the other does not accept the child.
				if ((next == otherContext) || next.matches(otherContext) || otherContext.matches(next)) {
					return true;
				}
			}
		}
		
		// otherwise compare by equality
		return this.equals(otherContext);
	}

	@Override
	public String toString() {
		return getLabel();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + collectionHash(children);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CompositeUndoContext other = (CompositeUndoContext) obj;
		if (!sameElements(children, other.children)) {
			return false;
		}
		return true;
	}
	
	//
	// Static members
	//
	
	private static boolean sameElements(Collection<?> c1, Collection<?> c2) {
		if (c1 == c2) {
			return true;
		} else if (c1 == null) {
			return c2.isEmpty();
		} else if (c2 == null) {
			return c1.isEmpty();
		} else {
			return c1.containsAll(c2) && c2.containsAll(c1);
		}
	}
	
	private static int collectionHash(Collection<?> c) {
		int result = 0;
		if (c != null) {
			// Summing makes the hash independent of order, as sameElements is.
			for (Object next : c) {
				if (next != null) {
					result += next.hashCode();
				}
			}
		}
		return result;
	}
	
}
