/*
 * Container policy for a package that answers a drop of diagram elements with one move command.
 * Each dropped edit part is mapped to its PackageableElement. Objects that are not edit parts are
 * skipped silently, and parts whose model is not packageable are logged and skipped. If anything
 * remains, a MoveElementsCommandData that targets the host's Package runs through the editor.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.commands.ExecuteCommandWrapper;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.logging.ErrorLogger2;
import com.velmetia.logging.codes.ErrorCode;
import com.velmetia.refactoring.move.MoveElementsCommandData;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ContainerEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.PackageableElement;

public class PackageContainerEditPolicy extends ContainerEditPolicy {

	@Override
	protected Command getAddCommand(GroupRequest request) {
		
		List editParts = request.getEditParts();
		if (editParts.isEmpty()) {
			return null;
		}

		List<PackageableElement> moved = new ArrayList<>();
		for (Object editpart : editParts) {
			PackageableElement element = toPackageableElement(editpart);
			if (element != null) {
				moved.add(element);
			}
		}

		// If every part was filtered out, for example when only non-packageable elements were
		// dropped, there is no command at all.
		if (moved.isEmpty()) {
			return null;
		}

		// The host's model must be a Package, or the cast throws.
		org.eclipse.uml2.uml.Package element = (org.eclipse.uml2.uml.Package) DiagramUtils.getModelElementOf(getHost());

		MoveElementsCommandData data = new MoveElementsCommandData(moved, element);

		DiagramEditor editingDomain = DiagramUtils.getEditorOf(getHost());
		return new ExecuteCommandWrapper(editingDomain, data);
	}

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		return null;
	}
	
	private PackageableElement toPackageableElement(Object o) {
		if (!(o instanceof EditPart)) {
			return null;
		}
		
		Object element = DiagramUtils.getModelElementOf((EditPart) o);
		if (element instanceof PackageableElement) {
			return (PackageableElement) element;
		}

		// The logged message names the edit part, not its model element.
		String msg = String.format("Unable to move selected element into another package: %s ", o);
		ErrorLogger2.getInstance().log(ErrorCode.UNABLE_TO_MOVE_ELEMENT, msg);
		
		return null;
	}

}
