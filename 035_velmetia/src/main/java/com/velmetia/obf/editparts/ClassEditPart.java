package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.obf.delete.DeleteMetaclassCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editpolicies.ConnectionPaletteEditPolicy;
import com.velmetia.diagrams.classdiagram.figures.ClassNodeFigure;
import com.velmetia.obf.figures.BaseNodeFigure;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.Generalization2;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Package;

/**
 * Edit part for a UML class node, with its own deletion of metaclasses and its own incoming
 * connections.
 */
public class ClassEditPart extends ClassifierEditPart {


	@Override
	protected BaseNodeFigure createMainFigure() {
		return new ClassNodeFigure(this);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy("tentacleRole", new ConnectionPaletteEditPolicy());

	}

	@Override
	public Command createDeleteCommand(GroupRequest deleteRequest) {
		DiagramEditor domain = DiagramUtils.getEditorOf(this); 
		// No domain or no UML element yields a null command, so nothing is deleted.
		if(domain == null) {
			return null; 
		}
		Package model = domain.getModelPackage();
		if(getUmlElement() == null) {
			return null;
		}
		// A metaclass in a model that has a profile is deleted through that profile; everything
		// else uses the inherited deletion.
		if(((Class)getUmlElement()).isMetaclass() && ClassifierUtil.hasProfile(model)) {
			Package profile = ClassifierUtil.getProfile(model); 
			return new DeleteMetaclassCommand(domain, profile, (Class)getUmlElement());
		}
	
		return super.createDeleteCommand(deleteRequest); 
	}

	

	@Override
	public List<EdgeElement> getModelTargetConnections() {
		List<EdgeElement> targetConnections = super.getModelTargetConnections();
		
		for(Iterator it = getClassifier().getIncomingConnections().iterator(); it.hasNext();) {
			Generalization2 connection = (Generalization2)it.next();
			// An incoming connection is added only when both it and its source are visible.
			if(DiagramUtils.isShown(connection) && DiagramUtils.isShown(connection.getExtension())) {
				targetConnections.add(connection);
			}
		}

		return targetConnections;
	}

}
