package com.velmetia.codegen.api;

import org.eclipse.core.resources.IFile;
import org.eclipse.uml2.uml.Element;

/** Provides information about the range of source code generated for an element
 * within a specific file */
public class SourceCodeRange
{
	private final IFile file;
	private final int start;
	private final int end;
	private final Element element;

	/**
	 * Values are stored as given. Start and end are not checked against each other or the file.
	 */
	public SourceCodeRange(IFile file, int start, int end, Element element)
	{
		this.file = file;
		this.start = start;
		this.end = end;
		this.element = element;
	}

	public IFile getFile()
	{
		return file;
	}

	public int getStart()
	{
		return start;
	}

	public Element getElement()
	{
		return element;
	}

	public int getEnd()
	{
		return end;
	}

	@Override
	public String toString()
	{
		// Throws NullPointerException when file is null.
		return file.getName() + " [" + start + ", " + end + "]";
	}

}
