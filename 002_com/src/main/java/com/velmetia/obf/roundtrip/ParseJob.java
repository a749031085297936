package com.velmetia.obf.roundtrip;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.frontend.AlwaysMatchResult;
import com.velmetia.obf.frontend.DefaultResultContainer;
import com.velmetia.obf.frontend.FrontendResult;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ReverseFrontendParser;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.source.TextSource;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Worker of a round trip: parses the text sources of the queue and stores each result in the
 * queue entry, for the model update job to map.
 */
public class ParseJob extends RoundtripJob {

	/**
	 * The amount of work per parsed entry.
	 */
	public static final int BATCH_SIZE = 100;

	private final MemoryPressureMonitor queue;
	private final IEclipsePreferences preferences;
	private final ReverseFrontendParser parser;
	private final boolean fullParse;

	public ParseJob(MemoryPressureMonitor queue, IEclipsePreferences preferences, IProgressMonitor monitor,
			Object family, ErrorReporter reporter) {
		super("Parsing Text", monitor, family, reporter);
		this.queue = queue;
		this.preferences = preferences;
		this.parser = ReversePlugin.getInstance().getOperationRunner();
		this.fullParse = ReversePlugin.getInstance().getPreferences()
				.getBoolean(AbstractRoundTripOperation.KEEP_DEBUG_INFO_KEY, false);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		final SubMonitor mainMonitor = SubMonitor.convert(monitor, "Parser Worker",
				queue.getEntries().size() * BATCH_SIZE);
		boolean filledQueue = false;
		// The memory threshold is checked before each entry; filledQueue records whether that,
		// rather than an empty queue, ended the loop.
		while (!(filledQueue = queue.isOverThreshold())) {
			final Map.Entry<TextSource, FrontendResult> entry = queue.next();
			if (entry == null) {
				break;
			}
			final IStatus status = parseEntry(entry, mainMonitor);
			// Only cancellation stops the loop; a failed parse is reported and parsing goes on.
			if (status.getSeverity() == IStatus.CANCEL) {
				return status;
			}
		}
		// Memory filled up while entries remain: the job runs again after 4 seconds.
		if (filledQueue && queue.hasRemaining()) {
			final int secs = 4;
			getReporter().report(ErrorCategory.WARNING,
					"Not enough free memory, parsing continues in " + secs + " seconds.");
			schedule(secs * 1000);
		}
		return Status.OK_STATUS;
	}

	private IStatus parseEntry(Map.Entry<TextSource, FrontendResult> entry, SubMonitor mainMonitor) {
		final TextSource source = entry.getKey();
		mainMonitor.setTaskName("Parsing '" + source.getName() + "'");
		if (mainMonitor.isCanceled()) {
			// The shared monitor is cancelled too, so the other round trip jobs stop as well.
			getMonitor().setCanceled(true);
			return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse", "Canceled Reverse Engineering.");
		}
		try {
			final FrontendResult result;
			// Empty sources are not parsed; they count as matched.
			if (source.getContent().length() > 0) {
				result = parseContent(source, mainMonitor.newChild(BATCH_SIZE));
			} else {
				result = new AlwaysMatchResult(source);
			}
			// Unless debug information is kept, only a reduced copy of a container stays in the
			// queue.
			entry.setValue(fullParse ? result : copyResult(result));
		} catch (RuntimeException e) {
			// On failure the entry gets an unmatched result of its source, so the model update job,
			// which waits for a result in every entry, counts the file among those not understood.
			getReporter().report(ErrorCategory.ERROR, e.getMessage(), e);
			final FrontendResult failed = new FrontendResult();
			failed.setTarget(source);
			failed.setComplete(true);
			entry.setValue(failed);
		}
		mainMonitor.setWorkRemaining(queue.getRemainingCount() * BATCH_SIZE);
		return Status.OK_STATUS;
	}

	/**
	 * For a container, only its assignments, match flag, text, target language and completeness
	 * are copied; other results are returned unchanged.
	 */
	private FrontendResult copyResult(FrontendResult result) {
		if (result instanceof ResultContainer) {
			final FrontendResult copy = new FrontendResult();
			copy.setSource(result.getSource());
			copy.setMatch(result.isMatch());
			copy.setTarget(result.getTarget());
			copy.setDetails(result.getDetails());
			copy.setComplete(result.isComplete());
			return copy;
		}
		return result;
	}

	private ResultContainer parseContent(TextSource source, SubMonitor parsingProgress) {
		final ResultContainer container = new DefaultResultContainer(false, fullParse, false, preferences);
		container.setSource(ReversePlugin.getInstance().getReverseTemplateSetCache());
		parser.process(container, source, parsingProgress, getReporter());
		return container;
	}
}
