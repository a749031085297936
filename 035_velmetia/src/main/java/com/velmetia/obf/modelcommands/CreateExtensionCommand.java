package com.velmetia.obf.modelcommands;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.Stereotype;

import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

/**
 * Creates an {@link Extension} from a {@link Stereotype} to a metaclass. The
 * stereotype and the metaclass may be given as source and target in either
 * order.
 */
public class CreateExtensionCommand extends AssociationCommand<Extension> {

	public CreateExtensionCommand(DiagramEditor domain) {
		super(Messages.CreateExtensionCommand_0, domain, ElementTypeIcons.extensionIcon);
	}

	/**
	 * Accepts the stereotype and the metaclass in either order. Any other pair throws
	 * IllegalStateException before anything is created.
	 */
	@Override
	protected Association buildAssociation(){
		Object sourceModel = getContext().getElementFor(getSource());
		Object targetModel = getContext().getElementFor(getTarget());
		if( !(sourceModel instanceof Stereotype && targetModel instanceof Class) ){
			// A drag from the metaclass to the stereotype is swapped, so the casts below always
			// see the stereotype first.
			if( sourceModel instanceof Class && targetModel instanceof Stereotype ){
				//swap
				Object temp = sourceModel;
				sourceModel = targetModel;
				targetModel = temp;
				temp = null;
			}else{
				throw new IllegalStateException("Source is not a Stereotype or Target is not a Class");
			}
		}
		// Create the extension
		Stereotype stereotype = (Stereotype) sourceModel;
		Class baseClass = (Class) targetModel;
		// A plain class is rejected even after the swap. The false argument makes the extension
		// not required.
		if( baseClass.isMetaclass() ){
			Extension extension = stereotype.createExtension(baseClass, false);
			placeAssociation(stereotype,extension);
			return extension;
		}else{
			throw new IllegalStateException("Target must be a metaclass");
		}
	}
}
