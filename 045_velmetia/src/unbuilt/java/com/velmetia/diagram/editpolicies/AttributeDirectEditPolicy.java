/*
 * Builds the command for an in-place edit of an attribute label. The host's diagram model is
 * resolved through the editor into a UML Property. The feature named by the request then picks the
 * command: visibility text is converted and set, cardinality text is stripped of brackets and
 * parsed into two bounds, and any other feature goes to the superclass. Cardinality text that
 * can't be parsed is logged and gives no command.
 */
package com.velmetia.diagram.editpolicies;

import java.text.ParseException;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.uml2.uml.Property;

import com.velmetia.classifier.editparts.AttributeEditPart;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.commands.SetCardinalityCommand;
import com.velmetia.obf.commands.SetVisibilityCommand;
import com.velmetia.obf.conversion.StringConverter;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.emf.util.Cardinality;

/**
 * Direct edit policy for attribute edit part to perform direct edit of attribute feature.
 */
public class AttributeDirectEditPolicy extends DirectEditCommandPolicy {

    /* (non-Javadoc)
     * @see com.velmetia.diagram.editpolicies.DirectEditCommandPolicy#createDirectEditCommand(java.lang.String, org.eclipse.gef.Request)
     */
    @Override
    protected Command createDirectEditCommand(String value, Request request) {
        // Stays null when the cardinality text fails to parse, so that edit yields no command.
        Command result = null;
        DirectEditRequest directEditRequest = (DirectEditRequest) request;

        AttributeEditPart host = (AttributeEditPart) getHost();
        DiagramEditor domain = DiagramUtils.getEditorOf(host);
        // The host's diagram model is mapped through the editor's resolver to its semantic
        // element, which this policy casts to a UML Property.
        Property attribute = (Property) domain.getResolver().resolve(host.getModel());
        ElementPart feature = (ElementPart) directEditRequest.getDirectEditFeature();
        switch (feature) {
            case VISIBILITY: {
                result = new SetVisibilityCommand(domain, attribute, StringConverter.toValue(value));
                break;
            }
            case CARDINALITY: {
                try {
                    // If text is enclosed in square brackets, trim them off
                    String trimmed = value;
                    // Example: "[0..*]" becomes "0..*". Each bracket is dropped on its own, so
                    // "1]" becomes "1". Spaces just inside the brackets are removed by the trim()
                    // in the next call.
                    if (trimmed.startsWith("[")) {
                        trimmed = trimmed.substring(1);
                    }
                    if (trimmed.endsWith("]")) {
                        trimmed = trimmed.substring(0, trimmed.length() - 1);
                    }

                    // bounds[0] and bounds[1] become the command's two bounds. An
                    // IndexOutOfBoundsException is logged with the typed text, and a
                    // ParseException only as a warning. Either one leaves result null.
                    Integer[] bounds = Cardinality.parseBounds(trimmed.trim(), true);
                    result = new SetCardinalityCommand(domain, attribute, bounds[0], bounds[1]);
                } catch (IndexOutOfBoundsException e) {
                    UmlLabLogger.getInstance().log(Messages.AttributeDirectEditPolicy_2, e, new Object[] { value });
                } catch (ParseException e) {
                    UmlLabLogger.getInstance().warn(Messages.AttributeDirectEditPolicy_3, e, new Object[0]);
                }
                break;
            }
            default: {
                // Features other than visibility and cardinality use the superclass's direct-edit
                // handling.
                result = super.createDirectEditCommand(value, request);
                break;
            }
        }
        return result;
    }

}
