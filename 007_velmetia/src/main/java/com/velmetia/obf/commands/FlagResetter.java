package com.velmetia.obf.commands;

import com.velmetia.obf.runtime.Model;

public class FlagResetter extends AbstractValueAssigner
{
	@Override
	protected void applyValue(Object handler)
	{
		// Other handler types are left as they are, and both flags are always cleared together.
		if (handler instanceof Model.Flagged)
		{
			Model.Flagged flagged = (Model.Flagged) handler;
			flagged.setMarked(false);
			flagged.setLocked(false);
		}
	}
}
