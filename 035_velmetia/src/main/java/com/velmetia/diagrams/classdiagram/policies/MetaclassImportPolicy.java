/*
 * Turns a create request into commands that add metaclass references, but only when
 * ClassifierUtil.isProfile accepts the editor's package. The org.eclipse.uml2.uml.Class instances
 * among the request's selected objects are gathered. Each one gets its own
 * AddMetaclassReferenceCommand, and all of these go into a single compound command; in every other
 * case null is returned.
 */
package com.velmetia.diagrams.classdiagram.policies;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editing.CommandPolicy;
import com.velmetia.obf.umlcommands.AddMetaclassReferenceCommand;
import com.velmetia.obf.requests.CreateRequest;
import com.velmetia.obf.util.ClassifierUtil;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.uml2.uml.Profile;

/**
 * A {@link CommandPolicy} that implements importing of meta-class references in
 * profiles, via the {@link AddMetaclassReferenceCommand}.
 */
public class MetaclassImportPolicy implements CommandPolicy {

	/**
	 * {@inheritDoc}
	 */
	public Command createCommand(CreateRequest request, DiagramEditor domain) {
		org.eclipse.uml2.uml.Package pack = domain.getPackage();
		Command result = null;
		if (ClassifierUtil.isProfile(pack)) {
			List<org.eclipse.uml2.uml.Class> metaclasses = new LinkedList<org.eclipse.uml2.uml.Class>();
			// A null selection, or one holding no Class instances, leaves the list empty, so the
			// method returns null instead of an empty compound command.
			List<?> selection = request.getSelectedObjects();
			if (selection != null) {
				for (Object o : selection) {
					if (o instanceof org.eclipse.uml2.uml.Class) {
						metaclasses.add((org.eclipse.uml2.uml.Class) o);
					}
				}
			}

			if (!metaclasses.isEmpty()) {
				org.eclipse.uml2.uml.Package profile = ClassifierUtil
						.getProfile(pack);
				CompoundCommand com = new CompoundCommand(
						"Add metclass imports");
				// Commands are added in selection order, which the LinkedList keeps.
				for (org.eclipse.uml2.uml.Class metaclass : metaclasses) {
					com.add(new AddMetaclassReferenceCommand(domain,
							(Profile) profile, metaclass));
				}
				result = com;
			}
		}
		return result;
	}

}
