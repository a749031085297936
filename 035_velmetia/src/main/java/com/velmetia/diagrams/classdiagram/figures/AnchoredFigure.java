package com.velmetia.diagrams.classdiagram.figures;

import com.velmetia.diagrams.editpolicies.OrthogonalAnchor;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;

/**
 * Figure that has an anchor. Implemented according to
 * {@link ConnectionAnchorProvider}.
 */
public abstract class AnchoredFigure extends Figure implements
		ConnectionAnchorProvider {

	/**
	 * {@inheritDoc}
	 */
	public ConnectionAnchor getSourceConnectionAnchorAt(Point p) {
		return createSourceAnchorAt(p);
	}

	/**
	 * {@inheritDoc}
	 */
	public ConnectionAnchor getTargetConnectionAnchorAt(Point p) {
		return createTargetAnchorAt(p);
	}

	/**
	 * Creates a source {@link ConnectionAnchor}.
	 * 
	 * @param p
	 *            The {@link Point} of the anchor.
	 * @return An anchor.
	 */
	protected ConnectionAnchor createSourceAnchorAt(Point p) {
		// With no point, the anchor is the chopbox one, which ends the connection on the figure's
		// outline, aimed at its centre.
		if (p == null) {
			return createSourceAnchor();
		} else {
			// eventually request to reconnect, thus needs point anchor
			return new OrthogonalAnchor(this, new PrecisionPoint(p));
		}
	}

	/**
	 * Creates a target {@link ConnectionAnchor}.
	 * 
	 * @param p
	 *            The {@link Point} of the anchor.
	 * @return An anchor.
	 */
	protected ConnectionAnchor createTargetAnchorAt(Point p) {
		// Same rule as for the source: null gives the chopbox anchor, and a point gives a point
		// anchor.
		if (p == null) {
			return createTargetAnchor();
		} else {
			// eventually request to reconnect, thus needs point anchor
			return new OrthogonalAnchor(this, new PrecisionPoint(p));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ConnectionAnchor getSourceConnectionAnchor() {
		// Without a point there is never a point anchor. Subclasses change the default shape by
		// overriding createSourceAnchor or createTargetAnchor.
		return createSourceAnchor();
	}

	/**
	 * {@inheritDoc}
	 */
	public ConnectionAnchor getTargetConnectionAnchor() {
		return createTargetAnchor();
	}

	/**
	 * Creates a source {@link ConnectionAnchor}.
	 * 
	 * @return An anchor.
	 */
	protected ConnectionAnchor createSourceAnchor() {
		return new ChopboxAnchor(this);
	}

	/**
	 * Creates a target {@link ConnectionAnchor}.
	 * 
	 * @return An anchor.
	 */
	protected ConnectionAnchor createTargetAnchor() {
		return new ChopboxAnchor(this);
	}

}
