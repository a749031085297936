/*
 * A GEF bendpoint request retyped to CREATE_RELATIVE_BENDPOINT that carries two draw2d dimensions
 * next to the inherited bendpoint data.
 */
package com.velmetia.obf.requests;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.requests.BendpointRequest;

public class RelativeBendpointRequest extends BendpointRequest {

    private Dimension firstRelativeDimension;
    private Dimension secondRelativeDimension;

    public RelativeBendpointRequest() {
        // The implicit no-argument superclass constructor runs first, then setType replaces its
        // type, unlike the sibling classes that pass their type to super.
        setType(RequestTypes.CREATE_RELATIVE_BENDPOINT);
    }

    public Dimension getFirstRelativeDimension() {
        return firstRelativeDimension;
    }

    public void setFirstRelativeDimension(Dimension firstRelativeDimension) {
        this.firstRelativeDimension = firstRelativeDimension;
    }

    public Dimension getSecondRelativeDimension() {
        return secondRelativeDimension;
    }

    public void setSecondRelativeDimension(Dimension secondRelativeDimension) {
        this.secondRelativeDimension = secondRelativeDimension;
    }
}
