/*
 * Turns a package-path text into a command that moves the edited classifier into a package named
 * by that path. createEditSession joins the classifier's current package name and the request's
 * chain of names with "::". It then builds a MoveElementToNewPackageCommand from the current
 * package, that string and the classifier, and wraps it in an EditSession. canHandle accepts only
 * PACKAGE requests.
 */
package com.velmetia.obf.directedit;


import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editing.parse.ParseNode;
import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.editing.parse.ProposalTextCellEditor;
import com.velmetia.obf.edit.EditHandler;
import com.velmetia.obf.edit.EditSession;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.shiftqualifier.MoveElementToNewPackageCommand;
import com.velmetia.obf.util.ClassifierUtil;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.PackageableElement;

public class QualifiedNameHandler
        extends EditHandler {

    public QualifiedNameHandler(ProposalTextCellEditor requestContext) {
        super(requestContext);
    }

    @Override
    public EditSession createEditSession(ParseNode request) {
        DiagramEditor editingDomain = DiagramUtils.getEditorOf(getEditor().getEditPart());
        Classifier classifier =
            (Classifier) DiagramUtils.getModelElementOf(getEditor().getEditPart());
        ParseNode req = request;
        StringBuffer buffer = new StringBuffer();

        // Only the simple name of the current package is used as the prefix; without a package,
        // the path starts with the first request name.
        if (ClassifierUtil.getPackage(classifier) != null) {
            buffer.append(ClassifierUtil.getPackage(classifier).getName());
            buffer.append("::");
        }

        // separator keeps a second "::" out between the package prefix and the first name. For
        // example, package model with request a, whose first child is b, gives model::a::b.
        boolean separator = false;
        while (req != null) {
            if (separator) {
                buffer.append("::");
            }
            separator = true;
            String currentName = req.getName();
            buffer.append(currentName);
            // Only the first child is followed at each level, so any further children do not reach
            // the path.
            req = req.getChildren().isEmpty() ? null : req.getChild(0);
        }

        // Runs when the direct edit policy's command executes, with the classifier passed as the
        // element the qualified name is created for.
        UmlCommand command =
            (MoveElementToNewPackageCommand) OperationExecutor.getInstance().createOperation(new MoveElementToNewPackageCommand.Parameters(ClassifierUtil.getPackage(classifier),
                buffer.toString(), new PackageableElement[] { classifier }));
        return new EditSession(editingDomain, command, editingDomain.getSite().getShell());
    }

    @Override
    public boolean canHandle(ParseNode request) {
        if (request != null) {
            if (request.getKind() == ParseNodeKind.PACKAGE) { return true; }
        }
        return false;
    }
}
