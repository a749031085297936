/*
 * Runs EMF code generation for a given genmodel after checking the EMF editor license scope.
 * doExecute builds an EMF GeneratorOperation for the model-project generator type, marks the
 * genmodel as generatable only while it runs, and drives it with a SubMonitor.
 */
package com.velmetia.ecore.ui.commands;

import com.velmetia.licensing.LicenseScope;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.codegen.ecore.CodeGenEcorePlugin;
import org.eclipse.emf.codegen.ecore.genmodel.GenModel;
import org.eclipse.emf.codegen.ecore.genmodel.presentation.GeneratorUIUtil;
import org.eclipse.emf.codegen.ecore.genmodel.util.GenModelUtil;
import org.eclipse.swt.widgets.Shell;

public class GenerateCodeCommand extends UmlCommand<GenerateCodeCommand.GenerateCodeParameters> {

	public static class GenerateCodeCommandFactory
			extends UmlCommand.UmlCommandFactory<GenerateCodeCommand, GenerateCodeParameters> {

		@Override
		public GenerateCodeCommand create(GenerateCodeParameters commandParameter) {
			return new GenerateCodeCommand(commandParameter);
		}

	}

	protected GenerateCodeCommand(GenerateCodeParameters commandParameter) {
		super("Generate Code", commandParameter);
	}

	public static class GenerateCodeParameters extends UmlCommand.UmlCommandArguments {
		public final GenModel genModel;

		public GenerateCodeParameters(GenModel genModel) {
			this.genModel = genModel;
		}
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable adaptable)
			throws ExecutionException, CoreException {
		final boolean allowed = UmlLabPlugin.getInstance().getSharedState().isLicensed(LicenseScope.EMF_EDITOR);
		
		// Without the license the command returns a warning status and generates nothing.
		if (!allowed) {
			return new Status(IStatus.WARNING, "com.velmetia.ecore.ui", "No license for EMF/Ecore integration available.");
		}
		
		final SubMonitor sub = SubMonitor.convert(monitor, getLabel(), 100);
		// The shell, if the adaptable offers one, becomes the generator's parent shell; a null
		// adaptable leaves it null.
		Shell shell = adaptable != null ? adaptable.getAdapter(Shell.class) : null;
		GeneratorUIUtil.GeneratorOperation generator = new GeneratorUIUtil.GeneratorOperation(shell);
		generator.setRootDiagnosticMessage(getLabel());
		final GenModel genModel = getData().genModel;
		// Generation is enabled only for the duration of the run; the finally block resets the
		// flag even when generation throws.
		genModel.setCanGenerate(true);
		// Registers only the model-project generator, labelled with EMF's own localized name for
		// that project type.
		generator.addGeneratorAndArguments(GenModelUtil.createGenerator(genModel), genModel,
				"org.eclipse.emf.codegen.ecore.genmodel.generator.ModelProject",
				CodeGenEcorePlugin.INSTANCE.getString("_UI_ModelProject_name"));
		try {
			generator.run(sub);
		} catch (Exception exception) {
			// Any generator failure is rethrown as an ExecutionException with the original as
			// cause, after finally has cleared the flag.
			throw new ExecutionException("Code Generation failed", exception);
		} finally {
			genModel.setCanGenerate(false);
		}

		return Status.OK_STATUS;
	}

}
