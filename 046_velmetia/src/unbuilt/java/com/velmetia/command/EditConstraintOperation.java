package com.velmetia.command;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.OpaqueExpression;

import com.velmetia.diagrams.StyledElement;
import com.velmetia.obf.constraints.ConstraintSetter;
import com.velmetia.obf.logging.StatusLogger;
import com.velmetia.plugin.Messages;

/**
 * Edits one property of a UML constraint, chosen by the feature in its EditConstraintData.
 */
public class EditConstraintOperation extends ModelOperation<EditConstraintOperation.EditConstraintData> {

	public EditConstraintOperation(EditConstraintData data) {
		super(Messages.EditConstraintOperation_0, data);
	}

	public static enum ConstraintProperty {
		BODY, NAME, SEVERITY, VISUALPROPERTIES
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		EditConstraintData data = getArguments();
		// feature must not be null, since a switch on a null enum throws NullPointerException.
		switch (data.feature) {
		case BODY:
			// A wrong value type is skipped silently. language is null unless the body constructor
			// was used, so BODY data built with the other constructor changes nothing.
			if (data.language != null && data.value instanceof String)
				setBody(data.constraint, data.language, (String) data.value);
			break;
		case NAME:
			if (data.value instanceof String)
				setConstraintName(data.constraint, (String) data.value);
			break;
		case SEVERITY:
			// Unlike the other properties, a severity that is not an Integer, including null, is
			// rejected with an exception.
			if (data.value instanceof Integer)
				setSeverity(data.constraint, (Integer) data.value);
			else
				throw new IllegalArgumentException(
						Messages.EditConstraintOperation_1);
			break;
		case VISUALPROPERTIES:
			// null is passed on to ConstraintSetter, while any other non-StyledElement value is
			// ignored.
			if (data.value == null || data.value instanceof StyledElement)
				setVisualProperties(data.constraint,
						(StyledElement) data.value);
			break;
		default:
			throw new UnsupportedOperationException(
					Messages.EditConstraintOperation_2);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Sets or removes the body of the specification for this constraint,
	 * depending on the given data. If data is <code>null</code> or the empty
	 * string, the body of the same language, if it exists, will be removed.
	 * If the constraint's specification is not an OpaqueExpression, or it has
	 * a different number of languages than bodies, an error is logged and
	 * nothing is changed.
	 * 
	 * @param constraint
	 *            The constraint whose body will be set.
	 * @param language
	 *            The language of the body to set/remove.
	 * @param body
	 *            The new body. If <code>null</code> or the empty string the
	 *            body will be removed.
	 */
	private void setBody(Constraint constraint, String language,
			final String body) throws IllegalStateException {
		if (constraint.getSpecification() instanceof OpaqueExpression) {
			OpaqueExpression oe = (OpaqueExpression) constraint
					.getSpecification();
			List languages = oe.getLanguages();
			// Languages and bodies are parallel lists: the body at index i belongs to the language
			// at index i, so both are always edited at the same index.
			if (languages.size() != oe.getBodies().size()) {
				StatusLogger
						.getInstance()
						.logError(
								Messages.EditConstraintOperation_3,
								new IllegalStateException());
				return;
			}
			int ind = languages.indexOf(language);

			if (body == null || body.length() == 0) {
				if (ind != -1) {
					// Example: languages [A, B] and bodies [a, b]; clearing B removes index 1 from
					// both, leaving [A] and [a].
					languages.remove(ind);
					oe.getBodies().remove(ind);
				}
			} else {
				if (ind == -1) {
					// A new language is appended to both lists so the pairing holds.
					languages.add(language);
					oe.getBodies().add(body);
				} else {
					oe.getBodies().set(ind, body);
				}
			}
		} else {
			StatusLogger.getInstance().logError(
					Messages.EditConstraintOperation_4,
					new IllegalStateException(),
					constraint.getSpecification() == null ? "null" : //$NON-NLS-1$
							constraint.getSpecification().getClass().getName());
		}
	}

	private void setConstraintName(Constraint constraint, String value) {
		constraint.setName(value);
	}

	private void setSeverity(Constraint constraint, Integer value) {
		ConstraintSetter.setSeverity(constraint, value);
	}

	private void setVisualProperties(Constraint constraint,
			StyledElement visualProperties) {
		ConstraintSetter.setVisualProperties(constraint, visualProperties);
	}

	public static final class EditConstraintData extends ModelOperation.Arguments {

		public final Constraint constraint;

		public final ConstraintProperty feature;

		public final Object value;

		public final String language;

		/**
		 * Constructor for all but the Body property.
		 */
		public EditConstraintData(Constraint constraint,
				ConstraintProperty feature, Object value) {
			this.constraint = constraint;
			this.feature = feature;
			this.value = value;
			this.language = null;
		}

		/**
		 * Constructor for the body property.
		 * 
		 * @param constraint
		 *            The constraint
		 * @param language
		 *            The language of the body to set/remove.
		 * @param value
		 *            The new body. If <code>null</code> or the empty string the
		 *            body will be removed.
		 */
		public EditConstraintData(Constraint constraint, String language,
				String value) {
			this.constraint = constraint;
			this.feature = ConstraintProperty.BODY;
			this.value = value;
			this.language = language;
		}
	}

	public static final class Factory extends
			ModelOperation.OperationFactory<EditConstraintOperation, EditConstraintData> {
		@Override
		public EditConstraintOperation create(EditConstraintData data) {
			return new EditConstraintOperation(data);
		}
	}

}
