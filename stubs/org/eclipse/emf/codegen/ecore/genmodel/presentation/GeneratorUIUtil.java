/*
 * Stand-in for org.eclipse.emf.codegen.ecore.genmodel.presentation.GeneratorUIUtil of the unserved
 * org.eclipse.emf.codegen.ecore.ui plug-in: a workspace operation that runs the given generators
 * and fails with their diagnostic when one of them reports an error.
 */
package org.eclipse.emf.codegen.ecore.genmodel.presentation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.codegen.ecore.generator.Generator;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class GeneratorUIUtil {

	public static class GeneratorOperation extends WorkspaceModifyOperation {

		protected final Shell shell;

		protected String rootDiagnosticMessage = ""; //$NON-NLS-1$

		private final List<Object[]> generatorsAndArguments = new ArrayList<Object[]>();

		public GeneratorOperation(Shell shell) {
			this.shell = shell;
		}

		public void setRootDiagnosticMessage(String message) {
			this.rootDiagnosticMessage = message;
		}

		/**
		 * Adds a run of the generator for the object and project type; the label names it.
		 */
		public void addGeneratorAndArguments(Generator generator, Object object, Object projectType, String label) {
			generatorsAndArguments.add(new Object[] { generator, object, projectType, label });
		}

		@Override
		protected void execute(IProgressMonitor progressMonitor) throws CoreException {
			SubMonitor monitor = SubMonitor.convert(progressMonitor, rootDiagnosticMessage,
					generatorsAndArguments.size());
			BasicDiagnostic diagnostic = new BasicDiagnostic("org.eclipse.emf.codegen.ecore.ui", 0, //$NON-NLS-1$
					rootDiagnosticMessage, null);
			for (Object[] run : generatorsAndArguments) {
				Generator generator = (Generator) run[0];
				monitor.subTask((String) run[3]);
				diagnostic.add(generator.generate(run[1], run[2], BasicMonitor.toMonitor(monitor.newChild(1))));
			}
			if (diagnostic.getSeverity() == Diagnostic.ERROR) {
				throw new CoreException(BasicDiagnostic.toIStatus(diagnostic));
			}
		}
	}
}
