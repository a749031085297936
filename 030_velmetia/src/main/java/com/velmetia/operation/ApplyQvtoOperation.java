/*
 * Runs a QVTo transformation file against one UML element as an undoable UML command. The handler
 * builds an ApplyQvtoInput, and the factory or constructor wraps it. doExecute then loads the
 * script with the shared resource set's package registry, feeds the element in as the only input,
 * and maps the resulting diagnostic to an IStatus.
 */
package com.velmetia.operation;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.m2m.qvt.oml.BasicModelExtent;
import org.eclipse.m2m.qvt.oml.ExecutionContextImpl;
import org.eclipse.m2m.qvt.oml.ExecutionDiagnostic;
import org.eclipse.m2m.qvt.oml.TransformationExecutor;
import org.eclipse.m2m.qvt.oml.util.EvaluationMonitor;
import org.eclipse.uml2.uml.Element;

public class ApplyQvtoOperation extends UmlCommand<ApplyQvtoOperation.ApplyQvtoInput> {

	/**
	 * Factory for apply qvto operations
	 */
	public static final class ApplyQvtoOperationFactory extends UmlCommand.UmlCommandFactory<ApplyQvtoOperation, ApplyQvtoInput> {

		/**
		 * Wraps the given input with no checks, so a null element or URI only fails when the
		 * command executes.
		 */
		@Override
		public ApplyQvtoOperation create(ApplyQvtoInput input) {
			return new ApplyQvtoOperation(input);
		}
	}

	/**
	 * Input for apply qvto operation
	 */
	public static final class ApplyQvtoInput extends UmlCommand.UmlCommandArguments {

		/**
		 * This becomes the only object in the transformation's input extent.
		 */
		private final Element element;
		/**
		 * Locates the .qvto script that the executor loads.
		 */
		private final URI uri;
		
		public ApplyQvtoInput(URI uri, Element element) {
			this.uri = uri; 
			this.element = element;
		}
	}
	
	
	/**
	 * Constructor
	 * @param input
	 */
	public ApplyQvtoOperation(ApplyQvtoInput input) {
		super("Apply QVTO Expression", input);
	}

	@Override
	protected IStatus doExecute(final IProgressMonitor monitor, IAdaptable adaptable) {
		// Metamodels named by the script are resolved through the package registry of the model
		// manager's resource set, so they match the open models.
		TransformationExecutor executor = new TransformationExecutor(
				getData().uri, 
				((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet().getPackageRegistry());
		BasicModelExtent inputExtent = new BasicModelExtent();
		// Only this one element is passed in, and no output extents are supplied.
		inputExtent.add(getData().element);
		executor.loadTransformation();
		ExecutionContextImpl execContext = new ExecutionContextImpl();
		// Links QVTo cancellation to the Eclipse progress monitor both ways, so cancelling either
		// one stops the other.
		execContext.setMonitor(new EvaluationMonitor() {
			
			@Override
			public boolean isCanceled() {
				return monitor.isCanceled();
			}
			
			@Override
			public void cancel() {
				monitor.setCanceled(true);
			}
		});
		ExecutionDiagnostic result = executor.execute(execContext, inputExtent);
		// Only diagnostic code 0 gives OK; a cancel maps to CANCEL_STATUS, anything else keeps its diagnostic.
		if (result.getCode() == 0) {
			return Status.OK_STATUS;
		} else if (result.getSeverity() == Diagnostic.CANCEL) {
			return Status.CANCEL_STATUS;
		} else {
			return BasicDiagnostic.toIStatus(result);
		}
	}
	
	/**
	 * Keeps the access mode that UmlCommand already defines.
	 */
	@Override
	protected AccessMode getAccessMode(){
		return super.getAccessMode();
	}
}
