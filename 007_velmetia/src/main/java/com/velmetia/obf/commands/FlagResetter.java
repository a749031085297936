/*
 * Clears both the flagged and collected markers on a TrackedList handler and ignores every other
 * handler type.
 */
package com.velmetia.obf.commands;

import com.velmetia.obf.matching.ModelMapper.TrackedList;

public class FlagResetter extends AbstractValueAssigner
{
	@Override
	protected void applyValue(Object handler)
	{
		if (handler instanceof TrackedList)
		{
			TrackedList flagged = (TrackedList) handler;
			flagged.setFlagged(false);
			flagged.setCollected(false);
		}
	}
}
