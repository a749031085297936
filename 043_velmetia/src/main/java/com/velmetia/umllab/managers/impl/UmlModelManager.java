/*
 * Manages UML models and diagrams held as EMF resources in one shared resource set, and is itself
 * an EMF object whose features (packages, diagrams, owner, profiles, scheduling rule, handlers,
 * package registry, resource set) are reached through the reflective eGet, eSet, eUnset and eIsSet
 * methods. Loads go through getOrLoadResource, which runs a LoadOrCreateResourceOperation and can
 * log profile application problems. Every save funnels into saveResources, which runs a
 * SaveResourcesCommand through the OperationExecutor. Save participants from an extension point
 * are attached lazily the first time notification state is checked. The inner paste handler copies
 * model elements from the clipboard, resolving references by qualified name.
 */
package com.velmetia.umllab.managers.impl;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.diagrams.util.Positioned;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.LoadOrCreateResourceOperation;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.SaveResourcesCommand;
import com.velmetia.obf.clipboard.CopyManager;
import com.velmetia.obf.copy.ObjectCopier;
import com.velmetia.obf.jz.StereotypeClassHandler;
import com.velmetia.obf.handling.ErrorHandler;
import com.velmetia.obf.handling.HandlingException;
import com.velmetia.obf.handling.PasteFailedException;
import com.velmetia.obf.readonly.ReadOnlyHandler;
import com.velmetia.obf.repository.Repository;
import com.velmetia.obf.save.SaveParticipant;
import com.velmetia.emf.util.SafeRunnable;
import com.velmetia.obf.problem.ResourceUtils;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ManagersPackage;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.umllab.managers.ModelRegistry;
import com.velmetia.umllab.managers.ReadOnlyGuard;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.ProfileApplication;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * An implementation of the model object '<em><b>Uml Model Manager</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 * <li>{@link com.velmetia.umllab.managers.impl.UmlModelManager#getPackages <em>Packages</em>}</li>
 * <li>{@link com.velmetia.umllab.managers.impl.UmlModelManager#getDiagrams <em>Diagrams</em>}</li>
 * <li>{@link com.velmetia.umllab.managers.impl.UmlModelManager#getOwner <em>Owner</em>}</li>
 * <li>{@link com.velmetia.umllab.managers.impl.UmlModelManager#getProfiles <em>Profiles</em>}</li>
 * <li>{@link com.velmetia.umllab.managers.impl.UmlModelManager#getModelSchedulingRule <em>Model Scheduling Rule</em>}</li>
 * <li>{@link com.velmetia.umllab.managers.impl.UmlModelManager#getModelHandlers <em>Model Handlers</em>}</li>
 * <li>{@link com.velmetia.umllab.managers.impl.UmlModelManager#getPackageRegistry <em>Package Registry</em>}</li>
 * <li>{@link com.velmetia.umllab.managers.impl.UmlModelManager#getResourceSet <em>Resource Set</em>}</li>
 * </ul>
 */
public class UmlModelManager extends EObjectImpl implements ModelManager {
	/**
	 * Extension point scanned by initialize; each configuration element's "class" attribute must
	 * name a SaveParticipant, which is added both to this object's adapters and to the resource
	 * set's adapters.
	 */
	public static final String EXTENSION_POINT_ID = "com.velmetia.umllab.modelManagerListener";

	/**
	 * The cached value of the '{@link #getPackages() <em>Packages</em>}'
	 * reference list.
	 * 
	 * @see #getPackages()
	 */
	protected EList<org.eclipse.uml2.uml.Package> packages;

	/**
	 * The cached value of the '{@link #getDiagrams() <em>Diagrams</em>}'
	 * reference list.
	 * 
	 * @see #getDiagrams()
	 */
	protected EList<DiagramGraph> diagrams;

	/**
	 * The cached value of the '{@link #getOwner() <em>Owner</em>}' reference.
	 * 
	 * @see #getOwner()
	 */
	protected ModelRegistry owner;

	/**
	 * The default value of the '{@link #getModelSchedulingRule()
	 * <em>Model Scheduling Rule</em>}' attribute.
	 * 
	 * @see #getModelSchedulingRule()
	 */
	protected static final ISchedulingRule defaultSchedulingRule = null;

	/**
	 * The cached value of the '{@link #getModelSchedulingRule()
	 * <em>Model Scheduling Rule</em>}' attribute.
	 * 
	 * @see #getModelSchedulingRule()
	 */
	protected ISchedulingRule modelSchedulingRule = defaultSchedulingRule;

	/**
	 * The default value of the '{@link #getPackageRegistry()
	 * <em>Package Registry</em>}' attribute.
	 * 
	 * @see #getPackageRegistry()
	 */
	protected static final EPackage.Registry defaultPackageRegistry = null;

	/**
	 * The cached value of the '{@link #getPackageRegistry()
	 * <em>Package Registry</em>}' attribute.
	 * 
	 * @see #getPackageRegistry()
	 */
	protected EPackage.Registry packageRegistry = defaultPackageRegistry;

	/**
	 * The default value of the '{@link #getResourceSet() <em>Resource Set</em>}
	 * ' attribute.
	 * 
	 * @see #getResourceSet()
	 */
	protected static final ResourceSet defaultResourceSet = null;

	/**
	 * Tri-state guard for initialize: null means not started, false means running, true means
	 * done. Callers check only for null, so setting false first stops eNotificationRequired,
	 * triggered while adapters are added, from re-entering initialize.
	 */
	private Boolean initialized;

	/**
	 * The cached value of the '{@link #getResourceSet() <em>Resource Set</em>}
	 * ' attribute.
	 * 
	 * @see #getResourceSet()
	 */
	private ResourceSet resourceSet;

	/**
	 * Feature IDs used by the reflective methods below are 0 packages, 1 diagrams, 2 owner, 3
	 * profiles, 4 scheduling rule, 5 model handlers, 6 package registry and 7 resource set.
	 */
	@Override
	protected EClass eStaticClass() {
		return ManagersPackage.Literals.UML_MODEL_MANAGER;
	}

	/**
	 * Created on first access as a non-containment list for feature 0, so references are resolved
	 * when read and adding a package does not move it out of its own resource.
	 */
	@Override
	public EList<org.eclipse.uml2.uml.Package> getPackages() {
		if (packages == null) {
			packages = new EObjectResolvingEList<org.eclipse.uml2.uml.Package>(org.eclipse.uml2.uml.Package.class, this, 0);
		}
		return packages;
	}

	/**
	 * Same lazy, non-containment pattern as getPackages, bound to feature 1.
	 */
	@Override
	public EList<DiagramGraph> getDiagrams() {
		if (diagrams == null) {
			diagrams = new EObjectResolvingEList<DiagramGraph>(DiagramGraph.class, this, 1);
		}
		return diagrams;
	}

	/**
	 * Resolves a proxy owner on read. If resolution yields a different object, this manager is
	 * removed from the proxy's inverse feature 1 and added to the resolved registry's, but only
	 * when that registry has no container. Listeners then get a RESOLVE notification for feature
	 * 2.
	 */
	@Override
	public ModelRegistry getOwner() {
		if (owner != null && owner.eIsProxy()) {
			InternalEObject oldOwner = (InternalEObject) owner;
			owner = (ModelRegistry) eResolveProxy(oldOwner);
			if (owner != oldOwner) {
				InternalEObject newOwner = (InternalEObject) owner;
				NotificationChain msgs = oldOwner.eInverseRemove(this, 1, ModelRegistry.class, null);
				if (newOwner.eInternalContainer() == null) {
					msgs = newOwner.eInverseAdd(this, 1, ModelRegistry.class, msgs);
				}
				if (msgs != null) {
					msgs.dispatch();
				}
				if (eNotificationRequired()) {
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 2, oldOwner, owner));
				}
			}
		}
		return owner;
	}

	/**
	 * Returns the stored owner without proxy resolution; eGet uses this when resolve is false.
	 */
	public ModelRegistry basicGetOwner() {
		return owner;
	}

	/**
	 * Assigns the owner without touching the registry's side of the bidirectional reference. The
	 * SET notification is appended to msgs, or becomes the chain when msgs is null, so callers
	 * must dispatch the returned chain.
	 */
	public NotificationChain basicSetOwner(ModelRegistry newOwner, NotificationChain msgs) {
		ModelRegistry oldOwner = owner;
		owner = newOwner;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 2, oldOwner, newOwner);
			if (msgs == null)
				msgs = notification;
			else
				msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * Keeps both ends in sync: detaches from the old registry's feature 1, attaches to the new
	 * one, then records the change and dispatches all notifications at once. Setting the same
	 * owner again still sends a SET notification when listeners exist.
	 */
	@Override
	public void setOwner(ModelRegistry newOwner) {
		if (newOwner != owner) {
			NotificationChain msgs = null;
			if (owner != null)
				msgs = ((InternalEObject) owner).eInverseRemove(this, 1, ModelRegistry.class, msgs);
			if (newOwner != null)
				msgs = ((InternalEObject) newOwner).eInverseAdd(this, 1, ModelRegistry.class, msgs);
			msgs = basicSetOwner(newOwner, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, newOwner, newOwner));
	}

	/**
	 * Builds a new list on each call, so adding to or clearing the returned list changes nothing
	 * stored; eSet and eUnset for feature 3 therefore have no lasting effect.
	 */
	@Override
	public EList<Profile> getProfiles() {
		// Outside a running platform the plugin profile loading is skipped and only profiles
		// already in the resource set are found.
		if ( Platform.isRunning() )
			UmlLabPlugin.getInstance().loadProfiles(new NullProgressMonitor());

		// Returns an empty list when no resource set has been assigned or created yet; the field
		// is read directly here, so this call does not create one.
		EList<Profile> profiles = new BasicEList<Profile>();
		if (resourceSet != null) {

			for (Iterator<Resource> it = resourceSet.getResources().iterator(); it.hasNext();) {
				Resource resource = it.next();
				// Unloaded resources are skipped, so a profile counts only once its resource is
				// loaded and its root package is a Profile.
				if( resource.isLoaded() ) {
					org.eclipse.uml2.uml.Package pkg = UmlLabUtil.getRootPackage(resource);
					if( pkg instanceof Profile ) {
						profiles.add((Profile)pkg);
					}
				}
			}
		}
		return profiles;
	}

	/**
	 * Falls back lazily to the default transaction rule, so after the first call the rule is never
	 * null and eIsSet(4) reports true.
	 */
	@Override
	public ISchedulingRule getModelSchedulingRule() {
		if (modelSchedulingRule == null) {
			modelSchedulingRule = TransactionUtils.getDefaultRule();
		}
		return modelSchedulingRule;
	}

	/**
	 * Reflective getter keyed by feature ID; only the owner honours resolve, choosing between
	 * getOwner and basicGetOwner.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 0:
			return getPackages();
		case 1:
			return getDiagrams();
		case 2:
			if (resolve)
				return getOwner();
			return basicGetOwner();
		case 3:
			return getProfiles();
		case 4:
			return getModelSchedulingRule();
		case 5:
			return getModelHandlers();
		case 6:
			return getPackageRegistry();
		case 7:
			return getResourceSet();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Lists are replaced by clearing and adding all elements of the given collection, which must
	 * be a Collection of the right element type. Features 4, 5 and 6 fall through to the
	 * superclass.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 0:
			getPackages().clear();
			getPackages().addAll((Collection<? extends org.eclipse.uml2.uml.Package>) newValue);
			return;
		case 1:
			getDiagrams().clear();
			getDiagrams().addAll((Collection<? extends DiagramGraph>) newValue);
			return;
		case 2:
			setOwner((ModelRegistry) newValue);
			return;
		case 3:
			getProfiles().clear();
			getProfiles().addAll((Collection<? extends Profile>) newValue);
			return;
		case 7:
			setResourceSet((ResourceSet) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Resets each feature to its empty or default value; for the resource set that is null, after
	 * which getResourceSet creates a new one on next use.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 0:
			getPackages().clear();
			return;
		case 1:
			getDiagrams().clear();
			return;
		case 2:
			setOwner((ModelRegistry) null);
			return;
		case 3:
			getProfiles().clear();
			return;
		case 7:
			setResourceSet(defaultResourceSet);
			return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Reports whether each feature differs from its default. Feature 3 calls getProfiles, which
	 * may load profiles as a side effect. Feature 5 is true for every instance because the handler
	 * collection is a final, initialized field.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 0:
			return packages != null && !packages.isEmpty();
		case 1:
			return diagrams != null && !diagrams.isEmpty();
		case 2:
			return owner != null;
		case 3:
			// An empty resource set or one without loaded profile resources yields false.
			return !getProfiles().isEmpty();
		case 4:
			return defaultSchedulingRule == null ? modelSchedulingRule != null : !defaultSchedulingRule.equals(modelSchedulingRule);
		case 5:
			return getModelHandlers() != null;
		case 6:
			return defaultPackageRegistry == null ? packageRegistry != null : !defaultPackageRegistry.equals(packageRegistry);
		case 7:
			return defaultResourceSet == null ? resourceSet != null : !defaultResourceSet.equals(resourceSet);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Appends the attribute values after the EObject description; proxies print only the
	 * superclass form.
	 */
	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (modelSchedulingRule: ");
		result.append(modelSchedulingRule);
		result.append(", packageRegistry: ");
		result.append(packageRegistry);
		result.append(", resourceSet: ");
		result.append(resourceSet);
		result.append(')');
		return result.toString();
	}

	/**
	 * Creates a new <code>UmlModelManager</code> instance.
	 */
	protected UmlModelManager() {
		super();
	}

	/**
	 * Finds the model location from the diagram's first layout entry. If the diagram has none, a
	 * Size entry is created whose location is the diagram file's path with its extension replaced
	 * by "uml", and it is stored so later calls reuse it.
	 */
	@Override
	public org.eclipse.uml2.uml.Package saveModelFor(final DiagramGraph diagram, final IProgressMonitor monitor) {
		org.eclipse.uml2.uml.Package rootModel = null;

		EList<Positioned> layouts = diagram.getLayouts();
		Positioned p = null;
		if (!layouts.isEmpty()) {
			p = layouts.get(0);
		} else {
			p = UtilFactory.eINSTANCE.createSize();
			p.setOwner(diagram);
			// For a diagram at platform:/resource/p/a.diagram this stores "/p/a.uml", the platform
			// path that loadPackage turns back into a URI. The diagram must already be in a
			// resource or eResource() fails here.
			p.setLocation( diagram.eResource().getURI().trimFileExtension().appendFileExtension("uml").toPlatformString(true));
	        diagram.getLayouts().add(p);
		}

		// The package is loaded through the same path as loadPackage, including profile error
		// reporting.
		rootModel = loadPackage(p.getLocation(), monitor);
		
		return rootModel;
	}

	@Override
	public Repository getModelOf(final EObject element) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns null when the package is not in a resource or the resource has no URI; otherwise the
	 * workspace file is looked up from the resource.
	 */
	@Override
	public IFile getModelFile(final org.eclipse.uml2.uml.Package modelPackage) {
		Resource r = modelPackage.eResource();
		
		return (r == null) ? null : (r.getURI() == null) ? null : ResourceUtils.getFileOf(r);
	}

	/**
	 * Loads or reuses the resource for the location, then reads its root package inside a
	 * transaction so the read takes place under the editing domain's rules. Returns null when no
	 * resource could be obtained.
	 */
	@Override
	public org.eclipse.uml2.uml.Package loadPackage(final String location, final IProgressMonitor monitor) {
		// The true flag makes a fresh load log any profile applications that did not resolve.
		Resource r = getOrLoadResource( ResourceUtils.toUri(location), true, monitor);
		
		if (r == null) {
			return null;
		}

		SafeRunnable.ResultRunnable runnable = new SafeRunnable.ResultRunnable() {
			@Override
			public Object calculate() {
				return UmlLabUtil.getRootPackage(r);
			}
		};

		return (org.eclipse.uml2.uml.Package) TransactionUtils.executeResult( runnable ).getResult();
	}
	
	/**
	 * Forces a fresh load by unloading a resource that is already loaded; the resource stays in
	 * the set, so loadPackage sees it as not loaded and loads it again. The whole sequence runs as
	 * one transactional unit.
	 */
	@Override
	public org.eclipse.uml2.uml.Package reloadPackage(final String location, final IProgressMonitor monitor) {
		SafeRunnable.ResultRunnable runnable = new SafeRunnable.ResultRunnable() {
			@Override
			public Object calculate() {
				// Looks up without loading; a location never loaded before simply goes straight to
				// loadPackage.
				Resource r = UmlModelManager.this.getResourceSet().getResource(ResourceUtils.toUri(location), false);
				if (r != null && r.isLoaded() ) {
					r.unload();
				}
				return UmlModelManager.this.loadPackage(location, monitor);
			}
		};

		return (org.eclipse.uml2.uml.Package) TransactionUtils.executeResult( runnable ).getResult();
	}

	/**
	 * Logs a "Load Model" error for each profile application whose applied definition is missing,
	 * or has no container and is not the instance registered for its namespace URI. A null package
	 * means the resource had no root package and is logged once.
	 */
	private void reportProfileErrors(org.eclipse.uml2.uml.Package pkg, URI u) {
		if (pkg != null) {
			for (Iterator<ProfileApplication> it = pkg.getAllProfileApplications().iterator(); it.hasNext();) {
				ProfileApplication pa = it.next();
				EPackage epkg = pa.getAppliedDefinition();
				// a definition is contained in its profile, or (UML2 4 and later) is the registered
				// package of a generated profile such as the standard profile
				if( epkg == null || epkg.eContainer() == null && EPackage.Registry.INSTANCE.getEPackage(epkg.getNsURI()) != epkg ) {
					// The profile is named by qualified name, falling back to the last URI segment
					// of its resource, e.g. "base.profile.uml", or described with its toString
					// when neither exists.
					String m = "Error loading UML model \""+u+"\"";
					String q = m + ": ";
					Profile prof = pa.getAppliedProfile();
					String n = prof.getQualifiedName();
					if (n == null && prof.eResource() != null) {
						n = prof.eResource().getURI().lastSegment();
					}
					if (n != null) {
						q += "The profile \"" + n + "\" has not been correctly applied.";
					} else {
						q += "An unnamed profile has not been correctly applied. (details: " + prof + ")";
					}
					UmlLabLogger.getInstance().logError(q, "Load Model");
				}
			}
		} else {
			UmlLabLogger.getInstance().logError("Error loading model '"+u+"': no root package was found!", "Load Model");
		}
	}
	
	/**
	 * Expects a diagram graph as the first root object of the resource; an empty resource or a
	 * different first root causes an IllegalStateException naming the URI.
	 */
	@Override
	public DiagramGraph loadDiagram(final URI diagramUri, final IProgressMonitor monitor) {
		// Loaded without profile checks, since a diagram resource has no profile applications to
		// report.
		EList<EObject> contents = getOrLoadResource(diagramUri, false,
				monitor).getContents();

		if (contents.size() > 0) {
			EObject root = contents.get(0);
			if (root instanceof DiagramGraph) {
				return (DiagramGraph) root;
			}
		}
		throw new IllegalStateException(String.format(
				"Error loading diagram '%s'", diagramUri));
	}

	/**
	 * Saves the whole resource that contains the package, not only the package itself.
	 */
	@Override
	public void saveModel(final org.eclipse.uml2.uml.Package model, final IProgressMonitor monitor) {
		if (model == null) {
			throw new IllegalArgumentException("unable to save model: parameter 'model' must not be null");
		}
		Resource modelResource = model.eResource();
		saveResource(modelResource, monitor);
	}

	/**
	 * Only loaded resources are handled. After unloading, the resource is removed from its set and
	 * stripped of adapters so it no longer receives notifications or save callbacks.
	 */
	@Override
	public void unloadDiagram(final DiagramGraph diagram) {
		Resource r = diagram.eResource();
		if (r != null && r.isLoaded()) {
			r.unload();
			if( r.getResourceSet() != null ) {
				r.getResourceSet().getResources().remove(r);
			}
			r.eAdapters().clear();
		}
	}

	/**
	 * A null URI is silently ignored. The diagram is placed in a new resource at that URI through
	 * the create operation, which moves it out of any resource it was in.
	 */
	@Override
	public void saveDiagramAs(final DiagramGraph d, final URI resourceUri) {
		if (resourceUri != null) {
			createResourceWithContents(resourceUri, Collections.singletonList(d));
		}
	}

	@Override
	public Resource createResource(final URI r) {
		return createResourceWithContents(r, null);
	}

	/**
	 * Runs a LoadOrCreateResourceOperation in create mode in the manager's resource set, with the
	 * given objects as initial contents or none for null. Operation failures surface as unchecked
	 * RuntimeExceptions wrapping the cause.
	 */
	public Resource createResourceWithContents(final URI r, final List<? extends EObject> objects) {
		ResultCommand loadOp = (ResultCommand) OperationExecutor.getInstance().createOperation(
				new LoadOrCreateResourceOperation.Data(getResourceSet(), objects, r, true));
		try {
			OperationExecutor.getInstance().runDelegated(loadOp, StatusLog.getCurrent(), null);
		} catch (OperationExecutor.OperationException e) {
			throw new RuntimeException(e);
		}
		return (Resource) loadOp.getResult();
	}

	/**
	 * Resolves a proxy against this manager's resource set; the cast assumes the resolved object
	 * has the same type as the proxy.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <E extends EObject> E resolve(final E object) {
		return (E) EcoreUtil.resolve(object, getResourceSet());
	}

	/**
	 * Null or unloaded resources are ignored; others are handed to ResourceCloser in the CLOSING
	 * state.
	 */
	@Override
	public void unloadResource(final Resource r) {
		if (r == null || !r.isLoaded()) {
			return;
		}
		ResourceCloser.closeResources(Collections.singleton(r),
				ResourceCloser.CloseState.CLOSING);
	}

	/**
	 * Central load path. An existing resource that is loaded but empty and carries errors or
	 * warnings is treated as a failed load and unloaded, so the next step retries it. Otherwise a
	 * loaded resource is returned as is.
	 */
	private Resource getOrLoadResource(final URI uri, final boolean reportProfileErrors, final IProgressMonitor monitor) {
			Resource r = getResourceSet().getResource(uri, false);

			// A loaded, empty resource with no errors or warnings is kept and returned unchanged.
			if( r != null && r.isLoaded() && r.getContents().isEmpty() ) {
				// load failed: unload it
				if( (r.getErrors().size()+r.getWarnings().size()) > 0 ) {
					r.unload();
				}
			}
			
			// Loads through a LoadOrCreateResourceOperation in load mode, executed directly with
			// the caller's monitor and no status log. Execution failures become RuntimeExceptions.
			if (r == null || !r.isLoaded()) {
				// perform loading inside an operation
				ResultCommand loadOp = (ResultCommand) OperationExecutor.getInstance().createOperation(
						new LoadOrCreateResourceOperation.Data(resourceSet, uri, false));
				try {
					loadOp.execute(SubMonitor.convert(monitor), OperationExecutor.adapt((StatusLog) null));
				} catch (ExecutionException e) {
					throw new RuntimeException(e);
				}
				r = (Resource) loadOp.getResult();
				// Profile checks run only after a real load in this call, not for a resource that
				// was already loaded, and read the model inside a default transaction.
				if( reportProfileErrors && r != null ) {
					// report profile application errors
					final Resource loaded = r;
					TransactionUtils.executeDefaultRunnable( new Runnable() {
						@Override public void run() {
							org.eclipse.uml2.uml.Package pkg = UmlLabUtil.getRootPackage(loaded);
							UmlModelManager.this.reportProfileErrors(pkg, uri);
						}
					} );
				}
			}
			return r;
	}
	
	/**
	 * Both this and eNotify are entry points EMF calls while deciding or sending notifications, so
	 * hooking them makes the extension point load before any listener would be consulted.
	 */
	@Override
	protected boolean eBasicHasAdapters() {
			if (initialized == null) {
				initialize();
			}
		return super.eBasicHasAdapters();
	}

	@Override
	public void eNotify(Notification notification) {
			if (initialized == null) {
				initialize();
			}
		super.eNotify(notification);
	}
	
	/**
	 * Holds the plugin instance lock, the same lock getResourceSet uses, so concurrent callers
	 * load the extensions only once.
	 */
	private void initialize() {
		synchronized (UmlLabPlugin.getInstance()) {
			if (isInitialized())
				return;

			initialized = false;
			try {
				// Without an extension registry, as in standalone use, no participants are added
				// but the manager is still marked initialized.
				IExtensionRegistry r = Platform.getExtensionRegistry();
				if (r != null) {
					IExtensionPoint ep = r.getExtensionPoint(EXTENSION_POINT_ID);
					IExtension[] exts = ep.getExtensions();
					for (final IExtension ext : exts) {
						IConfigurationElement[] elms = ext.getConfigurationElements();
						for (final IConfigurationElement elm : elms) {
							// Each element must create a SaveParticipant; a CoreException from
							// creation is rethrown unchecked, yet the finally block still marks
							// initialization done, so it is not retried.
							SaveParticipant listener = (SaveParticipant) elm.createExecutableExtension("class"); //$NON-NLS-1$
							eAdapters().add(listener);
							addAdapter(listener);
						}
					}
				}
			} catch (CoreException e) {
				throw new RuntimeException(e);
			} finally {
				initialized = true;
			}
		}
	}

	/**
	 * True only after initialize has finished; false both before it starts and while it runs.
	 */
	private boolean isInitialized() {
		if (initialized == null || !initialized)
			return false;
		return true;
	}

	/**
	 * Adds the participant to the resource set at most once, so repeated registration leaves a
	 * single adapter.
	 */
	@Override
	public void addAdapter(final SaveParticipant participant) {
		if (!getResourceSet().eAdapters().contains(participant)) {
			getResourceSet().eAdapters().add(participant);
		}
	}

	/**
	 * Removing an adapter that was never added has no effect.
	 */
	@Override
	public void removeAdapter(final SaveParticipant participant) {
		getResourceSet().eAdapters().remove(participant);
	}

	/**
	 * Saves the diagram's whole resource. A diagram not in a resource passes null on to
	 * saveResources.
	 */
	@Override
	public void saveDiagram(final DiagramGraph diagram, final IProgressMonitor monitor) {
		if (diagram == null) {
			throw new IllegalArgumentException("unable to save diagram: parameter 'diagram' must not be null");
		}
		Resource modelResource = diagram.eResource();
		saveResource(modelResource, monitor);
	}

	@Override
	public void saveObject(EObject object, IProgressMonitor monitor) {
		saveResources(monitor, object.eResource());
	}

	@Override
	public void saveResource(final Resource resource, final IProgressMonitor monitor) {
		saveResources(monitor, resource);
	}

	/**
	 * Collects the resources of the elements, dropping duplicates while keeping first-seen order,
	 * so two elements of one resource cause a single save.
	 */
	@Override
	public void saveObjects(final IProgressMonitor monitor, final EObject... elements) {
		Set<Resource> resources = new LinkedHashSet<Resource>();
		for (final EObject element : elements) {
			resources.add(element.eResource());
		}
		saveResources(monitor, resources.toArray(new Resource[resources.size()]));
	}

	/**
	 * Runs a SaveResourcesCommand with the current status log. Failures are rethrown unchecked,
	 * and any non-OK status is reported either way: warnings and errors go to the plugin logger,
	 * milder severities such as INFO or CANCEL to the status log.
	 */
	@Override
	public void saveResources(final IProgressMonitor monitor, final Resource... resources) {
		IStatus status = null;
		final StatusLog log = StatusLog.getCurrent();
		try {
			UmlCommand operation = OperationExecutor.getInstance().createOperation(
					new SaveResourcesCommand.Parameters(resources));
			status = OperationExecutor.getInstance().runOperation(operation, SubMonitor.convert(monitor), log);
		} catch (OperationExecutor.OperationException e) {
			// The exception's status is kept so the finally block still reports it after the
			// rethrow.
			status = e.getStatus();

			// Picks the most specific cause: the status exception, else the exception's cause,
			// else the exception itself; a RuntimeException is rethrown as is rather than wrapped.
			Throwable t = status.getException();
			if (t == null) {
				t = e.getCause();
				if (t == null)
					t = e;
			}

			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		} finally {
			if (status != null && !status.isOK()) {
				if (status.getSeverity() == IStatus.WARNING || status.getSeverity() == IStatus.ERROR) {
					UmlLabLogger.getInstance().logOperationError(status.getMessage(), status);
				} else {
					log.log(status);
				}
			}
		}
	}

	/**
	 * Gets the resource set.
	 * 
	 * @return the resource set
	 */
	@Override
	public ResourceSet getResourceSet() {
		// Created lazily under the plugin lock: inside a running platform the transactional
		// editing domain's set is shared, otherwise a standalone set is created. Once created,
		// later calls return the same set.
		ResourceSet result;
		synchronized (UmlLabPlugin.getInstance()) {
			if( resourceSet == null ) {
				if( Platform.isRunning() )
					resourceSet = TransactionUtils.getEditingDomain().getResourceSet();
				else
					resourceSet = UmlLabUtil.getInstance().createResourceSet();
			}
			result = resourceSet;
		}
		return result;
	}

	/**
	 * Replaces the set without the lock and without detaching participants from the old set;
	 * listeners receive a SET notification for feature 7.
	 */
	@Override
	public void setResourceSet(ResourceSet newResourceSet) {
		ResourceSet oldResourceSet = resourceSet;
		resourceSet = newResourceSet;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7, oldResourceSet, resourceSet));
	}

	@Override
	public void saveModelAs(org.eclipse.uml2.uml.Package model, IFile newFile) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void refreshModel(org.eclipse.uml2.uml.Package model) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void refreshDiagram(DiagramGraph diagram) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Always the live registry of the current resource set; the packageRegistry field is never
	 * assigned.
	 */
	@Override
	public EPackage.Registry getPackageRegistry() {
		return getResourceSet().getPackageRegistry();
	}

	/**
	 * Builds the guard used for paste operations: read-only checks, the plugin's feature access
	 * module and an error handler that logs every reported error instead of failing.
	 */
	private ReadOnlyGuard createModelManagerCore( String operationName, 
										boolean notifyReadOnly
									) {
		ReadOnlyGuard ro = new ReadOnlyGuard( operationName, notifyReadOnly );

		ro.addReadOnlyHandler( new ReadOnlyHandler(ro) );

		ro.setFeatureAccess( (DefaultFeatureAccessModule) UmlLabPlugin.getInstance().getFeatureAccessModule() );

		ro.addErrorHandler( new ErrorHandler() {
			protected void handle( ErrorHandler.Kind kind, int index, String message, Throwable exception, Object object )
				throws PasteFailedException, HandlingException {
				UmlLabLogger.getInstance().log( message, exception );
			}
		} );

		return ro;
	}

	/**
	 * A null object is reported as writable.
	 */
	@Override
	public boolean isReadOnlyObject(EObject o) {
		return (o == null) ? false : isReadOnly(o.eResource());
	}
	
	/**
	 * A resource counts as read-only when it belongs to a different resource set or the editing
	 * domain marks it read-only; a null resource is writable.
	 */
	private boolean isReadOnly(Resource r) {
		if( r != null ) {
			ResourceSet resourceSet = getResourceSet();
			if( r.getResourceSet() == resourceSet && !TransactionUtils.getEditingDomain().isReadOnly(r) ) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public org.eclipse.core.runtime.jobs.ISchedulingRule getSchedulingRule(final EObject object) {
		return getContainerRule(object);
	}

	/**
	 * Returns the workspace container that holds the object's file as its rule. Non-platform URIs
	 * are first normalized by the resource set's URI converter, which can map them to platform
	 * resources; objects without a resource, or whose URI never becomes a platform URI, get null.
	 */
	private ISchedulingRule getContainerRule(final EObject object) {
		ISchedulingRule res = null;
		if( object == null ) {
			return null;
		}
		Resource r = object.eResource();
		if( r == null ) {
			return null;
		}
		URI u = r.getURI();
		if( !u.isPlatformResource() ) {
			ResourceSet set = getResourceSet();
			u = set.getURIConverter().normalize(u);
		}
		if( u.isPlatformResource() ) {
			Path path = new Path( u.toPlatformString(true) );
			IFile res2 = ResourcesPlugin.getWorkspace().getRoot().getFile( path );
			// For a file /p/models/a.uml the rule is the folder /p/models, so operations on files
			// in the same folder are serialized.
			res = res2.getParent();
		}
		return res;
	}
	
	/**
	 * Only looks up resources already in the set, loaded or not; nothing is loaded, and an unknown
	 * location yields null.
	 */
	@Override
	public org.eclipse.uml2.uml.Package getModel(final String qualifiedName) {
		SafeRunnable.ResultRunnable runnable = new SafeRunnable.ResultRunnable() {
			@Override
			public Object calculate() {
				Resource r = UmlModelManager.this.getResourceSet().getResource(ResourceUtils.toUri(qualifiedName), false);
				if (r != null) {
					return UmlLabUtil.getRootPackage(r);
				}
				return null;
			}
		};
		return (org.eclipse.uml2.uml.Package) TransactionUtils.executeResult( runnable ).getResult();
	}
	
	/**
	 * Closes the package's resource; a package outside any resource is ignored by unloadResource.
	 */
	@Override
	public void closeModel(final org.eclipse.uml2.uml.Package modelPackage) {
		unloadResource( modelPackage.eResource() );
	}
	
	@Override
	public void closeDiagram(final DiagramGraph diagram) {
		unloadResource( diagram.eResource() );
	}

	/**
	 * Called by the registry side when it adds this manager; any previous owner first has this
	 * manager removed from its feature 1.
	 */
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case 2:
			if (owner != null)
				msgs = ((InternalEObject) owner).eInverseRemove(this, 1, ModelRegistry.class, msgs);
			return basicSetOwner((ModelRegistry) otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	/**
	 * Called when the registry side drops this manager; only the local reference is cleared.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case 2:
			return basicSetOwner(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}
	
	/**
	 * Finds the workspace file of an object's model: first the object itself if it is a UML
	 * package, else its root container if that is a different UML package. Returns null otherwise.
	 */
	private IFile getRootModelFile(EObject o) {
		EClass umlPackageClass = UMLPackage.eINSTANCE.getPackage();
		IFile f = null;
		if( umlPackageClass.isInstance(o) ) {
			f = getModelFile((org.eclipse.uml2.uml.Package)o);
		}
		if( f == null ) {
			EObject co = org.eclipse.emf.ecore.util.EcoreUtil.getRootContainer(o, false);
			if( co != o && umlPackageClass.isInstance(co) ) {
				f = getModelFile((org.eclipse.uml2.uml.Package)co);
			}
		}
		return f;
	}

	/**
	 * Registered handlers in insertion order; the collection is synchronized for single calls.
	 */
	private final Collection<ModelHandler> converters = Collections.synchronizedCollection( new LinkedList<ModelHandler>() );

	@Override
	public Collection<ModelHandler> getModelHandlers() {
		return converters;
	}

	/**
	 * Hands the element to the first handler, in registration order, that accepts the diagram;
	 * null entries are skipped and null is returned when none accepts.
	 */
	@Override
	public Object convert( final EObject elementToConvert,
						   final DiagramGraph diagram
				 ) {
		for ( final Iterator<ModelHandler> it = getModelHandlers().iterator(); it.hasNext(); ) {
			final ModelHandler helper = it.next();

			if ( helper != null && helper.handles(diagram) ) {

				return helper.convert( elementToConvert );
			}
		}
		return null;
	}
	
	/**
	 * Each call gives a fresh paste handler with its own guard.
	 */
	@Override
	public CopyManager createPasteOperation() {
		return new ModelPasteHandler();
	}
			
	// allows pasting of elements out of the model (DynamicEObjectImpl) in general.
	private final class ModelPasteHandler extends CopyManager {
		/**
		 * Set through setScope before pasting; the copier reads it to decide whether association
		 * ends may be copied.
		 */
		private Collection<?> scope;
		
		/**
		 * The guard built here serves the CopyManager itself; paste builds a second one for each
		 * paste.
		 */
		ModelPasteHandler() {
			super( UmlModelManager.this.createModelManagerCore( null /*operationName*/, false /*notifyReadOnly*/ ) );
		}

		@Override public void setScope(Collection<?> scope, Collection<?>clipboardUsage) {
			this.scope = scope;
			super.setScope(scope,clipboardUsage);
		}
		
		/**
		 * UML elements and dynamic EObjects, such as stereotype applications, are the only
		 * pasteable kinds.
		 */
		protected boolean isPasteableObject(Object object) {
			if ( object instanceof Element || object instanceof DynamicEObjectImpl ) {
				return true;
			}
			return false;
		}
		
		// this is a generalization for resolving unique references.
	    protected Object findReferencedElement(String qualifiedName, Collection<?> scope, ClassHandler cl) {
	    	// the class handler and the scope are ignored
			Collection<NamedElement> matches = UMLUtil.findNamedElements( UmlModelManager.this.getResourceSet(), qualifiedName );
			// Resolution by qualified name across the whole resource set must be unique: zero or
			// several matches abort the paste with a PasteFailedException.
			if ( matches.size() == 1 ) {
				return matches.iterator().next();
			}
			else if( matches.isEmpty() ) {
				throw new PasteFailedException("Referenced model element was not found. Paste failed!");
			} else {
				throw new PasteFailedException("Referenced model element was not unambiguously identified. Paste failed!"); 
			}
		}

		/**
		 * References are written as qualified names, the form findReferencedElement looks up
		 * again; unnamed elements cannot be referenced.
		 */
		protected String getReference(Object object, Collection<?>scope) {
			if (object instanceof NamedElement ) {
				return ((NamedElement)object).getQualifiedName();
			}
			throw new IllegalArgumentException("Only named model elements can be referenced!");
		}

		/**
		 * Pastes with a new guard created for this call, not the one given to the constructor.
		 */
		public CopyManager.PasteResult paste( Transferable tr,
								   Collection<?> scope,
								   String initialName
			   ) throws UnsupportedFlavorException, IOException {

			ReadOnlyGuard modelManagerCore = UmlModelManager.this.createModelManagerCore( null /*operationName*/, false /*notifyReadOnly*/ );

			return pasteWithGuard( tr, scope, modelManagerCore, initialName );
		}

		/**
		 * Copier that narrows which values are copied on top of the default rules.
		 */
		protected ObjectCopier createCopier() {
			return new ObjectCopier(getGuard().getClassRegistry()) {
				@Override protected boolean isCopyable(Object source, ClassHandler cl, Collection<Object> candidates, FieldHandler f) {
					// Values handled by a StereotypeClassHandler are copied only if the source is an
					// instance of the field's declaring class.
					if (cl instanceof StereotypeClassHandler && !f.getClassHandler().isInstance(source)) {
						return false;
					}
					return super.isCopyable(source, cl, candidates, f);
				}
				
				// do not copy any model elements which are not contained in scope.
				@Override protected boolean isCopyableValue(Object candidate,
							ClassHandler candidateClass, FieldHandler fieldHandler,
							Object value) {
					// Annotations are never copied, whatever the scope.
					if( "eAnnotations".equals( fieldHandler.getName() ) ) {
						return false;
					} else if( value instanceof Property ) {
						// A property whose association is outside the scope is copied only if some
						// container of that association is in scope. For example, an end whose
						// association lives in an unscoped package is dropped.
						Association assoc = ((Property) value).getAssociation();
						if( assoc != null && !ModelPasteHandler.this.scope.contains( assoc ) ) {
							EObject container = assoc.eContainer();
							while( container != null && !ModelPasteHandler.this.scope.contains(container) ) {
								container = container.eContainer();
							}
							if( container == null ) {
								// don't copy non-accessible properties
								return false;
							}
						}
					}
					return super.isCopyableValue(candidate,candidateClass,fieldHandler,value);
				}
			};
		}
		
	}

	/**
	 * Reuses a resource already in the set, returning its root package without loading it; only
	 * locations not yet in the set go through loadPackage.
	 */
	@Override
	public org.eclipse.uml2.uml.Package getOrLoadModel(final String location, final IProgressMonitor monitor) {
		Resource r = getResourceSet().getResource(ResourceUtils.toUri(location), false);
		if (r != null) {
			return UmlLabUtil.getRootPackage(r);
		}
		return loadPackage(location, monitor);
	}

}
