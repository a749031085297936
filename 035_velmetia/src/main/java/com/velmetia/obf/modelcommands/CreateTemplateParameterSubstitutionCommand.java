/*
 * Adds a template parameter substitution to a given template binding, mapping a given formal
 * parameter to an actual element. All model objects arrive through the constructor, and name is
 * used only as the command label.
 */
package com.velmetia.obf.modelcommands;

import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.editor.commands.ElementCommand;

import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.TemplateBinding;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;

public class CreateTemplateParameterSubstitutionCommand extends ElementCommand<TemplateParameterSubstitution>
{
	private final TemplateBinding templateBinding;
	private final TemplateParameter templateParameter;
	private final ParameterableElement actual;

	public CreateTemplateParameterSubstitutionCommand(final ClassDiagramEditor editor, final TemplateBinding templateBinding, final TemplateParameter templateParameter, final ParameterableElement actual, final String name)
	{
		super(name, editor);
		this.templateBinding = templateBinding;
		this.templateParameter = templateParameter;
		this.actual = actual;
	}

	public void doExecute()
	{
		// The binding's factory method creates the substitution and adds it to the binding in one
		// step.
		final TemplateParameterSubstitution o = templateBinding.createParameterSubstitution();
		o.setFormal(templateParameter);
		
		// A null actual leaves the substitution with only its formal set.
		if (actual != null)
			o.setActual(actual);
		
		setResult(o);
	}
}
