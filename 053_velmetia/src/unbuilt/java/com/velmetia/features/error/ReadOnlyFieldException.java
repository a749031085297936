/*
 * Unsupported-operation exception that keeps the rejected field handler and builds its message
 * from the handler's string form plus " is readonly.".
 */
package com.velmetia.features.error;

import com.velmetia.features.FieldHandler;

public class ReadOnlyFieldException extends UnsupportedOperationException{

	private FieldHandler field;
	
	public ReadOnlyFieldException(FieldHandler field){
		super(field+" is readonly.");
		this.field = field;
	}
	
	public FieldHandler getField(){
		return this.field;
	}
}
