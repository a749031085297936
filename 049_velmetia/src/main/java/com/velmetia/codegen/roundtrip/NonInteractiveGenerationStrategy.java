/*
 * Handles round-trip differences without asking anyone, for non-interactive runs. It never
 * requests generation and gives no target path. Differences are written to the shared
 * ErrorReporter as warnings. Both difference handlers return the mode's primary strategy.
 */
package com.velmetia.codegen.roundtrip;

import com.velmetia.actions.ChangeAction;
import com.velmetia.obf.diff.Difference;
import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.obf.mode.GenerationMode;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.List;

import org.eclipse.core.resources.IFile;

public class NonInteractiveGenerationStrategy implements GenerationStrategy {
	private static final String SKIP_MESSAGE_FORMAT= "Skipping code generation for file '%s' as it is not in sync with model";

	@Override
	public void init() {}
	
	@Override
	public boolean requiresGeneration(IFile file) {
		return false;
	}

	@Override
	public String getTargetPath(IFile file) {
		return null;
	}

	@Override
	public ChangeAction handleDifferences(DifferenceManager manager, GenerationMode mode) {
		ErrorReporter reporter = ErrorReporter.getInstance();
		
		List<Difference> diffs = manager.getDifferences();
		
		// Reports only the count, for example three differences give "found 3 difference."
		reporter.log(ErrorCode.ErrorCategory.WARNING,
				"UML Lab is running non-interactively - Roundtrip Assurer found " + diffs.size()
						+ " difference.");
		
		for (Difference diff : diffs) {
			reporter.log(ErrorCode.ErrorCategory.WARNING,
					"Difference in file: " + diff.getFile());
		}
		
		// The differences stay in the manager, since this path only logs them.
		return mode.createPrimaryStrategy();
	}

	@Override
	public ChangeAction skipOutOfSync(DifferenceManager manager, GenerationMode mode) {
		ErrorReporter reporter = ErrorReporter.getInstance();

		for (IFile file : manager.getChangedFiles()) {
			reporter.log(ErrorCode.ErrorCategory.WARNING, String.format(SKIP_MESSAGE_FORMAT, file));
			// Each skipped file is removed from the manager so its difference is no longer
			// reported.
			manager.removeDifference(file);
		}
		
		return mode.createPrimaryStrategy();
	}
	
	@Override
	public void release() {}

}
