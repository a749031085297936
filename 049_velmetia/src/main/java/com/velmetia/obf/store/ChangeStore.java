package com.velmetia.obf.store;

import com.velmetia.codegen.observed.ElementRange;
import com.velmetia.obf.source.ContentSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Remembers which named model elements were generated into which file, and which qualified names
 * generated code of a model resource holds.
 */
public class ChangeStore {

	private final Map<String, List<ChangeEntry>> entriesByKey = new HashMap<String, List<ChangeEntry>>();

	private final Map<Resource, Set<String>> namesByResource = new WeakHashMap<Resource, Set<String>>();

	public synchronized void addQualifiedNames(Resource resource, Set<String> names) {
		Set<String> known = namesByResource.get(resource);
		if (known == null) {
			known = new LinkedHashSet<String>();
			namesByResource.put(resource, known);
		}
		known.addAll(names);
	}

	/**
	 * Replaces the entries of a file: one NAMED_ELEMENT entry per range whose element is a named
	 * element with a qualified name, in range order.
	 */
	public synchronized void putRanges(String key, Collection<ElementRange> ranges) {
		final List<ChangeEntry> entries = new ArrayList<ChangeEntry>();
		for (ElementRange range : ranges) {
			if (range.getElement() instanceof NamedElement) {
				String name = ((NamedElement) range.getElement()).getQualifiedName();
				if (name != null) {
					entries.add(new ChangeEntry(ChangeKind.NAMED_ELEMENT, name));
				}
			}
		}
		entriesByKey.put(key, entries);
	}

	public String keyFor(ContentSource source) {
		return source.getFullPath().toString();
	}

	/**
	 * An unknown key has no entries.
	 */
	public synchronized List<ChangeEntry> getEntries(String key) {
		final List<ChangeEntry> entries = entriesByKey.get(key);
		return (entries == null) ? Collections.<ChangeEntry> emptyList() : new ArrayList<ChangeEntry>(entries);
	}
}
