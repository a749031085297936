/*
 * Model operation that sets the type of either an operation or a typed element. Parameters checks
 * the element kind when it is built, and the label is chosen from that kind before the super
 * constructor runs. doExecute branches on the same check to call the matching setType.
 */
package com.velmetia.command;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.TypedElement;

import com.velmetia.plugin.Messages;

/**
 * 
 * Command to set the type of an operation or typed element.
 * 
 */
public class SetTypeCommand extends ModelOperation<SetTypeCommand.Parameters> {

    /**
     * Uses the raw factory type, so it overrides the Arguments-taking create and casts down to
     * Parameters; passing any other Arguments subclass fails with ClassCastException.
     */
    public static class Factory extends ModelOperation.OperationFactory {

        public SetTypeCommand create(Parameters args) {
            return new SetTypeCommand(args);
        }

        @Override
        public ModelOperation create(Arguments arguments) {
            return create((Parameters) arguments);
        }

    }

    /**
     * Static because it runs inside the super(...) call, where instance members can't be used yet;
     * it picks one of the two message labels from the element kind.
     */
    private static String typeLabel(Parameters p) {
        return p.element instanceof Operation ? Messages.SetTypeOperation_0
                : Messages.SetTypeOperation_1;
    }

    public SetTypeCommand(Parameters params) {
        super(typeLabel(params), params);
    }

    public static class Parameters extends Arguments {

        public final Element element;

        public final Type type;

        public Parameters(Element element, Type type) {
            this.element = element;
            this.type = type;
            // Runs after both fields are assigned. A null element fails both instanceof tests, so
            // it is rejected here as well.
            validate();
        }

        private void validate() {
            if (!(element instanceof Operation) && !(element instanceof TypedElement)) {
                throw new IllegalArgumentException(
                        "This parameter can only be used with the types Operation or TypedElement");
            }
        }
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
        // Operation is tested first; once validation has passed, an element that fails this test
        // must be a TypedElement, so the cast in the else branch cannot fail.
        if (getArguments().element instanceof Operation) {
            Operation operation = ((Operation) getArguments().element);
            operation.setType(getArguments().type);
        } else {
            ((TypedElement) getArguments().element).setType(getArguments().type);
        }
        return Status.OK_STATUS;
    }
}
