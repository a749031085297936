/*
 * Unchecked exception whose message is the string passed to its constructor.
 */
package com.velmetia.uml.messages;

public class UmlLabException extends RuntimeException {
	
	private static final long serialVersionUID = 7364797821751303232L;

	public UmlLabException(String valuesKey) {	
		super(valuesKey);		
	}

}
