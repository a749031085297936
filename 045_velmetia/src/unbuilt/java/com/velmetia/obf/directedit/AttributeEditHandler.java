package com.velmetia.obf.directedit;

import com.velmetia.obf.request.EditContext;
import com.velmetia.obf.request.EditException;
import com.velmetia.obf.request.EditRequest;
import com.velmetia.obf.request.RequestKind;
import com.velmetia.obf.diagram.ElementUtil;
import com.velmetia.obf.editor.DiagramEditor;
import com.velmetia.classifier.editparts.ClassifierEditPart;
import com.velmetia.obf.command.CommandRegistry;
import com.velmetia.obf.command.Command2;
import com.velmetia.obf.command.CompoundCommand2.Builder;
import com.velmetia.obf.command.DefaultValueCommands.SetDefaultCommand;
import com.velmetia.obf.command.MultiplicityCommands.SetMultiplicityCommand;
import com.velmetia.obf.command.VisibilityCommands.VisibilityChange;
import com.velmetia.obf.command.TypeCommands.SetTypeCommand;
import com.velmetia.obf.umlutil.CastUtils;
import com.velmetia.obf.umlutil.MultiplicityParser;
import com.velmetia.obf.creation.AttributeCreation.CreateAttributeCommand;
import com.velmetia.obf.creation.TypedAttributeCreation.CreateTypedAttributeCommand;
import com.velmetia.obf.creation.TypedElementCreation.CreateTypedElementCommand;
import com.velmetia.obf.refresh.RefreshCommands.RefreshCommand;
import com.velmetia.obf.naming.NameCommands.RenameCommand;
import com.velmetia.obf.messages.Messages;
import com.velmetia.obf.handler.EditCommand;
import com.velmetia.obf.handler.AbstractEditHandler;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

/**
 * DirectEditHandler for Attribute creation and editing
 * 
 */
public class AttributeEditHandler extends AbstractEditHandler {

	/**
	 * Creates a new AttributeEditHandler
	 * 
	 * @param context The EditContext for this handler
	 */
	public AttributeEditHandler(EditContext context) {
		// The context element must be a classifier when creating an attribute, or the attribute
		// itself when editing one.
		super(context);
	}
	
	/**
	 * Creates a command object based on the given edit request
	 * 
	 * @param request the edit request for which to create an edit command
	 * @return command The EditCommand for this DirectEditRequest
	 */
	public EditCommand createCommand(EditRequest request) {
		EditCommand eCommand = null;
		DiagramEditor editingDomain = ElementUtil.getEditingDomain(context().getElement());
		Classifier classifier = null;
		Property attribute = null;
		// The semantic element decides the mode: a Classifier means create, or look up by name, in
		// that classifier. A Property means edit that attribute directly.
		if(ElementUtil.getSemanticElement(context().getElement()) instanceof Classifier) {
				classifier = (Classifier) ElementUtil.getSemanticElement(context().getElement()); 
		} else if(ElementUtil.getSemanticElement(context().getElement()) instanceof Property){
			attribute = (Property) ElementUtil.getSemanticElement(context().getElement());  
		}

		// A request with neither a type nor a default value is rejected before any lookup. A
		// default value alone is enough to go on.
		boolean isTyped = request.getType() != null; 
		// if no type information has been given and default is null than we can't create anything because nothing should happen
		if (!isTyped && request.getDefaultValue() == null) { 
			throw new EditException(Messages.AttributeNameHandler_0, null);
		}

		Builder builder = null; 

		// retrieve type information
		Type newType = null;
		
		if(isTyped) {
			// newType stays null when the typed name cannot be resolved. That case is handled
			// below by creating the type in the nearest package.
			newType = findType(request);
		}
		
		// if the classifier has an attribute with the same name (but without "association" set)
		// then this is an attribute change
		if(attribute == null) {
			// Only attributes with no association count as a match, so an association end of the
			// same name is never edited here. The first match wins.
			for (Property attr : classifier.getAttributes()) {
				if (request.getName().equals(attr.getName()) && attr.getAssociation() == null ) {
					attribute = attr;
					break;
				}
			} 
		}
		
		// Create new attribute
		if(attribute == null) {
			Command2.Parameters newAttribute = null;
			// A type that is written but not resolved goes to CreateAttributeCommand as raw
			// request type together with the nearest package. Otherwise the resolved type is
			// passed, which is null for an untyped request.
			if(isTyped && newType == null) {
			
				newAttribute = new CreateAttributeCommand(classifier, 
					request.getName(), 
					request.getDefaultValue(),
					-1,
					request.getVisibilityKeyword() == null ? null : request.getVisibility(),
					request.getType(),
					CastUtils.getNearestPackage(classifier),
					request.getMultiplicity());
			} else {
				newAttribute = new CreateTypedAttributeCommand(classifier, 
					request.getName(), 
					newType,
					request.getDefaultValue(),
					-1,
					request.getVisibilityKeyword() == null ? null : request.getVisibility(), 
					request.getMultiplicity());
			}
			// This cast holds only in create mode, where the context element shows a classifier.
			// The refresh runs after the creation in the same compound command.
			RefreshCommand rc = new RefreshCommand((ClassifierEditPart) context().getElement());
			builder = new Builder(
					"Create Attribute", //$NON-NLS-1$
					new Command2.Parameters[] {newAttribute, rc}); 
		
		} else { // update Attribute
			
			List<Command2.Parameters> commands = new LinkedList<Command2.Parameters>();
			// Each property is compared first, so values that did not change add no command.
			if(attribute.getName() == null || !attribute.getName().equals(request.getName())) {
				commands.add(new RenameCommand(attribute, request.getName()));
			}
			if(newType != null && !newType.equals(attribute.getType()) ) {
				commands.add(new SetTypeCommand(attribute, newType));
			// Or recreate the type in the current model
			} else if(isTyped && newType == null) {
				commands.add(new CreateTypedElementCommand(attribute, request.getType(), CastUtils.getNearestPackage(classifier != null ? classifier : (Classifier) attribute.getOwner()), true));
			}
			
			// The default changes when exactly one side is null, or both are set and differ. For
			// example, existing "0" with no requested default sets the default to null.
			if((attribute.getDefault() == null ^ request.getDefaultValue() == null) || (attribute.getDefault() != null && !attribute.getDefault().equals(request.getDefaultValue()) ) ) {
				commands.add(new SetDefaultCommand(attribute, request.getDefaultValue()));
			}
			
			// Unlike creation, the requested visibility is applied even when no visibility keyword
			// was written.
			if(attribute.getVisibility() != request.getVisibility()) {
				commands.add(new VisibilityChange(attribute, request.getVisibility()));
			}
			
			if(request.getMultiplicity() != null ) {
				try {
					Integer[] bounds = MultiplicityParser.parse(request.getMultiplicity(), true);
					if(bounds[0] != attribute.getLower() || bounds[1] != attribute.getUpper() ) {
						commands.add(new SetMultiplicityCommand(attribute, bounds[0], bounds[1]));
					}
				} catch (ParseException e) {
					e.printStackTrace();
					throw new EditException(e.getMessage(), null);
				}
			} else if(request.getMultiplicity() == null ) {
				// A missing multiplicity means 1..1, so an attribute with other bounds is reset.
				if(attribute.getUpper() != 1 || attribute.getLower() != 1) {
					commands.add(new SetMultiplicityCommand(attribute, 1, 1));
				}
			
			}
			
			// With nothing to change the builder stays null and the method returns null.
			if(!commands.isEmpty()) {
			builder = new Builder(Messages.AttributeNameHandler_4, 
					commands);
			}
		}
		
		if(builder != null) {
			// The registry turns the builder into the executable Command2 that the EditCommand
			// wraps.
			Command2 command = CommandRegistry.getInstance().execute(builder);
			eCommand = new EditCommand(editingDomain, command, editingDomain.getSite().getShell());
		}

		return eCommand;
	}

	/**
	 * determines if this handler can handle the given request
	 * 
	 * @param request the request to process
	 * @return true if this handler can handle the request
	 */
	public boolean canHandle(EditRequest request) {
		if (request != null && request.getKind() == RequestKind.ATTRIBUTE) {
			return true;
		} else {
			return false;
		}
	}

}
