/*
 * Extends the UML2 importer so that UML models are converted with this importer's own converter
 * and the UML-to-Ecore element map is kept. doComputeEPackages loads the model locations, converts
 * them and stores elementMap; the later steps read that map to set GenPackage base packages and to
 * match EPackages back to their UML resources, so they need doComputeEPackages to have run first.
 * presetEPackagesToGenerate decides which unconverted EPackages get converted and which are served
 * by external GenModels. It records the GenPackages it adds so that its next run can take them
 * back out. getExternalGenModels adds GenModels named by UML packages and already-loaded registry
 * GenModels. checkExportChanges compares the current selection against the original GenModel and
 * returns warnings, or null when nothing differs.
 */
package com.velmetia.ecore.export;

import com.velmetia.obf.environment.EcoreEnvironment;
import com.velmetia.obf.util.ResourceUriUtil;
import com.velmetia.obf.util.DiagnosticMerger;
import com.velmetia.obf.util.ResourceSetWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.emf.codegen.ecore.genmodel.GenModel;
import org.eclipse.emf.codegen.ecore.genmodel.GenModelPackage;
import org.eclipse.emf.codegen.ecore.genmodel.GenPackage;
import org.eclipse.emf.common.util.AbstractTreeIterator;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.converter.ConverterPlugin;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.common.util.UML2Util;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ecore.importer.UMLImporter;
import org.eclipse.uml2.uml.util.UMLUtil;

public class UmlGenModelImporter extends UMLImporter {
	
	
	/**
	 * Created by getModelPackages on its first use and then reused by it. doComputeEPackages
	 * creates its own resource set instead of using this one.
	 */
	protected ResourceSet importResourceSet;
	/**
	 * Null until doComputeEPackages assigns the converter's map view. applyUmlBasePackage,
	 * computeBasePackage and presetEPackagesToGenerate dereference it.
	 */
	private Map<org.eclipse.uml2.uml.Element, EModelElement> elementMap;
	/**
	 * GenPackages that the last presetEPackagesToGenerate run appended to the referenced list.
	 * FastCompare compares by identity and refuses duplicates.
	 */
	private List<GenPackage> addedGenPackages = new UniqueEList.FastCompare<GenPackage>();

	public UmlGenModelImporter() {
		super();
	}


	public ResourceSet createResourceSet() {
		// Every call makes a new wrapper around the environment's resource set.
		return new ResourceSetWrapper(EcoreEnvironment.getEnvironment().getResourceSet());
	}
	
	/**
	 * proxy to createResourceSet()
	 */
	public ResourceSet createWrappedResourceSet() {
		return createResourceSet();
	}
	
	@Override
	protected ResourceSet createExternalGenModelResourceSet() {
		ResourceSet resourceSet = super.createExternalGenModelResourceSet();
		return new ResourceSetWrapper(resourceSet);
	}
	
	@Override
	public void prepareGenModelAndEPackages(Monitor monitor) {
		super.prepareGenModelAndEPackages(monitor);
		// Runs after the superclass has built the GenModel, so the base packages set here replace
		// those defaults. It walks nested GenPackages recursively and needs elementMap to be set.
		processGenPackages(getGenModel().getGenPackages());
	}


	private void processGenPackages(List<GenPackage> genPackages) {
		for (GenPackage genPackage : genPackages) {
			adjustBasePackage(genPackage);
			if (!genPackage.getNestedGenPackages().isEmpty()) {
				processGenPackages(genPackage.getNestedGenPackages());
			}
		}
	}


	private void adjustBasePackage(GenPackage genPackage) {
		// check the <<Ecore::EPackage>> application and override the base package
		applyUmlBasePackage(genPackage);
		
		// Runs after the UML tag is applied, so a tagged base package is prefixed too. For example
		// "javax.model" becomes "jdk.javax.model". Any name starting with "java", such as
		// "javatools", is also matched.
		prefixJavaBasePackage(genPackage);
		
	}


	private void prefixJavaBasePackage(GenPackage genPackage) {
		String basePackage = genPackage.getBasePackage();
		if (basePackage != null) { 
			if (basePackage.startsWith("java")) {
				genPackage.setBasePackage("jdk." + basePackage);
			}
		}
	}


	private void applyUmlBasePackage(GenPackage genPackage) {
		EPackage ePackage = genPackage.getEcorePackage();
		org.eclipse.uml2.uml.Element umlPackage = null;
		// Reverse lookup by identity over the whole map; the first entry whose value is this
		// EPackage wins.
		for (Entry<org.eclipse.uml2.uml.Element, EModelElement> entry : elementMap .entrySet()) {
			if (entry.getValue() == ePackage) {
				umlPackage = entry.getKey();
				break;
			}
		}
		// If no UML package maps to the EPackage, the base package is left as it is. Otherwise
		// computeBasePackage's result is written even when it is null.
		if (umlPackage instanceof Package) {
			String computeBasePackage = computeBasePackage((Package) umlPackage);
			genPackage.setBasePackage(computeBasePackage);
		}
	}

	
	@Override
	protected void presetEPackagesToGenerate() {
		List<GenPackage> usedGenPackages = getReferencedGenPackages();
		
		// ensure we do not report usage of packages that we 'added' in previous iteration
		usedGenPackages.removeAll(addedGenPackages);
		// Removing last run's additions first ensures that only genuinely referenced GenPackages
		// count in the checks below.
		addedGenPackages.clear();
		
		super.presetEPackagesToGenerate();
		
		List<EPackage> knownEPackages = getEPackages();
		// With a single EPackage there is nothing else to classify, so the superclass selection
		// stands.
		if (knownEPackages.size() == 1)
			return;
		// verify the EPackages not marked for conversion, checking if they have associated GenModels, 
		// and if they are a resolution of UML model used as an imports

		List<EPackage> convertedEPackages = new UniqueEList.FastCompare();
		// The list collects the EPackages the superclass left unmarked for conversion. Entries are
		// dropped as they are resolved, so it ends with those still unconverted.
		for (EPackage knownEPkg : knownEPackages) {
			if (!getEPackageImportInfo(knownEPkg).isConvert())
				convertedEPackages.add(knownEPkg);
		}
		if (convertedEPackages.isEmpty())
			return;
		
		Map<EPackage, GenPackage> genModelPackages = getGenPackageMap();
		Iterator<EPackage> pkgIter = convertedEPackages.iterator();
		while (pkgIter.hasNext()) {
			EPackage candidatePkg = pkgIter.next();

			GenPackage associatedGenPackage = genModelPackages.get(candidatePkg);
			// An EPackage with no GenPackage in the external GenModels or the referenced list
			// cannot be served from outside, so it is marked for conversion and dropped.
			if (associatedGenPackage == null) {
				// no gen package associated, possibly an import for type
				pkgIter.remove();
				getEPackageImportInfo(candidatePkg).setConvert(true);
				continue;
			}
			// A package whose GenPackage is already referenced stays unconverted and leaves the
			// candidate list.
			if (usedGenPackages.contains(associatedGenPackage)) {
				//assume it's used by some package we want to export!
				pkgIter.remove();
			}
		}
		if (convertedEPackages.isEmpty())
			return;

		
		// The copy lets each candidate be matched at most once and lets the loop stop once all are
		// seen. convertedEPackages itself only loses the packages whose UML resource is one of the
		// selected locations.
		List<EPackage> packageListCopy = new ArrayList<EPackage>(convertedEPackages);
		Set<Entry<org.eclipse.uml2.uml.Element, EModelElement>> mapEntrySet = elementMap .entrySet();
		for (Entry<org.eclipse.uml2.uml.Element, EModelElement> entry : mapEntrySet) {
			if (packageListCopy.isEmpty()) break;
			EModelElement element = entry.getValue();
			if (element instanceof EPackage) {
				// use the uml URI as the base of comparison
				int pkgIndex = packageListCopy.indexOf(element);
				if (pkgIndex != -1) {
					// found a tried package
					packageListCopy.remove(pkgIndex);
					org.eclipse.emf.ecore.resource.Resource resource = entry.getKey().eResource();
					// A UML element without a resource has no URI to compare with, so its package
					// stays unconverted.
					if (resource == null)
						continue;
					URI umlResourceURI = resource.getURI();
					List<URI> modelLocationURIs = getModelLocationURIs();
					// For example, if a.uml and b.uml are selected and package P comes from b.uml,
					// P is converted even though a GenModel for it exists.
					if (modelLocationURIs.contains(umlResourceURI)) {
						// we will convert this package
						convertedEPackages.remove(element);
						getEPackageImportInfo((EPackage) element).setConvert(true);
					} 
				}
			}
		}
		
		// The remaining candidates stay unconverted. Their GenPackages are added to
		// usedGenPackages and also remembered in addedGenPackages, so the next run removes them
		// before recomputing.
		for(EPackage candidatePkg : convertedEPackages) {
			GenPackage associatedGenPackage = genModelPackages.get(candidatePkg);
			if (associatedGenPackage == null)
				continue;
			if (!usedGenPackages.contains(associatedGenPackage)) {
				// mark as used, to avoid duplicates
				addedGenPackages .add(associatedGenPackage);
				usedGenPackages.add(associatedGenPackage);
			}
		}
	}
	
	protected Map<EPackage, GenPackage> getGenPackageMap() {
		List<GenModel> genModels = getExternalGenModels();
		// The map keeps insertion order. A later put for the same EPackage replaces the earlier
		// value, so referenced GenPackages override those from external GenModels.
		LinkedHashMap<EPackage, GenPackage> genModelPackages = new LinkedHashMap<EPackage, GenPackage>();
		for(GenModel genModel : genModels) {
			collectGenPackages(genModelPackages, genModel.getGenPackages());
		}
		List<GenPackage> usedGenPackages = referencedGenPackages;
		if (usedGenPackages != null && !usedGenPackages.isEmpty()) 
			collectGenPackages(genModelPackages, usedGenPackages);
		return genModelPackages;
	}

	private void collectGenPackages( Map<EPackage, GenPackage> collectedPkgs, List<GenPackage> topPackages) {

		// The list itself is the tree root and is not returned, because includeRoot is false. Its
		// children are the list elements, and a GenPackage's children are its sub-packages.
		TreeIterator<Object> pkgIter = new AbstractTreeIterator<Object>(topPackages, false) {
			private static final long serialVersionUID = 1L;
			
			protected Iterator<GenPackage> getChildren(Object object) { 
				return object instanceof Collection<?>
					? ((Collection<GenPackage>)object).iterator()
					: ((GenPackage)object).getSubGenPackages().iterator(); 
			}
		};
		
		while(pkgIter.hasNext()) { 
			Object object = pkgIter.next();
			if (object instanceof GenPackage) {
				GenPackage genPackage = (GenPackage) object;
				// remember its package
				EPackage ePackage = getReferredEPackage(genPackage);
				collectedPkgs.put(ePackage, genPackage);
			} else {
				// no need to look into the nested packages anymore 
				// since resolved nested packages are not aggregated as (sub) genModels
				pkgIter.prune(); 
			}
		}
	}

	@Override
	public List<GenModel> getExternalGenModels() {
		// Only the first call builds the list. Later calls delegate to the superclass, which
		// returns the list kept from then.
		if (externalGenModelList == null) {
			List<GenModel> result = super.getExternalGenModels();
			Collection<Package> packages = getModelPackages();
			TreeIterator<Package> pkgIterator = 
				new EcoreUtil.ContentTreeIterator<Package>(packages) {
					protected Iterator<? extends EObject> getEObjectChildren(EObject eObject) {
						return ((Package)eObject).getNestedPackages().iterator();
					}
				};
			while(pkgIterator.hasNext()) {
				Package uml2Package = pkgIterator.next();
				// When a UML package names a GenModel, that GenModel is loaded and the subtree is
				// pruned, so nested packages are not looked up separately.
				URI genUri = UmlGenModelExporter.getGenModelUri(uml2Package);
				if (genUri != null) {
					loadExternalGenModel(result, genUri);
					pkgIterator.prune();
				}
			}
			// EPackages whose nsURI appears in the global registry contribute a GenModel only if
			// its resource is already in externalGenModelResourceSet. getResource with false never
			// loads anything here.
			Map<String, URI> ecoreRegistry = EcorePlugin.getEPackageNsURIToGenModelLocationMap();
			TreeIterator<EPackage> ecorePkgIter = 
					new EcoreUtil.ContentTreeIterator<EPackage>(getEPackages()) {
						private static final long serialVersionUID = 1L;

						protected Iterator<? extends EObject> getEObjectChildren(EObject eObject) {
							return ((EPackage)eObject).getESubpackages().iterator();
						}
					};
			while(ecorePkgIter.hasNext()) {
				EPackage ePackage = ecorePkgIter.next();
				URI genModelURI = ecoreRegistry.get(ePackage.getNsURI());
				if (genModelURI != null) {
					Resource res = externalGenModelResourceSet.getResource(genModelURI, false);
					if (res != null && res.getResourceSet() == externalGenModelResourceSet) {
						// this is loaded already
						GenModel genModel = (GenModel) EcoreUtil.getObjectByType(res.getContents(), GenModelPackage.Literals.GEN_MODEL);
						if (genModel != null)
							externalGenModelList.add(genModel);
					}
				}
			}
			
			return result;
		} 
		return super.getExternalGenModels();
	}

	
	protected Collection<Package> getModelPackages() {
		List<URI> modelLocationURIs = getModelLocationURIs();
		
		Collection<Package> result = new ArrayList<Package>();
		if (importResourceSet == null)
			importResourceSet = createWrappedResourceSet();
		for(URI uri : modelLocationURIs) {
			// Loads on demand; a resource that fails to load makes getResource throw, which ends
			// the whole method.
			Resource uml2Resource = importResourceSet.getResource(uri, true);
			EList<EObject> traversed = uml2Resource.getContents();
			// Only root objects are scanned, so nested packages are not added here. A Model counts
			// because it is a Package.
			Collection<Package> allVisible = EcoreUtil.getObjectsByType(traversed, UMLPackage.Literals.PACKAGE);
			result.addAll(allVisible);
		}
		return result;
	}

	private void loadExternalGenModel(List<GenModel> result, URI genModelURI) {
        try {
        	// Only unloaded URIs are processed, so a GenModel that is already present adds nothing
        	// to result.
        	Resource resource = externalGenModelResourceSet.getResource(genModelURI, false);
            if (resource == null) {
            	resource = externalGenModelResourceSet.getResource(genModelURI, true);
        		Resource tmpGenModelResource = null;
            	// For an xcore GenModel from a plugin, a resource is created at the URI of the
            	// first EPackage's resource. It is removed once the GenModel has been taken.
            	if ("xcore".equals(genModelURI.fileExtension()) && genModelURI.isPlatformPlugin()) {
            		// create the temporary resource
            		Resource ecoreResource = getEPackages().get(0).eResource();
            		URI target = ecoreResource.getURI();
            		tmpGenModelResource = externalGenModelResourceSet.createResource(target);
            	} 
                result.add((GenModel)EcoreUtil.getObjectByType(resource.getContents(), GenModelPackage.Literals.GEN_MODEL));
                if (tmpGenModelResource != null)
                	externalGenModelResourceSet.getResources().remove(tmpGenModelResource);
                
            }
        } catch (Exception e) {
            // Any failure, including a failed load, is logged and that GenModel is skipped, so the
            // caller still gets the rest.
            ConverterPlugin.INSTANCE.log(e);
        }
	}
	
	private String computeBasePackage(org.eclipse.uml2.uml.Package p) {
		if (p == null)
			return null;
		// A basePackage tag on the package itself always wins.
		String basePackage = ( String) UMLUtil.getTaggedValue(p, "Ecore::EPackage", "basePackage");
		if (basePackage != null)
			return basePackage;
		Package nestingPkg = p.getNestingPackage();
		// Returns null when the nesting package is itself converted. Otherwise it climbs up and
		// appends names. For example, if b sits in unconverted package a tagged "org.x", the
		// result for b is "org.x.a".
		EModelElement ePkg = elementMap.get(nestingPkg);
		if (ePkg == null) {
			String nestingBasePackage = computeBasePackage(nestingPkg);
			if (nestingBasePackage != null)
				return nestingBasePackage + "." + getPackageName(nestingPkg);
			// With no base found above, a Model or a missing nesting package gives null. Any other
			// nesting package's own name becomes the base.
			if (nestingPkg == null || nestingPkg instanceof Model) {
				return null;
			} else 
				return getPackageName(nestingPkg);
		}
		return null;
	}

	private String getPackageName(Package p) {
		// Uses the converted EPackage's name when the package has one, otherwise the UML name.
		EModelElement ePackage = elementMap.get(p);
		if (ePackage instanceof EPackage) {
			EPackage pack = (EPackage) ePackage;
			return pack.getName();
		}
		return p.getName();
	}

	/**
	 * Loads the UML models and converts them to EPackages with this importer's own converter,
	 * remembering the mapping from UML elements to Ecore elements.
	 */
	protected Diagnostic doComputeEPackages(Monitor monitor) throws Exception {
		Map<String, String> options = getOptions();
		Diagnostic result = Diagnostic.OK_INSTANCE;
		List<URI> modelLocationURIs = getModelLocationURIs();
		if (!modelLocationURIs.isEmpty()) {
			// Two units of work: one is reported after loading and the rest is finished by done
			// after conversion.
			monitor.beginTask("", 2);
			monitor.subTask
				(org.eclipse.uml2.uml.ecore.importer.UMLImporterPlugin.INSTANCE.getString
					("_UI_Loading_message", new Object [] { modelLocationURIs }));

			Collection<org.eclipse.uml2.uml.Package> umlPackages =
					new ArrayList<org.eclipse.uml2.uml.Package>();


			ResourceSet resourceSet = createWrappedResourceSet();
			for(URI uri : modelLocationURIs) {
				Resource uml2Resource = resourceSet.getResource(uri, true);
				umlPackages.addAll(EcoreUtil.getObjectsByType(uml2Resource.getContents(), UMLPackage.Literals.PACKAGE));
			}
			
			// Proxies are resolved before conversion so that cross-model references point at
			// loaded objects.
			EcoreUtil.resolveAll(resourceSet);

			monitor.worked(1);

			String source = "org.eclipse.emf.converter";
			BasicDiagnostic diagnostics = new BasicDiagnostic(source, 0, org.eclipse.uml2.uml.ecore.importer.UMLImporterPlugin.INSTANCE.getString("_UI_ProblemsEncounteredProcessing_message"), null);
			Map<Object, Object> context = new HashMap<Object, Object>();

			// Gives the UML2 converter a provider for the qualified names of elements in its
			// messages.
			context.put(UML2Util.QualifiedTextProvider.class, UMLUtil.QualifiedTextProvider.DEFAULT);

			UmlToEcoreConverter uml2UMLToEcore = new UmlToEcoreConverter(this);
			Collection<EPackage> ecorePackages = (Collection<EPackage>) uml2UMLToEcore.convert(umlPackages, options, diagnostics, context);
			getEPackages().addAll(ecorePackages);
			// This is the only place the element map is assigned.
			elementMap = uml2UMLToEcore.getElementMapView();

			monitor.done();

			// Diagnostics are returned only when worse than INFO. adjustEPackages runs for
			// anything below ERROR, so a warning both is reported and still adjusts the packages.
			if (Diagnostic.INFO < diagnostics.getSeverity()) {
				result = diagnostics;
			}
			if (Diagnostic.ERROR > diagnostics.getSeverity()) {
				adjustEPackages(monitor);
			}
		} else {
			// No model locations gives an error result without touching the monitor or elementMap.
			result = new BasicDiagnostic(
					Diagnostic.ERROR,
					"org.eclipse.emf.converter",
					0,
					org.eclipse.uml2.uml.ecore.importer.UMLImporterPlugin.INSTANCE.getString
						("_UI_SpecifyAValidUMLModel_message"),
					null);
		}
		return result;
	}
	

	/**
	 * Returns warnings describing how the current export selection and the used GenModels
	 * differ from the original generator model.
	 */
	public Diagnostic validateExportState() {
		List<GenPackage> usedGenPackages = getReferencedGenPackages();
		List<EPackage> filteredPkgs = filterReferencedEPackages(getEPackages(), usedGenPackages);
		return checkExportChanges(filteredPkgs, usedGenPackages);
	}

	
	/**
	 * Returns null when nothing differs, otherwise one warning or a merge of several. Without an
	 * original GenModel, it warns when the effective package count differs from the selected
	 * location count and when any external GenPackage is used.
	 */
	public Diagnostic checkExportChanges(List<EPackage> effectiveEPackages, List<GenPackage> usedGenPackages) {
		Diagnostic resultDiag = null;
		GenModel genModel = getOriginalGenModel();
		List<URI> locationURIs = getModelLocationURIs();
		if (genModel == null) {
			if (effectiveEPackages.size() != locationURIs.size())
				resultDiag = new BasicDiagnostic(
					Diagnostic.WARNING,
					EcoreUiPlugin.PLUGIN_ID, 
					0,
					"Additional models selected for export", 
					null);
			if (!usedGenPackages.isEmpty()) {
				Diagnostic dependentDiag = new BasicDiagnostic(
						Diagnostic.WARNING,
						EcoreUiPlugin.PLUGIN_ID, 
						0,
						"External GenModels used to resolve dependencies", 
						null);
				resultDiag = DiagnosticMerger.merge(resultDiag, dependentDiag);
			}
		} else {
			// Starts true, so a mismatch in either count is a change. Only when both counts match
			// is each foreign-model entry compared with the selected locations after makeRelative
			// against the GenModel URI.
			boolean exportsChanged = true;
			boolean dependenciesChanged = false;
			EList<GenPackage> oldExportedPackages = genModel.getGenPackages();
			EList<String> oldExportedURIs = genModel.getForeignModel();
			Resource genModelResource = genModel.eResource();
			URIConverter uriNormalizer = ResourceUriUtil.getUriConverter(genModelResource);
			URI genModelURI = genModelResource.getURI(); 
			if (oldExportedPackages.size() == effectiveEPackages.size()  &&
					oldExportedURIs.size() == locationURIs.size()) {
				exportsChanged = false; // not changed
				search_exports:
				for(String info : oldExportedURIs) {
					URI uri = URI.createURI(info);
					for(URI modelUri : locationURIs) {
						if (uri.equals(makeRelative(modelUri, genModelURI))) {
							// A null uri marks a match. The labeled break stops at the first entry
							// with no match.
							uri = null;
							break;
						}
					}
					if (uri != null) {
						// this is a new export
						exportsChanged = true;
						break search_exports;
					}
				}
			} 
			if (exportsChanged)
				resultDiag = new BasicDiagnostic(
					Diagnostic.WARNING,
					EcoreUiPlugin.PLUGIN_ID, 
					0,
					"Exported models have changed", 
					null);
			EList<GenModel> oldDependencies = collectUsedGenModels(genModel.getUsedGenPackages());
			EList<GenModel> newDependencies = collectUsedGenModels(usedGenPackages);
			// More dependency GenModels than before is a change at once. Otherwise each old
			// GenModel must be found among the new ones, compared by absolute URI, normalized when
			// a converter exists.
			if (newDependencies.size() > oldDependencies.size())
				dependenciesChanged = true;
			else {
				search_dependencies:
				for(GenModel old : oldDependencies) {
					URI oldUri = makeAbsolute(old.eResource().getURI(), genModelURI);
					if (uriNormalizer != null)
						oldUri = uriNormalizer.normalize(oldUri);
					boolean found = false;
					for(GenModel newResourceGenModel : newDependencies) {
						URI newUri = makeAbsolute(newResourceGenModel.eResource().getURI(), genModelURI);
						if (uriNormalizer != null)
							newUri = uriNormalizer.normalize(newUri);
						if (newUri.equals(oldUri)) {
							// equal - already used
							found = true;
							break;
						}
					}
					if (!found) {
						dependenciesChanged = true;
						break search_dependencies;
					}
				}
			}
			if (dependenciesChanged) {
				Diagnostic dependentDiag = new BasicDiagnostic(
						Diagnostic.WARNING,
						EcoreUiPlugin.PLUGIN_ID, 
						0,
						"External dependencies have changed", 
						null);
				resultDiag = DiagnosticMerger.merge(resultDiag, dependentDiag);
			}
		}
		return resultDiag;
	}


	public Map<org.eclipse.uml2.uml.Element, EModelElement> getElementMap() {
		// Null until doComputeEPackages has run.
		return elementMap;
	}

	/**
	 * For each GenPackage, climbs the containing GenPackages until one reports a GenModel. A
	 * package with none in its chain contributes nothing. The unique list makes several packages
	 * from one GenModel count once.
	 */
	private static EList<GenModel> collectUsedGenModels(List<GenPackage> genPackages) {
		EList<GenModel> genModels = new UniqueEList.FastCompare<GenModel>();
		for (GenPackage genPackage : genPackages) {
			// walk up the containing packages until one knows its GenModel
			for (GenPackage current = genPackage; current != null; current = current.eContainer() instanceof GenPackage
					? (GenPackage) current.eContainer() : null) {
				GenModel usedGenModel = current.getGenModel();
				if (usedGenModel != null) {
					genModels.add(usedGenModel);
					break;
				}
			}
		}
		return genModels;
	}
	
}
