/*
 * Builds one text stream that shows an affected workspace file's current content followed by the
 * content it would have after generation. Fixed marker lines frame both parts, so the result reads
 * as a single document that can be passed on wherever a reviewable stream is expected.
 */
package com.velmetia.codegen.ui.compare;

import com.velmetia.obf.support.ReviewableStream;
import com.velmetia.obf.io.StreamEnumeration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class DiffFileElement extends ReviewableStream {

	private static final String END = "==== Contents after generation End ====\n";
	private static final String NO_INPUT_FILE = "No input file given.";
	private static final String AFFECTED_FILE_END_CONTENTS_START = "==== Affected File End ====\n==== Contents after generation Start ====\n";
	private static final String AFFECTED_FILE_START = "==== Affected File Start ====\n";
	/**
	 * Generated text placed in the second section; when null, the markers enclose an empty
	 * section.
	 */
	private final String after;

	public DiffFileElement(IFile file, String after) {
		// Display name is the file name plus ".diff", so "Foo.java" becomes "Foo.java.diff"; the
		// file must be non-null here because its name is read.
		super(file.getName() + ".diff", file, "Difference");
		this.after = after;
	}
	
	@Override
	protected InputStream openContent() throws CoreException {
		Collection<InputStream> collection = new ArrayList<>();
		collection.add(new ByteArrayInputStream(AFFECTED_FILE_START.getBytes()));
		// A missing file gets the placeholder text instead, so the stream always has both
		// sections.
		if (getFile() != null && getFile().exists()) {
			collection.add(super.openContent());
		} else {
			collection.add(new ByteArrayInputStream(NO_INPUT_FILE.getBytes()));
		}
		collection.add(new ByteArrayInputStream(AFFECTED_FILE_END_CONTENTS_START.getBytes()));
		if (after != null) {
			collection.add(new ByteArrayInputStream(after.getBytes()));
		}
		collection.add(new ByteArrayInputStream(END.getBytes()));
		// SequenceInputStream reads the parts in the order added, moving on when one is exhausted;
		// the marker strings and generated text are encoded with the platform default charset.
		return new SequenceInputStream(new StreamEnumeration(collection.iterator()));
	}
}
