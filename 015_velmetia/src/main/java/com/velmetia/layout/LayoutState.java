package com.velmetia.layout;

/**
 * State object holding a value, a handle and a set of flags.
 */
public interface LayoutState {	
	
	//----------------------------------------------------------------------
	// FLAG VALUES
	//----------------------------------------------------------------------
	/**
	 * Flag with the value 0x01.
	 */
	static final byte FLAG_SKIP = 0x01;
	/**
	 * Flag with the value 0x02.
	 */
	static final byte FLAG_LOCK = 0x02;
	
	//----------------------------------------------------------------------
	// STATE MANIPULATION
	//----------------------------------------------------------------------
	/**
	 * Returns the value.
	 */
	Object getValue();
	/**
	 * Sets the value.
	 */
	void setValue(Object object);
		
	/**
	 * Returns the handle.
	 */
	Object getHandle();
	/**
	 * Sets a specific flag of the state.
	 * @param state if true, set flag, else reset it
	 */
	void setFlag(byte flag, boolean state);
	/**
	 * Returns true if the specified flag is set.
	 */
	boolean hasFlag(byte flag);
}
