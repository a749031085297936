/*
 * Top-level layout policy for the diagram. It maps each palette object type to the command that
 * creates that kind of classifier or package. Classifier parts dropped onto the diagram become
 * AddToplevelClassCommands at the drop location. Types and parts it does not recognize go to the
 * base CreationLayoutEditPolicy.
 */
package com.velmetia.diagrams.editpolicies;

import com.velmetia.obf.modelcommands.CreateClassCommand;
import com.velmetia.obf.modelcommands.CreateComponentCommand;
import com.velmetia.obf.modelcommands.CreateDataTypeCommand;
import com.velmetia.obf.modelcommands.CreateEnumerationCommand;
import com.velmetia.obf.modelcommands.CreateInterfaceCommand;
import com.velmetia.obf.modelcommands.CreatePackageCommand;
import com.velmetia.obf.modelcommands.CreatePrimitiveTypeCommand;
import com.velmetia.obf.modelcommands.CreateStereotypeCommand;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.editparts.ClassifierEditPart;
import com.velmetia.obf.umlcommands.AddToplevelClassCommand;

import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Profile;

/**
 * XYLayoutEditPolicy for Diagrams. <br>
 * <p>
 * emulates freeform behaviour, but is configured to support the desired type of
 * classifiers
 * 
 */
public class DiagramXYLayoutEditPolicy extends CreationLayoutEditPolicy {
	
	/**
	 * The layout is handed to the base policy unchanged.
	 */
	public DiagramXYLayoutEditPolicy(XYLayout layout) {
		super( layout );
	}

	@Override
	protected Command createAddCommand( EditPart child, Object constraint ) {
		if( child instanceof ClassifierEditPart ) {
			// Only the location of the rectangle constraint is kept and its size is dropped. A
			// drop with bounds (40, 60, 120, 80) places the classifier at (40, 60).
			return new AddToplevelClassCommand(DiagramUtils.getEditorOf( child ), (Classifier) DiagramUtils.getModelElementOf( child ), ((Rectangle) constraint).getLocation());
		}
		// Non-classifier parts are handled by the base add behavior.
		return super.createAddCommand( child, constraint );
	}
	
	@Override
	protected ElementCommand<?> createNewObjectCommand( Object newObjectType, DiagramEditor domain ) {
		// Object types are compared by identity with the ElementTypeIcons constants, so only those
		// exact instances match.
		if( newObjectType == ElementTypeIcons.classIcon ) {
			return new CreateClassCommand( domain );
		}
		if( newObjectType == ElementTypeIcons.interfaceIcon ) {
			return new CreateInterfaceCommand( domain );
		}
		if( newObjectType == ElementTypeIcons.dataTypeIcon ) {
			return new CreateDataTypeCommand( domain );
		}
		if( newObjectType == ElementTypeIcons.primitiveTypeIcon ) {
			return new CreatePrimitiveTypeCommand(domain);
		}
		if( newObjectType == ElementTypeIcons.enumerationIcon ) {
			return new CreateEnumerationCommand( domain );
		}
		if( newObjectType == ElementTypeIcons.packageIcon ) {
			return new CreatePackageCommand( domain );
		}
		if( newObjectType == ElementTypeIcons.componentIcon ) {
			return new CreateComponentCommand( domain );
		}
		// Stereotypes can be created only when the diagram's package is a Profile. Otherwise
		// the request falls through to the base class.
		if( newObjectType == ElementTypeIcons.stereotypeIcon && domain.getPackage() instanceof Profile ) {
			return new CreateStereotypeCommand( domain );
		}
		// Reached for unmatched types, including a stereotype on a diagram whose package is not a
		// Profile.
		return super.createNewObjectCommand( newObjectType, domain );
	}
}
