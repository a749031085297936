/*
 * Replaces every character of the marked element's name that a Java identifier cannot hold with an
 * underscore and submits the result as a text edit command.
 */
package com.velmetia.obf.identifierfix;

import org.eclipse.core.resources.IMarker;
import org.eclipse.uml2.uml.NamedElement;

import com.velmetia.obf.commands.TextEditCommand;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.plugin.Messages;

public class InvalidIdentifierFix extends ElementQuickFix {

	public InvalidIdentifierFix(String label, String description) {
		super(Messages.ValidJavaIdentifierFix_0,
				Messages.MarkerResolutionGenerator_3, null, label, description);
	}

	@Override
	public void run(IMarker marker) {
		if (findElement() instanceof NamedElement) {
			NamedElement ne = (NamedElement) findElement();
			char[] cNewName = (ne.getName() != null ? ne.getName() : "").toCharArray(); //$NON-NLS-1$
			// The first character is checked against the stricter identifier-start rule: "2nd
			// Item" becomes "_nd_Item", because '2' cannot start an identifier and the space
			// cannot appear anywhere in one. An empty or null name stays empty.
			if (cNewName.length > 0 && !Character.isJavaIdentifierStart(cNewName[0]))
				cNewName[0] = '_';
			for (int i = 1; i < cNewName.length; i++) {
				if (!Character.isJavaIdentifierPart(cNewName[i]))
					cNewName[i] = '_';
			}

			String sCorrectedName = new String(cNewName);
			executeCommand(new TextEditCommand.TextEditParams(ne, sCorrectedName));
		} else {
			// The marked element is missing or has no name to fix.
			UmlLabLogger.getInstance().log(
					Messages.ValidJavaIdentifierFix_1,
					new NullPointerException(), new Object[0]);
		}
	}

}
