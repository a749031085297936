/*
 * Chooses the command for drawing a new connection or moving a connection end onto the host part.
 * For creation, the requested element type is matched by identity against four known types, each
 * with its own create command, and any other type falls back to the base policy. For reconnection,
 * the branch depends on the connection's edit part kind. All three kinds are passed to the base
 * getReconnectCommand with the end being moved. Each branch casts the host to a package edit part
 * or to the UML Package behind it, so the host must be a package.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.obf.connect.ConnectionCreateCommand;
import com.velmetia.obf.creation.BaseAssociationCommand;
import com.velmetia.obf.creation.CreateContainmentCommand;
import com.velmetia.obf.creation.CreatePackageImportCommand;
import com.velmetia.obf.creation.CreatePackageMergeCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.reconnect.ConnectionReconnectCommand;
import com.velmetia.obf.reconnect.PackageImportReconnectCommand;
import com.velmetia.obf.reconnect.PackageMergeReconnectCommand;
import com.velmetia.classifier.editparts.PackageEditPart;
import com.velmetia.classifier.editparts.PackageImportEditPart;
import com.velmetia.classifier.editparts.PackageMergeEditPart;
import com.velmetia.classifier.editparts.RelationshipConnectionEditPart;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.obf.model.ElementType;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.bendpoint.ConnectionEnd;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.PackageMerge;

public class ConnectionEditPolicy extends
		com.velmetia.obf.basepolicies.ConnectionEditPolicyBase {

	@Override
	protected ConnectionCreateCommand< ? , ? > getNewConnectionCommand(
			CreateConnectionRequest request) {
		// The editor is looked up once from the host and handed to whichever create command is
		// built.
		DiagramEditor editingDomain = DiagramUtils.getEditorOf(getHost());
		// The cast requires the request's new object type to be an ElementType; any other object
		// throws ClassCastException before any branch runs.
		ElementType elementType = (ElementType) request.getNewObjectType();
		// Types are compared with == against the shared constants, so only those exact instances
		// match.
		if (elementType == ElementTypes.ASSOCIATION) {
			// Association is the only create command that also receives the element type; the
			// diamond infers its type arguments.
			return new BaseAssociationCommand<>(editingDomain,
					elementType);

		} else if (elementType == ElementTypes.CONTAINMENT) {
			return new CreateContainmentCommand(editingDomain);

		} else if (elementType == ElementTypes.PACKAGE_IMPORT) {
			return new CreatePackageImportCommand(editingDomain);

		} else if (elementType == ElementTypes.PACKAGE_MERGE) {
			return new CreatePackageMergeCommand(editingDomain);

		} else {
			// Types outside the four known ones are left to the base policy.
			return super.getNewConnectionCommand(request);
		}
	}

	@Override
	protected Command getReconnectSourceCommand(ReconnectRequest request) {
		ConnectionEditPart connection = request.getConnectionEditPart();

		if (connection instanceof RelationshipConnectionEditPart) {
			//only a source moved to another host needs a reconnect command
			ConnectionReconnectCommand cmd = null;
			// If the source is dropped back on the host it already has, cmd stays null and that
			// null is what the base helper receives.
			if (connection.getSource() != getHost()) {
				// Unlike the other branches, the editor here comes from the connection rather than
				// the host, and the host is cast to PackageEditPart.
				cmd = new ConnectionReconnectCommand(
						DiagramUtils.getEditorOf(connection),
						ConnectionEnd.SOURCE,
						(RelationshipConnectionEditPart) connection,
						(PackageEditPart) getHost());
			}

			return getReconnectCommand(request, ConnectionEnd.SOURCE, cmd);

		} else if (connection instanceof PackageImportEditPart) {
			// Package imports get a command every time, even when the source stays on the same
			// package, built from the import model element and the host's package.
			return getReconnectCommand(request, ConnectionEnd.SOURCE,
					new PackageImportReconnectCommand(DiagramUtils.getEditorOf(getHost()),
							(PackageImport) DiagramUtils.getModelElementOf(connection),
							(org.eclipse.uml2.uml.Package) DiagramUtils.getModelElementOf(getHost()),
							ConnectionEnd.SOURCE));

		} else if (connection instanceof PackageMergeEditPart) {
			// Same as the import branch, but for a PackageMerge model element.
			return getReconnectCommand(request, ConnectionEnd.SOURCE,
					new PackageMergeReconnectCommand(DiagramUtils.getEditorOf(getHost()),
							(PackageMerge) DiagramUtils.getModelElementOf(connection),
							(org.eclipse.uml2.uml.Package) DiagramUtils.getModelElementOf(getHost()),
							ConnectionEnd.SOURCE));

		} else {
			// Connections of any other kind are left to the base policy.
			return super.getReconnectSourceCommand(request);
		}
	}

	@Override
	protected Command getReconnectTargetCommand(ReconnectRequest request) {
		ConnectionEditPart connection = request.getConnectionEditPart();
		if (connection instanceof RelationshipConnectionEditPart) {
			//only a target moved to another host needs a reconnect command
			ConnectionReconnectCommand cmd = null;
			// Mirrors the source case: cmd stays null when the target is already the host.
			if (connection.getTarget() != getHost()) {
				cmd = new ConnectionReconnectCommand(DiagramUtils.getEditorOf(connection), ConnectionEnd.TARGET,
						(RelationshipConnectionEditPart) connection,
						(PackageEditPart) getHost());
			}

			return getReconnectCommand(request, ConnectionEnd.TARGET, cmd);

		} else if (connection instanceof PackageImportEditPart) {
			// As for the source end, an import reconnect command is always built, here for the
			// target end.
			return getReconnectCommand(request, ConnectionEnd.TARGET,
					new PackageImportReconnectCommand(DiagramUtils.getEditorOf(getHost()),
							(PackageImport) DiagramUtils.getModelElementOf(connection),
							(org.eclipse.uml2.uml.Package) DiagramUtils.getModelElementOf(getHost()),
							ConnectionEnd.TARGET));

		} else if (connection instanceof PackageMergeEditPart) {
			return getReconnectCommand(request, ConnectionEnd.TARGET,
					new PackageMergeReconnectCommand(DiagramUtils.getEditorOf(getHost()),
							(PackageMerge) DiagramUtils.getModelElementOf(connection),
							(org.eclipse.uml2.uml.Package) DiagramUtils.getModelElementOf(getHost()),
							ConnectionEnd.TARGET));

		} else {
			// Other connection kinds use the base target handling.
			return super.getReconnectTargetCommand(request);
		}
	}
}
