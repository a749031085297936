/*
 * Builds a UML operation from a Config, resolves its return type and parameter types, attaches it
 * to a classifier and returns it as the command result. A type can be given as an existing Type or
 * as a String. Strings are passed to a CreateAndSetDataTypeRequest scoped to the classifier's
 * package and run through the shared OperationExecutor. Visibility, default values and parameter
 * multiplicities are also applied through separate commands run by that executor. Each of these
 * commands takes a child of one SubMonitor.
 */
package com.velmetia.uml.packages;

import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.SetDefaultValueCommand;
import com.velmetia.umllab.operation.SetMultiplicityCommand;
import com.velmetia.umllab.operation.SetVisibilityCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;
import com.velmetia.emf.util.Cardinality;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.uml.messages.UmlLabMessages;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * Creates an {@link Operation} and its contained {@link Parameter}s with optional
 * data
 */
public class CreateOperationCommand extends
		ResultCommand<CreateOperationCommand.Config, Operation> {
	/**
	 * Builds this command from a Config by wrapping it in a new instance.
	 */
	public static class Factory
			extends
			UmlCommandFactory<CreateOperationCommand, CreateOperationCommand.Config> {
		@Override
		public CreateOperationCommand create(
				CreateOperationCommand.Config config) {
			return new CreateOperationCommand(config);
		}
	}

	public CreateOperationCommand(CreateOperationCommand.Config config) {
		super(UmlLabMessages.CreateOperationOperation_0, config);
	}

	/**
	 * Holds input arguments for {@link CreateOperationCommand} operation
	 */
	public static class Config extends UmlCommandArguments {
		/**
		 * Operation name; doExecute stores null as the empty string.
		 */
		public final String name;
		/**
		 * Return type, either a Type used directly or a String resolved to a data type; null or
		 * any other kind of object leaves the type unset.
		 */
		public final Object type;
		public final Classifier classifier;
		public final VisibilityKind visibility;
		/**
		 * Text that Cardinality.parseBounds turns into lower and upper bounds; null leaves the
		 * bounds untouched.
		 */
		public final String multiplicity;
		/**
		 * Parallel lists in which entry i of each describes parameter i. Parameters are built only
		 * when names and types have the same size, and defaults and multiplicities must then hold
		 * at least as many entries, because they are read by the same index.
		 */
		public final List<String> parameterNames;
		public final List<? extends Object> parameterTypes;
		public final List<String> parameterDefaults;
		public final List<String> parameterMultiplicities;

		/**
		 * Shortest form: no parameters and, through the next constructor, no visibility or
		 * multiplicity.
		 */
		public Config(final String name, final Classifier classifier,
				final Object type) {
			this(name, classifier, type, Collections.<String> emptyList(),
					Collections.<Object> emptyList());
		}

		/**
		 * Visibility and multiplicity are null here, so neither is set; defaults and
		 * multiplicities start as lists of nulls, one per parameter name.
		 */
		public Config(final String name, final Classifier classifier,
				final Object type, final List<String> parameterNames,
				final List<? extends Object> parameterTypes) {
			this(name, classifier, type, null, null, parameterNames,
					parameterTypes, new ArrayList<String>(Collections.<String> nCopies(parameterNames.size(), null)),
					new ArrayList<String>(Collections.<String> nCopies(parameterNames.size(), null)));
		}

		/**
		 * Stores every argument as given, without copying the lists. parameterNames and
		 * parameterTypes must be non-null because doExecute reads their sizes.
		 */
		public Config(final String name, final Classifier classifier,
				final Object type, final VisibilityKind visibility,
				final String multiplicity, final List<String> parameterNames,
				final List<? extends Object> parameterTypes,
				final List<String> parameterDefaults,
				final List<String> parameterMultiplicities) {
			this.name = name;
			this.classifier = classifier;
			this.type = type;
			this.multiplicity = multiplicity;
			this.visibility = visibility;
			this.parameterNames = parameterNames;
			this.parameterTypes = parameterTypes;
			this.parameterDefaults = parameterDefaults;
			this.parameterMultiplicities = parameterMultiplicities;
		}

	}

	/**
	 * The steps run in a fixed order: create, name, return type, bounds, add to the classifier,
	 * visibility, then each parameter. Each parameter is fully configured before it is added to
	 * the operation.
	 */
	@Override
	protected IStatus doExecute(final IProgressMonitor monitor,
			IAdaptable info) throws CoreException {
		// One unit per parameter name plus one; each nested command below takes a one-unit child
		// of this monitor.
		final SubMonitor convert = SubMonitor.convert(monitor,
				getData().parameterNames.size() + 1);
		final Operation operation = UMLFactory.eINSTANCE.createOperation();
		operation
				.setName(getData().name == null ? "" : getData().name);
		if (getData().type != null) {
			if (getData().type instanceof Type) {
				operation.setType((Type) getData().type);
			} else if (getData().type instanceof String) {
				// A String return type is handed to a nested request together with the operation
				// and the package holding the classifier, and the request runs through the
				// executor before the method continues.
				OperationExecutor.getInstance().executeOperation(
						new CreateAndSetDataTypeOperation.CreateAndSetDataTypeRequest(
								operation, (String) getData().type,
								UmlLabUtil.getPackageOf(getData().classifier),
								true), convert.newChild(1));
			}
		}

		if (getData().multiplicity != null) {
			try {
				// bounds[0] becomes the lower bound and bounds[1] the upper. On a ParseException
				// the stack trace is printed and the operation keeps whatever bounds it had.
				Integer[] bounds = Cardinality.parseBounds(
						getData().multiplicity, true);
				operation.setLower(bounds[0]);
				operation.setUpper(bounds[1]);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// The operation is added to the classifier before its visibility and parameters are set.
		// The String return type above is resolved while it is still uncontained. The classifier's
		// operations are a derived list that takes no new member; it joins those the classifier owns.
		ClassifierUtil.getOwnedOperations(getData().classifier).add(operation);
		if (getData().visibility != null) {
			OperationExecutor.getInstance().executeOperation(
					new SetVisibilityCommand.Arguments(operation,
							getData().visibility), convert.newChild(1));
		}
		// When the two lists differ in length, no parameter is created, but the operation is still
		// returned.
		if (getData().parameterNames.size() == getData().parameterTypes.size()) {
			for (int i = 0; i < getData().parameterNames.size(); i++) {
				final Parameter param = UMLFactory.eINSTANCE
						.createParameter();
				param.setName(getData().parameterNames.get(i));
				// Same rule as for the return type: a Type is set directly, a String is resolved
				// by the nested request, and anything else, including null, leaves the parameter
				// untyped.
				Object type2 = getData().parameterTypes.get(i);
				if (type2 instanceof Type) {
					param.setType((Type) type2);
				} else if (type2 instanceof String) {
					OperationExecutor
							.getInstance()
							.executeOperation(
									new CreateAndSetDataTypeOperation.CreateAndSetDataTypeRequest(
											param, (String) type2, UmlLabUtil
													.getPackageOf(getData().classifier),
											true), convert.newChild(1));
				}
				// A null entry skips this step; a non-null default is applied by its own command
				// on the still-detached parameter.
				if (getData().parameterDefaults.get(i) != null) {
					OperationExecutor.getInstance().executeOperation(
							new SetDefaultValueCommand.Arguments(param,
									getData().parameterDefaults.get(i)),
							convert.newChild(1));
				}
				// The multiplicity is split into lower and upper bounds before its command runs.
				// An unparsable value is printed and skipped, and the parameter is still added
				// below.
				if (getData().parameterMultiplicities.get(i) != null) {
					try {
						Integer[] bounds = Cardinality.parseBounds(
								getData().parameterMultiplicities.get(i), true);
						OperationExecutor.getInstance().executeOperation(
								new SetMultiplicityCommand.Arguments(param,
										bounds[0], bounds[1]),
								convert.newChild(1));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				// Added only after its type, default and bounds are set, so the owned parameters
				// follow the order of parameterNames.
				operation.getOwnedParameters().add(param);
			}
		}
		// The result is the new operation, now owned by the classifier; OK is returned even when a
		// multiplicity failed to parse.
		setResult(operation);
		return Status.OK_STATUS;
	}
}
