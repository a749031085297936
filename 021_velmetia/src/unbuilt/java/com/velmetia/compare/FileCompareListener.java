/*
 * Compares the IFile entries of a SyncModel. Only IFile elements are accepted, and each is named
 * by its full workspace path. Content for each side is taken from the Difference whose file equals
 * the selected one, or from the file's current content when no such Difference exists.
 */
package com.velmetia.compare;

import com.velmetia.codegen.util.Changes.ChangeType;
import com.velmetia.codegen.ui.compare.FileContentElement;
import com.velmetia.obf.io.FileUtil;
import com.velmetia.obf.sync.Difference;
import com.velmetia.obf.sync.SyncModel;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.DoubleClickEvent;

public class FileCompareListener extends AbstractCompareListener {
	private final SyncModel syncModel;

	public FileCompareListener(SyncModel syncModel) {
		this.syncModel = syncModel;
	}

	@Override
	protected boolean accepts(Object object) {
		return object instanceof IFile;
	}

	@Override
	protected ChangeType getChangeType(DoubleClickEvent event, Object object) {
		Difference difference = this.findDifference((IFile)object);
		// DELETED is returned only when a Difference exists and its old content is null. Every
		// other case gives CHANGED, including files with no Difference, so ADDED is never
		// returned.
		return difference != null && difference.getOldContent() == null ? ChangeType.DELETED : ChangeType.CHANGED;
	}

	/**
	 * Linear scan that returns the first Difference whose file equals the resource, or null when
	 * none matches. Every content node repeats the scan.
	 */
	private Difference findDifference(IFile resource) {
		Iterator iterator = this.syncModel.getDifferences().iterator();

		Difference difference;
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			difference = (Difference)iterator.next();
		} while(!resource.equals(difference.getFile()));

		return difference;
	}

	protected String getFilePath(IFile resource) {
		return resource.getFullPath().toString();
	}

	protected IFile toResource(IFile f) {
		return f;
	}

	protected FileContentElement newContentNode(IFile file, String qualifiedName, IFile resource) {
		try {
			Difference e = this.findDifference(resource);
			String contents = e != null ? e.getNewContent() : FileUtil.getContent(resource);
			return new FileContentElement(file, contents);
		} catch (CoreException exception) {
			throw new RuntimeException(exception);
		}
	}

	protected FileContentElement oldContentNode(IFile file, String qualifiedName, IFile resource) {
		try {
			Difference e = this.findDifference(resource);
			String contents = e != null ? e.getOldContent() : FileUtil.getContent(resource);
			return new FileContentElement(file, contents);
		} catch (CoreException exception) {
			throw new RuntimeException(exception);
		}
	}

	@Override
	protected FileContentElement createNewNode(IFile file, String qualifiedName, Object sel) {
		return this.oldContentNode(file, qualifiedName, (IFile)sel);
	}

	@Override
	protected FileContentElement createOldNode(IFile file, String qualifiedName, Object sel) {
		return this.newContentNode(file, qualifiedName, (IFile)sel);
	}

	@Override
	protected String getQualifiedName(Object sel) {
		return this.getFilePath((IFile)sel);
	}

	@Override
	protected IFile getResource(Object sel) {
		return this.toResource((IFile)sel);
	}
}
