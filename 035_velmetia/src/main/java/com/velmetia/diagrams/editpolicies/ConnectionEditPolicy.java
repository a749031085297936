/*
 * Builds the commands that create and reconnect class diagram connections. createConnectionCommand
 * picks a start command by the new object type. getConnectionCompleteCommand later reads that
 * start command back from the request, checks the host as target, and either completes it, blocks
 * it with UnexecutableCommand, returns null or defers to the superclass. The two reconnect methods
 * build type-specific reconnect commands and pass them through chainReconnectCommand.
 * createAnchorCommand maps the relationship kind and the dropped-on element to a reconnect
 * command. The editor is looked up again on each call, and no state is kept between calls.
 */
package com.velmetia.diagrams.editpolicies;

import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.editor.commands.AbstractCommand2;
import com.velmetia.editor.commands.ConnectionCommand;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.commands.reconnect.ReconnectCommentCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editparts.ContainmentConnectionEditPart;
import com.velmetia.obf.editparts.ExtensionEditPart;
import com.velmetia.obf.editparts.PackageEditPart;
import com.velmetia.obf.editparts.PackageImportEditPart;
import com.velmetia.obf.editparts.TemplateBindingEditPart;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.obf.modelcommands.AssociationCommand;
import com.velmetia.obf.modelcommands.CreateAggregationCommand;
import com.velmetia.obf.modelcommands.CreateContainmentCommand;
import com.velmetia.obf.modelcommands.CreateExtensionCommand;
import com.velmetia.obf.modelcommands.CreateGeneralizationRealizationCommand;
import com.velmetia.obf.modelcommands.CreatePackageImportCommand;
import com.velmetia.obf.modelcommands.CreateReferenceCommand;
import com.velmetia.obf.modelcommands.CreateTemplateBindingCommand;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.diagrams.editparts.ContainerNodeEditPart;
import com.velmetia.obf.reconnect.ReconnectAssociationCommand;
import com.velmetia.obf.reconnect.ReconnectContainmentCommand;
import com.velmetia.obf.reconnect.ReconnectExtensionCommand;
import com.velmetia.obf.reconnect.ReconnectGeneralizationCommand;
import com.velmetia.obf.reconnect.ReconnectInterfaceRealizationCommand;
import com.velmetia.obf.reconnect.ReconnectPackageImportCommand;
import com.velmetia.obf.reconnect.ReconnectTemplateBindingCommand;
import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.TemplateBinding;

/**
 * Custom ConnectionEditPolicy that provides building blocks of Class diagram connections creation.
 */
public class ConnectionEditPolicy extends ConnectionCreationEditPolicy {

	/**
	 * Default constructor.
	 */
	public ConnectionEditPolicy() {
		super();
	}

	@Override
	protected Command getConnectionCompleteCommand(CreateConnectionRequest request) {
		// Only a ConnectionCommand can be completed here. A missing start command or one of
		// another kind yields null, so no connection ends on this host.
		if (request.getStartCommand() == null) {
			return null;
		} else if (!(request.getStartCommand() instanceof ConnectionCommand)) {
			return null;
		}

		ConnectionCommand startCommand = (ConnectionCommand) request.getStartCommand();
		DiagramEditor editingDomain = DiagramUtils.getEditorOf(getHost());
		// source and target diagram elements
		DiagramObject sourcePart = startCommand.getSource();
		// The host being completed on supplies the target, so its model must be a DiagramObject or
		// the cast fails.
		DiagramObject targetPart = (DiagramObject) getHost().getModel();

		Object type = request.getNewObjectType();
		if (type == ElementTypeIcons.generalizationIcon) {
			// an interface cannot generalize a class
			if (DiagramUtils.modelElementOf(sourcePart) instanceof Interface
					&& DiagramUtils.modelElementOf(targetPart) instanceof Class) {
				// Only this pair is blocked. Every other generalization, including interface to
				// interface, goes on to the superclass.
				return UnexecutableCommand.INSTANCE;
			}
			return super.getConnectionCompleteCommand(request);
		}
		if (type == ElementTypeIcons.templateBindingIcon) {
			// The target must be a classifier part whose classifier owns a template signature. Any
			// other target gets a command that cannot execute.
			if (targetPart instanceof Classifier2 && (((Classifier) DiagramUtils.modelElementOf(targetPart)).getOwnedTemplateSignature() != null)) {
				// The start command for this type must be the CreateTemplateBindingCommand built
				// in createConnectionCommand, or the cast fails.
				CreateTemplateBindingCommand tbCommand = (CreateTemplateBindingCommand) request.getStartCommand();
				tbCommand.setTarget(((Classifier2) request.getTargetEditPart().getModel()));
				applyAnchorChange(tbCommand, request, ConnectionEnd.TARGET);
				return tbCommand;
			}
			return UnexecutableCommand.INSTANCE;
		} else if (type == ElementTypeIcons.packageImportIcon) {
			// Package imports are never completed on this host: null means no command, not a
			// blocked one.
			return null;
		} else if (type == ElementTypeIcons.extensionIcon) {
			if (!(DiagramUtils.modelElementOf(targetPart) instanceof Class)) {
				return UnexecutableCommand.INSTANCE;
			}
			AbstractNodeEditPart target = (AbstractNodeEditPart) request.getTargetEditPart();
			EObject tM = target.getModelElement();
			// Only a Class that is a metaclass goes on. Any other Class ends with null below.
			if (tM instanceof Class && (!(tM instanceof Class) || ((Class) tM).isMetaclass())) {
				Object sourcePart2 = target.getModel();
				Object targetPart2 = request.getSourceEditPart().getModel();
				if (sourcePart2 instanceof Classifier2) {
					Classifier2 cPart = (Classifier2) sourcePart2;
					// Avoid creating duplicated extensions
					Iterator<?> it = cPart.getOperationsIn().iterator();
					while (it.hasNext()) {
						OperationNode elem = (OperationNode) it.next();
						if (elem.getReturnParameters() == targetPart2) {
							// A source part model that equals the return parameters of one of the
							// host classifier's operations ends the request with no command.
							return null;
						}
					}
					return super.getConnectionCompleteCommand(request);
				}
				return super.getConnectionCompleteCommand(request);
			}
			// Reached for a Class that is not a metaclass.
			return null;
		}
		
		// Types not handled above, such as associations and containment, are completed by the
		// superclass.
		return super.getConnectionCompleteCommand(request);
	}

	/**
	 * Command that creates connections based on request parameters.
	 */
	@Override
	protected AbstractCommand2<?, ?> createConnectionCommand(CreateConnectionRequest request) {
		DiagramEditor editingDomain = DiagramUtils.getEditorOf(getHost());
		// The cast requires every new object type arriving here to be a ElementKind.
		ElementKind type = (ElementKind) request.getNewObjectType();
		if (type == ElementTypeIcons.containmentIcon) {
			return new CreateContainmentCommand(editingDomain);
		}
		if (type == ElementTypeIcons.templateBindingIcon) {
			CreateTemplateBindingCommand command = new CreateTemplateBindingCommand(editingDomain);
			// When the connection starts, the request's target part is the part the connection is
			// drawn from, so it becomes the binding's source.
			command.setSource((Classifier2) request.getTargetEditPart().getModel());
			return command;
		}
		if (type == ElementTypeIcons.packageImportIcon) {
			return new CreatePackageImportCommand(editingDomain);
		}
		if (type == ElementTypeIcons.aggregationIcon) {
			return new CreateAggregationCommand(editingDomain, type);
		}
		if (type == ElementTypeIcons.associationIcon) {
			return new AssociationCommand<>(editingDomain, type);
		}
		if (type == ElementTypeIcons.compositionIcon) {
			return new CreateAggregationCommand(editingDomain, type);
		}
		if (type == ElementTypeIcons.extensionIcon) {
			// An extension can only start from a stereotype. Any other host gives null.
			if (DiagramUtils.getModelElementOf(getHost()) instanceof Stereotype) {
				return new CreateExtensionCommand(editingDomain);
			}
			return null;
		}
		if (type == ElementTypeIcons.generalizationIcon) {
			return new CreateGeneralizationRealizationCommand(editingDomain);
		}
		if (type == ElementTypeIcons.referenceIcon) {
			return new CreateReferenceCommand(editingDomain);
		}
        
		// Types not listed above fall to the superclass.
		return super.createConnectionCommand(request);
	}

	@Override
	protected Command getReconnectSourceCommand(ReconnectRequest request) {
		ConnectionEditPart part = request.getConnectionEditPart();
		Command command = null;
		DiagramEditor editingDomain = DiagramUtils.getEditorOf(part);
		if (part instanceof ContainmentConnectionEditPart) {
			command = new ReconnectContainmentCommand(editingDomain, ConnectionEnd.SOURCE,
					((ContainmentConnectionEditPart) part), ((ContainerNodeEditPart) getHost()));
		} else if (part instanceof TemplateBindingEditPart) {
			// The binding, the host's classifier as the new source and the classifier at the
			// connection's current source are all handed to the command.
			command = new ReconnectTemplateBindingCommand(editingDomain, ConnectionEnd.SOURCE,
					(TemplateBinding) DiagramUtils.getModelElementOf(part), (Classifier) DiagramUtils.getModelElementOf(getHost()), (Classifier) DiagramUtils.getModelElementOf(part.getSource()));
		} else if (part instanceof PackageImportEditPart) {
			command = new ReconnectPackageImportCommand(editingDomain, (PackageImport) DiagramUtils.getModelElementOf(part), (Classifier) DiagramUtils.getModelElementOf(getHost()), ConnectionEnd.SOURCE);
		} else if (part instanceof ExtensionEditPart) {
			// reconnect only to the same stereotype or to one that does not
			// already extend the metaclass
			EditPart target = request.getTarget();
			Stereotype stereotype = null;
			if (target instanceof AbstractNodeEditPart) {
				AbstractNodeEditPart target2 = (AbstractNodeEditPart) target;
				EObject element = target2.getModelElement();
				if (element instanceof Stereotype) {
					// The connection part's model must be a DiagramObject holding an Extension.
					Extension ext = (Extension) ((DiagramObject) part.getModel()).getModelElement();
					// Either the same stereotype is kept, or the new one does not yet extend this
					// extension's metaclass. For example, a stereotype that already extends that
					// metaclass through another extension leaves command null.
					if ((element == ext.getStereotype())
							|| !(((Stereotype) element).getExtendedMetaclasses().contains(ext.getMetaclass()))) {
						stereotype = (Stereotype) element;
						ReconnectExtensionCommand subCommand = new ReconnectExtensionCommand(editingDomain, ext,
								ConnectionEnd.SOURCE);
						subCommand.setStereotype(stereotype);
						command = subCommand;
					}
				}
			}
		}
		if (command != null) {
			// Without a match above, the request goes unchanged to the superclass.
			return chainReconnectCommand(request, ConnectionEnd.SOURCE, command);
		}
		return super.getReconnectSourceCommand(request);
	}

	@Override
	protected Command getReconnectTargetCommand(ReconnectRequest request) {
		ConnectionEditPart part = request.getConnectionEditPart();
		Command command = null;
		DiagramEditor editingDomain = DiagramUtils.getEditorOf(part);
		// Containments drawn from a package part are not reconnected at the target end here.
		if (part instanceof ContainmentConnectionEditPart && !(part.getSource() instanceof PackageEditPart)) {
			command = new ReconnectContainmentCommand(editingDomain, ConnectionEnd.TARGET,
					((ContainmentConnectionEditPart) part), ((ContainerNodeEditPart) getHost()));
		}
		// This is a separate if, so its else branch is also tried for parts that went through the
		// containment check.
		if (part instanceof TemplateBindingEditPart
				&& ((Classifier) DiagramUtils.getModelElementOf(getHost())).getOwnedTemplateSignature() != null) {
			command = new ReconnectTemplateBindingCommand(editingDomain, ConnectionEnd.TARGET,
					(TemplateBinding) DiagramUtils.getModelElementOf(part),
					(Classifier) DiagramUtils.getModelElementOf(getHost()),
					(Classifier) DiagramUtils.getModelElementOf(part.getSource()));
		} else if (part instanceof ExtensionEditPart) {
			EditPart target = request.getTarget();
			if (isMetaclassTarget((ExtensionEditPart) part, target)) {
				AbstractNodeEditPart target2 = (AbstractNodeEditPart) target;
				// isMetaclassTarget has already required a node part whose element is a metaclass
				// Class.
				Class metaClass = ((Class) target2.getModelElement());
				Extension ext = (Extension) ((DiagramObject) part.getModel()).getModelElement();
				ReconnectExtensionCommand subCommand = new ReconnectExtensionCommand(editingDomain, ext,
						ConnectionEnd.TARGET);
				subCommand.setBaseClass(metaClass);
				command = subCommand;
			}
		}

		if (command != null) {
			return chainReconnectCommand(request, ConnectionEnd.TARGET, command);
		}

		return super.getReconnectTargetCommand(request);
	}

	/**
	 * Decides whether an extension's metaclass end may move to the given part. The part must be a
	 * node whose element is a metaclass, and that metaclass must not already be extended by this
	 * extension's stereotype, unless it is the extension's current metaclass.
	 */
	private boolean isMetaclassTarget(ExtensionEditPart part, EditPart target) {
		if (target instanceof AbstractNodeEditPart) {
			AbstractNodeEditPart target2 = (AbstractNodeEditPart) target;
			EObject element = target2.getModelElement();
			if (element instanceof Class && ((Class) element).isMetaclass()) {
				Extension ext = (Extension) ((DiagramObject) part.getModel()).getModelElement();
				// Example: if the stereotype extends metaclasses A and B through two extensions,
				// moving A's extension onto B gives false, and dropping it back on A gives true.
				if ((element != ext.getMetaclass())
						&& (ext.getStereotype().getExtendedMetaclasses().contains(element))) {
					return false;
				}
				return true;
			}
		}
		// Non-node parts and elements that are not metaclasses give false.
		return false;
	}

	@Override
	protected Command createAnchorCommand(ReconnectRequest request, ConnectionEnd connectionEnd) {
		AbstractConnectionEditPart connectionEditPart = (AbstractConnectionEditPart) request
				.getConnectionEditPart();
		// relationship
		Element connection = (Element) DiagramUtils.getModelElementOf(connectionEditPart);
		// target element
		EditPart targetPart = request.getTarget();
		Element targetElement = (Element) DiagramUtils.getModelElementOf(targetPart);
		DiagramEditor editingDomain = DiagramUtils.getEditorOf(getHost());
		Command command = null;
		// Association ends of either kind may move to any classifier.
		if (connection instanceof Association && targetElement instanceof Classifier) {
			command = new ReconnectAssociationCommand(editingDomain, connectionEnd, (Association) connection,
					(Classifier) targetElement);
		} else if (connection instanceof Generalization && targetElement instanceof Classifier) {
			// An end may not be moved onto the part already at the other end. Dragging the source
			// onto the current target part leaves command null, which is returned as is.
			if ((connectionEnd == ConnectionEnd.SOURCE && !connectionEditPart.getTarget().equals(targetPart))
					|| (connectionEnd == ConnectionEnd.TARGET && !connectionEditPart.getSource().equals(
							targetPart))) {
				command = new ReconnectGeneralizationCommand(editingDomain, connectionEnd,
						(Classifier) targetElement, (Generalization) connection);
			}
		} else if (connection instanceof InterfaceRealization && targetElement instanceof Classifier) {
			if ((connectionEnd == ConnectionEnd.SOURCE && !connectionEditPart.getTarget().equals(targetPart))
					|| (connectionEnd == ConnectionEnd.TARGET && !connectionEditPart.getSource().equals(
							targetPart))) {
				command = new ReconnectInterfaceRealizationCommand(editingDomain, connectionEnd,
						(Classifier) targetElement, (InterfaceRealization) connection);
			}
		} else if (connectionEditPart.getModel() instanceof AttributeOwner
				&& targetPart.getModel() instanceof TextContainer) {
			// A comment link is only moved at its target end. Moving its source gives null.
			if (connectionEnd != ConnectionEnd.TARGET) {
				return null;
			}
			return new ReconnectCommentCommand(editingDomain, ((AttributeOwner) connectionEditPart
					.getModel()).getSourceItem(), (TextContainer) targetPart.getModel());
		} else if (connectionEditPart instanceof ContainmentConnectionEditPart) {
			// Containments from a package part give null here, because command is never set.
			if (!(connectionEditPart.getSource() instanceof PackageEditPart)) {
				return new ReconnectContainmentCommand(editingDomain, ConnectionEnd.TARGET,
						((ContainmentConnectionEditPart) connectionEditPart), ((ContainerNodeEditPart) getHost()));
			}
		} else if (connectionEditPart instanceof TemplateBindingEditPart
				&& ((Classifier) DiagramUtils.getModelElementOf(getHost())).getOwnedTemplateSignature() != null) {
			command = new ReconnectTemplateBindingCommand(editingDomain, ConnectionEnd.TARGET,
					(TemplateBinding) DiagramUtils.getModelElementOf(connectionEditPart),
					(Classifier) DiagramUtils.getModelElementOf(getHost()),
					(Classifier) DiagramUtils.getModelElementOf(connectionEditPart.getSource()));
		} else if (connectionEditPart instanceof ExtensionEditPart) {
			// A metaclass target is accepted here without the check in isMetaclassTarget. The
			// command is built for the TARGET end and gets the metaclass as its base class.
			if (targetPart instanceof AbstractNodeEditPart && targetElement instanceof Class
					&& ((Class) targetElement).isMetaclass()) {
				DiagramObject model = (DiagramObject) connectionEditPart.getModel();
				ReconnectExtensionCommand subCommand = new ReconnectExtensionCommand(editingDomain,
						(Extension) model.getModelElement(), ConnectionEnd.TARGET);
				subCommand.setBaseClass(((Class) targetElement));
				command = subCommand;
			}
		} else {
			// Only relationships that match no branch above reach the superclass. A matched branch
			// whose inner checks fail returns null instead.
			command = super.createAnchorCommand(request, connectionEnd);
		}
		return command;
	}

}
