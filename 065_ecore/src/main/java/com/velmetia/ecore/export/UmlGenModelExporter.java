package com.velmetia.ecore.export;

import com.velmetia.obf.codegen.CodeGenSettings;
import com.velmetia.umllab.ui.UmlLabPlugin;
import com.velmetia.obf.environment.EcoreEnvironment;
import com.velmetia.obf.environment.GuardedTask;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.util.AnnotationUtil;
import com.velmetia.obf.util.DiagnosticMerger;
import com.velmetia.obf.util.ResourceSetWrapper;
import com.velmetia.obf.util.ResourceUriUtil;
import com.velmetia.obf.util.ResultTask;
import com.velmetia.ecore.wizard.GenModelImportWizard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.emf.codegen.ecore.genmodel.GenModel;
import org.eclipse.emf.codegen.ecore.genmodel.GenModelPackage;
import org.eclipse.emf.codegen.ecore.genmodel.GenPackage;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticException;
import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.converter.ConverterPlugin;
import org.eclipse.emf.converter.ModelConverter;
import org.eclipse.emf.converter.util.ConverterUtil;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.importer.ImporterPlugin;
import org.eclipse.emf.importer.ModelImporter;
import org.eclipse.emf.transaction.ExceptionHandler;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.ecore.importer.UMLImporter;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.osgi.service.prefs.BackingStoreException;

public class UmlGenModelExporter {

	private static final String GENMODEL_NS_URI = "http://ns.ixveza.de/umllab/genmodel";

	/**
	 * Whether the corresponding Ecore should be updated when the UML is saved.
	 */
	public static final String UPDATE_ECORE_ON_SAVE = "updateEcoreOnSave";
	
	/**
	 * Mask selecting the category part of a diagnostic code.
	 */
	public static final int CODE_CATEGORY_MASK = 0x000f0000;

	/**
	 * A diagnostic code indicating that a GenModel already exists or that the exporter
	 * could not be initialized.
	 */
	public static final int ERROR_CODE_GENMODEL_EXISTS = 1 << 16;

	/*
	 * Code categories for export diagnostics.
	 */
	public static final int ANALYSIS_CODE = 1 << 17;
	public static final int EXPORT_CODE = 1 << 18;

	/**
	 * A constant for the empty path.
	 */
	private static final IPath EMPTY_PATH = new Path("");

	private static Profile ecoreProfile;

	static protected class ModelAnalyzer {

		/**
		 * Returns the importer's EPackages, filtered by the referenced GenPackages having valid references.
		 * The EPackages must be computed before, using
		 * {@link ModelImporter#computeEPackages(Monitor)}.
		 */
		protected static List<EPackage> collectEPackages(ModelImporter importer) {
			// With no valid referenced GenPackages, all of the importer's EPackages are returned
			// unfiltered.
			return filterEPackages(importer, collectValidGenPackages(importer));
		}

		private static List<EPackage> filterEPackages(ModelImporter importer, List<GenPackage> genPackages) {
			return genPackages.isEmpty() ? importer.getEPackages() : importer
					.filterReferencedEPackages(importer.getEPackages(), genPackages);
		}

		public static List<GenPackage> collectValidGenPackages(ModelImporter importer) {
			List<GenPackage> result = new ConverterUtil.GenPackageList();
			for (GenPackage genPackage : importer.getReferencedGenPackages()) {	
				if (importer.getReferenceGenPackageConvertInfo(genPackage).isValidReference()) {
					result.add(genPackage);
				}
			}
			return result;
		}

		public static void disableUnselectedConvert(ModelImporter importer, List<EPackage> ePackages) {
			for (EPackage ePackage : importer.getEPackages()) {
				ModelConverter.EPackageConvertInfo ePackageConvertInfo = importer.getEPackageConvertInfo(ePackage);
				// Convert flags are only ever cleared here, never set.
				if (!ePackages.contains(ePackage) || !ePackageConvertInfo.isConvert()) {
					ePackageConvertInfo.setConvert(false);
				}
			}
		}

		/**
		 * Computes and checks the models.
		 * Loads models referenced from UML; reports any errors that may result.
		 */
		protected static Diagnostic analyzeInWorkspace(final ModelImporter importer, IProgressMonitor monitor) {
			// A diagnostic that is not OK is carried out of the workspace run as an exception and
			// comes back as the result; success always yields OK_INSTANCE.
			IWorkspaceRunnable workspaceRunnable =
				new IWorkspaceRunnable() {
					@Override
					public void run(IProgressMonitor monitor) throws CoreException {
						Monitor basicMonitor = BasicMonitor.toMonitor(monitor);

						try {
							Diagnostic diagnostic = computeAndCheck(importer, basicMonitor);
							if (diagnostic != null && diagnostic.getSeverity() != Diagnostic.OK) {
								throw new DiagnosticException(diagnostic);
							}
						} catch (Exception e) {
							throw DiagnosticException.toCoreException
								(e instanceof DiagnosticException ? (DiagnosticException)e : new DiagnosticException(ConverterUtil.createErrorDiagnostic(e, true)));
						} finally {
							basicMonitor.done();
						}
					}
				};

			Diagnostic diagnostic = null;
			try {
				ResourcesPlugin.getWorkspace().run(workspaceRunnable, monitor);
			} catch (Exception e) {
				ImporterPlugin.INSTANCE.log(e);
				diagnostic = ConverterUtil.createErrorDiagnostic(e, true);
			}


			return diagnostic != null ? diagnostic : BasicDiagnostic.OK_INSTANCE;
		}

		protected static Diagnostic computeAndCheck(ModelImporter importer, Monitor monitor) throws Exception {
			Diagnostic diagnostic = null;

			// If computing or adjusting the EPackages fails, the file name check is skipped and
			// the failure is returned alone.
			try {
				diagnostic = importer.computeEPackages(monitor);
				importer.adjustEPackages(monitor);
			} catch (Exception e) {
				diagnostic = ConverterUtil.createErrorDiagnostic(e, true);
				return diagnostic;
			}
			Diagnostic genModelDiagnostic = importer.checkGenModelFileName();
			if (genModelDiagnostic.getSeverity() != Diagnostic.OK) {
				// A non-OK file name diagnostic replaces an OK result or is merged into a non-OK
				// one.
				if (diagnostic.getSeverity() == Diagnostic.OK) {
					diagnostic = genModelDiagnostic;
				} else {
					diagnostic = ConverterUtil.mergeDiagnostic(diagnostic, genModelDiagnostic);
				}
			}
			return diagnostic;
		}

		/**
		 * Returns the list of convertible EPackages contained in the models
		 * associated with this importer.  The EPackages must be computed before, using
		 * {@link ModelImporter#computeEPackages(Monitor)}.
		 */
		public static List<EPackage> getConvertibleEPackages(ModelImporter importer) {
			return filterConvertible(importer, importer.getEPackages());
		}

		/**
		 * filter <code>ePackages</code> to keep only convertible ones
		 */
		protected static List<EPackage> filterConvertible(ModelImporter importer, List<EPackage> ePackages) {
			// Works on a copy, so the list that was passed in is left unchanged.
			List<EPackage> ret = new ArrayList<EPackage>(ePackages);
			for (Iterator<EPackage> it = ret.iterator(); it.hasNext();) {
				if (!importer.getEPackageConvertInfo(it.next()).isConvert()) {
					it.remove();
				}
			}
			return ret;
		}
		
		/**
		 * This method is called after loading models.
		 * It performs a bunch of consistency checks.
		 */
		public static Diagnostic validateReferences(UmlGenModelImporter importer) {
			Diagnostic diagnostic = null;
			
			// First check for duplicate NS URIs in referenced models.
			Map<String, GenPackage> map = new HashMap<String, GenPackage>();
			for (GenPackage genPackage : importer.getReferencedGenPackages()) {
				// Every GenPackage whose NS URI was already seen produces an error naming both
				// GenPackages.
				GenPackage previous = map.put(genPackage.getNSURI(), genPackage);
				if (previous != null) {
					String message = ConverterPlugin.INSTANCE.getString("_UI_SameReferencedNSURI_error", //$NON-NLS-1$
							new Object[] { getInterfacePackageName(previous), getInterfacePackageName(genPackage) });
					diagnostic = DiagnosticMerger.merge(diagnostic, new BasicDiagnostic(Diagnostic.ERROR,
							"com.velmetia.ecore.ui", 0, message, new Object[] { previous, genPackage }));
				}
				
			}

			// Required packages are collected from every converted package, and also from
			// unconverted ones that are not among the selected EPackages.
			List<EPackage> ePackages = collectEPackages(importer); 
			List<EPackage> usedReferences = new ConverterUtil.EPackageList(); 
			List<EPackage> convertiblePackages = new ArrayList<EPackage>(importer.getEPackages());			
			for (Iterator<EPackage> it = convertiblePackages.iterator(); it.hasNext();) {
				EPackage ePackage = it.next();
				if (!importer.getEPackageConvertInfo(ePackage).isConvert()) {
					it.remove();
					// check if reference are used
					if (!ePackages.contains(ePackage))
						usedReferences.addAll(ConverterUtil.computeRequiredPackages(ePackage));
				} else {
					usedReferences.addAll(ConverterUtil.computeRequiredPackages(ePackage));
				}
			}
			Map<String, EPackage> ePackageMap = new HashMap<String, EPackage>();
			for (EPackage usedReference : usedReferences) {
				// Check the root package of each required package.
				EPackage top = usedReference;
				while (top.getESuperPackage() != null)
					top = top.getESuperPackage();

				// For a converted root, its Ecore file name must be unique and valid. A selected
				// root that is not converted but still required is an error.
				if (convertiblePackages.contains(top)) {
					
					ModelImporter.EPackageImportInfo ePackageImportInfo = importer.getEPackageImportInfo(top);
					String ecoreFileName = ePackageImportInfo.getEcoreFileName();
					EPackage previous = ePackageMap.put(ecoreFileName, top);
					
					// Meeting the same root again through another required package is not a
					// duplicate.
					if (previous != null && previous != top) {
						diagnostic = DiagnosticMerger.merge(diagnostic, new BasicDiagnostic(Diagnostic.ERROR,
								"com.velmetia.ecore.ui", 0, ImporterPlugin.INSTANCE
										.getString("_UI_DuplicateEcoreNames_message"), new Object[] { ecoreFileName })); //$NON-NLS-1$
					}

					Diagnostic conflictingFileNamesDiagnostic = importer.checkEcoreModelFileName(
						ecoreFileName, top.getName());
					if (conflictingFileNamesDiagnostic.getSeverity() != Diagnostic.OK) {
						diagnostic = DiagnosticMerger.merge(diagnostic, conflictingFileNamesDiagnostic);
					}
				} else if (ePackages.contains(top)) {
					String message = ConverterPlugin.INSTANCE.getString("_UI_PackageIsUsedBySelectedPackage_message",
							new Object[] { getPackageDisplayName(importer, top) });
					diagnostic = DiagnosticMerger.merge(diagnostic, new BasicDiagnostic(Diagnostic.ERROR,
							"com.velmetia.ecore.ui", 0, message, new Object[] { top }));
				} 
			}
			
			Diagnostic exportDiagnostic = importer.validateExportState();
			Diagnostic merged = DiagnosticMerger.merge(diagnostic, exportDiagnostic);
			
			// No problem found gives OK_INSTANCE rather than null.
			return (merged == null) ? BasicDiagnostic.OK_INSTANCE : merged;
		}

		private static String getPackageDisplayName(ModelImporter importer, final EPackage ePackage) {
			GenPackage genPackage = importer.getGenModel().findGenPackage(ePackage);

			if (genPackage != null) {
				return getInterfacePackageName(genPackage);
			}

			return ConverterUtil.getQualifiedName(ePackage);
		}

		private static String getInterfacePackageName(GenPackage genPackage) {
			return genPackage.getInterfacePackageName();
		}

		/**
		 * Returns the GenModels of the referenced GenPackages, together with the external
		 * GenModels and the GenModels used by the original GenModel.
		 */
		protected static List<GenModel>  collectGenModels(ModelImporter importer) {
			// Duplicates are detected by identity, so the same GenModel is listed once.
			List<GenModel> ret = new UniqueEList.FastCompare<GenModel>();

			for (GenPackage genPackage : importer.getReferencedGenPackages()) {
				ret.add(genPackage.getGenModel());
			}

			addExternalGenModels(importer, ret);
			addUsedGenModels(importer, ret);

			return ret;
		}

		/**
		 * Add the GenModels corresponding to the used packages of the 
		 * original GenModel.
		 * 
		 * @param importer the importer providing the original GenModel
		 * @param usedGenModels The list of already added GenModels.
		 */
		private static void addUsedGenModels(ModelImporter importer, List<GenModel> usedGenModels) {
			GenModel originalGenModel = importer.getOriginalGenModel();
			if (originalGenModel == null) {
				return;
			}

			// Only add GenModels that are used from the original GenModel that is edited.
			//
			for (Iterator usedGenPackages = originalGenModel.getUsedGenPackages().iterator(); usedGenPackages.hasNext();) {
				GenPackage usedGenPackage = (GenPackage)usedGenPackages.next();
				GenModel usedGenModel = usedGenPackage.getGenModel();
				if (usedGenModel != null) {
					URI usedGenModelURI = usedGenModel.eResource().getURI();
					boolean found = false;
					for (Iterator<GenModel> it = usedGenModels.iterator(); it.hasNext();) {
						GenModel currentGenModel = it.next();
						if (usedGenModelURI.equals(currentGenModel.eResource().getURI())) {
							found = true;
							break;
						}
					}
					if (!found) {
						usedGenModels.add(usedGenModel);
					}
				}
			}
		}

		/**
		 * Adds the importer's external GenModels to the list of usedGenModels, skipping those
		 * that are already present or share a resource URI with a present one.
		 * 
		 * @param importer the importer providing the external GenModels
		 * @param usedGenModels The GenModels currently being used.
		 */
		private static void addExternalGenModels(ModelImporter importer, List<GenModel> usedGenModels) {
			List<GenModel> genModels = new ArrayList<GenModel>(importer.getExternalGenModels());
			if (genModels.isEmpty()) {
				return;
			}

			GenModel existingGenModel = importer.getGenModel();
			boolean replacingExisting = existingGenModel != null && usedGenModels.contains(existingGenModel);

			// Temporarily add the existing GenModel so that external models equivalent to it are skipped.
			//
			if (!replacingExisting)
			{
				usedGenModels.add(existingGenModel);
			}

			// Drop the external models that are already present or equivalent to a present one.
			//
			for (Iterator<GenModel> i = usedGenModels.iterator(); i.hasNext();) {
				GenModel currentModel = i.next();
				URI currentModelURI = currentModel.eResource() != null?currentModel.eResource().getURI() : null;

				for (Iterator<GenModel> j = genModels.iterator(); j.hasNext();) {
					GenModel model = j.next();
					if (currentModel == model) {
						j.remove();
					} else if (currentModelURI != null && currentModelURI.equals(model.eResource() != null? model.eResource().getURI(): null)) {
						j.remove();
					}
				}
			}

			usedGenModels.addAll(genModels);

			// Remove the temporarily added GenModel again.
			//
			if (!replacingExisting) {
				usedGenModels.remove(existingGenModel);
			}

		}
	}

	/**
	 * Returns the URI of the GenModel recorded in the annotation of a package.
	 * 
	 * @param umlPackage a root UML model
	 * @return the URI of its GenModel, if known; <code>null</code> otherwise
	 */
	public static URI getGenModelUri(final Package umlPackage) {
		String value = AnnotationUtil.getAnnotationValue(umlPackage, GENMODEL_NS_URI,
				"href");
		return (value == null)
				? null
				: URI.createURI(value, true);
	}

	public static IPath getGenModelPath(final Package umlPackage) {
		IPath result = null;

		URI value = getGenModelUri(umlPackage);
		// Only platform resource URIs map to a workspace path; any other stored URI yields null.
		if ((value != null) && value.isPlatformResource()) {
			String str = value.toPlatformString(true);
			result = new Path(str);
		}

		return result;
	}

	/**
	 * Sets the GenModel URI annotation on the given {@code umlPackage}.
	 * 
	 * @param umlPackage the root package on which to set the annotation
	 * @param genModelUri the URI to install in the GenModel URI annotation
	 */
	public static void setGenModelUri(final Package umlPackage, URI genModelUri) {
		if (genModelUri == null) {
			removeGenModelUri(umlPackage);
		} else {
			// Re-parsing the URI gives its string the same escaped form that getGenModelUri
			// parses, so the comparison below matches an unchanged value.
			String hrefHint = URI.createURI(genModelUri.toString(), true).toString();

			// only update if the value has really changed
			String value = AnnotationUtil.getAnnotationValue(umlPackage, GENMODEL_NS_URI,
					"href");

			// Writing only on a real change keeps the resource unmodified otherwise, which
			// updateGenModelPathAnnotation relies on to skip a save.
			if ((value == null) || !hrefHint.equals(value)) {
				AnnotationUtil.setAnnotationValue(umlPackage, GENMODEL_NS_URI,
						"href", hrefHint);
			}
		}
	}

	/**
	 * Removes the GenModel path annotation from a UML package, if it has one.
	 * 
	 * @param umlPackage the package from which to remove the annotation
	 */
	public static void removeGenModelUri(Package umlPackage) {
		EAnnotation genModelAnnot = AnnotationUtil.findAnnotation(umlPackage, GENMODEL_NS_URI, false);

		if (genModelAnnot != null) {
			// Only the href detail is removed; the annotation itself is dropped only when nothing
			// else is left in it.
			genModelAnnot.getDetails().removeKey("href");

			if (AnnotationUtil.isAnnotationEmpty(genModelAnnot)) {
				AnnotationUtil.removeAnnotation(genModelAnnot);
			}
		}
	}

	/**
	 * Obtains the setting of the {@link #UPDATE_ECORE_ON_SAVE Update Ecore On Save}
	 * preference for specified UML package.
	 * 
	 * @param umlPackage a UML package
	 * @return the "update Ecore on save" setting, if known, or {@code null} if not
	 * 
	 * @see #UPDATE_ECORE_ON_SAVE
	 */
	public static Boolean getUpdateEcoreOnSave(Package umlPackage) {
		try {
			EcoreUiPlugin plugin = EcoreUiPlugin.getDefault();
			IEclipsePreferences prefs = plugin.getPackagePreferences(umlPackage);

			// Tri-state result: null when the preference node is absent or the preference store
			// cannot be read.
			return prefs.nodeExists(UPDATE_ECORE_ON_SAVE)
					? prefs.getBoolean(UPDATE_ECORE_ON_SAVE, false)
					: null;
		} catch (BackingStoreException e) {
			return null;
		}
	}

	/**
	 * Computes the path to which a GenModel should be saved.
	 * 
	 * @param converter a model converter (for an Ecore or UML package)
	 * @param modelLocation an optional location from which to compute the path
	 *    to its GenModel, if needed. This may be {@code null}
	 * @return the path to the GenModel for the given package
	 */
	public static IPath resolveGenModelPath(ModelImporter converter, IPath modelLocation) {
		// Precedence: the original GenModel path, then the importer's explicit path, then its
		// container plus the default file name, then the model location, then the model project.
		// The result is null when none of these is known.
		IPath result;

		result = converter.getOriginalGenModelPath();
		if (result != null) {
			return result;
		}

		result = converter.getGenModelPath();
		if (result != null) {
			return result;
		}

		result = converter.getGenModelContainerPath();
		if (result != null) {
			// Base the GenModel file base name on the source models
			result = result.append(defaultGenModelFileName(converter));
			return result;
		}

		// Without a given location, only the first model location URI is used, and only if it is a
		// platform resource.
		if (modelLocation == null) {
			List<URI> uris = converter.getModelLocationURIs();
			if (!uris.isEmpty()) {
				URI uri = uris.get(0);

				if (uri.isPlatformResource()) {
					String path = uri.toPlatformString(true);
					modelLocation = new Path(path);
				}
			}
		}

		if (modelLocation != null) {
			// e.g. /proj/model/shop.uml becomes /proj/model/shop.genmodel.
			return modelLocation.removeFileExtension().addFileExtension("genmodel");
		}

		String projectName = converter.getModelProjectName();
		if (projectName != null) {
			result = converter.computeGenModelContainerPath(new Path(projectName));
			result = result.append(defaultGenModelFileName(converter));
		}

		return result;
	}
	
	public static String defaultGenModelFileName(final ModelImporter converter) {
		String result = converter.computeDefaultGenModelFileName();
		
		return (result != null)
			? result
			: "My.genmodel"; //$NON-NLS-1$
	}

	public static void applyDefaultOptions(UMLImporter converter) {
		setDefaultOptions(converter.getOptions());
	}

	public static void setDefaultOptions(Map<String, String> options) {
		putDefaultOption(options, "ECORE_BASE_TYPES", "PROCESS");
		putDefaultOption(options, "ECORE_DATA_TYPES", "IGNORE");
		putDefaultOption(options, "EMPTY_ROOT_PACKAGES", "DISCARD");
		putDefaultOption(options, "ECORE_TAGGED_VALUES", "PROCESS");
		putDefaultOption(options, "DERIVED_FEATURES", "PROCESS");
		putDefaultOption(options, "DUPLICATE_FEATURE_INHERITANCE", "DISCARD");
		putDefaultOption(options, "DUPLICATE_FEATURES", "PROCESS");
		putDefaultOption(options, "DUPLICATE_OPERATION_INHERITANCE", "DISCARD");
		putDefaultOption(options, "DUPLICATE_OPERATIONS", "REPORT");
		putDefaultOption(options, "REDEFINING_OPERATIONS", "PROCESS");
		putDefaultOption(options, "REDEFINING_PROPERTIES", "PROCESS");
		putDefaultOption(options, "SUBSETTING_PROPERTIES", "PROCESS");
		putDefaultOption(options, "UNION_PROPERTIES", "PROCESS");
		putDefaultOption(options, "SUPER_CLASS_ORDER", "IGNORE");
		putDefaultOption(options, "ANNOTATION_DETAILS", "PROCESS");
		putDefaultOption(options, "INVARIANT_CONSTRAINTS", "PROCESS");
		putDefaultOption(options, "OPERATION_BODIES", "PROCESS");
		putDefaultOption(options, "COMMENTS", "PROCESS");
		putDefaultOption(options, "CAMEL_CASE_NAMES", "IGNORE");
	}

	private static void putDefaultOption(Map<String, String> options, String key, String defaultValue) {
		// Values the caller already set are kept; only missing keys get the default.
		if (options.get(key) == null) {
			options.put(key, defaultValue);
		}
	}

	public static boolean hasDefaultOptions(UMLImporter converter) {
		Map<String, String> importerOptions = converter.getOptions();
		Map<String, String> defaultOptions = new HashMap<String, String>();
		setDefaultOptions(defaultOptions);
		// True when every default key/value pair is present; additional importer options do not
		// matter.
		return importerOptions.entrySet().containsAll(defaultOptions.entrySet());
	}

	public static boolean isGenModelFile(ModelImporter converter, IFile file) {
		List<URI> uris = converter.getModelLocationURIs();
		// Only an importer with exactly one model location can match the file.
		if (uris.size() != 1) {
			return false;
		}
		URI uri = uris.get(0);
		if (!uri.isPlatformResource()) {
			// A URI that is not a platform URI is normalized first, since URI mappings may turn it
			// into one.
			uri = EcoreEnvironment.getInstance().getResourceSet().getURIConverter().normalize(uri);
		}
		if (uri.isPlatformResource()) {
			if (uri.toPlatformString(true).equals(file.getFullPath().toString())) {
				return true;
			}
		}
		IFile sourceFile = ResourceUriUtil.getFileForUri(uri,
				EcoreEnvironment.getInstance().getResourceSet().getURIConverter());
		if (sourceFile != null && sourceFile.equals(file)) {
			return true;
		}
		return false;
	}


	/**
	 * Obtains the category code of the specified diagnostic or, if it has none,
	 * of the first diagnostic in its tree that has one.
	 * 
	 * @param diagnostic a diagnostic
	 * @return the category code, or {@code 0} if there is not one
	 */
	public static int getDiagnosticCategory(Diagnostic diagnostic) {
		// The mask keeps bits 16 to 19. ERROR_CODE_GENMODEL_EXISTS is 0x10000, ANALYSIS_CODE
		// 0x20000 and EXPORT_CODE 0x40000, so a code of 0x40003 gives 0x40000.
		int category = diagnostic.getCode() & CODE_CATEGORY_MASK;
		if (category != 0) {
			return category;
		}

		// Depth-first over the children; the first nonzero category found wins, and 0 is returned
		// when no diagnostic in the tree has one.
		for (Diagnostic next : diagnostic.getChildren()) {
			if ((category = getDiagnosticCategory(next)) != 0) {
				break;
			}
		}

		return category;
	}

	public static void exportGenModel(IFile importFile, boolean batchMode, IProgressMonitor monitor, IAdaptable adaptable) {
		doExport(importFile, null, batchMode, monitor, adaptable);
	}

	public static void exportGenModelForPackage(Package p, boolean batchMode, IProgressMonitor monitor, IAdaptable adaptable) {
		doExport(null, p, batchMode, monitor, adaptable);
	}

	private static void doExport(IFile importFile, Package p, boolean batchMode, IProgressMonitor monitor, IAdaptable adaptable) {
		if (Display.getCurrent() != null) {
			ISchedulingRule rule = Job.getJobManager().currentRule();
			// From the display thread, the caller must already hold the workspace rule and the
			// model lock; the export runs synchronously under both.
			if ((rule == null) || !rule.contains(getWorkspaceRule())) {
				throw new IllegalStateException("Invalid call from display thread without necessary workspace lock"); //$NON-NLS-1$
			}
			if (EcoreEnvironment.hasModelLock() == false) {
				throw new IllegalStateException("Invalid call from display thread without model lock"); //$NON-NLS-1$
			}
		}
		
		Diagnostic diagnostic = null;
		
		Package pack = p;
		
		SubMonitor progress = SubMonitor.convert(monitor, "Export Ecore GenModel", 100);
		
		if (!batchMode) {
			// run a simple load first, to detect whether user interaction is needed
			Package[] contextPack = {p};
			// Non-batch mode first tries a silent export. It returns on success; on a
			// DiagnosticException it falls through to the wizard, passing the failure on as the
			// initial diagnostic.
			try {
				exportArtifacts(importFile, contextPack, progress.newChild(80));
				return;
			} catch (DiagnosticException e) {
				// The silent attempt may have used up to 80 ticks; the budget is reset so the
				// wizard step gets a full allocation.
				progress.setWorkRemaining(100);
				diagnostic = BasicDiagnostic.toDiagnostic(e);
				// exportArtifacts writes the package it loaded into contextPack, so the wizard
				// reuses it instead of loading it again.
				pack = contextPack[0]; // for additional diagnostic info
			}
		}
		
		// Get the model file from the resource.
		IFile modelFile = (importFile != null) ? importFile : ResourceUriUtil.getFileForResource(pack.eResource());
		final UmlGenModelImporter importer = createDefaultExporter();
		Display display = UmlLabPlugin.getDisplay(adaptable);
		// Only a failed silent attempt has already reported its diagnostic to the user; in batch
		// mode the wizard starts with no diagnostic.
		runExportInUi(importer, pack, modelFile, diagnostic, !batchMode, progress.newChild(100), display);
	}
	
	static int runExportInUi(final UmlGenModelImporter importer, final Package pack, final IFile modelFile,
			final Diagnostic diagnostic, final boolean diagnosticLoggedToUser, IProgressMonitor monitor, Display display) {

		final ResultTask<Integer> openWizard =
			new ResultTask<Integer>() {
				public Integer computeResult() {
					return openExportWizard(importer, pack, modelFile, diagnostic, diagnosticLoggedToUser);
				}

				public Object calculate() {
					return computeResult();
				}
			};

		Diagnostic resultDiagnostic =
			runInWorkspace(wrapForDisplay(display, openWizard), getWorkspaceRule(),
				monitor, "Export Ecore Model");
		
		// Respond to the diagnostic.
		switch (resultDiagnostic.getSeverity()) {
		// INFO and WARNING are only logged, and the wizard's return code still counts.
		case Diagnostic.INFO:
		case Diagnostic.WARNING:
			StatusLog.getInstance().log(BasicDiagnostic.toIStatus(resultDiagnostic));
			break;
		case Diagnostic.ERROR:
			StatusLog.getInstance().log(BasicDiagnostic.toIStatus(resultDiagnostic));
			// an error cancels like a cancellation
		case Diagnostic.CANCEL:
			return Window.CANCEL;
		default:
			break;
		}

		// A null result means the wizard never ran, for example because the workspace run failed
		// before reaching the display thread.
		Object result = openWizard.getResult();
		return (result == null) ? Window.CANCEL : (Integer)result;
	}
	
	public static IWorkspaceRunnable wrapForDisplay(final Display targetDisplay, final Runnable action) {
		return new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				final Display display = (targetDisplay == null) ? UmlLabPlugin.getStandardDisplay() : targetDisplay;
				final Runnable runnable;
				final ISchedulingRule heldRule;
				IJobManager manager = Job.getJobManager();

				// On the display thread the action runs directly. From any other thread, syncExec
				// blocks the caller, so a rule held by the caller is moved to the display thread;
				// otherwise the action could not use that rule while the caller waits.
				if (display.getThread() == Thread.currentThread()) {
					runnable = action;
					heldRule = null;
				} else {
					// Transfer the currently held rule to the display thread while the action runs there.
					heldRule = manager.currentRule();
					final Runnable wrappedRunnable = EcoreEnvironment.wrapRunnable(action);
				
					if (heldRule != null) {
						final Thread originalThread = Thread.currentThread();
						final Thread displayThread = display.getThread();
						
						// beginRule nests the held rule once more before the transfer, so the
						// endRule in the finally block below releases only this extra nesting and
						// the caller still holds its rule.
						manager.beginRule(heldRule, null);
						manager.transferRule(heldRule, displayThread);
						
						runnable = new Runnable() {
							@Override
							public void run() {
								try {
									wrappedRunnable.run();
								} finally {
									// The rule goes back to the original thread before syncExec
									// returns, so endRule below runs on the thread that owns it
									// again.
									Job.getJobManager().transferRule(heldRule, originalThread);
								}
							}
						};
					} else {
						runnable = wrappedRunnable;
					}
				}

				try {
					display.syncExec(runnable);
				} finally {
					if (heldRule != null) {
						manager.endRule(heldRule);
					}
				}
			}
		};
	}
	
	static int openExportWizard(UmlGenModelImporter importer, Package pack, IFile modelFile, Diagnostic diagnostic,
			boolean diagnosticLoggedToUser) {
		GenModelImportWizard wizard = new GenModelImportWizard();

		// Initialize the wizard
		IWorkbench workbench = PlatformUI.getWorkbench();

		wizard.init(workbench, new StructuredSelection(modelFile));

		// Set up the importer
		wizard.setDiagnostic(diagnostic);
		wizard.setModelConverter(importer);
		if (pack != null) {
			wizard.openPackage(pack);
		} else {
			wizard.setModelFile(modelFile);
		}

		// If there is an original GenModel, set it up.
		//
		IPath genModelPath = getGenModelPath(pack);
		IFile originalGenModelFile = (genModelPath == null)? null : getWorkspaceRoot().getFile(genModelPath);
		if ((originalGenModelFile != null) && originalGenModelFile.exists()) {
			wizard.setErrorsReported(diagnosticLoggedToUser);
			wizard.setOriginalGenModelFile(originalGenModelFile);
		}
		
		WizardDialog dialog = new WizardDialog(workbench.getActiveWorkbenchWindow().getShell(), wizard);
		return dialog.open();
	}
	
	static void exportArtifacts(IFile importFile, Package[] contextPack, IProgressMonitor monitor)
			throws DiagnosticException {
		SubMonitor progress = SubMonitor.convert(monitor, "Export Ecore Artifacts", 100);
		
		Package pack;
		if (contextPack[0] == null) {
			//load package again
			pack = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getManagerService().loadPackage(importFile.getFullPath().toString(), monitor);
			contextPack[0] = pack;
			progress.worked(10);
		} else {
			pack = contextPack[0];
			// Loading costs 10 ticks; when the package is given those ticks are skipped so the
			// export still gets 90.
			progress.setWorkRemaining(90);
		}
		try {
			exportGenModelForPackage(pack, false, progress.newChild(90));
		} catch (DiagnosticException e) {
			// DiagnosticExceptions pass through unchanged; every other failure is wrapped so that
			// callers only ever see DiagnosticException.
			throw e;
		} catch (Exception e) {
			Diagnostic diag = ConverterUtil.createErrorDiagnostic(e, true);
			throw new DiagnosticException(diag);
		}
	}

	public static GenModel loadGenModel(Package umlPackage) {
		URI genModelUri = getGenModelUri(umlPackage);
		if (genModelUri == null) {
			return null;
		}
		Resource genModelResource = new ResourceSetWrapper(umlPackage.eResource().getResourceSet()).getResource(
			genModelUri, true);
		List<EObject> genModelList = genModelResource.getContents();
		return (GenModel)EcoreUtil.getObjectByType(genModelList, GenModelPackage.Literals.GEN_MODEL);
	}

	public static void exportGenModelForPackage(Package umlPackage, boolean generateEcore, IProgressMonitor monitor)
			throws DiagnosticException {
		IPath path = getGenModelPath(umlPackage);
		if (path == null) {
			path = EMPTY_PATH;
		}
		exportGenModelToPath(umlPackage, path, generateEcore, monitor);
	}

	/**
	 * Exports the GenModel and Ecore models for the specified {@code umlPackage} and updates
	 * its GenModel path annotation.
	 *
	 * @param umlPackage the package to export
	 * @param location the path to store the GenModel.  If the empty {@link #EMPTY_PATH path}
	 *    is specified, then the GenModel path is computed by the importer
	 * @param lenient if {@code true} then diagnostics below error severity are tolerated
	 *    during the export; otherwise, any diagnostic that is not OK rejects the export
	 * @param monitor a progress monitor
	 * @throws DiagnosticException if the export failed for any reason
	 */
	public static void exportGenModelToPath(final Package umlPackage, final IPath location, final boolean lenient,
			IProgressMonitor monitor) throws DiagnosticException {
		IPath theGenModelPath = location;
		// Only the EMPTY_PATH constant itself, compared by identity, means "let the importer
		// compute the path"; an equal but distinct empty Path is passed on unchanged.
		if (theGenModelPath == EMPTY_PATH) {
			theGenModelPath = null;
		}
		// One-element array so the anonymous runnable can hand the path it resolved back out; line
		// 918 writes that path, not the requested one, into the annotation.
		final IPath[] pathHolder = { theGenModelPath };
		// Run the GenModel and Ecore export within the workspace.
		Diagnostic diagnostic = runInWorkspace(new IWorkspaceRunnable() {

			@Override
			public void run(IProgressMonitor pm) throws CoreException {
				SubMonitor progress = SubMonitor.convert(pm, "Exporting GenModel", 100);

				// create the Ecore and GenModel importers
				//
				UmlGenModelImporter importer;
				try {
					importer = createExporter(umlPackage, pathHolder[0], progress.newChild(20));

					// unless we're running in lenient mode, report an existing GenModel at a location
					//    other than the requested one.
					IPath newLocation = importer.getGenModelPath();
					pathHolder[0] = newLocation;

					// With EMPTY_PATH as location, newLocation never equals it, so in strict mode
					// any GenModel file already at the computed location rejects the export with a
					// WARNING carrying ERROR_CODE_GENMODEL_EXISTS.
					if (!lenient && !newLocation.equals(location) && getWorkspaceRoot().getFile(newLocation).exists()) {
						Diagnostic diagnostic = new BasicDiagnostic(Diagnostic.WARNING, "com.velmetia.ecore.ui",
								UmlGenModelExporter.ERROR_CODE_GENMODEL_EXISTS,
								"GenModel already exists at default location", new Object[] { newLocation });
						throw new DiagnosticException(diagnostic);
					}
				} catch (DiagnosticException e) {
					// Rewrapped as a CoreException so the exception handler of runInWorkspace
					// collects it as a diagnostic instead of it escaping.
					throw new CoreException(BasicDiagnostic.toIStatus(e));
				}

				checkDiagnostic(analyzeModels(importer, progress.newChild(50)));
				checkDiagnostic(saveGenModel(importer, progress.newChild(30)));
			}

			// Lenient mode tolerates INFO and WARNING only; ERROR and CANCEL, whose severity is
			// above ERROR, always abort the runnable.
			void checkDiagnostic(Diagnostic diagnostic) throws CoreException {
				if (diagnostic.getSeverity() != Diagnostic.OK) {
					if (!lenient || (diagnostic.getSeverity() >= Diagnostic.ERROR)) {
						throw new CoreException(BasicDiagnostic.toIStatus(diagnostic));
					}
				}
			}

		}, getWorkspaceRule(), monitor, "Export Ecore Model");

		// The same rule again, applied to what runInWorkspace collected; the annotation below is
		// only updated when the export was not rejected.
		if (diagnostic.getSeverity() != Diagnostic.OK) {
			if (!lenient || (diagnostic.getSeverity() >= Diagnostic.ERROR)) {
				throw new DiagnosticException(diagnostic);
			}
		}

		try {
			updateGenModelPathAnnotation(umlPackage, pathHolder[0], EcoreEnvironment.getInstance().getResourceSet());
		} catch (IOException e) {
			throw new DiagnosticException(ConverterUtil.createErrorDiagnostic(e, false));
		}
	}

	/**
	 * Obtains the scheduling rule to obtain to perform GenModel export operations.
	 * 
	 * @return the workspace rule (i.e., lock)
	 */
	public static ISchedulingRule getWorkspaceRule() {
		return getWorkspaceRoot();
	}
	
	private static IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	/*
	 * Runs the runnable in the workspace under the given rule, guarded by the model environment,
	 * and collects the diagnostics of any exceptions.
	 */
	static Diagnostic runInWorkspace(final IWorkspaceRunnable runnable, ISchedulingRule schedulingRule,
			IProgressMonitor monitor, final String undoString) {
		// No exception ever leaves this method. Failures inside the runnable are collected as
		// child diagnostics, and failures of the workspace run itself become the returned
		// diagnostic.
		try {
			final IProgressMonitor[] monitorHolder = new IProgressMonitor[1];

			// Collects a diagnostic for each exception that occurs.
			final BasicDiagnostic collector = new BasicDiagnostic();

			final ExceptionHandler handler = new ExceptionHandler() {

				@Override
				public void handleException(Exception exception) {
					Diagnostic diagnostic = ConverterUtil.createErrorDiagnostic(exception, false);
					collector.add(diagnostic);
				}
			};

			ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {

				@Override
				public void run(IProgressMonitor actualMonitor) throws CoreException {
					// The monitor is only known once the workspace runs the outer runnable, so it
					// is handed to the guarded task through this holder.
					monitorHolder[0] = actualMonitor;
					try {
						EcoreEnvironment.runGuarded(new GuardedTask(handler) {

							protected void runTask() throws Exception {
								runnable.run(monitorHolder[0]);
							}
						}, undoString);
					} catch (Exception e) {
						handler.handleException(e);
					}
				}

			}, schedulingRule, 0, monitor);

			// OK_STATUS when nothing was collected; otherwise all collected diagnostics merged
			// into one.
			return BasicDiagnostic.toDiagnostic((collector.getChildren().isEmpty() ? Status.OK_STATUS : BasicDiagnostic
					.toIStatus(DiagnosticMerger.mergeAll(collector))));
		} catch (Exception e) {
			return ConverterUtil.createErrorDiagnostic(e, false);
		}
	}

	public static void updateGenModelPathAnnotation(final Package umlPackage, final IPath path,
			final ResourceSet resourceSet)
			throws IOException {
		// The annotation is only rewritten, and the model saved, when the path differs from the
		// one already annotated.
		boolean needSave = !isGenModelPathCurrent(umlPackage, path);

		if (needSave) {
			final IOException[] errorHolder = new IOException[1];

			// Update the annotation and save the resource if it was not modified before.
			EcoreEnvironment.runWithModelLock(new Runnable() {

				@Override
				public void run() {
					Package resolved = umlPackage;
					// A proxy package is resolved against the given resource set first, so that
					// the annotation lands on the loaded object.
					if (resolved.eIsProxy()) {
						resolved = (Package)EcoreUtil.resolve(resolved, resourceSet);
					}
					Resource resource = resolved.eResource();
					// The resource is saved only if this annotation change alone made it dirty; a
					// model with unsaved user edits is left unsaved.
					boolean wasModified = resource.isModified();

					setGenModelUri(resolved, URI.createPlatformResourceURI(path.toString(), true));
					if (!wasModified && resource.isModified()) {
						try {
							resource.save(null);
						} catch (IOException e) {
							// The Runnable cannot throw checked exceptions, so the IOException is
							// kept and rethrown after the model lock is released.
							errorHolder[0] = e;
						}
					}
				}
			}, "Update GenModel Path");

			if (errorHolder[0] != null) {
				throw errorHolder[0];
			}
		}
	}

	private static boolean isGenModelPathCurrent(Package umlPackage, IPath path) {
		if (path == null) {
			return false;
		}

		IPath annotatedPath = getGenModelPath(umlPackage);
		if ((annotatedPath != null) && path.equals(annotatedPath)) {
			return true;
		}

		return false;
	}

	/**
	 * Creates an importer for the specified {@code package}.  The importer's GenModel location
	 * is computed from the package's GenModel path (annotation) if present, or (otherwise) just the
	 * package's own file-system location.
	 * <p>
	 * Note that the importer is <em>not</em> initialized prior to returning (i.e., its
	 * {@linkplain UmlGenModelImporter#getEPackages() EPackages} are not loaded).
	 * </p>
	 * 
	 * @param umlPackage a UML Package
	 * @param monitor a progress monitor
	 * @return an uninitialized importer
	 * @throws DiagnosticException on export failures
	 */
	public static ModelImporter createImporter(Package umlPackage, IProgressMonitor monitor) throws DiagnosticException {
		return createExporter(umlPackage, getGenModelPath(umlPackage), monitor);
	}
	
	/**
	 * Creates an importer for the specified GenModel path in the workspace.
	 * If the path is {@code null} the importer will compute one.
	 *
	 * @param umlPackage the UML package to export
	 * @param genModelPath the GenModel path, or {@code null}
	 * @param monitor a progress monitor
	 * @return the configured importer
	 * @throws DiagnosticException if the importer could not be created
	 */
	public static UmlGenModelImporter createExporter(Package umlPackage, IPath genModelPath, IProgressMonitor monitor)
			throws DiagnosticException {
		// Ten ticks: 1 for path resolution, 8 when an original GenModel exists, the rest for model
		// location and extensions.
		SubMonitor progress = SubMonitor.convert(monitor, "Initializing exporter", 10);

		try {
			UmlGenModelImporter importer = createDefaultExporter();

			// compute the GenModel path if none is given
			IPath path = genModelPath;
			// The GenModel path comes from the argument, then from the package annotation, then
			// from the package's own file location.
			if (path == null) {
				path = getGenModelPath(umlPackage);
				if (path == null) {
					path = resolveGenModelPath(importer, getPackageFilePath(umlPackage));
				}
			}
			progress.worked(1);

			if (path != null) {
				// An original GenModel is defined only when the file actually exists; otherwise a
				// new one is created at that path.
				if (getWorkspaceRoot().getFile(path).exists()) {
					importer.defineOriginalGenModelPath(path);
					progress.worked(8);
				}

				// e.g. /proj/model/shop.genmodel gives container /proj/model and file name
				// shop.genmodel.
				IPath genModelContainerPath = path.removeLastSegments(1);
				String genModelFileName = path.lastSegment();
				importer.setGenModelContainerPath(genModelContainerPath);
				importer.setGenModelFileName(genModelFileName);
			}
			progress.setWorkRemaining(1);
			
			// set UML model path
			URI uri = umlPackage.eResource().getURI();
			importer.setModelLocation(uri.toString());
			
			// Set UML model file extensions.
			importer.getFileExtensions().add(UMLResource.FILE_EXTENSION);
			importer.getFileExtensions().add(EcorePackage.eNAME);
			String extension = uri.fileExtension();
			// The resource's own extension is accepted as well when it is not the UML one.
			if (!UMLResource.FILE_EXTENSION.equals(extension)) {
				importer.getFileExtensions().add(extension);
			}

			progress.worked(1);
		
			configureGenModel(umlPackage, importer);
			
			return importer;
		} catch (Exception e) {
			Diagnostic diagnostic = ConverterUtil.createErrorDiagnostic(e, true);
			// Every failure while creating the exporter is tagged with the
			// ERROR_CODE_GENMODEL_EXISTS category.
			throw new DiagnosticException(withCategory(diagnostic, ERROR_CODE_GENMODEL_EXISTS));
		}
	}

	private static IPath getPackageFilePath(Package umlPackage) {
		Resource packageResource = umlPackage.eResource();
		IFile umlFile = (packageResource == null) ? null : ResourceUriUtil.getFileForResource(packageResource);
		
		return (umlFile != null) ? umlFile.getFullPath() : null;
	}
	
	public static void configureGenModel(Package umlPackage, ModelImporter importer) {
		// set default settings
		if(importer.getOriginalGenModelPath()==null) {
			// output directory
			String modelDirectory = CodeGenSettings.getCodegenDirectory(umlPackage, false);
			if (modelDirectory != null) {
				importer.getGenModel().setModelDirectory(modelDirectory);
				// An absolute directory starts with the plugin, so "/my.plugin/src-gen" sets the
				// model plugin ID to "my.plugin".
				if (modelDirectory.startsWith("/")) { //$NON-NLS-1$
					IPath dirPath = new Path(modelDirectory);
					importer.getGenModel().setModelPluginID(dirPath.segment(0));
				}
			}
			
			// set code formatting, if specified
			if (CodeGenSettings.hasPrettyPrintSetting(umlPackage)) {
				boolean codeFormatting = CodeGenSettings.isPrettyPrintAfterGenerate(umlPackage);
				importer.getGenModel().setCodeFormatting(codeFormatting);
			}
		}
	}

	/**
	 * Decorates the given {@code diagnostic} with the specified {@code category} code,
	 * if it has any severity at all.  Otherwise, the diagnostic is returned as is.
	 * 
	 * @param diagnostic a diagnostic to decorate with category
	 * @param category the category to apply
	 * @return the categorized diagnostic
	 */
	private static Diagnostic withCategory(Diagnostic diagnostic, int category) {
		// A null diagnostic counts as OK, and OK diagnostics stay without a category.
		if (diagnostic == null) {
			return BasicDiagnostic.OK_INSTANCE;
		} else if (diagnostic.getSeverity() == Diagnostic.OK) {
			return diagnostic;
		} else {
			// The category is ORed into the existing code, e.g. EXPORT_CODE with code 3 gives
			// 0x40003. A code that already has a category bit ends up with both, e.g. 0x10000 |
			// 0x40000 = 0x50000.
			return ConverterUtil.createDiagnostic(diagnostic, diagnostic.getSource(), category
				| diagnostic.getCode());
		}
	}

	/**
	 * Analyzes the models associated with the given {@code importer}.
	 * 
	 * @param importer the importer whose models are analyzed
	 * @param monitor a progress monitor
	 * @return diagnostic describing any errors in the analysis
	 */
	public static Diagnostic analyzeModels(UmlGenModelImporter importer, IProgressMonitor monitor) {
		// 110 ticks: 100 for analysis, 2 for the convert flags, 8 for reference validation.
		SubMonitor progress = SubMonitor.convert(monitor, "Analyzing models", 110);

		Diagnostic diagnostic = ModelAnalyzer.analyzeInWorkspace(importer, progress.newChild(100));
		// An analysis failure returns before any convert flag is changed and is tagged
		// ANALYSIS_CODE; later problems are tagged EXPORT_CODE.
		if (diagnostic.getSeverity() != Diagnostic.OK) {
			return withCategory(diagnostic, ANALYSIS_CODE);
		}

		// Disable conversion of the EPackages that are not selected.
		ModelAnalyzer.disableUnselectedConvert(importer, ModelAnalyzer.collectEPackages(importer));
		progress.worked(2);

		diagnostic = ModelAnalyzer.validateReferences(importer);

		progress.worked(8);

		return withCategory(diagnostic, EXPORT_CODE);
	}
	
	/**
	 * Prepares and saves the GenModel and the Ecore models.
	 *
	 * @return the diagnostic of the save
	 */
	public static Diagnostic saveGenModel(final ModelImporter importer, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, "Exporting GenModel", 100);

		try {
			IWorkspaceRunnable workspaceRunnable =
				new IWorkspaceRunnable() {
					@Override
					public void run(IProgressMonitor running) throws CoreException {
						Monitor monitor = BasicMonitor.toMonitor(running);

						try {
							// The GenModel and EPackages must be prepared before they can be
							// saved; both steps run in one workspace operation.
							importer.prepareGenModelAndEPackages(monitor);
							importer.saveGenModelAndEPackages(monitor);
						} catch (Exception e) {
							throw DiagnosticException.toCoreException
								(e instanceof DiagnosticException ? (DiagnosticException)e : new DiagnosticException(ConverterUtil.createErrorDiagnostic(e, true)));
						} finally {
							monitor.done();
						}
					}
				};

			ResourcesPlugin.getWorkspace().run(workspaceRunnable, progress);
			return BasicDiagnostic.OK_INSTANCE;
		} catch (Exception e) {
			ImporterPlugin.INSTANCE.log(e);
			return withCategory(ConverterUtil.createErrorDiagnostic(e, true), EXPORT_CODE);
		}
	}
	
	public static Profile getEcoreProfile() {
		// Only a found profile is cached; while none is registered, the search repeats on each
		// call.
		if (ecoreProfile == null) {
			for (Profile profile : com.velmetia.uml.messages.UmlLabPlugin.getInstance().getManagerService().getProfiles()) {
				if ("Ecore".equals(profile.getName())) { //$NON-NLS-1$
					ecoreProfile = profile;
					break;
				}
			}
		}
		return ecoreProfile;
	}

	public static UmlGenModelImporter createDefaultExporter() {
		UmlGenModelImporter importer = new UmlGenModelImporter();
		applyDefaultOptions(importer);
		return importer;
	}

	public static boolean isEcoreModel(Package umlPackage) {
		// Any one of the three markers makes the package an Ecore model.
		return (getGenModelUri(umlPackage) != null)
				|| (umlPackage.getAppliedProfile("Ecore") != null)
				|| "com.velmetia.ecore.ui.codeGenerator".equals(CodeGenSettings.getCodeGeneratorId(umlPackage));
	}
}
