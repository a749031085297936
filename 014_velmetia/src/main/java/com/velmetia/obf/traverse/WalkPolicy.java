package com.velmetia.obf.traverse;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FieldHandler;

public interface WalkPolicy {
	/**
	 * Decide how to deal with the passed object.
	 * @return the decision. Returns null for the default policy.
	 */
	public Boolean decideVisit(Object instance, ClassHandler classHandler);

	/**
	 * Whether a field value is followed. False keeps it out of the pending list.
	 */
	public boolean decideValue(Object instance, ClassHandler classHandler, FieldHandler fieldHandler, Object value);
}
