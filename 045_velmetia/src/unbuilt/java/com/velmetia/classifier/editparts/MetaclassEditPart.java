/*
 * Edit part for a UML class drawn as a metaclass, using a class node figure and adding
 * relationship palette entries. Deleting a metaclass when the editor's root package is a profile
 * goes through ProfileClassifierItem; otherwise the base classifier delete is used. Incoming
 * connections also include the classifier's extensions whose own model and source model are both
 * shown.
 */
package com.velmetia.classifier.editparts;

import com.velmetia.diagrams.DiagramConnection;
import com.velmetia.classdiagram.figure.ClassNodeFigure;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.figures.AbstractNodeFigure;
import com.velmetia.diagram.editpolicies.RelationshipPaletteEntries;
import com.velmetia.obf.profile.ProfileClassifierItem;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.uml.CastUtils;
import com.velmetia.uml.diagrams.classifier.ExtensionModel;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Package;

public class MetaclassEditPart extends ClassifierEditPart {
	
	@Override
	protected AbstractNodeFigure createClassifierFigure() {
		return new ClassNodeFigure(this);
	}
		
	@Override
	protected void createEditPolicies() {	
		super.createEditPolicies();
		// Installed under the "tentacleRole" key in addition to the policies set by super.
		installEditPolicy("tentacleRole", new RelationshipPaletteEntries()); //$NON-NLS-1$
	}
	
	@Override
	public Command createDeleteCommand(GroupRequest deleteRequest) {
		DiagramEditor domain = DiagramUtils.getEditorOf(this);
		// With no editor or no semantic element no delete command can be built, so null is
		// returned.
		if (domain == null)
			return null;
	
		Package model = domain.getRootPackage();		
		if (getSemanticElement() == null)
			return null;
			
	    // A metaclass inside a profile is removed through its profile
	    if (((Class) getSemanticElement()).isMetaclass() && CastUtils.isProfile(model)) {
	    	Package profile = 
	    		CastUtils.getProfile(model);
	    	
	    	// Only a class flagged as a metaclass, in a root package that is a profile, takes this
	    	// path; everything else uses the base delete.
	    	return new ProfileClassifierItem(domain, profile, (Class) getSemanticElement());
	    }
	    
	    return super.createDeleteCommand(deleteRequest);
	}

	@Override
	public List<DiagramConnection> getModelTargetConnections() {
		List<DiagramConnection> targetConnections = super.getModelTargetConnections();
				
		// Extensions are appended to super's target connections only when both the extension and
		// its source model are shown, so no connection is drawn to a hidden end.
		for (ExtensionModel extension : getClassifier().getExtensions()) {
			if (DiagramUtils.isShown(extension)) {				
				if (DiagramUtils.isShown(extension.getSourceModel()))
					targetConnections.add(extension);
			}
		}
		
		return targetConnections;
	}	
}
