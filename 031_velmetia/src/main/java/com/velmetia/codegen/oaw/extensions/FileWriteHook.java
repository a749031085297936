package com.velmetia.codegen.oaw.extensions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.xpand2.output.FileHandle;

import com.velmetia.codegen.util.Checksums;
import com.velmetia.codegen.filter.GeneratorSelection;
import com.velmetia.codegen.filter.FileGenerator;
import com.velmetia.obf.mapping.CodeModelMapping;
import com.velmetia.obf.outlet.OutletCallback;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * Hooks into the {@link org.eclipse.xpand2.output.Outlet} mechanism of the OAW
 * framework in order to apply post processors.
 */
public class FileWriteHook extends OutletCallback {

	/**
	 * Contains the digests (stamps) of the generated files.
	 */
	private final CodeModelMapping stampRecorder;

	/**
	 * A list of post processors registered against the controlling
	 * {@link GeneratorSelection build context}.
	 */
	private final List<FileGenerator> postProcessors;

	/**
	 * The checksums of all changed files, i.e. all files which have been
	 * changed by the post processors.
	 */
	private final Map<IFile, Long> changedFiles;

	/**
	 * Initializes a new instance for the specific {@code modelRoot}.
	 *
	 * @param buildContext a handle to the associated build context; never <code>null</code>
	 * @param modelRoot   the root element of the input model
	 */
	public FileWriteHook(GeneratorSelection buildContext, org.eclipse.uml2.uml.Package modelRoot) {
		this.stampRecorder = CodegenPlugin.getDefault().getCodeWritingManager().getInfos(modelRoot);
		this.postProcessors = buildContext.getApplicableGenerators();
		this.changedFiles = new LinkedHashMap<IFile, Long>();
	}

	/**
	 * @return the files changed by the post processors, mapped to the checksums
	 *         of their buffers before post processing; never <code>null</code>
	 *         but may be empty
	 */
	public Map<IFile, Long> getChangedFiles() {
		// Read-only view: later entries show through, but callers cannot change the map.
		return Collections.unmodifiableMap(this.changedFiles);
	}

	// HACK as a side effect, stores the checksum of each changed file into the changedFiles map
	@Override
	public void beforeWriteAndClose(FileHandle handle) {
		IFile file = getFile(handle);

		// The generated content, before any post processor ran on it.
		String generated = handle.getBuffer().toString();

		// Processors run in list order, and each accepting one gets the buffer as left by the one
		// before.
		for (FileGenerator processor : this.postProcessors) {
			if ( !processor.accepts(file))
				continue;

			String oldContent = handle.getBuffer().toString();
			String newContent = processor.generate(file, oldContent);

			/*
			 * NOTE: Don't call #equals() on null.
			 */
			if (newContent == null || oldContent.equals(newContent))
				continue;

			// Null or unchanged output leaves the buffer and changedFiles as they were.
			handle.setBuffer(newContent);

			// The checksum is of the generated content, whichever processors changed it.
			Long checksum = Checksums.stringChecksum(generated);
			this.changedFiles.put(file, checksum);
		}
	}

	@Override
	public void afterClose(FileHandle handle) {
		IFile file = getFile(handle);
		// Only files changed by a post processor are recorded and touched.
		if (file == null)
			return;

		Long checksum = this.changedFiles.get(file);
		if (checksum == null)
			return;

		try {
			// The stamp pairs the file's current modification stamp with the checksum taken before
			// post processing. A CoreException from recording or touching leaves the rest undone.
			this.stampRecorder.putEntry(file, file.getModificationStamp(), checksum, true);

			// Touch the file after a post processor has been applied on it.
			file.touch(null);
		}
		catch (CoreException e) {
			ErrorReporter.getDefault().log(ErrorCategory.ERROR, e.getMessage(), e);
		}
	}
}
