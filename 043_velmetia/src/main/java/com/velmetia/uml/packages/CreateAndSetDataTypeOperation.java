package com.velmetia.uml.packages;

import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.SetTypeCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;

/**
 * An operation to create a new <tt>DataType</tt> and assign it as the type of a
 * targeted <tt>Element</tt>. If no data type name is given, the element's type
 * is set to <code>null</code>.
 * 
 */
public class CreateAndSetDataTypeOperation
		extends
		ResultCommand<CreateAndSetDataTypeOperation.CreateAndSetDataTypeRequest, DataType> {

	/**
	 * The factory implementation for this operation
	 * 
	 */
	public static class CreateAndSetDataTypeOperationFactory
			extends
			UmlCommandFactory<CreateAndSetDataTypeOperation, CreateAndSetDataTypeRequest> {

		/**
		 * {@inheritDoc}
		 */

		@Override
		public CreateAndSetDataTypeOperation create(
				final CreateAndSetDataTypeRequest descriptor) {
			return new CreateAndSetDataTypeOperation(descriptor);
		}
	}

	/**
	 * The <tt>Operation</tt>'s configuring request
	 * 
	 */
	public static class CreateAndSetDataTypeRequest
			extends CreateDataTypeOperation.CreateDataTypeRequest {

		/**
		 * The element to which the new DataType will be assigned
		 */
		public final Element element;

		/**
		 * @param element
		 *            the element whose type is set
		 * @param dataTypeName
		 *            the <tt>DataType</tt>'s name; no data type is created if
		 *            it is <code>null</code> or blank
		 * @param owningPackage
		 *            the package to own the new <tt>DataType</tt>
		 */
		public CreateAndSetDataTypeRequest(final Element element,
				final String dataTypeName, final Package owningPackage) {
			// Defaults to a resolved DataType, so no UnresolvedElement stereotype is applied.
			this(element, dataTypeName, owningPackage, false);
		}

		/**
		 * @param element
		 *            the element whose type is set
		 * @param dataTypeName
		 *            the <tt>DataType</tt>'s name; no data type is created if
		 *            it is <code>null</code> or blank
		 * @param owningPackage
		 *            the package to own the new <tt>DataType</tt>
		 * @param unresolved
		 *            whether the new <tt>DataType</tt> is marked as unresolved
		 */
		public CreateAndSetDataTypeRequest(final Element element,
				final String dataTypeName, final Package owningPackage,
				final boolean unresolved) {
			super(dataTypeName, owningPackage, unresolved);
			// Only the element is stored here. The name, package and unresolved flag are kept in
			// CreateDataTypeRequest.
			this.element = element;
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param data
	 *            The <tt>Operation</tt> data
	 */
	public CreateAndSetDataTypeOperation(
			final CreateAndSetDataTypeRequest data) {
		super(
				UmlLabMessages.CreateAndSetDataTypeOperation_0,
				data);
	}

	@Override
	protected IStatus doExecute(final IProgressMonitor monitor,
			final IAdaptable info) throws CoreException {
		SubMonitor subMonitor = SubMonitor.convert(monitor);
		String dataTypeName = getData().dataTypeName;
		DataType dataType = null;
		// A null, empty or whitespace-only name skips creation and leaves dataType null. For
		// example, "  " trims to "".
		if ((dataTypeName != null) && (!dataTypeName.trim().isEmpty())) {
			// The nested request carries the same package and unresolved flag, so ownership and
			// stereotyping follow CreateDataTypeOperation's rules.
			CreateDataTypeOperation createName =
					(CreateDataTypeOperation) OperationExecutor.getInstance().executeOperation(
							new CreateDataTypeOperation.CreateDataTypeRequest(dataTypeName,
									getData().owningPackage, getData().unresolved),
							subMonitor.newChild(1));
			dataType = createName.getResult();
		}

		Object data = null;
		// This runs after creation so a new DataType exists before it is assigned. It runs even
		// when dataType is null, which sets the element's type to null.
		SetTypeCommand.Arguments setData =
				new SetTypeCommand.Arguments(getData().element,
						dataType);
		OperationExecutor.getInstance().executeOperation(setData,
				subMonitor.newChild(1));
		// Returns OK once both nested operations return, without checking any status of theirs.
		return Status.OK_STATUS;
	}
}
