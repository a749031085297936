/*
 * Base class for code generators that turn a UML package into code by handing a round-trip
 * assurance request to the operation framework. generate skips profiles with an INFO status and
 * builds an AssureSettings request for the package and target path. When mode is true it schedules
 * that request as a user job; otherwise it runs the request at once on the caller's progress
 * monitor, and on failure logs and returns the failure status. getSchedulingRule and
 * createSchedulingRule supply the rule such work must hold. Subclasses supply the model, text and
 * file generation and the cleanup.
 */
package com.velmetia.obf.codegen.core;

import com.velmetia.obf.mode.CodeGeneratorMode;
import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.obf.codegen.CodeGenPlugin;
import com.velmetia.obf.codegen.CodeGenSettings;
import com.velmetia.obf.codegen.CodeGenerator;
import com.velmetia.obf.codegen.CodeOnSaveHandler;
import com.velmetia.patches.RoundtripAssurer;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationJobs;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Profile;

public abstract class AbstractCodeGenerator implements CodeGenerator {

	/**
	 * Shared default amount of progress work, offered to subclasses.
	 */
	protected static final int DEFAULT_WORK = 100;

	/**
	 * Returns INFO for a profile. When mode is true it returns OK_STATUS as soon as the request is
	 * scheduled. Otherwise it returns the status of the synchronous run.
	 */
	public IStatus generate(org.eclipse.uml2.uml.Package umlPackage, IPath path, boolean mode,
			IProgressMonitor monitor, IAdaptable context) {
		SubMonitor progress = SubMonitor.convert(monitor);
		// Profiles are skipped before any settings are built, so no request is created for them.
		if (umlPackage instanceof Profile) {
			String message = String.format("Skipped code generation for profile '%s'.", umlPackage.getQualifiedName());
			return new Status(IStatus.INFO, CodegenPlugin.PLUGIN_ID, message);
		}
		CodeGeneratorMode settings = new CodeGeneratorMode(path);
		RoundtripAssurer.AssureSettings request = new RoundtripAssurer.AssureSettings(umlPackage, settings, true);
		// Here OK only means the request was queued; the outcome of the job is not part of this
		// return value.
		if (mode) {
			OperationJobs.scheduleUserRequest(CodegenPlugin.getDefault(), request);
			return Status.OK_STATUS;
		}
		// The reporter is taken from the context, with ErrorReporter.getDefault() passed as the
		// fallback; it is only needed on failure.
		ErrorReporter reporter = AdapterUtil.getAdapter(context, ErrorReporter.class, ErrorReporter.getDefault());
		try {
			OperationExecutor runner = OperationExecutor.getInstance();
			// runOperation returns the status directly, so the caller waits for the operation to
			// finish here.
			return runner.runOperation(runner.createOperation(request), progress, null);
		} catch (OperationExecutor.OperationException e) {
			// The merged status is logged, but the caller gets back the exception's own status.
			reporter.log(reporter.merge(e.getStatus()));
			return e.getStatus();
		}
	}

	/**
	 * The package is not consulted, so every package gets the same kind of combined rule and
	 * generations of different packages serialise too.
	 */
	public ISchedulingRule getSchedulingRule(org.eclipse.uml2.uml.Package umlPackage) {
		return AbstractCodeGenerator.createSchedulingRule();
	}

	/**
	 * A MultiRule conflicts with any rule that conflicts with one of its parts, so work holding
	 * this rule cannot overlap a workspace build or a job holding the generation rule.
	 */
	public static ISchedulingRule createSchedulingRule() {
		ISchedulingRule workspaceRule = ResourcesPlugin.getWorkspace().getRuleFactory().buildRule();
		ISchedulingRule viewRule = GenerationRule.getRule();
		return MultiRule.combine(viewRule, workspaceRule);
	}

	/**
	 * Notifies the code-on-save listener, if one is registered, before answering; the answer
	 * itself comes only from the package's generate-on-save setting.
	 */
	public boolean canGenerate(IProgressMonitor monitor, IAdaptable adaptable, org.eclipse.uml2.uml.Package umlPackage) {
		CodeOnSaveHandler.CodeOnSaveListener view = CodeGenPlugin.getInstance().getCodeOnSaveListener();
		if (view != null) {
			view.onCodeOnSave();
		}
		return CodeGenSettings.isGenerateCodeOnSave(umlPackage);
	}

	public abstract List<GenerationResult> generateModels(org.eclipse.uml2.uml.Package umlPackage, DifferenceManager manager,
			GenerationTarget dirtyElements, IProgressMonitor monitor, ErrorReporter reporter) throws CoreException;

	public abstract String generateText(Element element, String template, String contents, IProgressMonitor monitor, ErrorReporter logger);

	public abstract List<GenerationResult> generateFiles(org.eclipse.uml2.uml.Package model, Set<IFile> files, IProgressMonitor monitor, ErrorReporter context);

	public abstract void cleanup();

}
