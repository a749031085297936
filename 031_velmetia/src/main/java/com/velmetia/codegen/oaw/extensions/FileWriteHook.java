package com.velmetia.codegen.oaw.extensions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.xpand2.output.FileHandle;

import com.velmetia.codegen.util.Checksums;
import com.velmetia.obf.build.BuildContext;
import com.velmetia.obf.build.PostProcessor;
import com.velmetia.obf.index.ModelIndex;
import com.velmetia.obf.output.OutputListener;
import com.velmetia.obf.services.ServiceLocator;

/**
 * Hooks into the {@link org.eclipse.xpand2.output.Outlet} mechanism of the OAW
 * framework in order to apply post processors.
 */
public class FileWriteHook extends OutputListener {

	/**
	 * Contains the digests (stamps) of the generated files.
	 */
	private final ModelIndex stampRecorder;

	/**
	 * A list of post processors registered against the controlling
	 * {@link BuildContext build context}.
	 */
	private final List<PostProcessor> postProcessors;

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
	public FileWriteHook(BuildContext buildContext, org.eclipse.uml2.uml.Package modelRoot) {
		this.stampRecorder = ServiceLocator.getInstance().getIndexManager().getIndex(modelRoot);
		this.postProcessors = buildContext.getPostProcessors();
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

		// Processors run in list order, and each accepting one gets the buffer as left by the one
		// before.
		for (PostProcessor processor : this.postProcessors) {
			if ( !processor.accepts(file))
				continue;

			String oldContent = handle.getBuffer().toString();
			String newContent = processor.process(file, oldContent);

			/*
			 * NOTE: Don't call #equals() on null.
			 */
			if (newContent == null || oldContent.equals(newContent))
				continue;

			// Null or unchanged output leaves the buffer and changedFiles as they were.
			handle.setBuffer(newContent);

			// The checksum is of this processor's input, so with several changing processors the
			// last one wins: if A and B both change a file, the entry holds the checksum of A's
			// output.
			Long checksum = Checksums.compute(oldContent);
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
			this.stampRecorder.record(file, file.getModificationStamp(), checksum, true);

			// Touch the file after a post processor has been applied on it.
			file.touch(null);
		}
		catch (CoreException e) {
			// ignore
		}
	}
}
