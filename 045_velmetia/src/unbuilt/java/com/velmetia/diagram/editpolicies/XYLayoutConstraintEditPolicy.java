/*
 * XY layout policy for the diagram canvas. Dropping an existing classifier part creates an
 * AddToplevelClassCommand at the drop location. Creation requests are mapped from the palette
 * element type to the matching create command, and anything unmatched goes to the base class. A
 * stereotype is created only when the editor's root element is a Profile.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.classifier.editparts.ClassifierEditPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.creation.CreateClassCommand;
import com.velmetia.obf.creation.CreateComponentCommand;
import com.velmetia.obf.creation.CreateDataTypeCommand;
import com.velmetia.obf.creation.CreateEnumerationCommand;
import com.velmetia.obf.creation.CreateInterfaceCommand;
import com.velmetia.obf.creation.CreatePackageCommand;
import com.velmetia.obf.creation.CreatePrimitiveTypeCommand;
import com.velmetia.obf.creation.CreateStereotypeCommand;
import com.velmetia.obf.commands.AddToplevelClassCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.gef.XYLayoutEditPolicyBase;
import com.velmetia.palette.ElementTypes;
import com.velmetia.requests.RequestCommandBase;

import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Profile;

public class XYLayoutConstraintEditPolicy extends XYLayoutEditPolicyBase {

	public XYLayoutConstraintEditPolicy(XYLayout layout) {
		super(layout);
	}

	@Override
	protected Command createAddCommand(EditPart child, Object constraint) {
		if (child instanceof ClassifierEditPart) {
			// Only the location of the constraint is used, so its size is dropped; the constraint
			// must be a Rectangle.
			return new AddToplevelClassCommand(DiagramUtils.getEditorOf(child), (Classifier)DiagramUtils.getModelElementOf(child), ((Rectangle)constraint).getLocation());
		}
		return super.createAddCommand(child, constraint);
	}

	@Override
	protected RequestCommandBase<?> createRequestCommand(Object constraint, DiagramEditor editingDomain) {
		// Here the constraint argument carries the palette element type and is compared by
		// identity with each ElementTypes constant.
		if (constraint == ElementTypes.CLASS) {
			return new CreateClassCommand(editingDomain);
		} else if (constraint == ElementTypes.INTERFACE) {
			return new CreateInterfaceCommand(editingDomain);
		} else if (constraint == ElementTypes.DATA_TYPE) {
			return new CreateDataTypeCommand(editingDomain);
		} else if (constraint == ElementTypes.PRIMITIVE_TYPE) {
			return new CreatePrimitiveTypeCommand(editingDomain);
		} else if (constraint == ElementTypes.ENUMERATION) {
			return new CreateEnumerationCommand(editingDomain);
		} else if (constraint == ElementTypes.PACKAGE) {
			return new CreatePackageCommand(editingDomain);
		} else if (constraint == ElementTypes.COMPONENT) {
			return new CreateComponentCommand(editingDomain);
		} else if (constraint == ElementTypes.STEREOTYPE) {
			// stereotypes can only be created inside a profile
			if (editingDomain.getRootElement() instanceof Profile) {
				return new CreateStereotypeCommand(editingDomain);
			}
		}
		// Unmatched types, and stereotypes outside a profile, get whatever the base class builds.
		return super.createRequestCommand(constraint, editingDomain);
	}

}
