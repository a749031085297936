/*
 * Operation that removes a stereotype application from a UML element and keeps the removed
 * application object as its result. doExecute first checks that the stereotype is applied. If it
 * is not, doExecute returns an error status naming both the stereotype and the element instead of
 * calling unapply.
 */
package com.velmetia.command;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Operation to unapply a stereotype from an element
 * 
 */
public class UnapplyStereotypeCommand extends AbstractResultOperation<UnapplyStereotypeCommand.Parameters,EObject> {

    public static class Factory extends ModelOperation.OperationFactory<UnapplyStereotypeCommand, UnapplyStereotypeCommand.Parameters> {

        @Override
        public UnapplyStereotypeCommand create(Parameters parameters) {
            return new UnapplyStereotypeCommand(parameters);
        }

    }

    public UnapplyStereotypeCommand(Parameters _parameters) {
        super("Unapply stereotype", _parameters); //$NON-NLS-1$
    }

    public static class Parameters extends Arguments {

        public final Element element;

        public final Stereotype stereotype;

        public Parameters(Element element, Stereotype stereotype) {
            this.element = element;
            this.stereotype = stereotype;
        }
    }

    @Override
    protected IStatus doExecute(IProgressMonitor arg0, IAdaptable arg1) throws ExecutionException,
            CoreException {
        // The element must be non-null, since the check below calls a method on it directly.
        final Element element = getArguments().element;
        final Stereotype stereotype = getArguments().stereotype;
        // setResult is reached only on this path, so a result is recorded only when a removal
        // actually happened.
        if (element.isStereotypeApplied(stereotype)) {
            setResult(element.unapplyStereotype(stereotype));
            return Status.OK_STATUS;
        }
        String stereotypeName = stereotype.getQualifiedName();
        String elementName;
        // Elements without a name fall back to toString so the message still identifies them; for
        // example, it reads "Cannot unapply stereotype: 'P::S' is not applied on given element
        // 'P::C'".
        if (element instanceof NamedElement)
            elementName = ((NamedElement)element).getQualifiedName();
        else
            elementName = element.toString();
        
        String message = String.format("Cannot unapply stereotype: '%s' is not applied on given element '%s'",
                        stereotypeName, elementName);
        // The failure is returned as an ERROR status under a fixed plugin identifier instead of
        // being thrown, so callers see it only through the returned status.
        return new Status(IStatus.ERROR, "com.velmetia.umllab", message);
    }

}
