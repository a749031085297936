package com.velmetia.obf.bendpoint;

import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * A {@link ChangeBoundsRequest} created with an explicit request type.
 */
public class TypedChangeBoundsRequest extends ChangeBoundsRequest {

	/**
	 * Passes the request type straight to ChangeBoundsRequest without checking it.
	 */
	public TypedChangeBoundsRequest(String requestType) {
		super(requestType);
	}

}
