package com.velmetia.obf.spans;

/**
 * Interface fields are implicitly static and final; every flag is true except flagNine.
 */
public interface RenderFlags {
	public boolean flagOne = true;
	public boolean flagTwo = true;
	public boolean flagThree = true;
	public boolean flagFour = true;
	public boolean flagFive = true;
	public boolean flagSix = true;
	public boolean flagSeven = true;
	public boolean flagEight = true;
	public boolean flagNine = false;
	public boolean flagTen = true;
	public boolean flagEleven = true;
	public boolean flagTwelve = true;
}
