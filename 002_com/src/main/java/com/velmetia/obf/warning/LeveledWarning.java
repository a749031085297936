/*
 * A warning carrying a java.util.logging level, fixed at construction, alongside its message.
 */
package com.velmetia.obf.warning;

import java.util.logging.Level;

public class LeveledWarning extends Warning
{
	private final Level level;

	public LeveledWarning (Level level, String message)
	{
		this.level = level;
		setMessage (message);
	}

	protected Level getLevel()
	{
		return level;
	}
}
