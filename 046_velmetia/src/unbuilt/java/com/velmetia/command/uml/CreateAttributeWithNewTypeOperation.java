/*
 * Creates an attribute whose type is a new DataType built from a type name, in two nested requests
 * run through OperationContext. The first is a CreateAttributeRequest copied from this operation's
 * arguments, which makes and places the property without a type. The second is a
 * SetElementTypeRequest, which creates the DataType in the target package and sets it on that
 * property. The property, not the DataType, is the result.
 */
package com.velmetia.command.uml;

import com.velmetia.command.AbstractResultOperation;
import com.velmetia.command.ModelOperation;
import com.velmetia.command.OperationContext;
import com.velmetia.plugin.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.VisibilityKind;

public class CreateAttributeWithNewTypeOperation extends
		AbstractResultOperation<CreateAttributeWithNewTypeOperation.CreateAttributeWithNewTypeRequest, Property> {

	public static class CreateAttributeWithNewTypeOperationFactory extends
			ModelOperation.OperationFactory<CreateAttributeWithNewTypeOperation, CreateAttributeWithNewTypeRequest> {

		@Override
		public CreateAttributeWithNewTypeOperation create(CreateAttributeWithNewTypeRequest arguments) {
			return new CreateAttributeWithNewTypeOperation(arguments);
		}
	}

	protected CreateAttributeWithNewTypeOperation(CreateAttributeWithNewTypeRequest arguments) {
		super(Messages.CreateAttributeWithNewTypeOperation_0, arguments);
	}

	public static class CreateAttributeWithNewTypeRequest extends CreateAttributeOperation.CreateAttributeRequest {

		public final String typeName;

		public final org.eclipse.uml2.uml.Package targetPackage;

		/**
		 * Unlike the other fields this one is not final. It is passed on as the multiplicity
		 * string of the inner create request.
		 */
		public String multiplicityRange;

		public CreateAttributeWithNewTypeRequest(Classifier classifier,
		                                         String name,
		                                         String typeName,
		                                         org.eclipse.uml2.uml.Package targetPackage,
		                                         String multiplicityRange) {
			// Short form with no default value or visibility; the attribute is appended at the end
			// of the classifier's attributes.
			this(classifier, name, null, NO_INDEX, null, typeName, targetPackage, multiplicityRange);
		}

		public CreateAttributeWithNewTypeRequest(Classifier classifier,
		                                         String name,
		                                         String defaultValue,
		                                         int index,
		                                         VisibilityKind visibility,
		                                         String typeName,
		                                         org.eclipse.uml2.uml.Package targetPackage,
		                                         String multiplicityRange) {
			// The inherited type and multiplicity are always null here, so the nested
			// CreateAttributeOperation skips its own type step and takes its multiplicity from
			// multiplicityRange.
			super(classifier, name, null, defaultValue, index, visibility);
			this.typeName = typeName;
			this.targetPackage = targetPackage;
			this.multiplicityRange = multiplicityRange;
		}

	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws CoreException {
		SubMonitor mon = SubMonitor.convert(monitor);

		// create the attribute without the type first
		CreateAttributeOperation.CreateAttributeRequest request = new CreateAttributeOperation.CreateAttributeRequest(
				getArguments().classifier,
				getArguments().name,
				getArguments().type,
				getArguments().defaultValue,
				getArguments().index,
				getArguments().visibility,
				getArguments().multiplicityRange);

		// runRequest returns the executed operation, and its result is the newly placed property.
		AbstractResultOperation<?, Property> op = OperationContext.getInstance().runRequest(request, mon.newChild(1));
		Property attribute = op.getResult();

		// now set the type
		SetElementTypeOperation.SetElementTypeRequest setTypeRequest = new SetElementTypeOperation.SetElementTypeRequest(
				attribute,
				getArguments().typeName,
				getArguments().targetPackage,
				true);
		// The true flag marks the new DataType as unresolved. When a non-blank type name and a
		// target package are given, the nested create step applies the package's profile and the
		// UnresolvedElement stereotype.
		OperationContext.getInstance().runRequest(setTypeRequest, mon.newChild(1));
		onResult(attribute);

		return Status.OK_STATUS;
	}

}
