package com.velmetia.obf.callbacks;

import org.eclipse.gef.EditPart;

/**
 * Callback for an edit part dropped onto another edit part.
 */
public interface EditPartDropListener {

	/**
	 * Handle the drop of one edit part onto another.
	 * @param source the dropped part.
	 * @param target the target part.
	 * @param index additional drop information.
	 */
	void reparent(EditPart source, EditPart target, Object index);
}
