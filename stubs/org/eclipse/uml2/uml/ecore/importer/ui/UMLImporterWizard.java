/*
 * Stand-in for org.eclipse.uml2.uml.ecore.importer.ui.UMLImporterWizard of the unserved
 * org.eclipse.uml2.uml.ecore.importer.ui plug-in: the EMF importer wizard run with a UML importer.
 */
package org.eclipse.uml2.uml.ecore.importer.ui;

import org.eclipse.emf.converter.ModelConverter;
import org.eclipse.emf.importer.ui.contribution.base.ModelImporterWizard;
import org.eclipse.uml2.uml.ecore.importer.UMLImporter;

public class UMLImporterWizard extends ModelImporterWizard {

	@Override
	protected ModelConverter createModelConverter() {
		return new UMLImporter();
	}
}
