/*
 * Turns a direct edit of an attribute label into a model command. The edited feature carried by
 * the request picks visibility, cardinality or, for any other feature, the superclass's name
 * handling. The host's editor maps the attribute part's model to its UML Property, and both
 * commands built here act on that Property through that editor.
 */
package com.velmetia.diagrams.editpolicies;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.umlcommands.SetCardinalityCommand;
import com.velmetia.obf.umlcommands.SetVisibilityCommand;
import com.velmetia.obf.editparts.AttributeEditPart;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.emf.util.Cardinality;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;

import java.text.ParseException;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.uml2.uml.Property;

public class AttributeDirectEditPolicy extends DirectEditCommandPolicy {

	/**
	 * Default constructor.
	 */
	public AttributeDirectEditPolicy() {
		super();
	}

	@Override
	protected Command createNameCommand(String value, Request req) {
		Command command = null;		
		DirectEditRequest request = (DirectEditRequest) req;
		AttributeEditPart attribute = (AttributeEditPart) getHost();
		DiagramEditor editingDomain = DiagramUtils.getEditorOf(attribute);
		Property property = (Property) editingDomain.getLayout().getElementFor(attribute.getModel());
		// The feature is cast to ElementPart, so a request whose feature is of another type fails
		// here with a ClassCastException.
		switch ((ElementPart) request.getDirectEditFeature()) {
		case VISIBILITY:
			command = new SetVisibilityCommand(editingDomain, property, DiagramUtils.visibilityFromSymbol(value));
			break;
		case CARDINALITY:
		    try {
		    	// can start and end with [] (optionally)
		    	String text = value;
		    	// Brackets are stripped before trimming, so " [1]" keeps its opening bracket and
		    	// reaches the parser as "[1".
		    	if (text.startsWith("[")) { //$NON-NLS-1$
		    		text = text.substring(1);
		    	}
		    	if (text.endsWith("]")) { //$NON-NLS-1$
		    		text = text.substring(0, text.length() - 1);
		    	}
				// "[0..*]" becomes "0..*" before parsing, and the first two parsed entries are
				// passed as the lower and upper bounds.
				Integer[] limits = Cardinality.parseBounds(text.trim(), true);
				command = new SetCardinalityCommand(editingDomain, property, limits[0], limits[1]);
		    } catch(IndexOutOfBoundsException e) {
				// A failure from parsing or from reading the bounds is only logged, so command
				// stays null and null is returned.
				UmlLabLogger.getInstance().log(Messages.AttributeDirectEditPolicy_2, e, new Object[] { value });
		    } catch (ParseException e) {
		    	UmlLabLogger.getInstance().warn(Messages.AttributeDirectEditPolicy_3, e, new Object[0]);
		    }
			break;
		default:
			command = super.createNameCommand(value, request);
		}
		return command;
	}

}
