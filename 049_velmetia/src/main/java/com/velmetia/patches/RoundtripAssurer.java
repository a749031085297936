/*
 * Generates code for a model package and compares it with the existing source files, recording the
 * differences, then updating the code-to-model mapping and running any pending change. assure is
 * the single path: a license check, optional prior generation, a DifferenceManager built from the
 * existing files, generation through that manager, existing files not regenerated added as
 * differences, and finally patching. AssureSettings carries the package, mode, content sources and
 * generateFirst flag, and AssureResult holds what was found.
 */
package com.velmetia.patches;

import com.velmetia.codegen.util.LineEndings;
import com.velmetia.actions.ChangeAction;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.codegen.core.AbstractCodeGenerator;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.codegen.core.GenerationResult;
import com.velmetia.obf.codegen.core.GenerationTarget;
import com.velmetia.obf.diff.Difference;
import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.codegen.filter.GeneratorSelection;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.mode.GenerationMode;
import com.velmetia.codegen.observed.ChangeTracker;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.generation.request.GenerationRequest;
import com.velmetia.codegen.roundtrip.GenerationStrategy;
import com.velmetia.obf.source.ContentSource;
import com.velmetia.obf.util.FileContentReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Instances come from AssureFactory and read their inputs from AssureSettings through getData; the
 * AssureResult is set while assure runs.
 */
public class RoundtripAssurer extends ResultCommand<RoundtripAssurer.AssureSettings, RoundtripAssurer.AssureResult> {

	private static final String SUCCESS_MESSAGE = 
		"Compared generated code with originally reverse engineered code successfully.";

	/**
	 * Progress units out of the 100 given to the monitor in doExecute, used for prior generation,
	 * the change runnable and each mapping step.
	 */
	private static final int MONITOR_STEP = 10;

	/**
	 * Progress units for generateModels, the largest share of the 100.
	 */
	private static final int COMPARE_STEP = 69;

	public static final class AssureFactory extends UmlCommandFactory<RoundtripAssurer, AssureSettings> {

		public RoundtripAssurer create(AssureSettings entry) {
			return new RoundtripAssurer(entry);
		}
	}

	public static final class AssureResult {

		/**
		 * Stays empty unless the difference manager reports itself dirty.
		 */
		private final List<Difference> differences = new ArrayList<Difference>();
		/**
		 * Holds the comparison strategy's change action when differences exist and stays null
		 * otherwise.
		 */
		private ChangeAction unappliedChange;

		public List<Difference> getDifferences() {
			return differences;
		}

		public ChangeAction getUnappliedChange() {
			return unappliedChange;
		}

		public void setUnappliedChange(ChangeAction unappliedChange) {
			this.unappliedChange = unappliedChange;
		}

	}

	public static final class AssureSettings extends UmlCommandArguments {

		final org.eclipse.uml2.uml.Package modelPackage;
		final boolean generateFirst;
		private final GenerationMode mode;
		final Collection<ContentSource> acceptedContentSources;
		final List<ContentSource> contentSources;

		public AssureSettings(org.eclipse.uml2.uml.Package modelPackage, GenerationMode mode, boolean generateFirst) {
			// Passes null for both content-source collections, which createDirtyState hands
			// unchanged to the DifferenceManager.
			this(modelPackage, mode, null, null, generateFirst);
		}

		public AssureSettings(org.eclipse.uml2.uml.Package modelPackage, 
				GenerationMode mode,
				Collection<ContentSource> acceptedContentSources,
				List<ContentSource> contentSources,
				boolean generateFirst) {
			this.modelPackage = modelPackage;
			this.mode = mode;
			this.acceptedContentSources = acceptedContentSources;
			this.contentSources = contentSources;
			this.generateFirst = generateFirst;
		}

	}

	protected RoundtripAssurer(AssureSettings context) {
		super("Assure generated Code", context);
	}

	protected AccessMode defaultAccessMode() 
	{
		return AccessMode.WRITE;
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException, CoreException 
	{
		// Done in finally, so progress ends even when assure throws or returns early on cancel.
		final SubMonitor localMonitor = SubMonitor.convert(monitor, "Assuring generated code", 100);
		try {
			return assure(localMonitor);
		}
		finally {
			localMonitor.done();
		}
	}

	private IStatus assure(SubMonitor monitor) throws CoreException {
		// Throws LicenseException before any generation or scanning takes place.
		if (!UmlLabPlugin.getInstance().getSharedState().isLicensed(LicenseScope.FORWARD_ENGINEERING_XPAND)) 
		{
			throw new LicenseException("No license for Code Generation available.");
		}
		
		
		final org.eclipse.uml2.uml.Package modelPackage = getData().modelPackage;
		
		// A full generation runs first only in this case, which is also the only case where
		// getSchedulingRule returns the generator's rule.
		if (getData().generateFirst) {
			SubMonitor subMonitor = monitor.newChild(MONITOR_STEP);
			CodegenPlugin.getDefault().generate(ErrorReporter.getDefault(), subMonitor);
		}
		
		// Cancellation is checked only between the large steps; returning here leaves no result
		// set.
		if(monitor.isCanceled()) return Status.CANCEL_STATUS;

		// create the data state of the model for use in the comparison 
		DifferenceManager differenceManager = createDirtyState(CodegenPlugin.getDefault().getFrontend());

		GeneratorSelection strategy = createStrategy(modelPackage);	

		final ChangeTracker changeTracker = new ChangeTracker(false);
		final AbstractCodeGenerator generator = CodegenPlugin.getDefault().getGenerator();
		// The ChangeTracker is shared with the target so what it collects during generation can be
		// flushed later and then cleared at the end.
		final GenerationTarget target = new GenerationTarget(modelPackage, true, changeTracker);
		target.setOutputFormat(strategy);
		target.setPath(getData().mode.getTargetPath());
		
		// A disabled mode also takes its generator selection from the package, see createStrategy.
		if (!getData().mode.isEnabled())
		{
			target.setOutputLayout(new LineEndings());
		}
		
		// Generation runs against differenceManager, which holds the scanned state of the existing
		// files for the comparison.
		List<GenerationResult> results = generator.generateModels(modelPackage, 
				differenceManager, target, monitor.newChild(COMPARE_STEP), ErrorReporter.getDefault());

		if(monitor.isCanceled()) return Status.CANCEL_STATUS;

		// add files that were not generated but exist in the destination
		addUngeneratedFiles(modelPackage, differenceManager, results, monitor.newChild(1));

		final AssureResult result = new AssureResult();
		// Set before any decision so the caller gets the same object that is filled below.
		setResult(result);
		GenerationMode mode = getData().mode;
		
		Runnable runnable = null;

		// Cases: dirty with an undoable change updates; dirty with a change that is not undoable
		// skips the update in comparison mode; clean in comparison mode completes the round trip
		// and skips; clean outside comparison mode updates. Outside comparison mode the condition
		// below updates in every case.
		boolean updateMapping = true;
		if (differenceManager.isDirty()) {
			result.getDifferences().addAll(differenceManager.getDifferences());
			ChangeAction change = differenceManager.getComparisonStrategy();
			result.setUnappliedChange(change);
			updateMapping = change.isUndoable();
			runnable = change.createRunnable(modelPackage, differenceManager, results, monitor.newChild(MONITOR_STEP));
		} else if (mode.isComparison()) {
			differenceManager.completeRoundTrip();
			
			// nothing changed in comparison mode, so the mapping needs no update
			updateMapping = false;
		}

		if (updateMapping || !mode.isComparison())
		{
			// This child only carries the task name; no work is reported against it.
			monitor.newChild(MONITOR_STEP).setTaskName(" - updating mapping between source code and model.");
			changeTracker.flushPending();
			
			applyPatches(modelPackage, results, monitor.newChild(MONITOR_STEP));
		}
		
		// run the pending changes, if there are some
		if (runnable != null) {
			try {
				runnable.run();
			} catch (OperationCanceledException e) {
				return new Status(IStatus.CANCEL, "com.velmetia.codegen", "Canceled Roundtrip Assurer...", e);
			}
		}

		changeTracker.clear();
		return new Status(IStatus.OK, "com.velmetia.codegen", SUCCESS_MESSAGE);
	}

	/**
	 * Works only in comparison mode. Starts from every file the code writing manager lists for the
	 * package and removes each file a generation result produced; if the manager lists A, B and C
	 * and generation produced A and C, only B is read and added as a difference. Returns early
	 * once no file remains.
	 */
	private void addUngeneratedFiles(
			org.eclipse.uml2.uml.Package p,
			DifferenceManager differenceManager,
			List<GenerationResult> list, 
			SubMonitor monitor) {

		if (! differenceManager.isComparisonMode()) return;

		Collection<IFile> excluded = new LinkedHashSet<IFile>(CodegenPlugin.getDefault().getCodeWritingManager().getFiles(p));
		
		for(GenerationResult result : list) {
			Collection<IFile> files = result.getFiles();

			for(IFile file : files) {
				excluded.remove(file);
				if(excluded.isEmpty()){
					return;
				}
			}
		}

		for(IFile file : excluded) {
			String code = null;
			try {
				// A failed read is logged and the file is still added, with null as its code.
				code = FileContentReader.readContent(file, true, monitor);
			} catch (CoreException e) {
				getContext().log(e.getStatus());
			}
			differenceManager.addDifference(file, code, null);
		}
	}

	/**
	 * Create the difference manager used to compare the generated code
	 * with the existing files.
	 */
	private DifferenceManager createDirtyState(GenerationStrategy strategy) {
		final GenerationMode mode = getData().mode;
		final DifferenceManager manager = new DifferenceManager(mode, strategy);
		// Files the code writing manager lists for the package are excluded, and both
		// content-source collections pass through as given, possibly null, before scanPackage
		// reads the package's current state.
		manager.setExcludedFiles(CodegenPlugin.getDefault().getCodeWritingManager().getFiles(getData().modelPackage));
		manager.setAcceptedContentSources(getData().acceptedContentSources);
		manager.setContentSources(getData().contentSources);
		manager.scanPackage(getData().modelPackage, strategy);
		return manager;
	}

	private GeneratorSelection createStrategy(org.eclipse.uml2.uml.Package p) {
		final GeneratorSelection strategy;
		// An enabled mode uses the DEFAULT selection; otherwise the selection is read from the
		// package.
		if (getData().mode.isEnabled()) {
			strategy = GeneratorSelection.DEFAULT; 
		} else {
			strategy = GeneratorSelection.fromPackage(p);
		}
		return strategy;
	}

	/**
	 * Apply the new mapping stored in the results to the model
	 */
	private void applyPatches(org.eclipse.uml2.uml.Package p, List<GenerationResult> results, SubMonitor monitor) {
		// Each result is wrapped in a GenerationRequest; a result for which the executor gives no
		// operation, by returning null or throwing UnsupportedOperationException, is skipped. A
		// failing operation's status is logged and the loop goes on, so one failure does not stop
		// the other results.
		for(GenerationResult result : results) {
			final GenerationRequest req = new GenerationRequest(result, p);
			UmlCommand<GenerationRequest> job = null;
			try {
				job = OperationExecutor.getInstance().createOperation(req);
			} catch (UnsupportedOperationException e) {
				// the executor has no factory registered for the request
			}
			if (job == null) continue;
			try {
				final IStatus status = OperationExecutor.getInstance().runOperation(job, monitor, getContext());
				ErrorReporter.getDefault().log(status);
			} catch (OperationExecutor.OperationException e) {
				ErrorReporter.getDefault().log(e.getStatus());
			}
		}
	}

	public ISchedulingRule getSchedulingRule() {
		// A rule is returned only when generation runs first; otherwise null.
		if (getData().generateFirst)
			return AbstractCodeGenerator.createSchedulingRule();
		else 
			return null;
	}
}
