/*
 * Checks a nested-class name typed on a classifier but builds no command. createEditSession either
 * throws a ParseException or returns null as the session, and canHandle accepts only
 * NESTEDCLASSNAME requests.
 */
package com.velmetia.obf.directedit;


import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editing.parse.ParseNode;
import com.velmetia.editing.parse.ParseException;
import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.editing.parse.ProposalTextCellEditor;
import com.velmetia.obf.edit.EditHandler;
import com.velmetia.obf.edit.EditSession;
import com.velmetia.obf.umlutil.NameUtil;

import org.eclipse.uml2.uml.Classifier;

public class NestedClassHandler
        extends EditHandler {

    public NestedClassHandler(ProposalTextCellEditor requestContext) {
        super(requestContext);

    }

    @Override
    public EditSession createEditSession(ParseNode request) {
        Object element = DiagramUtils.getModelElementOf(getEditor().getEditPart());
        if (element instanceof Classifier) {
            // The first segment of the request name must equal the enclosing classifier's name;
            // anything else is not treated as a qualified name.
            String requestName = request.getName();
            // For example, on a classifier named Outer, the text Outer.Inner has its dot at index
            // 5, giving the first segment Outer, which passes. Inner alone has no dot, so the
            // whole name is the first segment and the request is rejected; a null name is rejected
            // as well.
            int dot = requestName == null ? -1 : requestName.indexOf('.');
            String firstSegment = dot < 0 ? requestName : requestName.substring(0, dot);
            if (firstSegment == null || !firstSegment.equals(((Classifier) element).getName())) {
                // missing name of enclosing class - not recognized as qualified
                // name creation
                throw new ParseException("To create a nested class, use the name of the enclosing class as first expression segment", null);
            }

            String name = request.getName();
            // The full name, including the enclosing classifier's segment, is passed on with the
            // dot as the segment separator.
            NameUtil.checkSegments(name, ".");

            // No session is returned, so a request that passes the checks leads to no model change
            // here.
            return null;
        } else {
            throw new ParseException("Nested classifiers can only be created in classifiers", null);
        }
    }

    @Override
    public boolean canHandle(ParseNode request) {
        if (request != null) {
            if (request.getKind() == ParseNodeKind.NESTEDCLASSNAME) { return true; }
        }
        return false;
    }
}
