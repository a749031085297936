/*
 * Creates a UML dependency from the source's model element to the target's, adds it to the diagram
 * and runs any anchor commands.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagrams.editparts.ElementKind;

import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;

public class CreateDependencyCommand extends AbstractConnectorCommand<Dependency> {
    
    public CreateDependencyCommand(DiagramEditor editor) {
        
        super(EditorMessages.CreateDependencyCommand_0, editor, ElementKind.DEPENDENCY);
    }

    @Override
    public void doExecute() {

        NamedElement source = (NamedElement) getSource().getModelElement();
        NamedElement target = (NamedElement) getTarget().getModelElement();
        
        Dependency dependency = source.createDependency(target);
        
        // applyEffects reaches the connection through getPart, which needs the result set and the
        // dependency inserted into the diagram first.
        setResult(dependency);
        insertIntoDiagram(dependency);
        applyEffects();
    }
}
