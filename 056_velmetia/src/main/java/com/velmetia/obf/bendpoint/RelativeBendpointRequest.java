/*
 * Extends GEF's BendpointRequest, which still holds the index and location of the bendpoint, with
 * two Dimension values that are set separately.
 */
package com.velmetia.obf.bendpoint;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.requests.BendpointRequest;

/**
 * Bendpoint request of type {@link RequestTypes#CREATE_RELATIVE_BENDPOINT}
 * carrying the two relative dimensions of the new bendpoint.
 */
public class RelativeBendpointRequest extends BendpointRequest {

	/**
	 * Both dimensions stay null until their setters run, and each getter returns the stored
	 * object, not a copy.
	 */
	private Dimension firstRelativeDimension;
	private Dimension secondRelativeDimension;

	public RelativeBendpointRequest() {
		// The type is assigned with setType after the superclass's no-argument constructor runs,
		// unlike the other requests here, which pass it to super.
		setType(RequestTypes.CREATE_RELATIVE_BENDPOINT);
	}

	public Dimension getFirstRelativeDimension() {
		return this.firstRelativeDimension;
	}

	public void setFirstRelativeDimension(Dimension firstRelativeDimension) {
		this.firstRelativeDimension = firstRelativeDimension;
	}

	public Dimension getSecondRelativeDimension() {
		return this.secondRelativeDimension;
	}

	public void setSecondRelativeDimension(Dimension secondRelativeDimension) {
		this.secondRelativeDimension = secondRelativeDimension;
	}

}
