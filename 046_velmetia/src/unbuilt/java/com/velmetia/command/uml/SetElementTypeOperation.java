/*
 * Sets an element's type to a DataType created from the name in the request. A non-blank type name
 * first runs a nested CreateDataTypeRequest with the same package and unresolved flag. A
 * SetTypeCommand request then applies the new type, or null when no type was created.
 */
package com.velmetia.command.uml;

import com.velmetia.command.AbstractResultOperation;
import com.velmetia.command.ModelOperation;
import com.velmetia.command.OperationContext;
import com.velmetia.command.SetTypeCommand;
import com.velmetia.plugin.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Element;

public class SetElementTypeOperation
		extends AbstractResultOperation<SetElementTypeOperation.SetElementTypeRequest, DataType> {

	public static class SetElementTypeOperationFactory extends
			ModelOperation.OperationFactory<SetElementTypeOperation, SetElementTypeRequest> {

		@Override
		public SetElementTypeOperation create(SetElementTypeRequest arguments) {
			return new SetElementTypeOperation(arguments);
		}

	}

	/**
	 * Reuses the data type request's name, package and unresolved fields and adds the element
	 * whose type is set.
	 */
	public static class SetElementTypeRequest extends CreateDataTypeOperation.CreateDataTypeRequest {

		public final Element element;

		public SetElementTypeRequest(Element element, String typeName, org.eclipse.uml2.uml.Package targetPackage) {
			this(element, typeName, targetPackage, false);
		}

		public SetElementTypeRequest(Element element,
		                             String typeName,
		                             org.eclipse.uml2.uml.Package targetPackage,
		                             boolean unresolved) {
			super(typeName, targetPackage, unresolved);
			this.element = element;
		}

	}

	public SetElementTypeOperation(SetElementTypeRequest arguments) {
		super(Messages.CreateAndSetDataTypeOperation_0, arguments);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws CoreException {
		SubMonitor mon = SubMonitor.convert(monitor);
		DataType dt = null;
		String typeName = getArguments().typeName;

		// Blank names are skipped: for "  ", trim() leaves length 0, so no DataType is created.
		if ( (typeName != null) && (typeName.trim().length() > 0)) {
			CreateDataTypeOperation.CreateDataTypeRequest createRequest = new CreateDataTypeOperation.CreateDataTypeRequest(
					typeName,
					getArguments().targetPackage,
					getArguments().unresolved);

			// The created DataType is read back from the executed nested operation.
			CreateDataTypeOperation op = OperationContext.getInstance().runRequest(createRequest, mon.newChild(1));
			dt = op.getResult();
		}

		Object propType = null;
		SetTypeCommand.Parameters setTypeParams = new SetTypeCommand.Parameters(getArguments().element, dt);
		// This runs even when dt is null, so a null or blank type name still issues a set-type
		// request, with a null type.
		OperationContext.getInstance().runRequest(setTypeParams, mon.newChild(1));

		return Status.OK_STATUS;
	}

}
