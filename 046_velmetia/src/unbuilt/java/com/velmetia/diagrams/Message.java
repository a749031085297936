/*
 * A Container with a message string that can be read and set.
 */
package com.velmetia.diagrams;

public abstract interface Message extends Container
{
	String getMessage();
	void setMessage(String value);
}
