/*
 * Creates a UML usage from the source's model element to the target's, adds it to the diagram and
 * runs any anchor commands.
 */
package com.velmetia.obf.creation;

import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagrams.editparts.ElementKind;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Usage;

public class CreateUsageCommand extends AbstractConnectorCommand<Usage> {
    
    public CreateUsageCommand(DiagramEditor editor) {

        super(EditorMessages.CreateUsageCommand_0, editor, ElementKind.USAGE);
    }

    @Override
    public void doExecute() {
        
        NamedElement source = (NamedElement) getSource().getModelElement();
        NamedElement target = (NamedElement) getTarget().getModelElement();
        
        Usage usage = source.createUsage(target);
        
        // The result and the diagram insertion must come before applyEffects, which finds the new
        // connection through getPart.
        setResult(usage);
        insertIntoDiagram(usage);
        applyEffects();
    }
}
