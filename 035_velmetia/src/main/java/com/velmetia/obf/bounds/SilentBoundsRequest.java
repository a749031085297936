package com.velmetia.obf.bounds;

import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * A change of bounds that leaves the children of the changed parts as they are: the resize handle
 * adds no child pass for it.
 */
public class SilentBoundsRequest extends ChangeBoundsRequest {
}
