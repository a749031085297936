/*
 * A change-bounds request whose type string the caller picks at construction.
 */
package com.velmetia.obf.requests;

import org.eclipse.gef.requests.ChangeBoundsRequest;

public class TypedChangeBoundsRequest extends ChangeBoundsRequest {
    public TypedChangeBoundsRequest(String type) {
        super(type);
    }
}
