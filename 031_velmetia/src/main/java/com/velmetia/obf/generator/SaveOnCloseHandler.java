/*
 * Outlet callback that passes each generated file's content to a DifferenceManager and never lets
 * the engine write it.
 */
package com.velmetia.obf.generator;

import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.outlet.OutletCallback;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.xpand2.output.FileHandle;

public class SaveOnCloseHandler extends OutletCallback {

	private final DifferenceManager sink;
	private final IProgressMonitor progress;
	private final ErrorReporter settings;

	public SaveOnCloseHandler(DifferenceManager sink, IProgressMonitor progress,
			ErrorReporter settings) {
		this.sink = sink;
		this.progress = progress;
		this.settings = settings;
	}

	@Override
	public boolean hasVetoBeforeOpen(FileHandle handle) {
		IFile file = getFile(handle);
		// The file may be null, and it is passed to isFileExcluded as it is.
		return sink.isFileExcluded(file);
	}

	@Override
	public boolean hasVeto(FileHandle handle) {
		IFile file = getFile(handle);
		// Buffers with no workspace file are skipped. The method still vetoes them, so nothing is
		// written either way.
		if (file != null) {
			String content = handle.getBuffer().toString();
			sink.checkFile(file, content, progress, settings);
		}
		return true;
	}
}
