package com.velmetia.emf.util;

import com.velmetia.obf.problem.ResourceUtils;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;

import com.velmetia.logging.UmlLabLogger;

/**
 * Maintains a mapping from model elements to problem markers for the
 * resources in a resource set.
 * <p>
 * This class is thread-safe.
 * </p>
 */
public class ProblemMarkerManager {

	/**
	 * A listener for changes to markers in a marker manager.
	 */
	public interface MarkerListener {
		void markerAdded(EObject element, IMarker marker);

		/**
		 * Receives only the pairs that were actually added, in the order given, once per batch and
		 * after the manager's lock is released.
		 */
		void markersAdded(Collection<Map.Entry<EObject, IMarker>> markers);

		void markerRemoved(EObject element, IMarker marker);

		/**
		 * Receives only the pairs that were actually attached before removal; pairs not found are
		 * left out.
		 */
		void markersRemoved(Collection<Map.Entry<EObject, IMarker>> markers);
	}

	/**
	 * I maintain a mapping from {@link Resource URI fragment} to set of
	 * {@link IMarker problem marker}s for one resource.
	 * <p>
	 * Note that markers do not track changes to the semantic structure of the
	 * models. In particular, marker locations become obsolete if elements in
	 * the resource are rearranged, sorted, or otherwise moved in position,
	 * since the same URI fragments would represent different elements.
	 * </p>
	 * <p>
	 * This class is not thread-safe. It is meant to work closely with the
	 * encapsulating {@link ProblemMarkerManager}.
	 * </p>
	 */
	private final class ResourceMarkers {

		/** The markers for each element in the resource. */
		private final Map<String, Collection<IMarker>> markersByFragment = new LinkedHashMap<String, Collection<IMarker>>();

		/**
		 * Persistent markers are read once, when the resource is first seen. A CoreException is
		 * logged and keeps whatever was read up to that point.
		 */
		ResourceMarkers(Resource resource) {
			try {
				loadMarkers(resource);
			} catch (CoreException e) {
				UmlLabLogger.getInstance().log("Error reading existing marker.", e);
			}
		}

		/**
		 * Reads the persistent markers associated with the {@code resource} and
		 * attaches them to their respective elements.
		 */
		private void loadMarkers(Resource resource) throws CoreException {
			IResource file = ResourceUtils.getFileOf(resource);
			if (file == null) {
				// Nothing to do
				return;
			}

			// Reads only markers on the file itself (depth zero), including subtypes of the
			// problem marker type.
			for (IMarker marker : file.findMarkers("umllab.problem", true, IResource.DEPTH_ZERO)) {
				// Markers lacking the fragment attribute all fall under one shared default key.
				String fragment = marker.getAttribute("umllab.marker.urifragment", "");
				putMarker(fragment, marker);
			}
		}

		/**
		 * Obtains the URI fragment of the supplied {@code element}.
		 * 
		 * @param element
		 *            an element
		 * 
		 * @return the URI fragment of my {@code element}
		 */
		private String uriFragmentOf(EObject element) {
			// Requires an element contained in a resource; callers get here only after a resource
			// was found for the element's root container.
			Resource resource = element.eResource();

			return resource.getURIFragment(element);
		}

		/**
		 * Associates a {@code marker} with an {@code element}, only if not
		 * already recorded.
		 * 
		 * @param element
		 *            an element
		 * @param marker
		 *            its marker to add
		 * 
		 * @return {@code true} if the {@code marker} is newly attached to its
		 *         {@code element}; {@code false}, otherwise
		 */
		boolean addMarker(EObject element, IMarker marker) {
			String fragment = uriFragmentOf(element);
			return putMarker(fragment, marker);
		}

		private boolean putMarker(String fragment, IMarker marker) {
			Collection<IMarker> elementMarkers = markersByFragment.get(fragment);

			// Sets are created on first use. The set rejects a marker that is already present,
			// which makes repeated adds report false.
			if (elementMarkers == null) {
				elementMarkers = new LinkedHashSet<IMarker>();
				markersByFragment.put(fragment, elementMarkers);
			}
			return elementMarkers.add(marker);
		}

		/**
		 * Dissociate a {@code marker} from an {@code element}.
		 * 
		 * @param element
		 *            an element
		 * @param marker
		 *            its marker to remove
		 * 
		 * @return {@code true} if the {@code marker} was attached to its
		 *         {@code element} and is now removed; {@code false}, otherwise
		 */
		boolean removeMarker(EObject element, IMarker marker) {
			String fragment = uriFragmentOf(element);

			Collection<IMarker> elementMarkers = markersByFragment.get(fragment);

			// An emptied set stays in the map, so later lookups return it empty rather than
			// absent.
			if (elementMarkers == null) {
				return false;
			} else {
				return elementMarkers.remove(marker);
			}
		}

		/**
		 * Obtains all of the problem markers associated with the
		 * {@code element}.
		 * 
		 * @param element
		 *            an element
		 * 
		 * @return the markers attached to its {@code element}
		 */
		Collection<IMarker> getMarkers(EObject element) {
			Resource resource = element.eResource();

			if (resource == null) {
				return Collections.<IMarker> emptySet();
			}

			String fragment = resource.getURIFragment(element);

			Collection<IMarker> result = markersByFragment.get(fragment);

			// Returns a copy of the stored set, so callers can iterate it outside the manager's
			// lock.
			return (result == null) ? Collections.<IMarker> emptySet() : new LinkedHashSet<IMarker>(result);
		}

		/**
		 * Obtains all of the problem markers associated with elements in my
		 * {@code resource}.
		 * 
		 * @param resource
		 *            my resource
		 * 
		 * @return the markers attached to elements in my {@code resource}
		 */
		Collection<Map.Entry<EObject, IMarker>> getMarkerEntries(Resource resource) {
			Collection<Map.Entry<EObject, IMarker>> result = new ArrayList<Map.Entry<EObject, IMarker>>();

			for (Map.Entry<String, Collection<IMarker>> next : markersByFragment.entrySet()) {
				// A fragment that no longer resolves gives a null element, and its markers are
				// still listed under that null key.
				EObject element = resource.getEObject(next.getKey());

				for (IMarker marker : next.getValue()) {
					result.add(new SimpleImmutableEntry<EObject, IMarker>(element, marker));
				}
			}

			return result;
		}
	}

	/**
	 * Uses identity comparison, so a listener is held once however often it is added, and removal
	 * matches by reference. getListeners returns a snapshot, so firing is unaffected by concurrent
	 * adds and removes.
	 */
	private final ListenerList listeners = new ListenerList(ListenerList.IDENTITY);

	/** The markers associated with elements in each resource. */
	private final Map<String, ResourceMarkers> resourceMarkers = new LinkedHashMap<String, ResourceMarkers>();

	/**
	 * Obtains the resource markers to which the {@code element} belongs.
	 * 
	 * @param element
	 *            an element in the resource set
	 * 
	 * @return the resource markers, or {@code null} if the {@code element} is
	 *         not contained in a resource
	 */
	private ResourceMarkers getResourceMarkers(EObject element) {
		Resource resource = getResource(element);

		if (resource == null) {
			return null;
		}

		// Keying by URI lets distinct Resource objects with the same URI share one marker table.
		String key = resource.getURI().toString();
		ResourceMarkers result = this.resourceMarkers.get(key);

		if (result == null) {
			// The first access for a resource loads that resource's persistent markers.
			result = new ResourceMarkers(resource);
			this.resourceMarkers.put(key, result);
		}

		return result;
	}

	/**
	 * Obtains the resource of an EMF element to record the problem for.
	 * <p>
	 * This is defined by finding the root container of the object (having no
	 * container) and returning its resource.
	 * </p>
	 * 
	 * @param element
	 *            an EMF element
	 * 
	 * @return the corresponding resource
	 */
	private Resource getResource(EObject element) {
		EObject root = EcoreUtil.getRootContainer(element);

		// Both a null root and a root without a resource make callers skip the element.
		if (root == null) {
			return null;
		}

		return root.eResource();
	}

	/**
	 * Associates a {@code marker} with an {@code element}, only if not already
	 * recorded.
	 * 
	 * @param element
	 *            an element
	 * @param marker
	 *            its marker
	 */
	public void addMarker(EObject element, IMarker marker) throws CoreException {
		boolean fire;

		// Only the table update is locked. Listeners are notified after release, so their code
		// never runs while this manager's lock is held.
		synchronized (this) {
			ResourceMarkers rm = getResourceMarkers(element);

			if (rm == null) {
				// Nothing to do: element is not attached to a resource
				fire = false;
			} else {
				fire = rm.addMarker(element, marker);
			}
		}

		// Fires only when the marker was newly attached; a duplicate add raises no event.
		if (fire) {
			fireMarkerAdded(element, marker);
		}
	}

	/**
	 * Associates the element/marker {@code pairs}.
	 * 
	 * @param pairs
	 *            element/marker pairs
	 */
	public void addAll(Collection<Map.Entry<EObject, IMarker>> pairs) {
		// Collects the caller's own entry objects, and only the newly attached ones. Pairs whose
		// element has no resource are skipped.
		Collection<Map.Entry<EObject, IMarker>> added = new ArrayList<Map.Entry<EObject, IMarker>>();

		synchronized (this) {
			for (Map.Entry<EObject, IMarker> next : pairs) {
				EObject element = next.getKey();
				IMarker marker = next.getValue();

				ResourceMarkers rm = getResourceMarkers(element);

				if (rm != null) {
					if (rm.addMarker(element, marker)) {
						added.add(next);
					}
				}
			}
		}

		// Sends one batched event for the whole call, and none if nothing changed.
		if (!added.isEmpty()) {
			fireMarkersAdded(added);
		}
	}

	/**
	 * Dissociates element/marker {@code pairs}.
	 * 
	 * @param pairs
	 *            element/marker pairs to remove
	 */
	public void removeAll(Collection<Map.Entry<EObject, IMarker>> pairs) {
		Collection<Map.Entry<EObject, IMarker>> removed = new ArrayList<Map.Entry<EObject, IMarker>>();

		synchronized (this) {
			for (Map.Entry<EObject, IMarker> next : pairs) {
				EObject element = next.getKey();
				IMarker marker = next.getValue();

				ResourceMarkers rm = getResourceMarkers(element);

				if (rm != null) {
					if (rm.removeMarker(element, marker)) {
						removed.add(next);
					}
				}
			}
		}

		if (!removed.isEmpty()) {
			fireMarkersRemoved(removed);
		}
	}

	/**
	 * Obtains the problem markers associated with the specified {@code element}
	 * .
	 * 
	 * @param element
	 *            an element in the resource set
	 * 
	 * @return its problem markers
	 */
	public synchronized Collection<IMarker> getMarkers(EObject element) {
		if (element == null) {
			// Markers cannot be attached to null
			return Collections.emptySet();
		}

		ResourceMarkers rm = getResourceMarkers(element);

		if (rm == null) {
			return Collections.emptySet();
		}

		return rm.getMarkers(element);
	}

	/**
	 * Obtains any problem markers that reference elements in the same resource
	 * as the specified {@code owner}.
	 * 
	 * @param owner
	 *            an element whose resource to examine
	 * 
	 * @return problem marker entries with element keys
	 */
	public synchronized Collection<Map.Entry<EObject, IMarker>> getMarkerEntries(Element owner) {
		if (owner == null) {
			// Markers cannot be attached to null
			return Collections.emptySet();
		}

		// Fragments are resolved against the owner's own resource, while the table is chosen by
		// the resource of its root container.
		Resource resource = owner.eResource();

		ResourceMarkers rm = getResourceMarkers(owner);

		if (rm == null) {
			return Collections.emptySet();
		}

		return rm.getMarkerEntries(resource);
	}

	/**
	 * Not synchronized on the manager; the listener list handles its own concurrent access.
	 */
	public void addListener(MarkerListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(MarkerListener listener) {
		this.listeners.remove(listener);
	}

	private void fireMarkerAdded(EObject element, IMarker marker) {
		for (Object next : this.listeners.getListeners()) {
			((MarkerListener) next).markerAdded(element, marker);
		}
	}

	private void fireMarkersAdded(Collection<Map.Entry<EObject, IMarker>> markers) {
		for (Object next : this.listeners.getListeners()) {
			((MarkerListener) next).markersAdded(markers);
		}
	}

	private void fireMarkerRemoved(EObject element, IMarker marker) {
		for (Object next : this.listeners.getListeners()) {
			((MarkerListener) next).markerRemoved(element, marker);
		}
	}

	private void fireMarkersRemoved(Collection<Map.Entry<EObject, IMarker>> markers) {
		for (Object next : this.listeners.getListeners()) {
			((MarkerListener) next).markersRemoved(markers);
		}
	}
}
