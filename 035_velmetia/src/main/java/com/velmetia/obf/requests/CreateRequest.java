package com.velmetia.obf.requests;

import java.util.List;

/**
 * A creation request that carries the objects selected for it (such as the metaclasses chosen
 * for import into a profile).
 */
public class CreateRequest extends org.eclipse.gef.requests.CreateRequest {

	private final List<?> selectedObjects;

	public CreateRequest(List<?> selectedObjects) {
		this.selectedObjects = selectedObjects;
	}

	/**
	 * @return the selected objects, possibly null
	 */
	public List<?> getSelectedObjects() {
		return selectedObjects;
	}
}
