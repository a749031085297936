/*
 * Single-method callback that takes a source edit part, a target edit part and an object.
 */
package com.velmetia.obf.reconnect;

import org.eclipse.gef.EditPart;

public interface EditPartReconnectListener {

    void onReconnect(EditPart source, EditPart target, Object object);
}
