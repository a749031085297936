package com.velmetia.obf.generator;

import com.velmetia.obf.files.FileSink;
import com.velmetia.obf.logging.Logger;
import com.velmetia.obf.output.OutputListener;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.xpand2.output.FileHandle;

/**
 * Writes each generated file to the sink when its handle closes. The sink decides beforehand which
 * files are not opened at all.
 */
public class SaveOnCloseHandler extends OutputListener {

	private final FileSink sink;
	private final IProgressMonitor progress;
	private final Logger settings;

	public SaveOnCloseHandler(FileSink sink, IProgressMonitor progress,
			Logger settings) {
		this.sink = sink;
		this.progress = progress;
		this.settings = settings;
	}

	@Override
	public boolean hasVetoBeforeOpen(FileHandle handle) {
		IFile file = getFile(handle);
		return sink.shouldSkip(file);
	}

	@Override
	public boolean hasVeto(FileHandle handle) {
		IFile file = getFile(handle);
		// Handles without a workspace file are dropped. The veto is always returned, so only the
		// sink saves content.
		if (file != null) {
			String content = handle.getBuffer().toString();
			sink.save(file, content, progress, settings);
		}
		return true;
	}
}
