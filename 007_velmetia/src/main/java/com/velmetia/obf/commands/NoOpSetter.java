package com.velmetia.obf.commands;

/**
 * applyValue has no effect, so only the base-class holder and flag updates take place.
 */
public class NoOpSetter extends AbstractValueAssigner {

    @Override
	protected void applyValue(Object valueToBeAssigned) {
		// does not assign anything
    }
}
