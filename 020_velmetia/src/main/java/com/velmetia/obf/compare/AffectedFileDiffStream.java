/*
 * Supplies a bug report attachment, named after the file with a .diff suffix, that places the
 * file's contents and the generated text one after the other between fixed marker lines.
 * openContents builds a new chained stream on each call from in-memory marker streams and the
 * stream the base attachment opens for the file, so readers see one plain-text document.
 */
package com.velmetia.obf.compare;

import com.velmetia.feedback.FileAttachment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class AffectedFileDiffStream extends FileAttachment
{	
	private static final String START_MARKER      = "==== Affected File Start ====\n";
	private static final String MIDDLE_MARKER     = "==== Affected File End ====\n==== Contents after generation Start ====\n";
	private static final String END_MARKER        = "==== Contents after generation End ====\n";
	private static final String NO_INPUT_MESSAGE  = "No input file given.";
	
	private final String generatedContents;
	
	public AffectedFileDiffStream(final IFile file, final String generatedContents)
	{
		super(file.getName() + ".diff", file, "Difference");
		this.generatedContents = generatedContents;
	}
	
	protected InputStream openContents() throws CoreException
	{
		final Collection<InputStream> streams = new ArrayList<InputStream>();
		streams.add(new ByteArrayInputStream(START_MARKER.getBytes()));
		// A missing or nonexistent file is replaced by the placeholder message, so the marker
		// layout stays the same.
		if(getFile() != null && getFile().exists())
			streams.add(super.openContents());
		else
			streams.add(new ByteArrayInputStream(NO_INPUT_MESSAGE.getBytes()));
		streams.add(new ByteArrayInputStream(MIDDLE_MARKER.getBytes()));
		// With null generated contents, nothing appears between the middle and end markers.
		if(generatedContents != null)
			streams.add(new ByteArrayInputStream(generatedContents.getBytes()));
		streams.add(new ByteArrayInputStream(END_MARKER.getBytes()));
		return new SequenceInputStream(Collections.enumeration(streams));
	}
}
