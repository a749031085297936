package com.velmetia.obf.proposals;

import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.obf.scope.AbstractElementScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Type;

/**
 * Resolves types from an element lookup based on a set of {@link AbstractElementScope} handlers.
 */
public class ElementTypeResolver {
	/**
	 * Null until first use, so always go through getHandlers.
	 */
	private List<AbstractElementScope> handlers;

	public static ElementTypeResolver of(AbstractElementScope... newHandlers) {
		// Handlers keep the order given. That order decides the order of collected elements and so
		// which match wins when names repeat.
		ElementTypeResolver result = new ElementTypeResolver();
		for (AbstractElementScope handler : newHandlers) {
			result.getHandlers().add(handler);
		}
		return result;
	}
	
	protected List<AbstractElementScope> getHandlers() {
	    if (handlers == null) {
	        handlers = new ArrayList<AbstractElementScope>();
	    }
	    return handlers;
	}
	
	/**
	 * Returns this so calls can be chained.
	 */
	public ElementTypeResolver addHandlers(AbstractElementScope... newHandlers) {
		for (AbstractElementScope handler : newHandlers) {
			getHandlers().add(handler);
		}
		return this;
	}

	/**
	 * Resolve the given label to a known {@link Type} element
	 * 
	 * @param label
	 *            the label to resolve (either a single identifier or a qualified identifier using ':' or
	 *            '.' separators)
	 * @param context
	 *            the proposal adapter to get previously accepted elements from (may be null)
	 * @param searches
	 *            the searches to collect candidate elements from
	 * @return either the resolved type, or NULL if none matches
	 */
	public Type resolveType(String label, ElementProposalAdapter context, ScopeRequest... searches) {
		if (label == null) {
			return null;
		}
		if (context != null) {
			// see if we have a stored value from resolving this suggestion in the past -
			// that will save us a lot of searching
			NamedElement previous = context.getProposal(label);
			// A remembered element is used only if it is a Type. Otherwise the full search runs.
			if (previous != null && previous instanceof Type) {
				return (Type) previous;
			}
		}
		// analyse the string
		if (label.contains(":") || label.contains(".")) {
			// Any ':' or '.' counts as qualified. For example, "pkg::Car" is matched by qualified
			// name and "Car" by simple name.
			return findTypeByQualifiedName(label, searches);
		} else {
			return findTypeByName(label, searches);
		}
	}

	/**
	 * Collects the elements of all handlers accepting each search, organized by search.
	 * 
	 * @param searches
	 *            the searches we want to collect elements for
	 * @param includeSpecialElements
	 *            passed on to each handler
	 * @return a map of each search, along with the corresponding set of collected elements
	 */

	@SuppressWarnings("unchecked")
	public Map<ScopeRequest, Collection<Element>> collectHandlerResults(List<ScopeRequest> searches,
			boolean includeSpecialElements) {
		// The map keeps search order. Each search maps to a set that removes duplicates found by
		// several handlers, keeping the first-seen order.
		Map<ScopeRequest, Collection<Element>> result = new LinkedHashMap<ScopeRequest, Collection<Element>>();
		for (ScopeRequest search : searches) {
			Set<Element> final_elems = new LinkedHashSet<Element>();
			for (AbstractElementScope handler : getHandlers()) {

				// A search that no handler accepts maps to an empty set.
				if (handler.accepts(search)) {
					Collection<Element> col_elems = handler.elements(search, includeSpecialElements);
					// collect must not return null, because addAll would throw.
					final_elems.addAll(col_elems);
				}
			}
			result.put(search, final_elems);
		}
		return result;
	}

	public Collection<Element> collectElements(ScopeRequest... searches) {
		if (searches == null) {
			// A null array returns an empty set; an empty array gives the same result through the
			// loop.
			return Collections.emptySet();
		}
		// merge the element sets of all searches
		Collection<Collection<Element>> resultSets = collectHandlerResults(Arrays.asList(searches), false)
				.values();
		Collection<Element> result = new LinkedHashSet<Element>();

		for (Collection<Element> set : resultSets) {
			result.addAll(set);
		}
		return result;
	}

	// find a type by searching for the given name
	public Type findTypeByName(String name, ScopeRequest... searches) {
		if (name == null) {
			return null;
		}
		Collection<Element> elems = collectElements(searches);
		return findTypeByNameIn(name, elems);
	}

	public Type findTypeByNameIn(String name, Collection<Element> searchThese) {
		if (name == null || searchThese == null) {
			return null;
		}
		// The first match in iteration order wins, so duplicate names resolve by handler and
		// search order.
		for (Element e : searchThese) {
			if (e instanceof Type && name.equals(((Type) e).getName())) {
				return (Type) e;
			}
		}
		return null;
	}

	// find a type by searching for the given value with the given key
	public Type findTypeByKey(String value, int key, Object arrayToSearch) {
		// Builds a single search from key and arrayToSearch and matches by qualified name only.
		return findTypeByQualifiedName(value, new ScopeRequest(key, arrayToSearch, null));
	}

	// find a type by searching for the given qualified name
	public Type findTypeByQualifiedName(String value, ScopeRequest... searches) {
		if (value == null) {
			return null;
		}
		Collection<Element> elems = collectElements(searches);
		return findTypeByQualifiedNameIn(value, elems);
	}

	public Type findTypeByQualifiedNameIn(String value, Collection<Element> searchThese) {
		if (value == null || searchThese == null) {
			return null;
		}
		for (Element elem : searchThese) {
			if (elem instanceof Type) {
				String elemName = ((Type) elem).getQualifiedName();
				// Elements without a qualified name are skipped.
				if (elemName != null && elemName.equals(value)) {
					return (Type) elem;
				}
			}
		}
		return null;
	}

	// find a type whose qualified name matches the value, else one whose simple name matches it
	public Type findType(String value, ScopeRequest... searches) {
		// Elements are collected once and reused for both passes. A null value collects anyway and
		// then returns null.
		Collection<Element> elems = collectElements(searches);
		Type result = findTypeByQualifiedNameIn(value, elems);
		if (result == null) {
			// Falls back to the simple name only when no qualified name matches.
			result = findTypeByNameIn(value, elems);
		}
		return result;
	}

	// find a type outside the searched scopes: in the other resources (libraries, profiles) loaded
	// beside the scopes' elements, by qualified name, else by simple name
	public Type findExternalType(String value, ScopeRequest... searches) {
		if (value == null || searches == null) {
			return null;
		}
		Collection<Element> elems = new ArrayList<Element>();
		Set<org.eclipse.emf.ecore.resource.ResourceSet> seen = new LinkedHashSet<org.eclipse.emf.ecore.resource.ResourceSet>();
		for (ScopeRequest search : searches) {
			Object context = search == null ? null : search.getContext();
			if (context instanceof Element && ((Element) context).eResource() != null
					&& ((Element) context).eResource().getResourceSet() != null
					&& seen.add(((Element) context).eResource().getResourceSet())) {
				for (org.eclipse.emf.common.util.TreeIterator<?> it = ((Element) context).eResource().getResourceSet().getAllContents(); it.hasNext();) {
					Object next = it.next();
					if (next instanceof Type) {
						elems.add((Type) next);
					}
				}
			}
		}
		Type result = findTypeByQualifiedNameIn(value, elems);
		return result != null ? result : findTypeByNameIn(value, elems);
	}
}
