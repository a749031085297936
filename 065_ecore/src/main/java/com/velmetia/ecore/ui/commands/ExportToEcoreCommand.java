/*
 * Exports a UML package's genmodel and then runs code generation on it, as one command run by the
 * operation framework. The nested factory builds the command from an ExportParameters value.
 * doExecute exports first, reloads the genmodel for the same package, and hands it to a
 * GenerateCodeCommand created through the shared OperationExecutor.
 */
package com.velmetia.ecore.ui.commands;

import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.ecore.export.UmlGenModelExporter;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.codegen.ecore.genmodel.GenModel;
import org.eclipse.uml2.uml.Package;

public class ExportToEcoreCommand extends UmlCommand<ExportToEcoreCommand.ExportParameters> {
	public static class ExportCommandFactory
			extends UmlCommand.UmlCommandFactory<ExportToEcoreCommand, ExportParameters> {

		@Override
		public ExportToEcoreCommand create(ExportParameters commandParameter) {
			return new ExportToEcoreCommand(commandParameter);
		}

	}

	protected ExportToEcoreCommand(ExportParameters commandParameter) {
		super("Export to Ecore", commandParameter);
	}

	public static class ExportParameters extends UmlCommand.UmlCommandArguments {
		public final Package umlPackage;

		public ExportParameters(Package umlPackage) {
			this.umlPackage = umlPackage;
		}
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable adaptable)
			throws ExecutionException, CoreException {
		final StatusLog errorLogger = AdapterUtil.getAdapter(adaptable, StatusLog.class, StatusLog.createDefault());

		// Progress is split into 100 units. The export takes 50 of them via newChild, and the
		// nested code-generation command receives this same SubMonitor for the rest.
		final SubMonitor sub = SubMonitor.convert(monitor, getLabel(), 100);
		try {
			final Package umlPackage = getData().umlPackage;
			UmlGenModelExporter.exportGenModelForPackage(umlPackage, false, sub.newChild(50), null);
			// The genmodel is read back for the package rather than taken from the export call, so
			// null here means no genmodel exists after export, and generation ends with an error
			// status.
			final GenModel genModel = UmlGenModelExporter.loadGenModel(umlPackage);
			if (genModel == null) {
				return new Status(IStatus.ERROR, "com.velmetia.ecore.ui", "No genmodel found");
			}

			final GenerateCodeCommand.GenerateCodeParameters codeGeneratorParameter = new GenerateCodeCommand.GenerateCodeParameters(
					genModel);
			final GenerateCodeCommand command = OperationExecutor.getInstance().createOperation(codeGeneratorParameter);

			return command.execute(sub, adaptable);
		} catch (Exception e) {
			errorLogger.logWithException(LogMessage.Severity.ERROR, e.getMessage(), e);
			return new Status(IStatus.ERROR, "com.velmetia.ecore.ui", e.getMessage(), e);
		}
	}

	@Override
	public ISchedulingRule getSchedulingRule() throws CoreException {
		// Locks the whole workspace root, so no other job holding a workspace rule runs alongside
		// export and generation.
		return ResourcesPlugin.getWorkspace().getRoot();
	}

}
