package com.velmetia.obf.source;

import java.io.InputStream;

/**
 * Simple content holder for immutable content, not limited to a file system origin.
 *
 */
public class NamedStreamSource extends TextSource
{
	private String name;

	public NamedStreamSource(final InputStream stream, final String name)
	{
		super(stream);
		this.name = name;
	}

	@Override
	protected String computeName()
	{
		// Returned as given; getName then caches it with backslashes turned into slashes.
		return name;
	}
}
