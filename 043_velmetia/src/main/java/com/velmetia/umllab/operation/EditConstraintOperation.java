package com.velmetia.umllab.operation;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.OpaqueExpression;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.obf.validation.ConstraintUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabMessages;

/**
 * A {@link Constraint} operation command that changes a field of a given
 * constraint to a provided value.
 * 
 */
public class EditConstraintOperation
extends UmlCommand<EditConstraintOperation.Data> {

	/**
	 * Provides a simple factory for this class.
	 * 
	 * 
	 */
	public static final class Factory
	extends UmlCommandFactory<EditConstraintOperation, Data> {

		@Override
		public EditConstraintOperation create(Data data) {
			return new EditConstraintOperation(data);
		}
	}

	/**
	 * Enumeration of the constraint fields that can be altered by this
	 * operation command.
	 * 
	 * 
	 */
	public static enum ConstraintField {
		BODY,
		NAME,
		SEVERITY,
		VISUALPROPERTIES, ;
	}

	public static final class Data extends UmlCommandArguments {

		/**
		 * The constraint to change its value.
		 */
		public final Constraint constraint;

		/**
		 * The field to change in the given constraint.
		 */
		public final ConstraintField field;

		/**
		 * The value of the field to change in the constraint.
		 */
		public final Object value;

		/**
		 * For constraints having body field, the language of the body to change.
		 */
		public final String language;

		/**
		 * Create a new command data.
		 * 
		 * @param constraint
		 *            the constraint to change
		 * @param field
		 *            the field of the constraint to change
		 * @param value
		 *            the value to set in the field of the constraint
		 */
		public Data(
				final Constraint constraint,
				final ConstraintField field,
				final Object value) {
			this.constraint = constraint;
			this.field = field;
			this.value = value;
			this.language = null;
		}

		/**
		 * Create a new command data relatively to a constraint body.
		 * 
		 * @param constraint
		 *            the constraint to change
		 * @param language
		 *            the language of the constraint body to change
		 * @param value
		 *            the value to set in the body of the constraint
		 */
		public Data(
				final Constraint constraint,
				final String language,
				final String value) {
			this.constraint = constraint;
			this.field = ConstraintField.BODY;
			this.value = value;
			this.language = language;
		}
	}

	/**
	 * Create a new "edit constraint" operation.
	 * 
	 * @param commandData
	 *            the operation's data to create the operation
	 */
	public EditConstraintOperation(final Data commandData) {
		super(UmlLabMessages.EditConstraintOperation_0, commandData);
	}

	@Override
	protected IStatus doExecute(
			final IProgressMonitor _monitor,
			final IAdaptable info) {

		// Get command data
		final EditConstraintOperation.Data data = getData();

		// Switch on field
		switch (data.field) {
		case BODY:
			// A body edit with no language or with a non-String value is ignored without error.
			if (data.language != null && data.value instanceof String) {
				setBody(data.constraint, data.language, (String) data.value);
			}
			break;

		case NAME:
			// A non-String name, including null, leaves the name unchanged.
			if (data.value instanceof String) {
				setName(data.constraint, (String) data.value);
			}
			break;

		case SEVERITY:
			// Unlike the other fields, a non-Integer severity is rejected with an exception.
			if (data.value instanceof Integer) {
				setSeverity(data.constraint, (Integer) data.value);
			} else {
				throw new IllegalArgumentException(UmlLabMessages.EditConstraintOperation_1);
			}
			break;
			
		case VISUALPROPERTIES:
			// Null is passed on to clear the visual properties. Any other value that is not a
			// VisualStyle is ignored.
			if (data.value == null || data.value instanceof VisualStyle) {
				setVisualProperties(data.constraint, (VisualStyle)data.value);
			}
			break;
			
		// Reached only if a new field is added to ConstraintField without a case here.
		default:
			throw new UnsupportedOperationException(UmlLabMessages.EditConstraintOperation_2);
		}

		// Return success if we reached the end successfully
		return Status.OK_STATUS;
	}

	/**
	 * Set a constraint body.
	 * 
	 * @param source
	 *            The constraint to change it's body for.
	 * @param language
	 *            The language of the constraint body to change.
	 * @param value
	 *            The value to set in the body of the constraint.
	 */
	private void setBody(
			final Constraint source,
			final String language,
			final String value) throws IllegalStateException {

		// Only opaque expression specifications can be modified.

		if (source.getSpecification() instanceof OpaqueExpression) {
			OpaqueExpression source_OpaqueExpression = (OpaqueExpression) source.getSpecification();
			// Languages and bodies are parallel lists: the body at index i belongs to the language
			// at index i.
			final List<String> languages = source_OpaqueExpression.getLanguages();

			// Check state inconsistency
			if (languages.size() != source_OpaqueExpression.getBodies().size()) {
				// When the lists differ in length no index can be trusted, so nothing is changed
				// and the inconsistency is logged.
				UmlLabLogger.getInstance().log(UmlLabMessages.EditConstraintOperation_3,
						new IllegalStateException());
				return;
			}

			final int i = languages.indexOf(language); // index of the body
			// of the given language.
			if (value == null || value.length() == 0) {
				// An empty or null value removes the language and its body together, keeping both
				// lists aligned. Removing a language that is not present does nothing.
				if (i != -1) {
					languages.remove(i);
					source_OpaqueExpression.getBodies().remove(i);
				}
			} else {
				// A new language is appended to both lists so it gets the same index in each. For
				// an existing language only its body is replaced.
				if (i == -1) {
					languages.add(language);
					source_OpaqueExpression.getBodies().add(value);
				} else {
					source_OpaqueExpression.getBodies().set(i, value);
				}
			}

		} else {
			// Other kinds of specification are left unchanged. The log receives the
			// specification's class name, or "null" when there is none.
			UmlLabLogger.getInstance().log(
					UmlLabMessages.EditConstraintOperation_4,
					new IllegalStateException(),
					(source.getSpecification() == null) ? "null" : source
							.getSpecification().getClass().getName());
		}
	}

	/**
	 * Set a constraint name.
	 * 
	 * @param source
	 *            The constraint to change it's name for.
	 * @param value
	 *            The value to set as a name for the constraint name.
	 */
	private void setName(final Constraint source, final String value) {
		source.setName(value);
	}

	/**
	 * Set a constraint severity level.
	 * 
	 * @param source
	 *            The constraint to change it's severity for.
	 * @param value
	 *            The value to set as a severity level for the constraint.
	 */
	private void setSeverity(final Constraint source, final Integer value) {
		ConstraintUtils.setSeverity(source, value);
	}

	/**
	 * Set the visual properties of a constraint.
	 */
	private void setVisualProperties(Constraint source, VisualStyle value) {
		ConstraintUtils.setVisualProperties(source, value);
	}
}
