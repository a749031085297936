package com.velmetia.umllab.managers;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

/**
 * Identifies a model by kind, name, unique id and location.
 */
public interface ModelReference extends EObject {
	ModelType getModelKind();
	void setModelKind(ModelType value);
	String getName();
	void setName(String value);
	String getUid();
	void setUid(String value);
	URI getUri();
	void setLocation(URI value);
	/**
	 * True if the other reference identifies the same model.
	 */
	boolean equalsContent(ModelReference other);
	ModelReference copyElement();
	void copyValuesFrom(ModelReference prototype);
}
