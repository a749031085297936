/*
 * Looks up UML types by name among the elements that a list of ElementProviders offers for given
 * element kinds. findType first tries an element already recorded by a proposal adapter. It then
 * does a simple-name match when the text has no ':' or '.', and otherwise a qualified-name match.
 * Collecting elements asks every provider that supports a kind, merges the results without
 * duplicates, and is redone on each lookup.
 */
package com.velmetia.obf.proposals;

import com.velmetia.obf.elements.ElementKind;
import com.velmetia.obf.elements.ElementProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Type;

public class TypeResolver {

	/**
	 * Created lazily by getProviders, so of and addProviders can append without setup.
	 */
	private List<ElementProvider> providers;

	public static TypeResolver of(ElementProvider... providers) {
		TypeResolver r = new TypeResolver();
		for (ElementProvider ep : providers) {
			r.getProviders().add(ep);
		}
		return r;
	}

	protected List<ElementProvider> getProviders() {
		if (providers == null)
			providers = new ArrayList<ElementProvider>();
		return providers;
	}

	public TypeResolver addProviders(ElementProvider... providers) {
		for (ElementProvider ep : providers) {
			getProviders().add(ep);
		}
		return this;
	}

	public Type findType(String source, ElementProposalAdapter adapter,
		ElementKind... elementKinds)

	{
		if (source == null)
			return null;
		if (adapter != null) {
			NamedElement elem = adapter.getElement2(source);
			if (elem != null && elem instanceof Type) {
				return (Type) elem;
			}
		}

		// For example, "Integer" goes to the simple-name search, while "Types::Integer" or "a.b"
		// goes to the qualified-name search.
		if (!source.contains(":") && !source.contains("."))
			return findTypeByKinds(source, elementKinds);
		return findQualifiedType(source, elementKinds);
	}

	/**
	 * A kind that no provider supports maps to an empty set.
	 */
	public Map<ElementKind, Collection<Element>> collectElementsByKind(List<ElementKind> kinds,
		boolean recursive) {
		Map<ElementKind, Collection<Element>> result = new LinkedHashMap<ElementKind, Collection<Element>>();
		for (ElementKind kind : kinds) {
			Collection<Element> elements = new LinkedHashSet<Element>();
			for (ElementProvider provider : getProviders()) {
				if (provider.supports(kind)) {
					elements.addAll(provider.collect(kind, recursive));
				}
			}
			result.put(kind, elements);
		}
		return result;

	}

	/**
	 * Flattens the per-kind sets into one, so an element offered for two kinds appears once. A
	 * null kinds array gives an empty set.
	 */
	public Collection<Element> collectElements(ElementKind... elementKinds) {
		if (elementKinds == null)
			return Collections.emptySet();

		Collection<Collection<Element>> compound = collectElementsByKind(
			Arrays.asList(elementKinds), false).values();
		Collection<Element> result = new LinkedHashSet<Element>();
		for (Collection<Element> col : compound) {
			result.addAll(col);
		}

		return result;

	}

	public Type findTypeByKinds(String source, ElementKind... kinds) {
		if (source == null)
			return null;

		Collection<Element> col = collectElements(kinds);
		return findTypeIn(source, col);
	}

	public Type findTypeIn(String source, Collection<Element> col) {
		if (source == null || col == null)
			return null;

		// Returns the first type whose simple name matches exactly, so among types sharing a name,
		// the one from the earlier kind and provider wins.
		for (Element elem : col) {
			if (elem instanceof Type) {
				Type type = (Type) elem;
				if (source.equals(type.getName()))
					return type;
			}
		}
		return null;
	}

	public Type findTypeByKey(String source, int key, Object argument) {
		// Wraps the key and argument in one ElementKind, with null as its third value, and runs a
		// qualified-name search.
		return findQualifiedType(source, new ElementKind(key, argument, null));
	}

	public Type findQualifiedType(String source, ElementKind... kinds) {
		if (source == null)
			return null;
		Collection<Element> col = collectElements(kinds);
		return findQualifiedTypeIn(source, col);
	}

	public Type findQualifiedTypeIn(String source, Collection<Element> col) {
		if (source == null || col == null)
			return null;

		for (Element elem : col) {
			if (elem instanceof Type) {
				Type type = (Type) elem;
				String name = type.getQualifiedName();
				if (name == null)
					continue;
				if (name.equals(source))
					return type;
			}
		}
		return null;
	}

	/**
	 * Tries the qualified name first, then falls back to the simple name over the same collected
	 * set.
	 */
	public Type findAnyType(String source, ElementKind... kinds) {
		Collection<Element> col = collectElements(kinds);
		Type result = findQualifiedTypeIn(source, col);
		if (result == null) {
			result = findTypeIn(source, col);
		}
		return result;

	}

}
