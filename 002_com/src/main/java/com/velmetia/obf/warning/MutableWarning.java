/*
 * A warning tied to an owning expression. toString gives "Warning: <owner text> is mutable" when
 * an owner is set, then either a period or the message in parentheses; reset clears the owner
 * before the base reset.
 */
package com.velmetia.obf.warning;

import com.velmetia.ast.Expressible;

public class MutableWarning extends Warning
{
	private Expressible owner;

	@Override
	public String toString()
	{
		String s = "Warning";

		Expressible add = getOwner();
		if(add != null)
			s = "Warning: " + add.toText() + " is mutable";

		if(getMessage() == null)
			return s + ".";
		else
			return s + " (" + getMessage() + ")";
	}

	public boolean setOwner(Expressible owner)
	{
		if(this.owner != owner)
		{
			this.owner = owner;
			return true;
		}
		return false;
	}

	public Expressible getOwner()
	{
		return owner;
	}

	@Override
	public void reset()
	{
		setOwner(null);
		super.reset();
	}
}
