package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.SetFeatureOperation;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.properties.TextPropertySection;

import java.util.List;
import java.util.Objects;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ClassifierTemplateParameter;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Text section that edits the name of the classifier a ClassifierTemplateParameter parameterizes.
 */
public class TemplateParameterNameSection extends
		TextPropertySection<ClassifierTemplateParameter> {

	public TemplateParameterNameSection() {
		super(Messages.TemplateParameterNamePropertySection_0);
	}

	/**
	 * Creates a command for changing the name of the classifier.
	 *
	 * @param element the template parameter whose classifier is renamed
	 * @return the command for setting the name
	 */
	@Override
	protected UmlCommandArguments createCommand(final ClassifierTemplateParameter element) {
		// If text we get back is the same as one we had before, unset command:
		if (this.getCommonName().equals(text.getText())) {
			return null; // Command would have no effect
		}

		// Only the given parameter's classifier is renamed, and one whose parametered element is
		// not a Classifier yields no command.
		final Classifier c = this.getClassifier(element);
		if (c == null) {
			return null;
		} else {
			return new SetFeatureOperation.Data(Messages.TemplateParameterNamePropertySection_0, c, UMLPackage.Literals.NAMED_ELEMENT__NAME, text.getText());
		}
	}

	@Override
	public void setInput(final IWorkbenchPart part, final ISelection selection) {
		super.setInput(part, selection);
		loadElements(selection, ClassifierTemplateParameter.class, Element.class);
	}

	/**
	 * In this case, we can just set the name UI:
	 */
	@Override
	protected void doRefresh() {
		// When the selected parameters disagree the field shows "", and editing it then renames
		// the classifier of the element passed to createCommand.
		this.text.setText(this.getCommonName());
	}

	/**
	 * Gets the <code>Classifier</code> for a template parameter.
	 *
	 * @param element
	 *            the element from which to get the classifier
	 * @return the attached <code>Classifier</code>, or <code>null</code>
	 */
	private Classifier getClassifier(
			final ClassifierTemplateParameter element) {
		if (element != null) {
			final ParameterableElement e = element.getParameteredElement();
			if (e instanceof Classifier) {
				return (Classifier) e;
			}
		}
		return null;
	}

	/**
	 * Gets the common name of all the parameters in the list. If all
	 * parameters have the same name, the following is returned,
	 * the empty string otherwise.
	 *
	 * @return the common name of all the parameters
	 */
	private String getCommonName() {
		// The seen flag tells whether a classifier has been seen yet. Classifiers A and A give "A", A and B
		// give "", and parameters without a classifier are skipped.
		String name = null;
		boolean seen = false;
		for (final ClassifierTemplateParameter p : (List<ClassifierTemplateParameter>)(List<?>)this.elements) {
			final ParameterableElement e = p.getParameteredElement();
			if (!(e instanceof Classifier)) {
				continue;
			}
			final Classifier c = (Classifier) e;

			if (!seen) {
				seen = true;
				name = c.getName();
			} else if (!Objects.equals(name, c.getName())) {
				name = null;
				break;
			}
		}
		return name != null ? name : ""; //$NON-NLS-1$
	}

	protected UmlCommandArguments createCommandFor(final Object domainElement) {
		return this.createCommand((ClassifierTemplateParameter) domainElement);
	}

}
