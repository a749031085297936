/*
 * Builds the commands that create and reconnect four kinds of diagram connection: association,
 * containment, package import and package merge. Creation picks a command by comparing the
 * request's palette type with icon constants. Reconnection picks a command by the class of the
 * connection edit part being moved. It then hands that command, with the end being moved, to the
 * inherited chainReconnectCommand. Requests that match none of the four kinds go to
 * ConnectionCreationEditPolicy.
 */
package com.velmetia.diagrams.editpolicies;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.editor.commands.AbstractCommand2;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.modelcommands.AssociationCommand;
import com.velmetia.obf.modelcommands.CreateContainmentCommand;
import com.velmetia.obf.modelcommands.CreatePackageImportCommand;
import com.velmetia.obf.modelcommands.CreatePackageMergeCommand;
import com.velmetia.obf.editparts.ContainmentConnectionEditPart;
import com.velmetia.obf.editparts.PackageEditPart;
import com.velmetia.obf.editparts.PackageImportEditPart;
import com.velmetia.obf.editparts.PackageMergeEditPart;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.obf.reconnect.ReconnectContainmentCommand;
import com.velmetia.obf.reconnect.ReconnectPackageImportCommand;
import com.velmetia.obf.reconnect.ReconnectPackageMergeCommand;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.PackageMerge;

/**
 * Creates and reconnects association, containment, package import and package merge connections.
 */
public class ConnectionEditPolicy2 extends ConnectionCreationEditPolicy {

	/**
	 * Palette types are matched by identity against the ElementTypeIcons constants. Any other type
	 * falls through to the base policy.
	 */
	@Override
	protected AbstractCommand2<?, ?> createConnectionCommand(CreateConnectionRequest request) {
		// Each create command below is built from the editor that owns the host edit part.
		DiagramEditor domain = DiagramUtils.getEditorOf(getHost());
		// The new object type is cast to ElementKind, so a request whose type is some other class
		// throws a ClassCastException here.
		ElementKind umlType = (ElementKind) request.getNewObjectType();
		
		if (umlType == ElementTypeIcons.associationIcon) {
			// Association is the only kind whose command also receives the palette type; the other
			// three take only the editor.
			return new AssociationCommand<>(domain, umlType);

		} else if (umlType == ElementTypeIcons.containmentIcon) {
			return new CreateContainmentCommand(domain);

		} else if (umlType == ElementTypeIcons.packageImportIcon) {
			return new CreatePackageImportCommand(domain);

		} else if (umlType == ElementTypeIcons.packageMergeIcon) {
			return new CreatePackageMergeCommand(domain);
		}

		return super.createConnectionCommand(request);
	}

	/**
	 * Checks are tried in order: containment, then package import, then package merge, then the
	 * base policy.
	 */
	@Override
	protected Command getReconnectSourceCommand(ReconnectRequest request) {
		ConnectionEditPart connection = request.getConnectionEditPart();
		if (connection instanceof ContainmentConnectionEditPart) {
			// The containment command stays null when the connection's source already is the host,
			// and that null is still passed to chainReconnectCommand.
			ReconnectContainmentCommand reconnectContainment = null;
			if (connection.getSource() != getHost()) {
				// The editor comes from the connection rather than the host, and the host must be
				// a PackageEditPart or the cast fails.
				reconnectContainment = new ReconnectContainmentCommand(DiagramUtils.getEditorOf(connection),
						ConnectionEnd.SOURCE, (ContainmentConnectionEditPart) connection,
						(PackageEditPart) getHost());
			}
			return chainReconnectCommand(request, ConnectionEnd.SOURCE, reconnectContainment);

		}
		if (connection instanceof PackageImportEditPart) {
			// Unlike containment, import and merge reconnects work on model elements, namely the
			// PackageImport behind the connection and the Package behind the host. They have no
			// same-end check.
			return chainReconnectCommand(request, ConnectionEnd.SOURCE, new ReconnectPackageImportCommand(DiagramUtils.getEditorOf(getHost()),
					(PackageImport) DiagramUtils.getModelElementOf(connection), (org.eclipse.uml2.uml.Package) DiagramUtils.getModelElementOf(getHost()),
					ConnectionEnd.SOURCE));
		}

		if (connection instanceof PackageMergeEditPart) {
			return chainReconnectCommand(request, ConnectionEnd.SOURCE, new ReconnectPackageMergeCommand(DiagramUtils.getEditorOf(getHost()),
					(PackageMerge) DiagramUtils.getModelElementOf(connection), (org.eclipse.uml2.uml.Package) DiagramUtils.getModelElementOf(getHost()),
					ConnectionEnd.SOURCE));
		}

		return super.getReconnectSourceCommand(request);
	}

	/**
	 * Mirrors getReconnectSourceCommand, with ConnectionEnd.TARGET and the connection's target in
	 * place of its source.
	 */
	@Override
	protected Command getReconnectTargetCommand(ReconnectRequest request) {
		ConnectionEditPart connection = request.getConnectionEditPart();
		if (connection instanceof ContainmentConnectionEditPart) {
			ReconnectContainmentCommand reconnectContainment = null;
			// As on the source side, a drop back onto the current target yields a null containment
			// command.
			if (connection.getTarget() != getHost()) {
				reconnectContainment = new ReconnectContainmentCommand(DiagramUtils.getEditorOf(connection),
						ConnectionEnd.TARGET, (ContainmentConnectionEditPart) connection,
						(PackageEditPart) getHost());
			}
			return chainReconnectCommand(request, ConnectionEnd.TARGET, reconnectContainment);
		}
		
		if (connection instanceof PackageImportEditPart) {
			return chainReconnectCommand(request, ConnectionEnd.TARGET, new ReconnectPackageImportCommand(DiagramUtils.getEditorOf(getHost()),
					(PackageImport) DiagramUtils.getModelElementOf(connection), (org.eclipse.uml2.uml.Package) DiagramUtils.getModelElementOf(getHost()),
					ConnectionEnd.TARGET));
		}

		if (connection instanceof PackageMergeEditPart) {
			return chainReconnectCommand(request, ConnectionEnd.TARGET, new ReconnectPackageMergeCommand(DiagramUtils.getEditorOf(getHost()),
					(PackageMerge) DiagramUtils.getModelElementOf(connection), (org.eclipse.uml2.uml.Package) DiagramUtils.getModelElementOf(getHost()),
					ConnectionEnd.TARGET));
		}
		

		// Connections of other kinds are left to the base policy.
		return super.getReconnectTargetCommand(request);
	}

}
