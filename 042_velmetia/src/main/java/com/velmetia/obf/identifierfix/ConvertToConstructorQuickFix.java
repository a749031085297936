/*
 * Quick fix that turns the marked Operation into a constructor. It collects up to two model
 * commands, one adding the create keyword and one setting the return type to the owning type, and
 * runs them together as one composite command. Each command is added only when its change is still
 * needed.
 */
package com.velmetia.obf.identifierfix;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.CompositeOperation;
import com.velmetia.command.AddKeywordOperation;
import com.velmetia.umllab.operation.SetTypeCommand;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.plugin.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Type;

public class ConvertToConstructorQuickFix extends ElementQuickFix {

    private static final String LABEL = "Fix Constructor";
    private static final String DESCRIPTION = "Applies the 'create' keyword and assigns the container as return type.";

    public ConvertToConstructorQuickFix(String resourcePath, String uriFragment) {
        super(LABEL, DESCRIPTION, null, resourcePath, uriFragment);
    }

    @Override
    public void run(IMarker marker) {
        EObject eObj = findElement();
        if (eObj instanceof Operation) {
            Operation operation = (Operation) eObj;
            // Capacity two matches the most commands this method can add.
            List<UmlCommand.UmlCommandArguments> commands = new ArrayList<UmlCommand.UmlCommandArguments>(2);

            if (!operation.hasKeyword("create")) {
                commands.add(new AddKeywordOperation.Parameters(operation, "create"));
            }

            // The comparison is by reference, so an operation already typed by its own container
            // gets no type command. If the container is not a Type, the return type is left alone.
            Type type = operation.getType();
            EObject container = operation.eContainer();
            if (type != container && container instanceof Type) {
                commands.add(new SetTypeCommand.Arguments(operation, (Type) container));
            }

            // This runs even when neither check added a command, in which case the composite holds
            // an empty list.
            executeCommand(new CompositeOperation.Data("Convert to Constructor", commands));
        } else {
            UmlLabLogger.getInstance().log(Messages.MemberNameFix_1, new RuntimeException());
        }
    }
}
