package com.velmetia.obf.assist;

/**
 * Interface for errors that carry a description.
 */
public interface DescribedError {
	/**
	 * Gets the description for the error generated.
	 * 
	 * @return the description
	 */
	public String getDescription();
}
