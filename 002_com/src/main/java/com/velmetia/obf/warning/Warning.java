/*
 * Base warning holding an optional message; reset does nothing here and is overridden by
 * subclasses to clear their own state.
 */
package com.velmetia.obf.warning;

public abstract class Warning
{
	private String message;

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}

	@Override
	public String toString()
	{
		// With no message set, this prints "Warning: null".
		return "Warning: " + getMessage();
	}

	public void reset()
	{}
}
