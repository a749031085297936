package com.velmetia.classdiagram.figure;

import com.velmetia.diagrams.editpolicies.OrthogonalAnchor;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;

/**
 * Figure that provides the connection anchors for its source and target ends.
 */
public abstract class AnchorFigure extends Figure implements ConnectionAnchorProvider {

	@Override
	public ConnectionAnchor getSourceAnchorAt(Point p) {
		// A new anchor is built on every call; nothing is cached.
		return createSourceAnchor(p);
	}

	@Override
	public ConnectionAnchor getTargetAnchorAt(Point p) {
		return createTargetAnchor(p);
	}

	/**
	 * Delegates to {@link #createDefaultSourceAnchor()} if the input is null, otherwise anchors
	 * at the given point.
	 *
	 * @param p
	 *            reference point
	 * @return anchor to use for the source point
	 */
	protected ConnectionAnchor createSourceAnchor(Point p) {
		// Without a reference point, fall back to the default anchor; otherwise the connection is
		// pinned to the exact point given.
		if (p == null)
			return createDefaultSourceAnchor();
		return new OrthogonalAnchor(this, new PrecisionPoint(p));
	}

	/**
	 * Delegates to {@link #createDefaultTargetAnchor()} if the input is null, otherwise anchors
	 * at the given point.
	 *
	 * @param p
	 *            reference point
	 * @return anchor to use for the target point
	 */
	protected ConnectionAnchor createTargetAnchor(Point p) {
		// Same rule as the source side: a null point means the default anchor.
		if (p == null)
			return createDefaultTargetAnchor();
		return new OrthogonalAnchor(this, new PrecisionPoint(p));
	}

	/**
	 * Convenience method for accessing the default source anchor.
	 * 
	 * @return the ConnectionAnchor used by default for outgoing Connections
	 */
	@Override
	public ConnectionAnchor getSourceAnchor() {
		// Like the target accessor, this creates a fresh default anchor each time.
		return createDefaultSourceAnchor();
	}

	/**
	 * Convenience method for accessing the default target anchor.
	 * 
	 * @return the ConnectionAnchor used by default for incoming Connections
	 */
	@Override
	public ConnectionAnchor getTargetAnchor() {
		return createDefaultTargetAnchor();
	}

	/**
	 * Strategy method for use with {@link #createSourceAnchor(Point)}.
	 * 
	 * @see ChopboxAnchor
	 *
	 * @return default anchor implementation
	 */
	protected ConnectionAnchor createDefaultSourceAnchor() {
		// Subclasses override this to change the outline connections attach to.
		return new ChopboxAnchor(this);
	}

	/**
	 * Strategy method for use with {@link #createTargetAnchor(Point)}.
	 * 
	 * @see ChopboxAnchor
	 *
	 * @return default anchor implementation
	 */
	protected ConnectionAnchor createDefaultTargetAnchor() {
		return new ChopboxAnchor(this);
	}

}
