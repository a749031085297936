package com.velmetia.obf.directedit;


import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.editrequest.ConversionRequest;
import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.obf.editrequest.EditRequestContext;
import com.velmetia.obf.edithandler.DirectEditHandler;
import com.velmetia.obf.edithandler.DirectEditResult;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.qualifiedname.CreateQualifiedNameCommand;
import com.velmetia.obf.util.ClassifierUtil;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.PackageableElement;

/**
 * Handles qualified-name requests by joining names with "::" and creating them relative to the
 * classifier's package.
 */
public class QualifiedNameHandler
        extends DirectEditHandler {

    public QualifiedNameHandler(EditRequestContext requestContext) {
        super(requestContext);
    }

    @Override
    public DirectEditResult createCommand(ConversionRequest request) {
        DiagramEditor editingDomain = DiagramUtils.getEditorOf(getRequestContext().getEditPart());
        Classifier classifier =
            (Classifier) DiagramUtils.getModelElementOf(getRequestContext().getEditPart());
        ConversionRequest req = request;
        StringBuffer buffer = new StringBuffer();

        // The package name is prefixed only when the classifier has a package.
        if (ClassifierUtil.getPackage(classifier) != null) {
            buffer.append(ClassifierUtil.getPackage(classifier).getName());
            buffer.append("::");
        }

        boolean separator = false;
        // Only the first child is followed at each level. Example: package P and request A with
        // first child B give "P::A::B", and any other children are ignored.
        while (req != null) {
            if (separator) {
                buffer.append("::");
            }
            separator = true;
            String currentName = req.getName();
            buffer.append(currentName);
            req = req.getChildren().isEmpty() ? null : req.getChild(0);
        }

        // Runs at once, with the classifier passed as the element the qualified name is created
        // for.
        UmlCommand command =
            (CreateQualifiedNameCommand) OperationExecutor.getInstance().executeOperation(new CreateQualifiedNameCommand.QualifiedNameRequest(ClassifierUtil.getPackage(classifier),
                buffer.toString(), new PackageableElement[] { classifier }), null);
        return new DirectEditResult(editingDomain, command, editingDomain.getSite().getShell());
    }

    @Override
    public boolean canHandle(ConversionRequest request) {
        if (request != null) {
            if (request.getKind() == ParseNodeKind.PACKAGE) { return true; }
        }
        return false;
    }
}
