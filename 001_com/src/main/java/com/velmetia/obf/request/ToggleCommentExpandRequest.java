/*
 * Location request whose type is always the TOGGLE_COMMENT_EXPAND constant.
 */
package com.velmetia.obf.request;

import org.eclipse.gef.requests.LocationRequest;

public class ToggleCommentExpandRequest extends LocationRequest {

	public ToggleCommentExpandRequest() {
		super(RequestTypeConstants.TOGGLE_COMMENT_EXPAND);
	}

}
