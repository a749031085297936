package com.velmetia.uml.packages;

import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;
import com.velmetia.emf.util.UmlLabUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * Creates a DataType, names it, adds it to the package and, if asked, stereotypes it as
 * unresolved.
 */
public class CreateDataTypeOperation
		extends
		ResultCommand<CreateDataTypeOperation.CreateDataTypeRequest, DataType> {

	/**
	 * The factory implementation for this operation
	 * 
	 */
	public static class CreateDataTypeOperationFactory
			extends
			UmlCommandFactory<CreateDataTypeOperation, CreateDataTypeRequest> {

		/**
		 * {@inheritDoc}
		 */

		@Override
		public CreateDataTypeOperation create(
				final CreateDataTypeRequest descriptor) {
			return new CreateDataTypeOperation(descriptor);
		}
	}
	
	/**
	 * Constructs the operation with its request data.
	 * 
	 * @param data
	 *            the operation's request arguments
	 */
	public CreateDataTypeOperation(final CreateDataTypeRequest data) {
		this(UmlLabMessages.CreateDataTypeOperation_0, data);
	}

	public CreateDataTypeOperation(final String label, final CreateDataTypeRequest data) {
		super(label, data);
	}
	
	public static class CreateDataTypeRequest extends UmlCommandArguments {
		/**
		 * Holds the owningPackage for the DataType to be created. May be
		 * <code>null</code>.
		 */
		public final Package owningPackage;

		/**
		 * Holds the name of the created dataType.
		 */
		public final String dataTypeName;
		
		/**
		 * Whether the created DataType gets the unresolved element stereotype.
		 */
    public final boolean unresolved;

		/**
		 * Instances this Request with the parameters:
		 * 
		 * @param newName
		 * @param owningPackage
		 */
		public CreateDataTypeRequest(final String newName,
				final Package owningPackage) {
			this(newName, owningPackage, false);
		}
		
		/**
		 * Instances this Request with the parameters:
		 * 
		 * @param newName
		 * @param owningPackage
		 * @param unresolved
		 */
		public CreateDataTypeRequest(final String newName,
				final Package owningPackage, final boolean unresolved) {
			this.dataTypeName = newName;
			this.owningPackage = owningPackage;
			this.unresolved = unresolved;
		}
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	protected IStatus doExecute(final IProgressMonitor monitor,
			final IAdaptable info) throws CoreException {
		// One more unit of work is budgeted when the UnresolvedElement stereotype has to be
		// applied.
		SubMonitor subMonitor = SubMonitor.convert(monitor, getData().unresolved ? 4 : 3);
		DataType result = UMLFactory.eINSTANCE.createDataType();
		subMonitor.worked(1);
		// A null name leaves the DataType unnamed.
		if (getData().dataTypeName != null)
			result.setName(getData().dataTypeName);
		subMonitor.worked(1);
		// The unresolved flag only takes effect with an owning package. Without one, the DataType
		// stays detached and unstereotyped.
		if (getData().owningPackage != null) {
			getData().owningPackage.getPackagedElements().add(result);
			subMonitor.worked(1);
      if(getData().unresolved) {
        // The profile is applied to the package first, and the DataType is already contained.
        // getApplicableStereotype only finds stereotypes of profiles applied to the element's
        // package.
        UmlLabUtil.applyLibraryProfile(UmlLabUtil.getPackageOf(getData().owningPackage), subMonitor.newChild(1));
        result.applyStereotype(result.getApplicableStereotype("UMLLabProfile::UnresolvedElement"));
        subMonitor.worked(1);
      }
		}
		setResult(result);
		return Status.OK_STATUS;
	}
}
