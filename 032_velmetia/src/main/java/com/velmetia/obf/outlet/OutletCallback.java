package com.velmetia.obf.outlet;

import org.eclipse.core.resources.IFile;
import org.eclipse.xpand2.output.FileHandle;
import org.eclipse.xpand2.output.PostProcessor;
import org.eclipse.xpand2.output.VetoStrategy2;

import com.velmetia.codegen.oaw.extensions.ProjectFileHandle;

/**
 * Observes the files of an outlet: it is installed both as veto strategy and as post processor.
 * Every hook does nothing and vetoes nothing unless a subclass says otherwise.
 */
public abstract class OutletCallback implements VetoStrategy2, PostProcessor {

	public boolean hasVetoBeforeOpen(FileHandle handle) {
		return false;
	}

	public boolean hasVeto(FileHandle handle) {
		return false;
	}

	public void beforeWriteAndClose(FileHandle handle) {
		// nothing to do
	}

	public void afterClose(FileHandle handle) {
		// nothing to do
	}

	/**
	 * The workspace file of the handle, or null for handles that write outside the workspace.
	 */
	protected IFile getFile(FileHandle handle) {
		if (handle instanceof ProjectFileHandle) {
			return ((ProjectFileHandle) handle).getFile();
		}
		return null;
	}
}
