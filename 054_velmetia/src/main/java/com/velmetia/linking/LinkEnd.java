package com.velmetia.linking;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.eclipse.core.resources.IFile;

import com.velmetia.obf.linking.ResourceUtil;

/**
 * Class for the link ends.
 * 
 */
public class LinkEnd implements Serializable, Cloneable, Comparable {

	private static final long serialVersionUID = 2109203511165765303L;
	private ElementType type;
	private String path;
	private String fragment;
	/**
	 * Keeps tuples in the order they were added and holds each one once.
	 */
	private final Collection<LinkTuple> links = new LinkedHashSet<LinkTuple>();
	private boolean disposed = false;

	/**
	 * Gets the <b>IFile</b> representation of the link end.
	 * 
	 * @return The <b>IFile</b> for the path of this link end.
	 */
	public IFile getFile() {
		return ResourceUtil.getFileForPath(path);
	}

	/**
	 * Gets the path to the document this link end points to.
	 * 
	 * @return The full path to the resource.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Sets the path to the document this link end points to.
	 * 
	 * @param path
	 *            The full path to the resource.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Gets the element type for this link end.
	 * 
	 * @return The type of this link end.
	 */
	public ElementType getType() {
		return type;
	}

	/**
	 * Sets the element type for this link end.
	 * 
	 * @param type
	 *            The type of this link end.
	 */
	public void setType(ElementType type) {
		this.type = type;
	}

	/**
	 * Gets the resource fragment.
	 * 
	 * @return The fragment of this link end.
	 */
	public String getFragment() {
		return fragment;
	}

	/**
	 * Sets the resource fragment.
	 */
	public void setFragment(String fragment) {
		this.fragment = fragment;
	}

	public boolean isDisposed() {
		return this.disposed;
	}

	/**
	 * Gets all links for this end.
	 * 
	 * @return The list of links for this end. Will not be <b>null</b>.
	 */
	public Collection<LinkTuple> getLinks() {
		return links;
	}

	/**
	 * Null or already-present links are ignored. The tuple's own ends are left untouched.
	 */
	public void addLink(LinkTuple link) {
		if (link != null && !links.contains(link)) {
			links.add(link);
		}
	}

	/**
	 * Also clears whichever side of the tuple points at this end. The tuple itself is not
	 * disposed.
	 */
	public void removeLink(LinkTuple link) {
		if (link != null && links.contains(link)) {
			links.remove(link);
			if (link.getSourceEnd() == this) {
				link.setSourceEnd(null);
			}
			if (link.getTargetEnd() == this) {
				link.setTargetEnd(null);
			}
		}
	}

	public boolean hasLinks() {
		return !links.isEmpty();
	}

	public void dispose() {
		if (!disposed) {
			// Iterates over a copy because removeLink changes links during the loop.
			for (LinkTuple link : new LinkedHashSet<LinkTuple>(links)) {
				removeLink(link);
			}
			// After this, hashCode and equals see only nulls.
			setType(null);
			setPath(null);
			setFragment(null);
			disposed = true;
		}
	}

	/**
	 * Copies type, path and fragment only; the copy starts without links.
	 */
	public LinkEnd copy() {
		LinkEnd copy = new LinkEnd();
		copy.setType(type);
		copy.setPath(path);
		copy.setFragment(fragment);
		return copy;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		if (this.disposed) {
			return "Link tuple end is disposed";
		}
		StringBuilder builder = new StringBuilder();
		// A null type prints as empty text; a null path or fragment prints as "null".
		builder.append(getType() != null ? getType().getValue() : ""); //$NON-NLS-1$
		builder.append(LinkConstants.SEPARATOR);
		builder.append(getPath());
		builder.append(LinkConstants.SEPARATOR);
		builder.append(getFragment());
		return builder.toString();
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the mutable type, fragment and path but not links. Changing them while the end sits
		// in a hash-based collection makes it unfindable.
		int prime = 31;
		int result = 1;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((fragment == null) ? 0 : fragment.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LinkEnd other = (LinkEnd) obj;
		if (type != other.type)
			return false;
		if (fragment == null) {
			if (other.fragment != null)
				return false;
		} else if (!fragment.equals(other.fragment))
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		return true;
	}

	/**
	 * Orders by type in declaration order, then path, then fragment, with null before non-null. A
	 * null argument throws NullPointerException.
	 */
	public int compareEnds(LinkEnd end) {
		// check type
		if (type != null) {
			if (end.getType() == null) {
				return 1;
			} else if (type != end.getType()) {
				return type.compareTo(end.getType());
			}
		} else if (end.getType() != null) {
			return -1;
		}
		// check path
		if (path != null) {
			if (end.getPath() == null) {
				return 1;
			} else if (!path.equals(end.getPath())) {
				return path.compareTo(end.getPath());
			}
		} else if (end.getPath() != null) {
			return -1;
		}
		// check fragment
		return compareFragments(end);
	}

	/**
	 * Subclasses override this to compare fragments their own way.
	 */
	protected int compareFragments(LinkEnd other) {
		// check fragment
		if (fragment != null) {
			if (other.getFragment() == null) {
				return 1;
			} else if (!fragment.equals(other.getFragment())) {
				return fragment.compareTo(other.getFragment());
			}
		} else if (other.getFragment() != null) {
			return -1;
		}
		return 0;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Delegates to copy so subclasses return their own copy.
		return copy();
	}

	@Override
	public int compareTo(Object o) {
		// A non-LinkEnd argument throws ClassCastException.
		return compareEnds((LinkEnd) o);
	}

}
