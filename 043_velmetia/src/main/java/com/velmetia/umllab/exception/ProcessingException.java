package com.velmetia.umllab.exception;

/**
 * <code>ProcessingException</code> is an unchecked <code>Exception</code> carrying a message. 
 */
public class ProcessingException extends RuntimeException
{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = -6692968167759221981L;

	/**
	 * Creates a new <code>ProcessingException</code> with a <code>message</code> explaining the <code>Exception</code> 
	 * @param message the detail message
	 */
	public ProcessingException(String message)
	{
		super(message);
	}
}
