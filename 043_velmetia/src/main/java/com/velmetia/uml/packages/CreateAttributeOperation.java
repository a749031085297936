package com.velmetia.uml.packages;

import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.SetDefaultValueCommand;
import com.velmetia.umllab.operation.SetTypeCommand;
import com.velmetia.umllab.operation.SetVisibilityCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;
import com.velmetia.emf.util.Cardinality;

import java.text.ParseException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * An operation to create a new attribute with a name and type and to be added
 * at a specific or the end of a classifier's list of attributes.
 * 
 */
public class CreateAttributeOperation
		extends
		ResultCommand<CreateAttributeOperation.CreateAttributeRequest, Property> {

	/**
	 * The factory implementation for this operation
	 * 
	 */
	public static class CreateAttributeOperationFactory
			extends
			UmlCommandFactory<CreateAttributeOperation, CreateAttributeRequest> {

		/**
		 * {@inheritDoc}
		 */

		@Override
		public CreateAttributeOperation create(
				final CreateAttributeRequest descriptor) {
			return new CreateAttributeOperation(descriptor);
		}
	}

	/**
	 * Different attributes to manage the creation of an attribute
	 * 
	 */
	public static class CreateAttributeRequest extends UmlCommandArguments {
		/**
		 * Flag to indicate that the new attribute should be added at the end of
		 * the classifier's list of attributes.
		 */
		public static final int NO_INDEX = -1;

		/**
		 * Only classifier must be set. doExecute skips each of type, visibility, default value and
		 * multiplicity when it is null.
		 */
		public final Classifier classifier;
		public final String name;
		public final Type type;
		public final int index;
		public final VisibilityKind visibility;
		public final String defaultValue;
		public final String multiplicity;
		
		/**
		 * Constructs an <tt>Operation</tt> request to create an attribute at the
		 * end of the classifier's list of attributes.
		 * 
		 * @param classifier
		 *            the <tt>Classifier</tt> to receive the attribute
		 * @param name
		 *            the new attribute's name
		 * @param type
		 *            the new attribute's <tt>Type</tt>
		 */
		public CreateAttributeRequest(final Classifier classifier,
				final String name, final Type type) {
			this.classifier = classifier;
			this.name = name;
			this.type = type;
			this.defaultValue = null;
			// Without an index the attribute is appended, and visibility, default value and
			// multiplicity are left unset.
			this.index = NO_INDEX;
			this.visibility = null;
			this.multiplicity = null;
		}

		/**
		 * Constructs an <tt>Operation</tt> request to create an attribute. The
		 * multiplicity is left unset.
		 * 
		 * @param classifier
		 *            the <tt>Classifier</tt> to receive the attribute
		 * @param name
		 *            the new attribute's name
		 * @param type
		 *            the new attribute's <tt>Type</tt>
		 * @param defaultValue
		 *            the new attribute's default value
		 * @param index
		 *            the index to add the new attribute
		 * @param visibility
		 *            the new attribute's <tt>VisibilityKind</tt>
		 */
		public CreateAttributeRequest(final Classifier classifier,
				final String name, final Type type, final String defaultValue,
				final int index, final VisibilityKind visibility) { 
	    this(classifier, name, type, defaultValue, 
          index, visibility, null); 
    }

		/**
		 * Constructs an <tt>Operation</tt> request to create an attribute.
		 * 
		 * @param classifier
		 *            the <tt>Classifier</tt> to receive the attribute
		 * @param name
		 *            the new attribute's name
		 * @param type
		 *            the new attribute's <tt>Type</tt>
		 * @param defaultValue
		 *            the new attribute's default value
		 * @param index
		 *            the index to add the new attribute
		 * @param visibility
		 *            the new attribute's <tt>VisibilityKind</tt>
		 * @param multiplicity
		 *            the new attribute's multiplicity, parsed into its bounds
		 */
		public CreateAttributeRequest(final Classifier classifier,
				final String name, final Type type, final String defaultValue,
				final int index, final VisibilityKind visibility, final String multiplicity) {
			this.classifier = classifier;
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
			this.index = index;
			this.visibility = visibility;
			this.multiplicity = multiplicity;
		}
	}

	/**
	 * Constructs the operation with its request data.
	 * 
	 * @param data
	 *            The <tt>Operation</tt>'s configuring request
	 */
	protected CreateAttributeOperation(final CreateAttributeRequest data) {
		super("Create Attribute",
				data);
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	protected IStatus doExecute(final IProgressMonitor monitor,
			final IAdaptable info) throws CoreException {
		// The three units cover the optional type, visibility and default-value steps. A skipped
		// step leaves its unit unused.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 3);
		Property result = UMLFactory.eINSTANCE.createProperty();
		// A null name becomes an empty string, so the property always gets a non-null name.
		result.setName(getData().name != null ? getData().name : "");

		// Type, visibility and default value are set while the property is still detached, before
		// it joins the classifier.
		if (getData().type != null) {
			OperationExecutor.getInstance().executeOperation(
					new SetTypeCommand.Arguments(
							result, getData().type),
							subMonitor.newChild(1));
		}
		if(getData().visibility != null) {
			OperationExecutor.getInstance().executeOperation(
					new SetVisibilityCommand.Arguments(
							result, getData().visibility),
					subMonitor.newChild(1));
		}
		if(getData().defaultValue != null) {
			OperationExecutor.getInstance().executeOperation(
					new SetDefaultValueCommand.Arguments(
							result, getData().defaultValue),
					subMonitor.newChild(1));
		}
		// NO_INDEX (-1) appends. Any other index goes to List.add, which throws outside 0..size;
		// for example, index 3 on a classifier with two attributes throws.
		// The classifier's attributes are a derived list that takes no new member; the property
		// joins the attributes that the classifier owns.
		Classifier classifier = getData().classifier;
		@SuppressWarnings("unchecked")
		EList<Property> attributes = (EList<Property>) classifier.eGet(classifier.eClass().getEStructuralFeature("ownedAttribute"));
		if (getData().index == CreateAttributeRequest.NO_INDEX) {
			attributes.add(result);
		} else {
			attributes.add(
					getData().index, result);
		}
		// Bounds are set after the property is in the classifier. On a ParseException the bounds
		// keep their defaults and the operation still returns OK.
		if (getData().multiplicity != null) {
			try {
				// Element 0 is used as the lower bound and element 1 as the upper bound.
				Integer[] cardinality = Cardinality.parseBounds(getData().multiplicity, true);
				result.setLower(cardinality[0]);
				result.setUpper(cardinality[1]);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// If an earlier nested operation throws, this line is not reached and no result is set.
		setResult(result);
		return Status.OK_STATUS;
	}

}
