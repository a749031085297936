/*
 * Adds one template parameter substitution to an existing template binding when executed. It pairs
 * the given formal parameter with an optional actual element and publishes the new substitution as
 * the command result.
 */
package com.velmetia.obf.creation;

import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.editor.DiagramEditor;

import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.TemplateBinding;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;

public class CreateTemplateParameterSubstitutionCommand extends ElementCommand<TemplateParameterSubstitution> {
    private final TemplateBinding binding;
    private final TemplateParameter formal;
    private final ParameterableElement actual;

    public CreateTemplateParameterSubstitutionCommand(DiagramEditor context, TemplateBinding binding,
            TemplateParameter formal, ParameterableElement actual, String label) {
        super(label, context);
        
        this.binding = binding;
        this.formal = formal;
        this.actual = actual;
    }

    @Override
    public void doExecute() {
        TemplateParameterSubstitution substitution = binding.createParameterSubstitution();
        
        substitution.setFormal(formal);
        
        // A null actual is accepted: the substitution is still created and returned, with only its
        // formal parameter set.
        if (actual != null) {
            substitution.setActual(actual);
        }
        
        setResult(substitution);
    }
}
