package com.velmetia.layout.factory;

import com.velmetia.obf.layout.AbstractGraphLayouter;
import com.velmetia.obf.ph.ae;
import com.velmetia.obf.ph.ak;
import com.velmetia.obf.ph.ax;
import com.velmetia.obf.ph.bi;

/**
 * Factory that creates and configures an edge layouter.
 *
 */
public class EdgeConfigFactory extends AbstractGraphLayouter {

	/**
	 * Creates a new <code>com.velmetia.obf.pr.b</code> edge layouter.
	 * Subclasses may override this method to supply their own subtype
	 * of <code>com.velmetia.obf.pr.b</code>.
	 * @return the new edge layouter
	 */
	public com.velmetia.obf.pr.b createEdgeLayouter() {
		return new com.velmetia.obf.pr.b();
	}
	
	/**
	 * Each call returns a new ak, so no constraint object is shared between layouts.
	 */
	@Override
	protected ae createPrimaryPortConstraint() {
		return new ak();
	}

	@Override
	protected ae createTertiaryPortConstraint() {
		return new ak();
	}

	@Override
	protected ae createSecondaryPortConstraint() {
		return new ak();
	}
	
	    /**
	     * Same settings as the pr.b branch of EdgeLayouterFactory, plus fa fed from the
	     * incremental flag.
	     */
	    protected void execute(com.velmetia.obf.pr.b e) {
	       e.fa(getLayoutOptions().isIncremental());
	       e.cP(true);
	       e.d(new ax());
	       e.cL(true);
	       e.fz(13);
	       e.b((byte) 2);
	    }

	@Override
	protected void configureLayouter(bi layouter) {
		// If createLayouter is overridden to return something other than a pr.b, this cast throws
		// ClassCastException.
		execute((com.velmetia.obf.pr.b) layouter);
	}

	@Override
	public bi createLayouter() {
		return createEdgeLayouter();
	}

}
