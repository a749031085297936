/*
 * Removes a stereotype application from the UML element behind a diagram element. The diagram
 * element is mapped to its model object through the editor context, and that object is treated as
 * a stereotype application.
 */
package com.velmetia.commands.delete;

import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * this command will unapply the specified stereotype on the element
 */
public class UnapplyStereotypeCommand
        extends EditorCommand {

    /**
     * Diagram-side element; the UML object it stands for is looked up only when execute runs.
     */
    private final NamedAttribute stereotypedElement;

    public UnapplyStereotypeCommand(DiagramEditor editor,
                                    NamedAttribute stereotypedElement,
                                    String name) {
        // The caller supplies the whole label; no shared message is prepended.
        super(name, editor);
        this.stereotypedElement = stereotypedElement;
    }

    @Override
    public void execute() {
        // The object returned by the context is cast to EObject, so the lookup must yield an EMF
        // object.
        EObject stereotypeBaseElement = (EObject) getContext().getElementFor(stereotypedElement);
        // UMLUtil.getBaseElement finds the element this application extends, and
        // UMLUtil.getStereotype finds the stereotype it applies, so both are derived from the same
        // object.
        UMLUtil.getBaseElement(stereotypeBaseElement).unapplyStereotype(
                UMLUtil.getStereotype(stereotypeBaseElement));
    }
}
