/*
 * Caches, for each UML profile, the stereotypes that are UMLLabProfile::StyledElement or
 * specialize it. An EMF adapter on the model manager and on profile resources keeps the cache
 * current. Lookups fill the cache lazily through collectStereotypes. When a profile resource
 * reports its modified flag as Boolean.FALSE, the adapter recollects that profile, and
 * putStereotypes fires propertyCodestyleElement to JavaBeans listeners. The constructor attaches
 * the adapter and dispose detaches it, both through the plug-in's ModelSet. Static helpers walk
 * generalizations breadth first, derive display names and list generator languages.
 */
package com.velmetia.codegen.ui.editors;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.codegen.oaw.TemplateRegistryUpdater;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.emf.util.NotificationHandlerAdapter;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ManagersPackage;
import com.velmetia.umllab.managers.ModelSet;
import com.velmetia.umllab.operation.UmlCommand;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.osgi.framework.Bundle;

/**
 * A cache that helps with finding Stereotypes inside Profiles. Publishes a
 * <code>propertyCodestyleElement</code> property through 
 * JavaBeans when the stereotypes of a profile have been updated.
 *
 */
public class StereotypeCache {

	/**
	 * Suffix removed by toDisplayName; the bare name is shown as "standard".
	 */
	private static final String STYLED_ELEMENT_NAME = "StyledElement"; //$NON-NLS-1$

	/** Name of the property whose change indicates changes in Profile list. */
	public static final String PROPERTY_CODESTYLE_ELEMENT = "propertyCodestyleElement"; //$NON-NLS-1$

	/**
	 * Weak keys let a profile that is no longer referenced elsewhere drop out of the cache
	 * together with its stereotype set.
	 */
	private final WeakHashMap<Profile, Set<Stereotype>> stereotypesByProfile = new WeakHashMap<Profile, Set<Stereotype>>();

	private PropertyChangeSupport changeSupport;
	private ProfileAdapter profileAdapter;
	/**
	 * Null until isFujabaAvailable first runs; after that it holds the answer for the lifetime of
	 * this cache.
	 */
	private Boolean fujabaAvailable = null;
	
	/**
	 * Default constructor.
	 */
	public StereotypeCache() {
		// Requires UmlLabPlugin.getInstance() to be non-null. Registers the adapter on the
		// profile manager and on the resource of every current profile.
		attachAdapters();
	}
	
	/**
	 * Detaches all adapters.
	 */
	public void dispose() {
		// Without a UmlLabPlugin the method returns before detaching anything, including the
		// adapter's own tracked resources.
		ProfileAdapter adapter = getProfileAdapter();
		UmlLabPlugin licServ = UmlLabPlugin.getInstance();
		if (licServ == null) {
			return;
		}
		ModelSet model = licServ.getManagerService();
		// The adapter comes off the ModelSet first, then off each current profile's resource.
		model.eAdapters().remove(adapter);
		Iterator<Profile> itProfiles = model.getProfiles().iterator();
		while (itProfiles.hasNext()) {
			Profile profile = itProfiles.next();
			EList<Adapter> list = profile.eResource().eAdapters();
			if (list.contains(adapter)) {
				list.remove(adapter);
			}
		}
		// Last, the adapter detaches itself from every notifier it still records, including
		// resources of profiles that are no longer listed.
		getProfileAdapter().dispose();
	}

	/**
	 * Attaches all adapters.
	 */
	private void attachAdapters() {
		ProfileAdapter adapter = getProfileAdapter();
		// Unlike dispose, this does not check for a missing plug-in. Adding the adapter to the
		// ModelSet lets handleAdd and handleRemove see changes to the profile list.
		ModelSet model = UmlLabPlugin.getInstance().getManagerService();
		model.eAdapters().add(adapter);
		Iterator<Profile> itProfiles = model.getProfiles().iterator();
		while (itProfiles.hasNext()) {
			Profile profile = itProfiles.next();
			EList<Adapter> list = profile.eResource().eAdapters();
			// The contains check keeps a single adapter on a resource that holds several profiles.
			if (!list.contains(adapter)) {
				list.add(adapter);
			}
		}
	}
	
	/**
	 * Adds the property change listeners.
	 * 
	 * @deprecated
	 * @param propertyName
	 * @param listener
	 */
	@Deprecated
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		// Listeners receive the PROPERTY_CODESTYLE_ELEMENT events fired from putStereotypes.
		getChangeSupport().addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Removes the property change listeners.  
	 * 
	 * @deprecated
	 * @param propertyName
	 * @param listener
	 */
	@Deprecated
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getChangeSupport().removePropertyChangeListener(propertyName, listener);
	}
	
	/**
	 * Created lazily, with this cache as the event source.
	 */
	private PropertyChangeSupport getChangeSupport() {
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		return changeSupport;
	}

	/**
	 * A single adapter instance is shared by attach, dispose and getAllStereotypes, which is what
	 * lets contains and remove find it.
	 */
	private ProfileAdapter getProfileAdapter() {
		if (profileAdapter == null) {
			profileAdapter = new ProfileAdapter();
		}
		return profileAdapter;
	}
	
	public Set<Stereotype> getStereotypes(Profile profile) {
		// A cached set, even an empty one, is returned as is. Only an absent entry triggers a
		// collect, whose event carries null as the old value.
		Set<Stereotype> stereotypes = stereotypesByProfile.get(profile);
		if (stereotypes == null) {
			stereotypes = collectStereotypes(profile);
			putStereotypes(profile, stereotypes);
		}
		return stereotypes;
	}

	public Set<Stereotype> getAllStereotypes() {
		// The per-profile sets are merged in profile order, and a stereotype listed twice is kept
		// once.
		Set<Stereotype> stereotypes = new LinkedHashSet<Stereotype>();
		// The profile list comes from getProfiles, which reads it inside a READ command.
		Iterator<Profile> iter = getProfiles().iterator();
		while (iter.hasNext()) {
			stereotypes.addAll(getStereotypes(iter.next()));
		}
		ModelSet model = UmlLabPlugin.getInstance().getManagerService();
		// hook the profile adapter again in case it has been removed
		if (!model.eAdapters().contains(getProfileAdapter())) {
			model.eAdapters().add(getProfileAdapter());
		}
		return stereotypes;
	}
	
	/**
	 * Callback for visitGeneralizations; returning false ends the whole walk, not just the current
	 * branch.
	 */
	public interface StereotypeVisitor {
		
		/**
		 * @param c
		 * @return if true is returned continue with visiting generalizations
		 */
		public boolean visit(Classifier c);
	}
	
	private Set<Stereotype> collectStereotypes(Profile profile) {
		final Set<Stereotype> result = new LinkedHashSet<Stereotype>();
		// allOwnedElements reaches nested elements at any depth, so stereotypes in sub-packages
		// count as well.
		Iterator<Element> elementIter = profile.allOwnedElements().iterator();
		while (elementIter.hasNext()) {
			Element element = elementIter.next();
			if (element instanceof Stereotype) {
				final Stereotype stereotype = (Stereotype) element;
				String qName = stereotype.getQualifiedName();
				// The StyledElement stereotype itself is always included.
				if ("UMLLabProfile::StyledElement".equals(qName)) { //$NON-NLS-1$
					result.add(stereotype);
				} else {
					// The Fujaba stereotype is left out only when the bundle check fails;
					// otherwise it takes the same generalization test as any other.
					if (!isFujabaAvailable() && "UMLLabProfile::Fujaba".equals(qName)) { //$NON-NLS-1$
						// skip the Fujaba stereotype when its bundle is not available
						continue;
					}
					// A stereotype is kept if any direct or indirect general is StyledElement, and
					// the visitor stops at the first match. Example: A specializes B, which
					// specializes StyledElement; the walk visits B, then StyledElement, and adds
					// A.
					visitGeneralizations(stereotype, new StereotypeVisitor() {
						public boolean visit(Classifier c) {
							if ("UMLLabProfile::StyledElement".equals( //$NON-NLS-1$
									c.getQualifiedName())) {
								result.add(stereotype);
								return false;
							}
							return true;
						}
					});
				}
			}
		}
		return result;
	}

	private boolean isFujabaAvailable() {
		if (fujabaAvailable != null) {
			return fujabaAvailable;
		}
		// The bundle lookup runs once; later calls return the cached field.
		Bundle bundle = 
			Platform.getBundle("com.velmetia.codegen.java.fujaba"); //$NON-NLS-1$
		if (bundle == null) {
			fujabaAvailable = false;
			return false;
		}
		// A bundle that is present but uninstalled counts as unavailable; any other state counts
		// as available.
		if (bundle.getState() == Bundle.UNINSTALLED) {
			fujabaAvailable = false;
			return false;
		}
		fujabaAvailable = true;
		return true;
	}
	
	/**
	 * Display name derived from the stereotype's own name through toDisplayName.
	 */
	public static String getDisplayName(Stereotype stereotype) {
		String name = stereotype.getName();
		return toDisplayName(name);
	}

	/**
	 * EMF adapter placed on the ModelSet and on profile resources. Through setTarget it records
	 * each notifier it is attached to, so dispose can detach from all of them.
	 */
	private final class ProfileAdapter extends NotificationHandlerAdapter {

		/**
		 * Set to null by dispose; after that, setTarget and unsetTarget no longer record targets.
		 */
		private Set<Notifier> profileResources = new LinkedHashSet<Notifier>();
		
		/**
		 * Default constructor.
		 */
		public ProfileAdapter() {
			//void
		}
		
		protected void handleAdd(Notification notification, Object obj) {
			// Only the profiles feature of the model manager is watched. For an added profile, the
			// adapter is attached to its resource once.
			if (ManagersPackage.eINSTANCE.getProfilesReference().equals(notification.getFeature())) {
				if (obj instanceof Profile) {
					Resource resource = ((Profile) obj).eResource();
					EList<Adapter> list = resource.eAdapters();
					if (!list.contains(this)) {
						list.add(this);
						// Adding to eAdapters already calls setTarget, which records the resource;
						// since this is a set, the second add changes nothing.
						profileResources.add(resource);
					}
				}
			}
		}

		public void dispose() {
			if (profileResources == null) {
				return;
			}
			// The field is cleared before detaching, so the unsetTarget call caused by each remove
			// leaves the set being iterated untouched.
			Set<Notifier> resources = profileResources;
			profileResources = null;
			Iterator<Notifier> iter = resources.iterator();
			while (iter.hasNext()) {
				iter.next().eAdapters().remove(this);
			}
		}
		
		protected void handleRemove(Notification notification, Object obj) {
			if (ManagersPackage.eINSTANCE.getProfilesReference().equals(notification.getFeature())) {
				if (obj instanceof Profile) {
					Profile profile = (Profile) obj;
					// For a proxy profile, no resource is looked up; instead, every tracked
					// resource that is no longer loaded is detached.
					if (profile.eIsProxy()) {
						Iterator<Notifier> profileResourcesIter = 
								profileResources.iterator();
						while (profileResourcesIter.hasNext()) {
							Notifier res = profileResourcesIter.next();
							if (res instanceof Resource) {
								Resource r = (Resource) res;
								if (!r.isLoaded()) {
									// a resource that is not loaded
									// must have no adapter
									profileResourcesIter.remove();
									// The entry leaves the set through the iterator before the
									// adapter is removed, so the unsetTarget that follows finds
									// nothing left to remove and the iteration stays valid.
									r.eAdapters().remove(this);
								}
							}
						}
						return;
					}
					Resource resource = profile.eResource();
					EList<Adapter> list = resource.eAdapters();
					// Removing the adapter triggers unsetTarget, which already drops the resource,
					// so the explicit remove is only a repeat.
					if (list.contains(this)) {
						list.remove(this);
						profileResources.remove(resource);
					}
				}
			}
		}
		
		@Override
		public void setTarget(Notifier newTarget) {
			// Every attachment, from attachAdapters, handleAdd or the ModelSet, is recorded until
			// the adapter is disposed.
			super.setTarget(newTarget);
			if (newTarget != null && profileResources != null) {
				profileResources.add(newTarget);
			}
		}
		
		@Override
		public void unsetTarget(Notifier oldTarget) {
			super.unsetTarget(oldTarget);
			if (profileResources != null) {
				profileResources.remove(oldTarget);
			}
		}
		
		protected void handleSet(Notification notification, Object obj, Object position) {
			// Reacts only to a resource's isModified feature, and only when the value passed in is
			// the Boolean.FALSE instance.
			if (notification.getFeatureID(Resource.class) == Resource.RESOURCE__IS_MODIFIED) {
				if (position == Boolean.FALSE) {
					Resource res = (Resource) notification.getNotifier();
					// Empty resources are ignored, and only the first root object is checked for
					// being a profile.
					if (!res.getContents().isEmpty()) {
						EObject eObject = res.getContents().get(0);
						if (eObject instanceof Profile) {
							refreshStereotypes((Profile) eObject);
						}
					}
				}
			}
		}
	}

	/**
	 * Breadth-first walk over the generals of c, not c itself, in the order getGenerals returns
	 * them.
	 */
	public static void visitGeneralizations(final Classifier c, StereotypeVisitor visitor) {
		// done only filters what a visited general adds to the queue; a general reached by two
		// paths before its first visit is queued and visited once per path.
		Set<Classifier> done = new LinkedHashSet<Classifier>();
		ArrayList<Classifier> list = new ArrayList<Classifier>();
		list.addAll(c.getGenerals());
		// pos moves along the growing list, so the list serves as a queue without removing
		// entries.
		int pos = 0;
		while (pos < list.size()) {
			Classifier general = list.get(pos++);
			done.add(general);
			// A false from the visitor ends the whole walk at once.
			if (!visitor.visit(general)) {
				return;
			}
			Iterator<Classifier> iter = general.getGenerals().iterator();
			while (iter.hasNext()) {
				Classifier next = iter.next();
				if (!done.contains(next)) {
					list.add(next);
				}
			}
		}
	}

	public static boolean isSameOrGeneral(
			Classifier general, 
			final Classifier c) {
		// A classifier counts as its own general.
		if (general == c || general.equals(c)) {
			return true;
		}
		// One-element array so the anonymous visitor can hand back its result.
		final boolean[] found = new boolean[1];
		visitGeneralizations(c, new StereotypeVisitor() {
			
			public boolean visit(Classifier c2) {
				// Stops at the first general that equals the one being sought.
				if (general == c2 || general.equals(c2)) {
					found[0] = true;
					return false;
				}
				return true;
			}
		});
		return found[0];
	}
	
	/**
	 * Examples: "StyledElement" gives "standard", "JavaStyledElement" gives "Java", and a name
	 * without that suffix is returned unchanged.
	 */
	public static String toDisplayName(String name) {
		StringBuilder sb = new StringBuilder();
		if (STYLED_ELEMENT_NAME.equals(name)) {
			sb.append("standard"); //$NON-NLS-1$
		} else if (name.endsWith(STYLED_ELEMENT_NAME)
				&& name.length() > STYLED_ELEMENT_NAME.length()) {
			sb.append(name.substring(
					0, name.length() - STYLED_ELEMENT_NAME.length()));
		} else {
			sb.append(name);
		}
		return sb.toString();
	}
	
	private void putStereotypes(Profile profile, Set<Stereotype> stereotypes) {
		// The old value is null for a first entry. PropertyChangeSupport does not fire when the
		// old and new values are equal and non-null, so recollecting an equal set notifies nobody.
		Set<Stereotype> oldStereotypes = stereotypesByProfile.get(profile);
		stereotypesByProfile.put(profile, stereotypes);
		getChangeSupport().firePropertyChange(
				PROPERTY_CODESTYLE_ELEMENT, oldStereotypes, 
				stereotypes);
	}

	private void refreshStereotypes(Profile profile) {
		Set<Stereotype> stereotypes = collectStereotypes(profile);
		putStereotypes(profile, stereotypes);
	}

	private List<Profile> getProfiles() {
		// Filled from inside the command, then returned once execute has finished.
		final LinkedList<Profile> profiles = new LinkedList<Profile>();
		// The profile list is read inside a READ UmlCommand, and the result leaves the
		// command through the captured list.
		UmlCommand<UmlCommand.UmlCommandArguments> command = new UmlCommand<UmlCommand.UmlCommandArguments>(
				Messages.CodestyleUtil_0,
				null) {

			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
				ModelSet model = UmlLabPlugin.getInstance().getManagerService();
				profiles.addAll(model.getProfiles());
				return Status.OK_STATUS;
			}

			@Override
			protected UmlCommand.AccessMode defaultAccessMode() {
				// Read access is enough, since the command only copies the profile list.
				return UmlCommand.AccessMode.READ;
			}

		};
		try {
			command.execute(new NullProgressMonitor(), null);
		} catch (ExecutionException e) {
			// An ExecutionException is rethrown unchecked, so callers such as getAllStereotypes
			// receive a RuntimeException.
			throw new RuntimeException(e);
		}
		return profiles;
	}

	/**
	 * Returns the generator names known to the workflow registry.
	 * 
	 * @return the generator names
	 */
	public static String[] getGeneratorNames(boolean includeTemplateId) {
		// the registry knows the languages once it is brought up to its providers' templates, as before a generation
		IStatus update = new TemplateRegistryUpdater().updateTemplates(false, null, ErrorReporter.getDefault(), new NullProgressMonitor());
		// A failed template update is logged and does not stop the listing; the names then come
		// from whatever the registry already holds.
		if (!update.isOK()) {
			ErrorReporter.getDefault().log(update);
		}
		final Set<String> keys = 
			OawPlugin.getInstance().getCore().getResourceManager().listLanguages(includeTemplateId);
		// includeTemplateId is passed straight to listLanguages, and the set is returned as an
		// array in its iteration order.
		return keys.toArray(new String[keys.size()]);
	}
	
}
