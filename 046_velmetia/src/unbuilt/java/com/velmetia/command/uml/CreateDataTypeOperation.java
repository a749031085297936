/*
 * Creates a UML DataType, optionally names it and adds it to a target package. For unresolved
 * requests it also applies the package's profile and stereotypes the type as UnresolvedElement.
 * The DataType is the result even when no package was given. SetElementTypeRequest extends this
 * request, so SetElementTypeOperation passes these same fields on when it creates its type.
 */
package com.velmetia.command.uml;

import com.velmetia.command.AbstractResultOperation;
import com.velmetia.command.ModelOperation;
import com.velmetia.obf.problem.ModelUtils;
import com.velmetia.plugin.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * An operation for creating an org.eclipse.uml2.uml.DataType.
 */
public class CreateDataTypeOperation
		extends AbstractResultOperation<CreateDataTypeOperation.CreateDataTypeRequest, DataType> {

	public static class CreateDataTypeOperationFactory extends
			ModelOperation.OperationFactory<CreateDataTypeOperation, CreateDataTypeRequest> {

		@Override
		public CreateDataTypeOperation create(CreateDataTypeRequest arguments) {
			return new CreateDataTypeOperation(arguments);
		}

	}

	public CreateDataTypeOperation(CreateDataTypeRequest arguments) {
		this(Messages.CreateDataTypeOperation_0, arguments);
	}

	public CreateDataTypeOperation(String label, CreateDataTypeRequest arguments) {
		super(label, arguments);
	}

	public static class CreateDataTypeRequest extends ModelOperation.Arguments {

		public final String typeName;

		public final org.eclipse.uml2.uml.Package targetPackage;

		/**
		 * This flag only takes effect when targetPackage is non-null, since the stereotype step
		 * sits inside the package branch.
		 */
		public final boolean unresolved;

		public CreateDataTypeRequest(String typeName, org.eclipse.uml2.uml.Package targetPackage) {
			this(typeName, targetPackage, false);
		}

		public CreateDataTypeRequest(String typeName,
		                             org.eclipse.uml2.uml.Package targetPackage,
		                             boolean unresolved) {
			super();
			this.typeName = typeName;
			this.targetPackage = targetPackage;
			this.unresolved = unresolved;
		}

	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws CoreException {
		// Three units cover create, name and add, plus one more for the profile step when the
		// request is unresolved.
		SubMonitor mon = SubMonitor.convert(monitor, getArguments().unresolved ? 4 : 3);
		DataType type = UMLFactory.eINSTANCE.createDataType();
		mon.worked(1);

		if (getArguments().typeName != null) {
			type.setName(getArguments().typeName);
		}

		mon.worked(1);

		// Without a package the unresolved flag is ignored and the add step reports no work.
		if (getArguments().targetPackage != null) {
			getArguments().targetPackage.getPackagedElements().add(type);
			mon.worked(1);

			if (getArguments().unresolved) {
				// The type is added to the package and the profile applied first, because the
				// applicable stereotype is looked up among the profiles applied around the
				// element.
				ModelUtils.applyProfile(ModelUtils.getProfile(getArguments().targetPackage), mon.newChild(1));
				type.applyStereotype(type.getApplicableStereotype("UMLLabProfile::UnresolvedElement")); //$NON-NLS-1$
				mon.worked(1);
			}
		}

		onResult(type);

		return Status.OK_STATUS;
	}

}
