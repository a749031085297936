package com.velmetia.diagrams.editpolicies;

import com.velmetia.command.SetNameCommand;
import com.velmetia.command.OperationCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.umllab.operation.SetDefaultValueCommand;
import com.velmetia.umllab.operation.SetTypeCommand;
import com.velmetia.uml.packages.CreateAndSetDataTypeOperation.CreateAndSetDataTypeRequest;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Type;

/**
 * Direct edit policy creating the commands for editing the name, the type and
 * the default value of an element.<br>
 * <p>
 * 
 */
public class DirectEditCommandPolicy extends NameDirectEditPolicy {

    @Override
    protected Command createNameCommand(final String newValue, final Request request) {
        // A feature not handled below keeps the unexecutable command, so the edit is refused.
        Command cmd = UnexecutableCommand.INSTANCE;
        DirectEditRequest directEditRequest = (DirectEditRequest) request;
        AbstractNodeEditPart hierarchyHost = (AbstractNodeEditPart) getHost();
        DiagramEditor domain = DiagramUtils.getEditorOf(hierarchyHost);
        Element element = hierarchyHost.getUmlElement();
        // The request's feature must be a ElementPart, or this cast fails.
        switch ((ElementPart) directEditRequest.getDirectEditFeature()) {
        case NAME:
            cmd = new SetNameCommand(domain, (NamedElement) hierarchyHost.getUmlElement(), newValue);
            break;
        case DEFAULT_VALUE:
            SetDefaultValueCommand.Arguments innerCmd = new SetDefaultValueCommand.Arguments(element, newValue);
            // Default value and type changes are run as the core's operations through an
            // OperationCommand on the editor. Name changes are not wrapped.
            cmd = new OperationCommand(domain, innerCmd);
            break;
        case TYPE:
            // An element already picked in the editor, stored under "foundElement", takes
            // precedence over the lookup by name.
            Type substitution = (Type) request.getExtendedData().get("foundElement");
            if (substitution == null) {
                // look the type up by name within the element's scope
                substitution = DiagramUtils.getSharedRegistry().findTypeByKey(newValue, ScopeRequest.IMPORTS | ScopeRequest.MODEL, ClassifierUtil.getSearchScope(element));
            }
            if (substitution != null) {
                SetTypeCommand.Arguments typeCmd = new SetTypeCommand.Arguments(element, substitution);
                cmd = new OperationCommand(domain, typeCmd);
                break;
            }
            // When no type is found, the create-and-set-type request receives the raw text together with
            // the element's search scope.
            CreateAndSetDataTypeRequest attTypeCmd = new CreateAndSetDataTypeRequest(element, newValue, ClassifierUtil.getSearchScope(element), true);
            cmd = new OperationCommand(domain, attTypeCmd);
            break;
        default:
            break;

        }

        return cmd;
    }
}
