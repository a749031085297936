/*
 * Validates a UML element and its contents in a background workspace job, then mirrors the
 * resulting errors and warnings as "umllab.problem" markers on the file that holds the model. When
 * the job starts it removes itself from ValidationScheduler's pending jobs, then runs
 * runValidation with 80 progress units for validation and 20 for markers. createDiagnostic drives
 * a Diagnostician subclass that checks for cancellation before each object and hands each
 * validator a one-unit child monitor through the context. synchronizeMarkers matches each
 * diagnostic against markers already registered for the root by five attributes, reusing or
 * creating markers. It then updates the plugin's marker registry and deletes markers that no
 * longer apply.
 */
package com.velmetia.umllab.validation;

import com.velmetia.umllab.constraintconfig.SettingsAdapterFactory;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.emf.util.SafeRunnable;
import java.util.AbstractMap.SimpleImmutableEntry;
import com.velmetia.emf.util.ProblemMarkerManager;
import com.velmetia.emf.util.StatusUtils;
import com.velmetia.emf.util.UmlLabUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.validation.internal.util.TextUtils;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * BundleJob that performs model validation in a separate thread.
 */
public class ModelValidationJob extends BundleJob.BundleWorkspaceJob {
    /**
     * Indicates that this job has been cancelled.
     */
    public static class ValidationCancelledException extends RuntimeException {
        private static final long serialVersionUID = 3936476461556164634L;
    }

    /**
     * Total work of the main job task.
     */
    private static final int TOTAL_WORK = 100;

    /**
     * Weight of the validation portion of the main job task.
     */
    private static final int VALIDATE_WORK = 80;

    /**
     * Weight of the marker generation portion of the main job task.
     */
    private static final int MARKER_WORK = 20;

    /**
     * The order of these keys must match the value array built by markerAttributes: severity,
     * message, location (qualified name), diagnostic code and URI fragment. markerMatches compares
     * the two arrays position by position, so a new key needs its value at the same index.
     */
    private static final String[] MARKER_ATTRIBUTES = { IMarker.SEVERITY, IMarker.MESSAGE, IMarker.LOCATION, "umllab.marker.code",
            "umllab.marker.urifragment", };

    /**
     * The model element that this job validates.
     */
    private final Element element;

    /**
     * Caches resource-to-file resolution for the life of this job. Only successful resolutions are
     * stored, so a resource with no file is resolved again on each lookup.
     */
    private final Map<Resource, IFile> resourceFiles = new LinkedHashMap<Resource, IFile>();

    /**
     * Time to wait prior to executing queued validation jobs.
     */
    public static final long SCHEDULE_DELAY = 2000L;

    /**
     * Only the scheduler creates instances; the constructor is package-private. setUser(false)
     * marks the job as system-initiated. Using the workspace root as the scheduling rule keeps it
     * from running at the same time as any other job that holds a conflicting workspace rule.
     */
    ModelValidationJob(Element element) {
        super(UmlLabPlugin.getInstance(), UmlLabMessages.ConstraintsValidationJob_0);
        this.element = element;
        this.setUser(false);
        this.setRule(ResourcesPlugin.getWorkspace().getRoot());
    }

    public Element getElement() {
        return element;
    }

    /**
     * Refuses scheduling once the platform has stopped, so jobs queued during shutdown are
     * dropped.
     */
    @Override
    public boolean shouldSchedule() {
        if (super.shouldSchedule() && isPlatformRunning()) {
            return true;
        }
        return false;
    }

    /**
     * The same platform check applies when the job is about to start. isCancelled also calls this
     * method, so a shutdown during validation stops the run at the next check.
     */
    @Override
    public boolean shouldRun() {
        if (super.shouldRun() && isPlatformRunning()) {
            return true;
        }
        return false;
    }

    private boolean isPlatformRunning() {
        if (!Platform.isRunning()) {
            return false;
        }
        return true;
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) {
        // Removing the job first means a model change during this run creates a fresh pending job
        // instead of re-scheduling this one. removeJob only removes the map entry if it still
        // points to this job.
        ValidationScheduler.removeJob(this);

        final SubMonitor progress = SubMonitor.convert(monitor);
        progress.beginTask(UmlLabMessages.ConstraintsValidationJob_3, TOTAL_WORK);

        try {
            // The result of runValidation becomes the job status. An InterruptedException from
            // this call is reported as an ERROR status instead.
            IStatus status = TransactionUtils.runExclusiveDefault(new SafeRunnable.ResultRunnable<IStatus>() {
                public IStatus calculate() {
                    return runValidation(progress);
                }
            });
            monitor.done();
            return status;
        } catch (InterruptedException ex) {
            return new Status(IStatus.ERROR, "com.velmetia.umllab", "Interrupted Validation", ex);
        }
    }

    /**
     * Markers are only touched after validation has finished without cancellation. A cancelled or
     * failed run therefore leaves the previous markers in place. Both exception branches log the
     * failure and turn it into an ERROR status with the exception's message.
     */
    private IStatus runValidation(SubMonitor monitor) {
        if (isCancelled(monitor)) {
            return Status.CANCEL_STATUS;
        }

        BasicDiagnostic diagnostic = null;
        try {
            diagnostic = createDiagnostic(element, monitor.newChild(VALIDATE_WORK));
        } catch (ValidationCancelledException ex) {
            return Status.CANCEL_STATUS;
        } catch (IndexOutOfBoundsException ex) {
            UmlLabLogger.getInstance().logWarning("Unexpected model state", ex);
            return new Status(IStatus.ERROR, "com.velmetia.umllab", ex.getMessage());
        } catch (Exception ex) {
            UmlLabLogger.getInstance().log("Unexpected error", ex);
            return new Status(IStatus.ERROR, "com.velmetia.umllab", ex.getMessage());
        }

        if (isCancelled(monitor)) {
            return Status.CANCEL_STATUS;
        }

        updateMarkers(element, diagnostic, monitor.newChild(MARKER_WORK));

        return Status.OK_STATUS;
    }

    /**
     * True both when the user cancels the monitor and when shouldRun turns false, for example
     * after the platform stops.
     */
    private boolean isCancelled(IProgressMonitor monitor) {
        if (monitor.isCanceled() || !shouldRun()) {
            return true;
        }
        return false;
    }

    /**
     * Progress gets 100 units: 5 for a counting pass over all proper contents (without resolving
     * proxies) and 95 spread over that count. For example, a package holding 40 nested elements
     * gives the validation monitor 40 units, one per validated object.
     */
    private BasicDiagnostic createDiagnostic(Element element, IProgressMonitor monitor) {
        final SubMonitor subMonitor = SubMonitor.convert(monitor, UmlLabMessages.ConstraintsValidationJob_5, 100);
        int totalWork = 0;
        for (Iterator<?> iter = EcoreUtil.getAllProperContents(element, false); iter.hasNext();) {
            iter.next();
            totalWork++;
        }
        subMonitor.worked(5);

        final SubMonitor validationMonitor = subMonitor.newChild(95);
        validationMonitor.beginTask(UmlLabMessages.ConstraintsValidationJob_5, totalWork);

        BasicDiagnostic diagnostic = Diagnostician.INSTANCE.createDefaultDiagnostic(element);

        // Inject a monitor into the validation context
        Map<Object, Object> context = Diagnostician.INSTANCE.createDefaultContext();
        // Validators can read the current monitor under "monitor". The Diagnostician subclass
        // below replaces it for each object with a one-unit child.
        context.put("monitor", validationMonitor);

        // constraint configuration of the element's package
        context.put("OCLConstraintConfiguration", SettingsAdapterFactory.settingsOf(UmlLabUtil.getPackageOf(element)));

        // Also inject this to get really pretty names for the elements
        // in diagnostics
        context.put(EValidator.SubstitutionLabelProvider.class, new EValidator.SubstitutionLabelProvider() {
            public String getValueLabel(EDataType eDataType, Object value) {
                return EcoreUtil.convertToString(eDataType, value);
            }

            public String getObjectLabel(EObject eObject) {
                if (eObject instanceof NamedElement) {
                    return ((NamedElement) eObject).getQualifiedName();
                }
                return TextUtils.getText(eObject);
            }

            public String getFeatureLabel(EStructuralFeature eStructuralFeature) {
                return eStructuralFeature.getName();
            }
        });

        // add UML validator if necessary
        EValidator.Registry validatorRegistry = EValidator.Registry.INSTANCE;
        // Installs the configured UmlConstraintValidator for the UML package in the global
        // registry unless one is already there. Repeated runs do not reinstall it, but the entry
        // affects every Diagnostician that uses this registry.
        EValidator eValidatorRegistered = validatorRegistry.getEValidator(UMLPackage.eINSTANCE);
        if (!(eValidatorRegistered instanceof UmlConstraintValidator)) {
            validatorRegistry.put(UMLPackage.eINSTANCE, UmlConstraintValidator.getConfiguredInstance());
        }

        try {
            // After the first cancellation is seen, cancelled makes every later validate call
            // return false at once. Diagnostic.CANCEL_INSTANCE is therefore added only once.
            new Diagnostician(validatorRegistry) {
                private boolean cancelled = false;

                // The finally block always restores the parent monitor, even if the validator
                // throws. A later object then never receives an already-used child.
                @Override
                public boolean validate(EClass eClass, EObject eObject, DiagnosticChain diagnostics, Map<Object, Object> context) {
                    if (cancelled) {
                        return false;
                    }

                    if (isCancelled(validationMonitor)) {
                        cancelled = true;
                        diagnostics.add(Diagnostic.CANCEL_INSTANCE);
                        return false;
                    }

                    try {
                        context.put("monitor", validationMonitor.newChild(1));

                        return super.validate(eClass, eObject, diagnostics, context);
                    } finally {
                        context.put("monitor", validationMonitor);
                    }
                }

                // Mirrors the EClass overload for data-type values, with the same cancellation
                // check and the same swap to a one-unit monitor.
                @Override
                public boolean validate(EDataType eDataType, Object value, DiagnosticChain diagnostics, Map<Object, Object> context) {
                    if (cancelled) {
                        return false;
                    }

                    if (isCancelled(validationMonitor)) {
                        cancelled = true;
                        diagnostics.add(Diagnostic.CANCEL_INSTANCE);
                        return false;
                    }

                    try {
                        context.put("monitor", validationMonitor.newChild(1));

                        return super.validate(eDataType, value, diagnostics, context);
                    } finally {
                        context.put("monitor", validationMonitor);
                    }
                }

                // Called before the traversal descends into an object's children. It completes the
                // current object's unit and puts the parent monitor back, so each child takes its
                // own unit from validationMonitor instead of a slice of its parent's.
                @Override
                protected boolean doValidateContents(EObject eObject, DiagnosticChain diagnostics, Map<Object, Object> context) {
                    ((IProgressMonitor) context.get("monitor")).done();
                    context.put("monitor", validationMonitor);

                    return super.doValidateContents(eObject, diagnostics, context);
                }
            }.validate(element, diagnostic, context);
        } catch (IndexOutOfBoundsException ex) {
            // The exception is logged and thrown again so that runValidation turns it into an
            // ERROR status.
            UmlLabLogger.getInstance().logWarning("encountered invalid index in Diagnoistician while validating", ex);
            throw ex;
        }

        return diagnostic;
    }

    /**
     * If the element has no workspace file, or that file does not exist, existing markers are left
     * as they are.
     */
    private void updateMarkers(Element element, BasicDiagnostic diagnostic, IProgressMonitor monitor) {
        IFile file = getFile(element);
        if (file == null || !file.exists()) {
            return;
        }
        synchronizeMarkers(element, file, diagnostic, monitor);
    }

    /**
     * Progress gets 55 units: 5 up front and 50 spread over the filtered diagnostics, one each. On
     * cancellation the method returns an empty list before the registry or any marker is changed.
     * The result is the set of markers that now stand for the diagnostics, whether reused or newly
     * created.
     */
    public static Collection<IMarker> synchronizeMarkers(Element root, IFile file, BasicDiagnostic diagnostic, IProgressMonitor monitor) {
        final SubMonitor subMonitor = SubMonitor.convert(monitor, UmlLabMessages.ConstraintsValidationJob_6, 55);
        subMonitor.worked(5);

        List<Diagnostic> filteredDiagnostics = filterDiagnostics(diagnostic);
        if (subMonitor.isCanceled()) {
            return Collections.emptyList();
        }
        final SubMonitor markerMonitor = subMonitor.newChild(50);
        markerMonitor.beginTask(UmlLabMessages.ConstraintsValidationJob_7, filteredDiagnostics.size());

        // existingMarkerEntries is read before any change, so that both set differences below
        // compare against the state before this run.
        ProblemMarkerManager registry = UmlLabPlugin.getInstance().getRegistry();

        // hold onto all existing markers on this root
        Collection<Map.Entry<EObject, IMarker>> existingMarkerEntries = registry.getMarkerEntries(root);

        Collection<Map.Entry<EObject, IMarker>> markerEntries = new ArrayList<Map.Entry<EObject, IMarker>>(filteredDiagnostics.size());
        Collection<IMarker> markers = new LinkedHashSet<IMarker>();

        for (Diagnostic childDiagnostic : filteredDiagnostics) {
            markerMonitor.worked(1);

            if (markerMonitor.isCanceled()) {
                return Collections.emptyList();
            }

            // Each EObject in a diagnostic's data gets its own marker, because the URI fragment
            // and location differ per element. A diagnostic that names two elements therefore
            // yields two markers.
            for (Object o : childDiagnostic.getData()) {
                // diagnostics for the features, the packages
                // and non-model data are ignored
                if ((o instanceof EStructuralFeature)) {
                    continue;
                } else if ((o instanceof EPackage)) {
                    continue;
                } else if (!(o instanceof EObject)) {
                    continue;
                }

                EObject eObject = (EObject) o;
                IMarker m = getOrCreateMarker(file, childDiagnostic, eObject, existingMarkerEntries, root);
                if (m != null) {
                    markerEntries.add(new SimpleImmutableEntry<EObject, IMarker>(eObject, m));
                    markers.add(m);
                }
            }
        }

        // add to the problem markers set any new markers
        Collection<Map.Entry<EObject, IMarker>> newMarkerEntries = new HashSet<Map.Entry<EObject, IMarker>>(markerEntries);
        // Map.Entry equality uses key and value. A reused marker for the same element appears in
        // both collections, so it is neither added again nor treated as obsolete.
        newMarkerEntries.removeAll(existingMarkerEntries);
        registry.addAll(newMarkerEntries);

        // remove now-obsolete markers from the registry
        Collection<Map.Entry<EObject, IMarker>> obsoleteMarkerEntries = new HashSet<Map.Entry<EObject, IMarker>>(existingMarkerEntries);
        // Obsolete entries are existing pairs that no current diagnostic produced. They leave the
        // registry here and are deleted from the file in deleteStaleMarkers.
        obsoleteMarkerEntries.removeAll(markerEntries);
        registry.removeAll(obsoleteMarkerEntries);

        // permanently delete any markers that now no longer
        // apply to an element in the root's tree
        deleteStaleMarkers(root, file, markers, obsoleteMarkerEntries);

        return markers;
    }

    /**
     * Only the top-level children of the diagnostic are considered. Those the DuplicateNameChecker
     * has put in flaggedDiagnostics are dropped, and the rest keep their original order.
     */
    @SuppressWarnings("unchecked")
    private static List<Diagnostic> filterDiagnostics(BasicDiagnostic diagnostic) {
        // Remove any name duplicates
        DuplicateNameChecker nameChecker = new DuplicateNameChecker();
        nameChecker.addDuplicateDiagnostics(diagnostic);

        List<Diagnostic> children = diagnostic.getChildren();
        List<Diagnostic> filteredDiagnostics = new ArrayList<Diagnostic>(children.size() / 3);
        for (Diagnostic childDiagnostic : children) {
            if (!nameChecker.flaggedDiagnostics.contains(childDiagnostic)) {
                filteredDiagnostics.add(childDiagnostic);
            }
        }
        return filteredDiagnostics;
    }

    /**
     * If the root is not directly the content of a resource, only its obsolete markers are
     * deleted, since other markers in the file may belong to elements outside this subtree. If it
     * is, every "umllab.problem" marker in the file outside the current set is deleted, and an
     * empty set clears them all. Each failure is merged into one status, deletion carries on, and
     * the status is logged once at the end.
     */
    private static void deleteStaleMarkers(Element element, IFile file, Collection<IMarker> markers, Collection<Map.Entry<EObject, IMarker>> obsoleteMarkerEntries) {
        IStatus status = null;
        if (((InternalEObject) element).eDirectResource() == null) {
            // element not directly contained in a resource:
            // delete only the obsolete markers
            for (Map.Entry<EObject, IMarker> next : obsoleteMarkerEntries) {
                try {
                    next.getValue().delete();
                } catch (CoreException e) {
                    IStatus toReport = UmlLabLogger.getInstance().createStatus(UmlLabMessages.ConstraintsValidationJob_10, e);
                    status = StatusUtils.mergeStatusesWithMessage(UmlLabMessages.ConstraintsValidationJob_10, status, toReport);
                } catch (Exception e) {
                    IStatus toReport = UmlLabLogger.getInstance().createStatus(UmlLabMessages.ConstraintsValidationJob_9, e);
                    status = StatusUtils.mergeStatusesWithMessage(UmlLabMessages.ConstraintsValidationJob_9, status, toReport);
                }
            }
        } else {
            // element in a resource: delete all markers of the file
            // that are not among the current ones
            try {
                if (markers.isEmpty()) {
                    // clear all markers for the file
                    file.deleteMarkers("umllab.problem", true, IResource.DEPTH_INFINITE);
                } else {
                    // clear any stale markers
                    IMarker[] fileMarkers = file.findMarkers("umllab.problem", true, IResource.DEPTH_INFINITE);

                    if (fileMarkers.length > 0) {
                        for (IMarker next : fileMarkers) {
                            if (!markers.contains(next)) {
                                try {
                                    next.delete();
                                } catch (CoreException e) {
                                    IStatus toReport = UmlLabLogger.getInstance().createStatus(UmlLabMessages.ConstraintsValidationJob_10, e);
                                    status = StatusUtils.mergeStatusesWithMessage(UmlLabMessages.ConstraintsValidationJob_10, status, toReport);
                                }
                            }
                        }
                    }
                }
            } catch (CoreException e) {
                IStatus toReport = UmlLabLogger.getInstance().createStatus(UmlLabMessages.ConstraintsValidationJob_10, e);
                status = StatusUtils.mergeStatusesWithMessage(UmlLabMessages.ConstraintsValidationJob_10, status, toReport);
            }
        }

        // now report any errors
        if (status != null) {
            StatusLog.getCurrent().log(status);

        }
    }

    /**
     * Keys are compared by identity, and the first marker on the same element whose attributes all
     * match is returned. Null collections give null, which leads the caller to create a new
     * marker.
     */
    private static IMarker findExistingMarker(Collection<Map.Entry<EObject, IMarker>> existingMarkerEntries, EObject element, Object[] attributes) throws CoreException {
        if (existingMarkerEntries == null || attributes == null) {
            return null;
        }

        for (Map.Entry<EObject, IMarker> next : existingMarkerEntries) {
            if (next.getKey() != element) {
                continue;
            }
            IMarker marker = next.getValue();
            if (markerMatches(marker, attributes)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * A marker that no longer exists never matches, so a new one is created in its place. Each
     * attribute pair is equal when both are the same reference or equal by equals. Two nulls
     * match, while one null against a value does not.
     */
    private static boolean markerMatches(IMarker marker, Object[] attributes) throws CoreException {
        if (!marker.exists()) {
            return false; // orphaned marker!
        }
        Object[] markerAttrs = marker.getAttributes(MARKER_ATTRIBUTES);
        for (int i = 0; i < MARKER_ATTRIBUTES.length; i++) {
            if (markerAttrs[i] != attributes[i] && (markerAttrs[i] == null || attributes[i] == null || !markerAttrs[i].equals(attributes[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only ERROR and WARNING diagnostics produce markers; every other severity returns null.
     * Exceptions are logged and give null, so one failing diagnostic does not stop the others from
     * being processed.
     */
    private static IMarker getOrCreateMarker(IFile file, Diagnostic child, EObject element, Collection<Map.Entry<EObject, IMarker>> existingMarkerEntries, Element root) {
        int severity = child.getSeverity();

        switch (severity) {
            case Diagnostic.ERROR:
            case Diagnostic.WARNING:
                break;
            default:
                return null;
        }

        try {
            Object[] attributes = markerAttributes(child, element, root);
            if (attributes == null) {
                return null;
            }

            // Reusing a matching marker keeps its identity stable across runs, so its registry
            // entry counts as unchanged.
            IMarker result = findExistingMarker(existingMarkerEntries, element, attributes);
            if (result == null && attributes != null) {
                result = file.createMarker("umllab.problem");
                result.setAttributes(MARKER_ATTRIBUTES, attributes);
            }
            return result;
        } catch (CoreException e) {
            UmlLabLogger.getInstance().log(UmlLabMessages.ConstraintsValidationJob_10, e);
        } catch (Exception e) {
            UmlLabLogger.getInstance().log(UmlLabMessages.ConstraintsValidationJob_9, e);
        }
        return null;
    }

    private IFile getFile(EObject element) {
        IFile result = null;
        if (element != null) {
            Resource resource = element.eResource();
            if (resource != null) {
                result = resourceFiles.get(resource);
                if (result == null) {
                    result = resolveFile(resource);
                    if (result != null) {
                        resourceFiles.put(resource, result);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The URI is normalized through the resource set's URIConverter before its scheme is checked.
     * A platform resource URI maps to a workspace path, for example
     * "platform:/resource/proj/model.uml" to "/proj/model.uml". A relative file URI with an
     * absolute path is treated as a workspace path. Any other file URI uses the first workspace
     * file found at that location. A missing resource set or URI, or a URI Java cannot parse,
     * gives null.
     */
    private IFile resolveFile(Resource resource) {
        IFile result = null;
        try {
            URI uri = resource.getResourceSet().getURIConverter().normalize(resource.getURI());
            if (uri.isPlatformResource()) {
                String platformString = uri.toPlatformString(true);
                IPath path = new Path(platformString);
                result = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
            } else if (uri.isFile()) {
                if (uri.isRelative() && uri.hasAbsolutePath()) {
                    // resolve the path against the workspace root
                    IPath path = new Path(uri.path());
                    result = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
                } else {
                    IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(new java.net.URI(uri.toString()));
                    if (files.length != 0) {
                        result = files[0];
                    }
                }
            }
        } catch (URISyntaxException e) {
            // URI cannot be converted.
        } catch (NullPointerException e) {
            // Resource has no resource set or URI.
        }
        return result;
    }

    /**
     * Returns null for unmapped severities and for objects outside any resource. The warning for
     * the latter is skipped when the object or the root is a proxy.
     */
    private static Object[] markerAttributes(Diagnostic diagnostic, EObject eObject, Element root) {
        Object[] result = null;

        int severity;
        switch (diagnostic.getSeverity()) {
            case Diagnostic.ERROR:
                severity = IMarker.SEVERITY_ERROR;
                break;
            case Diagnostic.WARNING:
                severity = IMarker.SEVERITY_WARNING;
                break;
            case Diagnostic.INFO:
                severity = IMarker.SEVERITY_INFO;
                break;
            default:
                return null;

        }

        if (eObject.eResource() == null) {
            if (!eObject.eIsProxy() && !root.eIsProxy()) {
                UmlLabLogger.getInstance().logWarning(UmlLabMessages.ConstraintsValidationJob_8, new NullPointerException(), eObject);
            }
            return null;
        }

        String qualifiedName = "";
        if (eObject instanceof NamedElement) {
            NamedElement namedElement = (NamedElement) eObject;
            qualifiedName = namedElement.getQualifiedName();
            // If getQualifiedName gives null, the name is rebuilt from the element outwards.
            // allNamespaces runs from the nearest owner outward and each namespace is inserted at
            // the front, so x in class C in package P builds "x", then "C::x", then "P::C::x".
            if (qualifiedName == null) { // build the name from the
                                         // element descriptions
                StringBuilder buf = new StringBuilder();
                buf.append(describeElement(namedElement));
                final String sep = namedElement.separator(); // may be not "::"!
                for (Namespace namespace : namedElement.allNamespaces()) {
                    buf.insert(0, sep);
                    buf.insert(0, describeElement(namespace));
                }
                qualifiedName = buf.toString();
            }
        }

        // Objects that are not named elements get an empty location. The severity is boxed to an
        // Integer, which markerMatches compares with equals.
        result = new Object[] { severity, diagnostic.getMessage(), qualifiedName, diagnostic.getCode(), eObject.eResource().getURIFragment(eObject) };

        return result;
    }

    /**
     * Uses the element's name if it is non-empty. An association without a name is written as "A"
     * plus "_" and each member end's name, so ends a and b give "A_a_b". Any other unnamed element
     * is shown as its runtime class name without the "Impl" suffix, for example "<Class>" for
     * ClassImpl.
     */
    private static String describeElement(NamedElement element) {
        final String name = element.getName();
        if (name != null && name.length() > 0)
            return name;

        if (element instanceof Association) {
            String s = "A";
            for (Property end : ((Association) element).getMemberEnds()) {
                s += "_" + end.getName();
            }
            return s;
        }

        String type = element.getClass().getSimpleName();
        if (type.endsWith(IMPL_SUFFIX)) {
            type = type.substring(0, type.length() - IMPL_SUFFIX.length());
        }
        return "<" + type + ">";
    }

    /** Suffix of EMF implementation class names */
    private static final String IMPL_SUFFIX = "Impl"; //$NON-NLS-1$

}
