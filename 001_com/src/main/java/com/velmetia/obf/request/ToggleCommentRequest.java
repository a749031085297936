/*
 * Location request typed TOGGLE_COMMENT, which setType applies after the default constructor runs.
 */
package com.velmetia.obf.request;

import org.eclipse.gef.requests.LocationRequest;

public class ToggleCommentRequest extends LocationRequest {

	public ToggleCommentRequest() {
		setType(RequestTypeConstants.TOGGLE_COMMENT);
	}

}
