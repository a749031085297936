package com.velmetia.command;

import java.util.List;

import com.velmetia.obf.logging.StatusLogger;
import com.velmetia.obf.problem.PatternUtils;
import com.velmetia.obf.uml.CreatePackageOperation;
import com.velmetia.obf.rename.RenameElementOperation;
import com.velmetia.plugin.Messages;
import com.velmetia.obf.qualifiers.MoveElementOperation;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.PackageableElement;

/**
 * Moves and renames a packageable element so that it ends up at the given qualified name, e.g.
 * "a::b::C".
 */
public class AlterQualifiedNameOperation extends ModelOperation<AlterQualifiedNameOperation.Parameters> {

	public static class Factory extends ModelOperation.OperationFactory<AlterQualifiedNameOperation, AlterQualifiedNameOperation.Parameters> {
		@Override
		public AlterQualifiedNameOperation create(Parameters params) {
			return new AlterQualifiedNameOperation(params);
		}
	}

	protected AlterQualifiedNameOperation(Parameters parameters) {
		super(Messages.AlterQualifiedNameOperation_0, parameters);
	}


	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws CoreException {

		SubMonitor progress = SubMonitor.convert(monitor, 3);

		// The parent is everything before the last "::": "a::b::C" gives "a::b". The name must
		// contain "::", otherwise lastIndexOf yields -1 and substring throws.
		String parentName = getArguments().qualifiedName.substring(0, getArguments().qualifiedName.lastIndexOf("::")); //$NON-NLS-1$
		CreatePackageOperation createPackage = (CreatePackageOperation) OperationContext.getRunner().createOperation(new CreatePackageOperation.Parameters(parentName));
		// The package is created synchronously because its result is compared below; the move and
		// the rename are only scheduled.
		OperationContext.getRunner().executeOperation(createPackage, progress.newChild(1), null);
		org.eclipse.uml2.uml.Package newParent = createPackage.getResult();

		// Reference comparison. getOwningPackage returns null for elements that are neither
		// classifiers nor packages, so such elements are always moved.
		if (getOwningPackage(getArguments().element) != newParent) {
			OperationContext.getRunner().scheduleOperation(new MoveElementOperation.Parameters(getArguments().element, newParent), progress.newChild(1));
		}

		List<String> nameSegments = PatternUtils.splitQualifiedName(getArguments().qualifiedName);
		// The last segment is the simple name, e.g. "C" for "a::b::C".
		String name = nameSegments.get(nameSegments.size() - 1);

		if (!name.equals(getArguments().element.getName())) {
			OperationContext.getRunner().scheduleOperation(new RenameElementOperation.Parameters(getArguments().element, name), progress.newChild(1));
		}

		return Status.OK_STATUS;
	}


	/**
	 * Classifiers give their nearest package and packages their nesting package. Any other element
	 * kind logs a warning and gives null. A null element fails the assertion.
	 */
	public static org.eclipse.uml2.uml.Package getOwningPackage(PackageableElement elem) {
		org.eclipse.uml2.uml.Package p = null;
		Assert.isNotNull(elem);

		if (elem instanceof Classifier) {
			p = elem.getNearestPackage();
		} else if (elem instanceof org.eclipse.uml2.uml.Package) {
			p = ((org.eclipse.uml2.uml.Package) elem).getNestingPackage();
		} else {
			StatusLogger.getInstance().logWarning(Messages.AlterQualifiedNameOperation_1, new RuntimeException(), new Object[] { elem.getClass().getName() });
		}

		return p;
	}


	public static class Parameters extends Arguments {
		public final PackageableElement element;
		public final String qualifiedName;

		public Parameters(PackageableElement element, String name) {
			this.element = element;
			this.qualifiedName = name;
		}
	}


}
