/*
 * Creates a UML Property from a CreateAttributeRequest and applies the optional type, visibility
 * and default value through nested requests on OperationContext. It then adds the property to the
 * classifier's attributes and finally applies the optional multiplicity. The finished property
 * becomes the operation's result via onResult. The request carries all inputs as public final
 * fields, with null meaning leave unset for the optional ones.
 */
package com.velmetia.command.uml;

import com.velmetia.command.AbstractResultOperation;
import com.velmetia.command.ModelOperation;
import com.velmetia.command.OperationContext;
import com.velmetia.command.PropertyDefaultValueOperation;
import com.velmetia.command.SetTypeCommand;
import com.velmetia.command.SetVisibilityCommand;
import com.velmetia.obf.problem.MultiplicityParser;

import java.text.ParseException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.VisibilityKind;

public class CreateAttributeOperation
		extends AbstractResultOperation<CreateAttributeOperation.CreateAttributeRequest, Property> {

	public static class CreateAttributeOperationFactory extends
			ModelOperation.OperationFactory<CreateAttributeOperation, CreateAttributeRequest> {

		@Override
		public CreateAttributeOperation create(CreateAttributeRequest arguments) {
			return new CreateAttributeOperation(arguments);
		}
	}

	protected CreateAttributeOperation(CreateAttributeRequest arguments) {
		super("Create Attribute", arguments);
	}

	public static class CreateAttributeRequest extends ModelOperation.Arguments {
		/**
		 * This sentinel means append at the end of the attribute list. Any other value is taken as
		 * a list position and must lie between 0 and the current list size.
		 */
		public static final int NO_INDEX = -1;

		public final Classifier classifier;

		public final String name;

		public final Type type;

		public final String defaultValue;

		public final String multiplicity;

		public final VisibilityKind visibility;

		public final int index;

		/**
		 * Short form with no default value, visibility or multiplicity; the attribute is appended
		 * at the end.
		 */
		public CreateAttributeRequest(Classifier classifier, String name, Type type) {
			super();
			this.classifier = classifier;
			this.name = name;
			this.type = type;
			this.defaultValue = null;
			this.index = NO_INDEX;
			this.visibility = null;
			this.multiplicity = null;
		}

		public CreateAttributeRequest(Classifier classifier,
		                              String name,
		                              Type type,
		                              String defaultValue,
		                              int index,
		                              VisibilityKind visibility) {
			// The multiplicity is left null, so no bounds are applied.
			this(classifier, name, type, defaultValue, index, visibility, null);
		}

		public CreateAttributeRequest(Classifier classifier,
		                              String name,
		                              Type type,
		                              String defaultValue,
		                              int index,
		                              VisibilityKind visibility,
		                              String multiplicity) {
			super();

			this.classifier = classifier;
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
			this.index = index;
			this.visibility = visibility;
			this.multiplicity = multiplicity;
		}

	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws CoreException {
		// Three units of work, one for each of the optional type, visibility and default-value
		// requests; a skipped step leaves its unit unreported.
		SubMonitor mon = SubMonitor.convert(monitor, 3);

		// create the attribute
		Property attribute = UMLFactory.eINSTANCE.createProperty();
		// A null name becomes an empty string, so the property never has a null name.
		attribute.setName( (getArguments().name != null) ? getArguments().name : "");

		// set its type (if any)
		if (getArguments().type != null) {
			SetTypeCommand.Parameters setTypeParams = new SetTypeCommand.Parameters(attribute, getArguments().type);
			// Type, visibility and default value are applied before the property is added to the
			// classifier.
			OperationContext.getInstance().runRequest(setTypeParams, mon.newChild(1));
		}

		if (getArguments().visibility != null) {
			SetVisibilityCommand.Parameters svParams = new SetVisibilityCommand.Parameters(attribute,
					getArguments().visibility);
			OperationContext.getInstance().runRequest(svParams, mon.newChild(1));
		}

		if (getArguments().defaultValue != null) {
			PropertyDefaultValueOperation.PropertyDefaultValueRequest request = new PropertyDefaultValueOperation.PropertyDefaultValueRequest(
					attribute,
					getArguments().defaultValue);
			OperationContext.getInstance().runRequest(request, mon.newChild(1));
		}

		// add it to the classifier
		if (getArguments().index == CreateAttributeRequest.NO_INDEX) {
			getArguments().classifier.getAttributes().add(attribute);
		}
		else {
			getArguments().classifier.getAttributes().add(getArguments().index, attribute);
		}

		if (getArguments().multiplicity != null) {
			try {
				Integer[] multiplicity = MultiplicityParser.parse(getArguments().multiplicity, true);
				// The parsed array's first element becomes the lower bound and its second the
				// upper bound.
				attribute.setLower(multiplicity[0]);
				attribute.setUpper(multiplicity[1]);
			}
			catch (ParseException e) {
				// A string that fails to parse only prints a stack trace. The attribute keeps its
				// default bounds and the operation still returns OK.
				e.printStackTrace();
			}
		}

		// The result is published after every step, multiplicity included, so getResult returns
		// the fully configured property.
		onResult(attribute);

		return Status.OK_STATUS;
	}

}
