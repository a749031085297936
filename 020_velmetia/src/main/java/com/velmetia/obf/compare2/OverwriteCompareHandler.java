/*
 * Compares each file that code generation would write against its recorded difference in a
 * DifferenceManager. Only IFile elements are accepted, and the element, its file and its path all
 * come from that same IFile. A file whose matching Difference has null new text is shown as
 * removed, and every other file as changed. The left side shows the Difference's old text and the
 * right side its new text. If there is no Difference for the file, both sides show the file's
 * current text.
 */
package com.velmetia.obf.compare2;

import com.velmetia.obf.compare.FileContentElement;
import com.velmetia.emf.util.TextFiles;
import com.velmetia.codegen.util.ResourceChangeSet.ChangeKind;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.DoubleClickEvent;

import com.velmetia.obf.diff.Difference;
import com.velmetia.obf.diff.DifferenceManager;

public class OverwriteCompareHandler extends AbstractCompareHandler {

	private final DifferenceManager changes;

	public OverwriteCompareHandler(DifferenceManager changes) {
		this.changes = changes;
	}

	@Override
	protected boolean acceptsElement(Object element) {
		return element instanceof IFile;
	}

	@Override
	protected ChangeKind getCompareType(DoubleClickEvent event, Object element) {
		// Never returns ADDED_RESOURCES or null, so a dialog is attempted for every accepted file.
		Difference entry = findEntry((IFile) element);
		if (entry != null && entry.getNewText() == null) {
			return ChangeKind.REMOVED_RESOURCES;
		}
		return ChangeKind.CHANGED_RESOURCES;
	}

	/**
	 * Linear scan that returns the first Difference whose file equals the element, or null when
	 * none matches.
	 */
	private Difference findEntry(IFile element) {
		for (Difference entry : changes.getDifferences()) {
			if (element.equals(entry.getFile())) {
				return entry;
			}
		}
		return null;
	}

	protected String getFullPathString(IFile f) {
		return f.getFullPath().toString();
	}

	protected IFile toResource(IFile f) {
		return f;
	}

	/**
	 * Via createLeftInput, f and file are the same IFile, because toResource returns its argument;
	 * p is not used.
	 */
	protected FileContentElement createLeftInputFor(IFile f, String p, IFile file) {
		try {
			Difference fent = findEntry(file);
			String contents = null;
			if (fent != null) {
				contents = fent.getOldText();
			} else {
				contents = TextFiles.readText(file);
			}

			return new FileContentElement(f, contents);
		} catch (CoreException e) {
			// CoreException from reading the file is rethrown unchecked, so it propagates out of
			// prepareInput.
			throw new RuntimeException(e);
		}
	}

	protected FileContentElement createRightInputFor(IFile f, String p, IFile file) {
		try {
			Difference fent = findEntry(file);
			String contents = null;
			if (fent != null) {
				// A Difference with null new text yields null right contents, although for
				// removals the base class builds the right side itself.
				contents = fent.getNewText();
			} else {
				contents = TextFiles.readText(file);
			}

			return new FileContentElement(f, contents);
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected IFile getFile(Object anElement) {
		return toResource((IFile)anElement);
	}

	@Override
	protected String getDisplayPath(Object anElement) {
		return getFullPathString((IFile)anElement);
	}

	@Override
	protected FileContentElement createLeftInput(IFile file, String path, Object element) {
		return createLeftInputFor(file, path, ((IFile)element));
	}

	@Override
	protected FileContentElement createRightInput(IFile file, String path, Object element) {
		return createRightInputFor(file, path, ((IFile)element));
	}

}
