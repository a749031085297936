/*
 * Reads a file's whole content through the stream constructor and names the source by the file's
 * URI.
 */
package com.velmetia.obf.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Readable file source.
 *
 */
public class FileSource extends TextSource
{
	private final File file;

	public FileSource(final File file) throws FileNotFoundException
	{
		super(new FileInputStream(file));
		this.file = file;
	}

	@Override
	protected String computeName()
	{
		// Yields an absolute "file:" URI, which getName caches and getExtension splits at its last
		// dot.
		return file.toURI().toASCIIString();
	}
}
