/*
 * Edits the constraining classifiers of a classifier template parameter in one of the modes of
 * ListChangeCommand. Arguments passes the mode, the parameter's current list and the requested
 * classifiers to the Parameters superclass. The command supplies the three list operations:
 * replace, add and remove. Each operation edits the live list returned by
 * getConstrainingClassifiers and returns OK.
 */
package com.velmetia.umllab.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ClassifierTemplateParameter;

import com.velmetia.uml.messages.UmlLabMessages;

/**
 * Command to set the constraining classifiers for a {@link ClassifierTemplateParameter}
 */
public class SetConstrainingClassifiersCommand extends ListChangeCommand<SetConstrainingClassifiersCommand.Arguments> {

	public static class Factory extends UmlCommand.UmlCommandFactory<SetConstrainingClassifiersCommand, Arguments> {
		@Override
		public SetConstrainingClassifiersCommand create(Arguments arguments) {
			return new SetConstrainingClassifiersCommand(arguments);
		}
	}

	public static class Arguments extends Parameters {
		public final ClassifierTemplateParameter classifierTemplateParameter;
		public final Classifier[] classifiers;

		public Arguments(final ClassifierTemplateParameter classifierTemplateParameter, Mode m,
				final Classifier... classifiers) {
			// The parameter is dereferenced here, so a null parameter throws a
			// NullPointerException when the arguments are built, not when the command runs.
			super(m, classifierTemplateParameter.getConstrainingClassifiers(), classifiers);
			this.classifierTemplateParameter = classifierTemplateParameter;
			this.classifiers = classifiers;
		}
	}

	public SetConstrainingClassifiersCommand(Arguments arguments) {
		super(UmlLabMessages.SetConstrainingClassifiersOperation_0, arguments);
	}

	/**
	 * @pre <pre>
	 * 		- The value of {@link #getData} "classifierTemplateParameter" mus be a non-<code>null</code> {@link ClassifierTemplateParameter}.
	 * 		- The value of {@link #getData} "classifiers" mus be a non-<code>null</code> {@link Classifier}.
	 * 		</pre> 
	 */
	@Override
	protected IStatus replaceAllElements() {
		EList<Classifier> elements = getData().classifierTemplateParameter.getConstrainingClassifiers();
		// Removals are gathered first and applied in a second loop, because removing from the
		// EList while iterating over it would disturb the iteration. For example, current [A, B]
		// and requested [B, C] remove A, keep B in place and append C, giving [B, C].
		final List<Classifier> toRemove = new ArrayList<Classifier>();
		final List<Classifier> newClassifiers = Arrays.asList(getData().classifiers);
		for (Classifier classifier : elements) {
			if (!newClassifiers.contains(classifier)) {
				toRemove.add(classifier);
			}
		}
		for (Classifier classifier : toRemove) {
			elements.remove(classifier);
		}
		// Only classifiers not already present are appended, in the requested order. Entries that
		// are kept stay where they are and are not reordered to match the request.
		for (Classifier classifier : getData().classifiers) {
			if (!elements.contains(classifier)) {
				elements.add(classifier);
			}
		}
		return Status.OK_STATUS;
	}

	@Override
	protected IStatus addAllElements() {
		EList<Classifier> elements = getData().classifierTemplateParameter.getConstrainingClassifiers();
		// Adds every requested classifier without checking whether it is already there, unlike the
		// replace operation.
		for (Classifier classifier : getData().classifiers) {
			elements.add(classifier);
		}
		return Status.OK_STATUS;
	}

	@Override
	protected IStatus removeAllElements() {
		EList<Classifier> elements = getData().classifierTemplateParameter.getConstrainingClassifiers();
		// Removes each requested classifier; a classifier that is not in the list leaves the list
		// as it is.
		for (Classifier classifier : getData().classifiers) {
			elements.remove(classifier);
		}
		return Status.OK_STATUS;
	}
}
