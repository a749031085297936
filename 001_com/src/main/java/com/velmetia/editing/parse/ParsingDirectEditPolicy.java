/*
 * Edit policy that turns a parsed direct edit into a command. It accepts only requests typed
 * "CustomDirectEditPolicy", which ParsingCellEditor creates. It reads the ParseNode stored under
 * ParsingCellEditor.LATEST_PARSE_RESULT and asks the cell editor's handlers, in order, for an edit
 * session that it wraps in an OperationCommand.
 */
package com.velmetia.editing.parse;

import com.velmetia.command.OperationCommand;
import com.velmetia.obf.edit.EditHandler;
import com.velmetia.obf.edit.EditSession;

import java.util.Iterator;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

public class ParsingDirectEditPolicy
        extends DirectEditPolicy {

    /**
     * Requests of any other type get no command.
     */
    public Command getCommand(Request request) {
        if ("CustomDirectEditPolicy".equals(request.getType())) {
            return getDirectEditCommand((DirectEditRequest) request);
        }

        return null;
    }

    /**
     * Returns null when no handler accepts the parse node.
     */
    protected Command getDirectEditCommand(DirectEditRequest request) {
        OperationCommand answer = null;
        ProposalTextCellEditor cellEditor = (ProposalTextCellEditor) request.getCellEditor();
        ParseNode parseNode =
                (ParseNode) request.getExtendedData().get(ParsingCellEditor.LATEST_PARSE_RESULT);

        for (Iterator<EditHandler> iter = cellEditor.iterateHandlers();
             iter.hasNext();) {
            EditHandler handler = iter.next();

            // The first handler that accepts the node wins; later handlers are not asked.
            if (handler.canHandle(parseNode)) {
                EditSession session = null;
                // If the winning handler creates no session, the result stays null and no other
                // handler is tried.
                if ((session = handler.createEditSession(parseNode)) != null) {
                    answer = new OperationCommand(session.getEditPart(), session.getSession());
                }
                break;
            }
        }

        return answer;
    }

    // this is typed for the direct-edit-policy
    public void showSourceFeedback(Request request) {
        // Feedback is shown only for requests of the custom type.
        if ("CustomDirectEditPolicy".equals(request.getType())) {
            showDirectEditFeedback((DirectEditRequest) request);
        }
    }

    /**
     * Left empty so the current edit value is not copied back into the cell editor as feedback.
     */
    protected void showCurrentEditValue(DirectEditRequest request) {
        // no direct edit feedback
    }

}
