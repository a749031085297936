/*
 * Decides which command a classifier-diagram node offers for GEF connection requests. Creation
 * runs in two phases. createConnectionCommand builds a type-specific start command.
 * getConnectionCompleteCommand then checks that command and the target node, and completes it,
 * refuses with UnexecutableCommand, or returns null to offer nothing. Reconnects are handled per
 * end by the source and target handlers and by the role-based getReconnectCommand. Each picks a
 * command from the connection's edit part or semantic element. Commands built in the per-end
 * handlers get the reconnect role applied, and unmatched cases fall back to the superclass.
 */
package com.velmetia.diagram.editpolicies;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.TemplateBinding;

import com.velmetia.classifier.editparts.PackageEditPart;
import com.velmetia.classifier.editparts.PackageImportEditPart;
import com.velmetia.classifier.editparts.TemplateBindingEditPart;
import com.velmetia.classifier.editparts.RelationshipConnectionEditPart;
import com.velmetia.classifier.editparts.ExtensionEditPart;
import com.velmetia.diagrams.DiagramConnection;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramLink;
import com.velmetia.diagrams.DiagramModel;
import com.velmetia.obf.creation.BaseAssociationCommand;
import com.velmetia.obf.creation.CreateAggregationCommand;
import com.velmetia.obf.creation.CreateContainmentCommand;
import com.velmetia.obf.creation.CreateExtensionCommand;
import com.velmetia.obf.creation.CreateGeneralizationRealizationCommand;
import com.velmetia.obf.creation.CreatePackageImportCommand;
import com.velmetia.obf.creation.CreateReferenceCommand;
import com.velmetia.obf.creation.CreateTemplateBindingCommand;
import com.velmetia.obf.reconnect.AssociationReconnectCommand;
import com.velmetia.obf.reconnect.ConnectionReconnectCommand;
import com.velmetia.obf.reconnect.ExtensionReconnectCommand;
import com.velmetia.obf.reconnect.GeneralizationReconnectCommand;
import com.velmetia.obf.reconnect.PackageImportReconnectCommand;
import com.velmetia.obf.reconnect.RealizationReconnectCommand;
import com.velmetia.obf.reconnect.TemplateBindingReconnectCommand;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.containment.ContainmentReconnectCommand;
import com.velmetia.obf.connections.ConnectionCreateCommand;
import com.velmetia.obf.connections.StartConnectionCommand;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.obf.nodes.ConnectableNodeEditPart;
import com.velmetia.obf.policies.ConnectionEditPolicyBase;
import com.velmetia.obf.elements.ElementType;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ExtensionModel;

/**
 * Connection edit policy for all classifier links in classifier diagram.
 */
@SuppressWarnings({ "rawtypes" })
public class UmlConnectionEditPolicy extends ConnectionEditPolicyBase {

    /* (non-Javadoc)
     * @see com.velmetia.obf.policies.ConnectionEditPolicyBase#getConnectionCompleteCommand(org.eclipse.gef.requests.CreateConnectionRequest)
     */
    @Override
    protected Command getConnectionCompleteCommand(CreateConnectionRequest request) {
        // Null here means this node offers no command to finish the connection.
        Command result = null;

        // Without a start command, no connection was begun through this kind of policy, so there
        // is nothing to complete.
        if (request.getStartCommand() == null) {
            return result;
        }

        // Start commands of other kinds carry no source element to read, so they are not completed
        // here.
        if (!(request.getStartCommand() instanceof StartConnectionCommand)) {
            return result;
        }

        StartConnectionCommand start = (StartConnectionCommand) request.getStartCommand();
        DiagramEditor domain = DiagramUtils.getEditorOf(getHost());
        DiagramElement startElement = start.getSourceElement();
        // During completion the host node is the connection's target, and its model is taken as a
        // DiagramElement.
        DiagramElement targetElement = (DiagramElement) getHost().getModel();
        Object requestType = request.getNewObjectType();

        // Generalizations are checked on the semantic elements behind both ends, not on the
        // diagram elements.
        if (requestType == ElementTypes.GENERALIZATION) {
            Element source = DiagramUtils.getModelElementOf(startElement);
            Element target = DiagramUtils.getModelElementOf(targetElement);

            // Example: dragging from an interface onto a class yields an explicit refusal. Class
            // to class, or interface to interface, goes to the superclass.
            if (source instanceof Interface && target instanceof org.eclipse.uml2.uml.Class) {
                // a generalization from an interface to a class is not allowed
                result = UnexecutableCommand.INSTANCE;
            } else {
                result = super.getConnectionCompleteCommand(request);
            }
        } else if (requestType == ElementTypes.TEMPLATE_BINDING) {
            // A template binding can only end on a Classifier2 that has a template signature. Any
            // other target gets UnexecutableCommand.
            if (targetElement instanceof Classifier2 && ((Classifier2) targetElement).getTemplateSignature() != null) {
                // Relies on the start phase having produced a CreateTemplateBindingCommand for
                // this type. The cast fails for any other start command.
                CreateTemplateBindingCommand command = (CreateTemplateBindingCommand) request.getStartCommand();
                command.setTarget((Classifier2) request.getTargetEditPart().getModel());
                // Marks the command's target end with the request's connection role, like the
                // reconnect handlers do with applyReconnectRole.
                applyConnectionRole(command, request, ConnectionEnd.TARGET);

                result = command;
            } else {
                result = UnexecutableCommand.INSTANCE;
            }
        } else if (requestType == ElementTypes.PACKAGE_IMPORT) {
            // A package import ends on a package, whose own policy completes it; a classifier
            // gets no completing command.
            result = null;
        } else if (requestType == ElementTypes.EXTENSION) {
            // The target diagram element is resolved to its semantic object. Only a UML Class can
            // be extended, so anything else is refused outright.
            EObject subject = domain.getResolver().resolve(targetElement);
            if (!(subject instanceof org.eclipse.uml2.uml.Class)) {
                // not a Class
                return UnexecutableCommand.INSTANCE;
            }

            // The target edit part must be an AbstractNodeEditPart, since its semantic element is
            // read next.
            AbstractNodeEditPart<? extends Classifier2> targetEdit = (AbstractNodeEditPart<? extends Classifier2>) request.getTargetEditPart();
            EObject semantic = targetEdit.getSemanticElement();
            // Taken together, the two tests pass only when the semantic element is a Class flagged
            // as a metaclass. A plain class falls through to the null return below.
            if ((semantic instanceof org.eclipse.uml2.uml.Class) && (!(semantic instanceof org.eclipse.uml2.uml.Class) || ((org.eclipse.uml2.uml.Class) semantic).isMetaclass())) {
                Object sourceModel = targetEdit.getModel();
                // Note the swap: sourceModel is the model of the target node, and targetModel is
                // the model of the node where the drag started.
                Object targetModel = request.getSourceEditPart().getModel();

                if (sourceModel instanceof Classifier2) {
                    Classifier2 source = (Classifier2) sourceModel;

                    // Scans the target's extensions for one whose classifier is the drag's start
                    // model. Example: if stereotype S already extends metaclass M, a second S-to-M
                    // drag returns null and no duplicate is offered.
                    for (ExtensionModel extension : source.getExtensions()) {
                        if (extension.getClassifier() == targetModel) {
                            // an extension between these two already exists
                            return null;
                        }
                    }

                    return super.getConnectionCompleteCommand(request);
                }

                // A target model that is not a Classifier2 has no extension list to scan, so it
                // goes to the superclass unchecked.
                return super.getConnectionCompleteCommand(request);
            }

            // target is not a metaclass
            return null;
        } else {
            // Connection types not handled above get the superclass's completion.
            result = super.getConnectionCompleteCommand(request);
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.velmetia.obf.policies.ConnectionEditPolicyBase#createConnectionCommand(org.eclipse.gef.requests.CreateConnectionRequest)
     */
    @Override
    protected ConnectionCreateCommand<?, ?> createConnectionCommand(CreateConnectionRequest request) {
        // Stays null when the host doesn't suit an extension, so that start offers no command.
        ConnectionCreateCommand<?, ?> result = null;
        DiagramEditor domain = DiagramUtils.getEditorOf(getHost());
        // The request's new-object type must be an ElementType for this cast.
        ElementType connectionType = (ElementType) request.getNewObjectType();

        if (connectionType == ElementTypes.CONTAINMENT) { // Containment
            result = new CreateContainmentCommand(domain);
        } else if (connectionType == ElementTypes.TEMPLATE_BINDING) { // Template Binding
            CreateTemplateBindingCommand command = new CreateTemplateBindingCommand(domain);
            // At connection start GEF's request target is the node the drag begins on, so that
            // node's Classifier2 model becomes the binding's source.
            command.setSource((Classifier2) request.getTargetEditPart().getModel());

            result = command;
        } else if (connectionType == ElementTypes.PACKAGE_IMPORT) { // Package import
            result = new CreatePackageImportCommand(domain);
        } else if (connectionType == ElementTypes.AGGREGATION) {
            // Aggregation and composition share one command class; the element type passed in
            // tells them apart.
            result = new CreateAggregationCommand(domain, connectionType);
        } else if (connectionType == ElementTypes.ASSOCIATION_BIDIRECTIONAL) {
            result = new BaseAssociationCommand<>(domain, connectionType);
        } else if (connectionType == ElementTypes.COMPOSITION) {
            result = new CreateAggregationCommand(domain, connectionType);
        } else if (connectionType == ElementTypes.EXTENSION) {
            // Only a stereotype can start an extension. Any other host leaves result null, not the
            // superclass command.
            EObject stereotype = domain.getResolver().resolve(getHost().getModel());
            if (stereotype instanceof Stereotype) {
                result = new CreateExtensionCommand(domain);
            }
        } else if (connectionType == ElementTypes.GENERALIZATION) {
            result = new CreateGeneralizationRealizationCommand(domain);
        } else if (connectionType == ElementTypes.ASSOCIATION) {
            result = new CreateReferenceCommand(domain);
        } else {
            // Containment, binding, import and the association, generalization and extension kinds
            // are handled above. Any other type goes to the superclass.
            result = super.createConnectionCommand(request);
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.velmetia.obf.policies.ConnectionEditPolicyBase#getReconnectSourceCommand(org.eclipse.gef.requests.ReconnectRequest)
     */
    @Override
    protected Command getReconnectSourceCommand(ReconnectRequest reconnectRequest) {
        // Each branch below picks a reconnect command by the kind of connection edit part being
        // moved at its source end.
        ConnectionEditPart connection = reconnectRequest.getConnectionEditPart();
        Command result = null;
        // The editor is found from the connection, not from the host node.
        DiagramEditor domain = DiagramUtils.getEditorOf(connection);

        if (connection instanceof RelationshipConnectionEditPart) {
            // Other relationships
            result = new ConnectionReconnectCommand(domain, ConnectionEnd.SOURCE, (RelationshipConnectionEditPart) connection, (ConnectableNodeEditPart) getHost());
        } else if (connection instanceof TemplateBindingEditPart) {
            // Template bindings
            result = new TemplateBindingReconnectCommand(domain, ConnectionEnd.SOURCE, (TemplateBinding) DiagramUtils.getModelElementOf(connection), (Classifier2) DiagramUtils.getModelElementOf(getHost()), (Classifier2) DiagramUtils.getModelElementOf(connection.getSource()));
        } else if (connection instanceof PackageImportEditPart) {
            // Package imports
            result = new PackageImportReconnectCommand(domain, (PackageImport) DiagramUtils.getModelElementOf(connection), (Classifier2) DiagramUtils.getModelElementOf(getHost()), ConnectionEnd.SOURCE);
        } else if (connection instanceof ExtensionEditPart) {
            // Extensions
            EditPart target = reconnectRequest.getTarget();
            // The new source must be a node edit part; its owning edit part supplies the semantic
            // element.
            if (target instanceof AbstractNodeEditPart) {
                EObject newTarget = ((AbstractNodeEditPart<?>) target).getOwningEditPart().getSemanticElement();
                // Only a stereotype can be the source of an extension; other elements leave result
                // null.
                if (newTarget instanceof Stereotype) {
                    Extension extension = (Extension) ((DiagramElement) connection.getModel()).getSemanticElement();

                    // The same stereotype is accepted; another stereotype must not
                    // already extend the metaclass.
                    if ((newTarget == extension.getStereotype())
                            || !((Stereotype) newTarget).getExtendedMetaclasses().contains(extension.getMetaclass())) {

                        // Example: with S extending M, moving the source back to S is accepted.
                        // Moving it to a stereotype S2 that already extends M builds nothing, and
                        // the superclass decides.
                        ExtensionReconnectCommand command = new ExtensionReconnectCommand(domain, extension, ConnectionEnd.SOURCE);
                        command.setStereotype((Stereotype) newTarget);
                        result = command;
                    }
                }
            }
        }

        // The reconnect role is applied only to commands built here. Superclass commands are
        // returned as they come.
        if (result != null) {
            result = applyReconnectRole(reconnectRequest, ConnectionEnd.SOURCE, result);
        } else {
            result = super.getReconnectSourceCommand(reconnectRequest);
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.velmetia.obf.policies.ConnectionEditPolicyBase#getReconnectTargetCommand(org.eclipse.gef.requests.ReconnectRequest)
     */
    @Override
    protected Command getReconnectTargetCommand(ReconnectRequest reconnectRequest) {
        // Mirrors the source handler for the target end, with separate metaclass checks for
        // extensions.
        ConnectionEditPart connection = reconnectRequest.getConnectionEditPart();
        Command result = null;
        DiagramEditor domain = DiagramUtils.getEditorOf(connection);

        // Relationship connections whose source is a package edit part get no reconnect command
        // here.
        if ((connection instanceof RelationshipConnectionEditPart) && (!(connection.getSource() instanceof PackageEditPart))) {
            result = new ConnectionReconnectCommand(domain, ConnectionEnd.TARGET, (RelationshipConnectionEditPart) connection, (ConnectableNodeEditPart) getHost());
        }

        // A template binding may only move to a classifier that owns a template signature; the
        // host must resolve to a Classifier2 for this cast.
        if ((connection instanceof TemplateBindingEditPart)
                && (((Classifier2) DiagramUtils.getModelElementOf(getHost())).getOwnedTemplateSignature() != null)) {
            // The host must resolve to a Classifier2 that owns a template signature. The binding
            // itself and its current source are passed on unchanged.
            result = new TemplateBindingReconnectCommand(domain, ConnectionEnd.TARGET, (TemplateBinding) DiagramUtils.getModelElementOf(connection), (Classifier2) DiagramUtils.getModelElementOf(getHost()), (Classifier2) DiagramUtils.getModelElementOf(connection.getSource()));
        } else if (connection instanceof ExtensionEditPart) { // reconnect metaclass
            EditPart target = reconnectRequest.getTarget();
            // isMetaclassReconnectable has already checked that target is an AbstractNodeEditPart,
            // so the cast below holds.
            if (isMetaclassReconnectable((ExtensionEditPart) connection, target)) {
                // New target is a metaclass
                org.eclipse.uml2.uml.Class newMetaclass = (org.eclipse.uml2.uml.Class) ((AbstractNodeEditPart) target).getOwningEditPart().getSemanticElement();
                Extension extension = (Extension) ((ExtensionEditPart) connection).getExtensionConnection().getSemanticElement();

                // The command changes only the metaclass end of the extension; the stereotype
                // stays the same.
                ExtensionReconnectCommand command = new ExtensionReconnectCommand(domain, extension, ConnectionEnd.TARGET);
                command.setMetaclass(newMetaclass);

                result = command;
            }
        }

        // As for the source end, only commands built here get the target role applied.
        if (result != null) {
            result = applyReconnectRole(reconnectRequest, ConnectionEnd.TARGET, result);
        } else {
            result = super.getReconnectTargetCommand(reconnectRequest);
        }

        return result;
    }

    /**
     * Tests whether the new target of an extension reconnect request is a metaclass
     * 
     * @param connection
     *            the reconnecting UML Extension connection edit part
     * @param newTarget
     *            the EditPart that is the result of the retarget request
     * 
     * @return <code>true</code> if the <code>newTarget</code> is a reconnectable metaclass edit part;
     *         <code>false</code> otherwise
     */
    private boolean isMetaclassReconnectable(ExtensionEditPart connection, EditPart newTarget) {
        // Stays false unless the new target is a metaclass node that passes the duplicate check.
        boolean result = false;

        // Only node edit parts carry a semantic element to test; any other edit part gives false.
        if (newTarget instanceof AbstractNodeEditPart<?>) {
            EObject newMetaclass = ((AbstractNodeEditPart<?>) newTarget).getOwningEditPart().getSemanticElement();
            if ((newMetaclass instanceof org.eclipse.uml2.uml.Class) && ((org.eclipse.uml2.uml.Class) newMetaclass).isMetaclass()) {
                // The extension is read from the connection's model to compare the old metaclass
                // and the stereotype's current metaclasses.
                Extension extension = (Extension) connection.getExtensionConnection().getSemanticElement();

                // The same metaclass is accepted; another metaclass must not
                // already be extended by the stereotype.
                result = (newMetaclass == extension.getMetaclass()) || !extension.getStereotype().getExtendedMetaclasses().contains(newMetaclass);
            }
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.velmetia.obf.policies.ConnectionEditPolicyBase#getReconnectCommand(org.eclipse.gef.requests.ReconnectRequest, com.velmetia.obf.bendpoint.ConnectionEnd)
     */
    @Override
    protected Command getReconnectCommand(ReconnectRequest reconnectRequest, ConnectionEnd reconnectRole) {
        // Chooses by semantic element for any reconnect role. The connection must be an
        // AbstractConnectionEditPart so both of its ends can be read.
        AbstractConnectionEditPart connection = (AbstractConnectionEditPart) reconnectRequest.getConnectionEditPart();
        Element connectionElement = (Element) DiagramUtils.getModelElementOf(connection);

        EditPart newEditPart = reconnectRequest.getTarget();
        // May be null when the new edit part has no model element, in which case no instanceof
        // branch on newTarget matches.
        Element newTarget = (Element) DiagramUtils.getModelElementOf(newEditPart);

        DiagramEditor domain = DiagramUtils.getEditorOf(getHost());
        Command result = null;

        // Associations accept either end on any Classifier2, without checking the opposite end.
        if ((connectionElement instanceof Association) && (newTarget instanceof Classifier2)) {
            // Association
            result = new AssociationReconnectCommand(domain, reconnectRole, (Association) connectionElement, (Classifier2) newTarget);
        } else if ((connectionElement instanceof Generalization) && (newTarget instanceof Classifier2)) {
            // The moved end may not land on the node at the opposite end. For example, moving a
            // generalization's source onto its own target builds nothing, and null is returned.
            if (((reconnectRole == ConnectionEnd.SOURCE) && (!(connection.getTarget().equals(newEditPart))))
                    || ((reconnectRole == ConnectionEnd.TARGET) && (!(connection.getSource().equals(newEditPart))))) {

                // Generalization
                result = new GeneralizationReconnectCommand(domain, reconnectRole, (Classifier2) newTarget, (Generalization) connectionElement);
            }
        } else if ((connectionElement instanceof InterfaceRealization) && (newTarget instanceof Classifier2)) {
            // Interface Realization
            if (((reconnectRole == ConnectionEnd.SOURCE) && (!(connection.getTarget().equals(newEditPart))))
                    || ((reconnectRole == ConnectionEnd.TARGET) && (!(connection.getSource().equals(newEditPart))))) {

                // Uses the same opposite-end guard as generalizations; a blocked move returns
                // null.
                result = new RealizationReconnectCommand(domain, reconnectRole, (Classifier2) newTarget, (InterfaceRealization) connectionElement);
            }
        } else if ((connection.getModel() instanceof DiagramLink) && (newEditPart.getModel() instanceof DiagramModel)) {
            // Classifier2 containment
            result = (reconnectRole != ConnectionEnd.TARGET) ? null
                    : new ContainmentReconnectCommand(domain, ((DiagramLink) connection.getModel()).getContainment(), (DiagramModel<?>) newEditPart.getModel());
        } else if (connection instanceof RelationshipConnectionEditPart) { // reconnect target
            // Returns straight away with a target-end command; a connection from a package edit
            // part falls through with null.
            if (!(connection.getSource() instanceof PackageEditPart)) {
                return new ConnectionReconnectCommand(domain, ConnectionEnd.TARGET, (RelationshipConnectionEditPart) connection, (ConnectableNodeEditPart) getHost());
            }
        } else if ((connection instanceof TemplateBindingEditPart)
                && (((Classifier2) DiagramUtils.getModelElementOf(getHost())).getOwnedTemplateSignature() != null)) { // reconnect target
            // Same template-signature requirement on the host as in getReconnectTargetCommand.
            result = new TemplateBindingReconnectCommand(domain, ConnectionEnd.TARGET, (TemplateBinding) DiagramUtils.getModelElementOf(connection), (Classifier2) DiagramUtils.getModelElementOf(getHost()), (Classifier2) DiagramUtils.getModelElementOf(connection.getSource()));
        } else if (connection instanceof ExtensionEditPart) { // reconnect metaclass
            // Moving an extension end needs a node edit part whose element is a metaclass.
            // Otherwise null is returned, with no superclass fallback.
            if (newEditPart instanceof AbstractNodeEditPart && newTarget instanceof org.eclipse.uml2.uml.Class && ((org.eclipse.uml2.uml.Class) newTarget).isMetaclass()) {
                DiagramConnection diagramConnection = (DiagramConnection) connection.getModel();

                // The extension is taken from the connection's diagram model and retargeted at its
                // metaclass end.
                ExtensionReconnectCommand command = new ExtensionReconnectCommand(domain, (Extension) diagramConnection.getSemanticElement(), ConnectionEnd.TARGET);
                command.setMetaclass((org.eclipse.uml2.uml.Class) newTarget);
                return command;
            } else {
                return null;
            }
        } else {
            // Only connections that match none of the branches above reach the superclass.
            result = super.getReconnectCommand(reconnectRequest, reconnectRole);
        }

        return result;
    }
}
