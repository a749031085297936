/*
 * Runs non-interactively. It never reports a file as out of sync, and its two result methods only
 * log warnings through the StatusReporter before returning a fresh result from the supplied
 * factory. Session start and end do nothing.
 */
package com.velmetia.obf.roundtrip;

import com.velmetia.obf.result.GenerationResult;
import com.velmetia.obf.difference.RoundtripContext;
import com.velmetia.obf.difference.RoundtripDifference;
import com.velmetia.obf.factory.ResultFactory;
import com.velmetia.obf.messages.Message;
import com.velmetia.obf.messages.StatusReporter;

import java.util.List;

import org.eclipse.core.resources.IFile;

public class DefaultRoundtripAssurer implements RoundtripAssurer {

	/**
	 * The '%s' receives the out-of-sync file's string form.
	 */
	private static final String SKIP_MESSAGE_FORMAT = "Skipping code generation for file '%s' as it is not in sync with model";

	public DefaultRoundtripAssurer() {
	}

	@Override
	public void startSession() {
	}

	@Override
	public boolean isOutOfSync(IFile file) {
		// Every file counts as in sync, which is why getDiagnostic has no message to give.
		return false;
	}

	@Override
	public String getDiagnostic(IFile file) {
		return null;
	}

	@Override
	public GenerationResult assureRoundtrip(RoundtripContext context, ResultFactory resultFactory) {
		StatusReporter statusReporter = StatusReporter.getInstance();
		List<RoundtripDifference> differences = context.getDifferences();
		// The count is spliced in as is; with three differences the text ends "found 3
		// difference."
		statusReporter.log(Message.Severity.WARNING, "UML Lab is running non-interactively " +
				"- Roundtrip Assurer found " + differences.size() + " difference.");

		for (RoundtripDifference difference : differences) {
			statusReporter.log(Message.Severity.WARNING, "Difference in file: " + difference.getFile());
		}

		// A result is created whatever differences were found, since they are only logged.
		return resultFactory.createResult();
	}

	@Override
	public GenerationResult skipOutOfSyncFiles(RoundtripContext context, ResultFactory resultFactory) {
		StatusReporter statusReporter = StatusReporter.getInstance();
		Iterable<IFile> outOfSyncFiles = context.getOutOfSyncFiles();
		for (IFile outOfSyncFile : outOfSyncFiles) {
			statusReporter.log(Message.Severity.WARNING, String.format(SKIP_MESSAGE_FORMAT, outOfSyncFile));
			// Each file is logged before it is marked skipped in the context.
			context.skip(outOfSyncFile);
		}
		
		return resultFactory.createResult();
	}

	@Override
	public void endSession() {
	}

}
