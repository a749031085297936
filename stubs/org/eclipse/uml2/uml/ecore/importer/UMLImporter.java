/*
 * Stand-in for org.eclipse.uml2.uml.ecore.importer.UMLImporter of the unserved
 * org.eclipse.uml2.uml.ecore.importer plug-in: an EMF model importer that reads UML models and
 * converts their packages to Ecore with UMLUtil's converter, under a map of converter options.
 */
package org.eclipse.uml2.uml.ecore.importer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.importer.ModelImporter;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

public class UMLImporter extends ModelImporter {

	public static final String ID = "org.eclipse.uml2.uml.ecore.importer"; //$NON-NLS-1$

	private static final String SOURCE = "org.eclipse.emf.converter"; //$NON-NLS-1$

	/** Converter options by UMLUtil.UML2EcoreConverter option name, without the OPTION__ prefix. */
	protected Map<String, String> options;

	public UMLImporter() {
		super();
		getFileExtensions().add("uml"); //$NON-NLS-1$
	}

	@Override
	public String getID() {
		return ID;
	}

	public Map<String, String> getOptions() {
		if (options == null) {
			options = new HashMap<String, String>();
		}
		return options;
	}

	@Override
	protected Diagnostic doComputeEPackages(Monitor monitor) throws Exception {
		List<URI> locations = getModelLocationURIs();
		if (locations.isEmpty()) {
			return new BasicDiagnostic(Diagnostic.ERROR, SOURCE, 0,
					UMLImporterPlugin.INSTANCE.getString("_UI_SpecifyAValidUMLModel_message"), null); //$NON-NLS-1$
		}
		ResourceSet resourceSet = createResourceSet();
		Collection<org.eclipse.uml2.uml.Package> packages = new ArrayList<org.eclipse.uml2.uml.Package>();
		for (URI uri : locations) {
			Resource resource = resourceSet.getResource(uri, true);
			packages.addAll(EcoreUtil.<org.eclipse.uml2.uml.Package>getObjectsByType(resource.getContents(),
					UMLPackage.Literals.PACKAGE));
		}
		EcoreUtil.resolveAll(resourceSet);
		BasicDiagnostic diagnostics = new BasicDiagnostic(SOURCE, 0,
				UMLImporterPlugin.INSTANCE.getString("_UI_ProblemsEncounteredProcessing_message"), null); //$NON-NLS-1$
		Map<Object, Object> context = new HashMap<Object, Object>();
		for (EObject converted : new UMLUtil.UML2EcoreConverter().convert(packages, getOptions(), diagnostics,
				context)) {
			if (converted instanceof EPackage) {
				getEPackages().add((EPackage) converted);
			}
		}
		return (diagnostics.getSeverity() > Diagnostic.INFO) ? diagnostics : Diagnostic.OK_INSTANCE;
	}
}
