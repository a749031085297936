package com.velmetia.uml.packages;

import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * An operation to create a new attribute with a name and type and to be added
 * at a specific or the end of a classifier's list of attributes. In addition
 * a new datatype is created, marked as unresolved and set as the type of the
 * property.
 * 
 */
public class CreateAttributeWithNewTypeOperation
		extends
		ResultCommand<CreateAttributeWithNewTypeOperation.CreateAttributeWithNewTypeRequest, Property> {

	/**
	 * The factory implementation for this operation
	 * 
	 */
	public static class CreateAttributeWithNewTypeOperationFactory
			extends
			UmlCommandFactory<CreateAttributeWithNewTypeOperation, CreateAttributeWithNewTypeRequest> {

		/**
		 * {@inheritDoc}
		 */

		@Override
		public CreateAttributeWithNewTypeOperation create(
				final CreateAttributeWithNewTypeRequest descriptor) {
			return new CreateAttributeWithNewTypeOperation(descriptor);
		}
	}

	/**
	 * Configuring request for this operation
	 * 
	 */
	public static class CreateAttributeWithNewTypeRequest extends
			CreateAttributeOperation.CreateAttributeRequest {

		public final String dataTypeName;
		public final Package owningPackage;
		/**
		 * This field hides the inherited multiplicity, which the six-argument super constructor
		 * fills with defaultValue. doExecute reads this field through getData().
		 */
		public String multiplicity;
		
		/**
		 * Constructs an <tt>Operation</tt> request to create an attribute at the
		 * end of the classifier's list of attributes.
		 * 
		 * @param classifier
		 *            the <tt>Classifier</tt> to receive the attribute
		 * @param name
		 *            the new attribute's name
		 * @param dataTypeName
		 *            the new attribute's <tt>Type</tt> name
		 * @param owningPackage
		 *            the package to own the new <tt>DataType</tt>
		 * @param multiplicity
		 *            the new attribute's multiplicity
		 */
		public CreateAttributeWithNewTypeRequest(final Classifier classifier,
				final String name, final String dataTypeName, Package owningPackage, String multiplicity) {
			// No default value, visibility or explicit index, so the attribute is appended.
			this(classifier, name, null, NO_INDEX, null, dataTypeName, owningPackage, multiplicity);
		}

		/**
		 * Constructs an <tt>Operation</tt> request to create an attribute.
		 * 
		 * @param classifier
		 *            the <tt>Classifier</tt> to receive the attribute
		 * @param name
		 *            the new attribute's name
		 * @param defaultValue
		 *            the new attribute's default value
		 * @param index
		 *            the index to add the new attribute
		 * @param visibility
		 *            the new attribute's <tt>VisibilityKind</tt>
		 * @param dataTypeName
		 *            the new attribute's <tt>Type</tt> name
		 * @param owningPackage
		 *            the package to own the new <tt>DataType</tt>
		 * @param multiplicity
		 *            the new attribute's multiplicity
		 */
		public CreateAttributeWithNewTypeRequest(final Classifier classifier,
				final String name, final String defaultValue,
				final int index, final VisibilityKind visibility,
				final String dataTypeName, Package owningPackage, String multiplicity) {
			// The type passed up is always null. The attribute's type comes only from the DataType
			// created in doExecute.
			super(classifier, name, null, defaultValue, index, visibility);
			this.dataTypeName = dataTypeName;
			this.owningPackage = owningPackage;
			this.multiplicity = multiplicity;
		}
	}

	/**
	 * Constructs the operation with its request data.
	 * 
	 * @param data
	 *            The <tt>Operation</tt>'s configuring request
	 */
	protected CreateAttributeWithNewTypeOperation(
			final CreateAttributeWithNewTypeRequest data) {
		super(
				UmlLabMessages.CreateAttributeWithNewTypeOperation_0,
				data);
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	protected IStatus doExecute(final IProgressMonitor monitor,
			final IAdaptable info) throws CoreException {
		SubMonitor subMonitor = SubMonitor.convert(monitor);
		// The attribute is created and inserted first, so the new DataType is assigned to a
		// property already in the classifier. Because type is null, the nested operation skips its
		// own type step.
		ResultCommand<?, ?> create =
				(ResultCommand<?, ?>) OperationExecutor.getInstance().executeOperation(
						new CreateAttributeOperation.CreateAttributeRequest(getData().classifier,
								getData().name, getData().type, getData().defaultValue,
								getData().index, getData().visibility, getData().multiplicity),
						subMonitor.newChild(1));
		// The cast relies on the nested request producing a CreateAttributeOperation, whose result
		// type is Property.
		Property result = (Property) create.getResult();
		// unresolved is always true here, so a created DataType gets the UnresolvedElement
		// stereotype when a package is given. A blank dataTypeName leaves the attribute's type
		// null.
		OperationExecutor.getInstance().executeOperation(
				new CreateAndSetDataTypeOperation.CreateAndSetDataTypeRequest(result, getData().dataTypeName,
						getData().owningPackage, true),
						subMonitor.newChild(1));
		setResult(result);
		return Status.OK_STATUS;
	}
}
