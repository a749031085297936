package com.velmetia.diagrams;


/**
 * The model object <b>Info</b>.
 */
public interface Info extends DiagramNode {
	String getMessage();
	void setMessage(String value);
}
