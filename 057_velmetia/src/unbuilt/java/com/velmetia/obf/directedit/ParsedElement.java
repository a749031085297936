package com.velmetia.obf.directedit;

import com.velmetia.diagram.ui.DiagramUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * This class represents the result of a validation/parsing of the user input
 * text. It contains extracted information from the user input.
 */
public class ParsedElement implements Iterable<ParsedElement> {

	/**
	 * Starts as UNKNOWN from the constructor until the parser sets a kind.
	 */
	private ElementKind kind;
	private String name;
	private String typeName;

	private org.eclipse.uml2.uml.Type type;

	/**
	 * Children and values are created lazily on first access, so their getters never return null.
	 */
	private List<ParsedElement> children;

	private List<String> values;

	private String visibility = null;
	private String documentation;

	public ParsedElement() {
		setKind(ElementKind.UNKNOWN);
	}

	/**
	 * Null when no resolved type has been set, even if typeName holds text.
	 */
	public String getTypeQualifiedName() {
		return type != null ? type.getQualifiedName() : null;
	}

	public org.eclipse.uml2.uml.Type getType() {
		return type;
	}

	public void setType(org.eclipse.uml2.uml.Type type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public ElementKind getKind() {
		return kind;
	}

	/**
	 * @param kind
	 */
	public void setKind(ElementKind kind) {
		this.kind = kind;
	}

	public String getName() {
		return name;
	}

	/**
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	private List<ParsedElement> getChildList() {
		if (children == null) {
			children = new ArrayList<ParsedElement>();
		}
		return children;
	}

	/**
	 * @param child
	 *             the child {@link ParsedElement} to add.
	 */
	public void addChild(ParsedElement child) {
		getChildList().add(child);
	}

	@Override
	public Iterator<ParsedElement> iterator() {
		// Iterates the live child list, so adding children during iteration fails with a
		// ConcurrentModificationException.
		return getChildList().iterator();
	}

	/**
	 * @return a copy of the children list.
	 */
	public List<ParsedElement> copyChildren() {
		// Returns a new list, so callers can change it without changing this element's children.
		return new ArrayList<ParsedElement>(getChildList());
	}

	/**
	 * @param next
	 *             the index of the element to retrieve.
	 * @return the child at the given index.
	 */
	public ParsedElement getChild(int next) {

		// Throws IndexOutOfBoundsException for an index outside 0 to count minus 1.
		return getChildList().get(next);
	}

	/**
	 * @param newChild
	 *             the child {@link ParsedElement} to get the index for.
	 * @return the index of the given {@link ParsedElement}.
	 */
	public int indexOfChild(ParsedElement newChild) {

		// Returns -1 when the child is absent. Matching is by identity, because equals is not
		// overridden here.
		return getChildList().indexOf(newChild);
	}

	/**
	 * @return the size of the children list.
	 */
	public int getChildCount() {
		return getChildList().size();
	}

	/**
	 * @return a {@link String} containing the {@link VisibilityKind}
	 */
	public String getVisibilityString() {
		return this.visibility;
	}

	/**
	 * @param visibility
	 *             the given {@link String} containing the
	 *             {@link VisibilityKind}.
	 */
	public void setVisibilityString(String visibility) {
		this.visibility = visibility;
	}

	public VisibilityKind getVisibility() {
		// Parsing is left to DiagramUtils; the field keeps the raw string, which may be null.
		return DiagramUtils.parseVisibility(getVisibilityString());
	}

	/**
	 * Adds the given {@link String} to the underlying data structure.
	 * 
	 * @param value
	 *             the value to add.
	 */
	public void addValue(String value) {
		getValues().add(value);
	}

	/**
	 * @return a {@link List} of {@link String}s.
	 */
	public List<String> getValues() {
		if (this.values == null) {
			this.values = new LinkedList<String>();
		}
		return this.values;
	}

	@Override
	public String toString() {
		// Only name, type name and kind are printed; children, values, visibility and
		// documentation are left out.
		StringBuffer sb = new StringBuffer();
		sb.append("name: ");
		sb.append(getName());
		sb.append("\n");
		sb.append("typeName: ");
		sb.append(getTypeName());
		sb.append("\n");
		sb.append("kind: ");
		sb.append(getKind());
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Sets the given {@link String} to the underlying data structure, will
	 * clear any previously set values.
	 * 
	 * @param value
	 *             the value to set.
	 */
	public void setValue(String value) {
		// Afterwards the list holds exactly one entry, which may be null.
		getValues().clear();
		getValues().add(value);
	}

	/**
	 * @return the first {@link String} in the underlying data structure or
	 *         <code>null</code> if there is none.
	 */
	public String getFirstValue() {

		// Null both when there are no values and when the first stored value is null.
		return !getValues().isEmpty() ? getValues().get(0) : null;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public String getDocumentation() {
		return documentation;
	}

}
