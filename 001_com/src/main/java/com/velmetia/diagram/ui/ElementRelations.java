/*
 * Holds one UML element with the elements related to it: its parents, its children, and related
 * elements mapped to the linking relationships, plus a free map of values per RelationKind. The
 * getters return the internal insertion-ordered collections, so callers fill them in place.
 */
package com.velmetia.diagram.ui;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Relationship;

/**
 * POJO encapsulating relations of an element.
 */
public class ElementRelations
{
	public enum RelationKind {
		PARENT, CHILDREN, ASSOCIATED
	}

	private final Collection<Element> parentElements;
	private final Collection<Element> children;
	private final Map<Element, Set<Relationship>> relationships;
	private final Element element;
	private final Map<RelationKind, Collection<Object>> valuesByKind;

	public ElementRelations(Element element)
	{
		super();
		this.element = element;
		this.parentElements = new LinkedHashSet<Element>();
		this.children = new LinkedHashSet<Element>();
		this.relationships = new LinkedHashMap<Element, Set<Relationship>>();
		valuesByKind = new LinkedHashMap<ElementRelations.RelationKind, Collection<Object>>();
	}

	/**
	 * @return the element
	 */
	public Element getElement()
	{
		return element;
	}

	/**
	 * @return the parentElements
	 */
	public Collection<Element> getParents()
	{
		return parentElements;
	}

	/**
	 * @return the children
	 */
	public Collection<Element> getChildren()
	{
		return children;
	}

	/**
	 * @return the relationships
	 */
	public Map<Element, Set<Relationship>> getRelationships()
	{
		return relationships;
	}

	/**
	 * Checks parents first, then children, then relationship keys, and stops at the first match.
	 */
	public boolean contains(Element e)
	{
		boolean b = false;
		b = parentElements.contains(e);
		if (!b) 
			b = children.contains(e);
		
		if (!b)
			b = relationships.keySet().contains(e);
		
		return b;
	}
	
	/**
	 * Returns a new set, so edits to it do not touch this object. An element found in several
	 * groups appears once, ordered parents, children, then related elements.
	 */
	public Collection<Element> getAllElements()
	{
		Collection<Element> coll = new LinkedHashSet<Element>();
		coll.addAll(getParents());
		coll.addAll(getChildren());
		coll.addAll(getRelationships().keySet());
		return coll;
	}
	
	/**
	 * Null for a kind never stored with putByKind.
	 */
	public Collection<Object> getByKind(RelationKind kind)
	{
		return valuesByKind.get(kind);
	}
	
	public void putByKind(RelationKind kind, Collection<Object> values)
	{
		this.valuesByKind.put(kind, values);
	}
	
	
}
