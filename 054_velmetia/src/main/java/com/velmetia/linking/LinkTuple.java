package com.velmetia.linking;

import java.io.Serializable;

/**
 * Class for creating a link between two elements.
 * 
 */
public class LinkTuple implements Serializable {

	private static final long serialVersionUID = 8176759861927327030L;

	private LinkEnd sourceEnd;

	private LinkEnd targetEnd;

	public LinkEnd getSourceEnd() {
		checkDisposed();
		return sourceEnd;
	}

	public void setSourceEnd(LinkEnd sourceEnd) {
		checkDisposed();
		this.sourceEnd = sourceEnd;
	}

	public LinkEnd getTargetEnd() {
		checkDisposed();
		return targetEnd;
	}

	public void setTargetEnd(LinkEnd targetEnd) {
		checkDisposed();
		this.targetEnd = targetEnd;
	}

	/**
	 * Gets the opposite side of this link tuple.
	 * 
	 * @param end
	 *            The end of the link tuple. (source end or target end)
	 * @return The opposite end of the link tuple, or <b>null</b> if the given end belongs to neither side.
	 */
	public LinkEnd getOpposite(LinkEnd end) {
		checkDisposed();
		// Compares by identity, so an equal but distinct end gives null.
		if (end == sourceEnd) {
			return targetEnd;
		} else if (end == targetEnd) {
			return sourceEnd;
		}
		return null;
	}

	private boolean disposed = false;

	/**
	 * Every accessor goes through this check, so a disposed tuple can no longer be read or
	 * changed.
	 */
	private void checkDisposed() {
		if (disposed) {
			throw new RuntimeException("Link tuple is already disposed");
		}
	}

	public void dispose() {
		// Repeated calls do nothing. The flag is set last because the getters and setters used
		// here would throw once it is true.
		if (!disposed) {
			if (getSourceEnd() != null) {
				getSourceEnd().removeLink(this);
				setSourceEnd(null);
			}
			if (getTargetEnd() != null) {
				getTargetEnd().removeLink(this);
				setTargetEnd(null);
			}
			disposed = true;
		}
	}

}
