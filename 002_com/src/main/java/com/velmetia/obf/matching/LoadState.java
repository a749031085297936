/*
 * Lists the load stages in their processing order, and compares stages by their declaration order.
 * Reordering the constants therefore changes both the successor chain and every comparison.
 */
package com.velmetia.obf.matching;

/**
 * Enumeration of the current load state
 */
public enum LoadState
{
	SIMPLE,
	COLLECTIONS,
	CREATE_CLASSES,
	CREATE_UNKNOWN_CLASSES, 
	SEARCH_CLASSES,
	CREATE_ASSOCS, 
	CREATE_UNI_ASSOCS,
	CREATE_CROSSREFERENCE,
	EVALUATE,
	FINISH;
	
	/**
	 * Returns the following stage. The flag does not affect the result.
	 */
	public LoadState next(boolean final_pass)
	{
		switch(this)
		{
			case  SIMPLE:
				return COLLECTIONS;
			case COLLECTIONS:
				return CREATE_CLASSES;
			case CREATE_CLASSES:
				return CREATE_UNKNOWN_CLASSES;
			case CREATE_UNKNOWN_CLASSES:
				return SEARCH_CLASSES;
			case SEARCH_CLASSES:
				return CREATE_ASSOCS;
			case CREATE_ASSOCS:
				return CREATE_UNI_ASSOCS;
			case CREATE_UNI_ASSOCS:
				return CREATE_CROSSREFERENCE;
			case CREATE_CROSSREFERENCE:
				return EVALUATE;
			case EVALUATE:
				return FINISH;
			default:
				// FINISH has no successor, so calling this on it throws.
				throw new RuntimeException("Unsupported state.");
		}
	}
	
	/**
	 * Inclusive comparison, so a stage is at least itself; isBefore and isAfter exclude equality.
	 */
	public boolean isAtLeast(LoadState state)
	{
		if(this.ordinal() >= state.ordinal())
        {
            return true;
        }

        return false;
	}
	
	public boolean isBefore(LoadState state)
	{
		return this.ordinal() < state.ordinal();
	}

	public boolean isAfter(LoadState state)
	{
		if(this.ordinal() > state.ordinal())
        {
            return true;
        }

        return false;
	}
}
