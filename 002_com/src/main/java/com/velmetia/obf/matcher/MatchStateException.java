package com.velmetia.obf.matcher;

import com.velmetia.obf.bindings.Binding;

public class MatchStateException extends Exception {

	private Binding currentState;

	public MatchStateException() {
		super();
	}

	public MatchStateException(String message) {
		super(message);
	}
	
	/**
	 * Indicates whether the state within the exceptions has changed
	 * and saves the new state
	 * 
	 * @param binding
	 *            the new state
	 * @return <code>true</code> if state has changed, <code>false</code> otherwise
	 */
	public boolean setState(Binding binding) {
		boolean hasChanged = false;
		// Compared by reference, so a distinct but equal binding still counts as a change.
		if (currentState != binding) {
			currentState = binding;
			hasChanged = true;
		}
		return hasChanged;
	}

	/**
	 * Returns the saved state
	 * 
	 * @return the current state
	 */
	public Binding getState() {
		return currentState;
	}

	public void reset() {
		setState(null);
	}
	

}
