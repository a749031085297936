/*
 * Renames a classifier through its qualified name. The path is built from the nearest package's
 * name, then the request name, then the name of each first child in turn, all joined with "::".
 * The string is passed with the classifier to a QualifiedNameCommand run through CommandRegistry.
 * The resulting command is wrapped in an EditCommand for the editor's shell.
 */
package com.velmetia.obf.directedit;

import com.velmetia.obf.request.EditContext;
import com.velmetia.obf.request.EditRequest;
import com.velmetia.obf.request.RequestKind;
import com.velmetia.obf.diagram.ElementUtil;
import com.velmetia.obf.editor.DiagramEditor;
import com.velmetia.obf.command.Command2;
import com.velmetia.obf.command.CommandRegistry;
import com.velmetia.obf.umlutil.CastUtils;
import com.velmetia.obf.qualifiedname.QualifiedNameCommand;
import com.velmetia.obf.handler.AbstractEditHandler;
import com.velmetia.obf.handler.EditCommand;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.PackageableElement;

public class QualifiedNameHandler extends AbstractEditHandler {

	/**
	 * @param context The EditContext for this handler
	 */
	public QualifiedNameHandler(EditContext context) {
		super(context);
	}

	public EditCommand createCommand(EditRequest request) {

		DiagramEditor editingDomain
			= ElementUtil.getEditingDomain(context().getElement());
		
		// The cast requires the context element's semantic element to be a Classifier.
		Classifier classifier = (Classifier) ElementUtil.getSemanticElement(context().getElement());
		
		// construct the qualified name string
		EditRequest workingNode = request;
		StringBuffer buffer = new StringBuffer();
		// Without a nearest package the path has no package prefix.
		if(CastUtils.getNearestPackage(classifier) != null) {
			buffer.append(CastUtils.getNearestPackage(classifier).getName());
			buffer.append("::"); //$NON-NLS-1$
		}
		
		// A separator goes before every segment but the first. Example: package "model", request
		// "A" with child "B" gives "model::A::B".
		boolean first = false;
		while(workingNode != null ) {
			if(first) buffer.append("::");  //$NON-NLS-1$
			first = true;
			buffer.append(workingNode.getName());
			// Only the first child is followed at each level; any further children are ignored.
			workingNode = workingNode.getChildren().isEmpty() ? null : workingNode.getChild(0);
		}
		QualifiedNameCommand cmd = (QualifiedNameCommand) CommandRegistry.getInstance().execute(
			new QualifiedNameCommand.Builder(
				CastUtils.getNearestPackage(classifier),
				buffer.toString(),
				new PackageableElement[] {classifier}));
		
		return new EditCommand(editingDomain, (Command2) cmd,
				editingDomain.getSite().getShell());
	}

    /**
     * determines if this handler can handle the given request 
     * @param request The request to process
     * @return true if this handler can handle the request 
     */   
	public boolean canHandle(EditRequest request) {
		// Accepts only QUALIFIED_NAME requests; a null request gives false.
		if (request != null && request.getKind() == RequestKind.QUALIFIED_NAME) {
			return true;
		} else {
			return false;
		}
	}

}
