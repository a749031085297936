package com.velmetia.obf.editrequest;

import com.velmetia.editing.parse.ParseNodeKind;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * What the direct edit parser read from an edited text: the kind of element, its visibility symbol,
 * name, type name, default value and multiplicity, and for an operation its parameters as children.
 */
public class ConversionRequest implements Iterable<ConversionRequest> {

	private ParseNodeKind kind = ParseNodeKind.UNKNOWN;
	private String name;
	private String typeName;
	private Type type;
	private String value;
	private String suffix;
	private String visibility;
	private final List<ConversionRequest> children = new ArrayList<ConversionRequest>();

	public ParseNodeKind getKind() {
		return kind;
	}

	public void setKind(ParseNodeKind kind) {
		this.kind = kind;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/** The UML type found for the type name, if it was resolved. */
	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** The multiplicity as written after the type, e.g. "[0..*]". */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * The multiplicity without its brackets, e.g. "0..*", or null if none was written.
	 */
	public String getMultiplicity() {
		if (suffix == null) {
			return null;
		}
		String text = suffix.trim();
		if (text.startsWith("[") && text.endsWith("]")) {
			text = text.substring(1, text.length() - 1).trim();
		}
		return text;
	}

	/** The visibility symbol as written: +, -, # or ~. */
	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	/**
	 * The visibility of the symbol; without a symbol an element is public.
	 */
	public VisibilityKind getVisibilityKind() {
		if ("-".equals(visibility)) {
			return VisibilityKind.PRIVATE_LITERAL;
		}
		if ("#".equals(visibility)) {
			return VisibilityKind.PROTECTED_LITERAL;
		}
		if ("~".equals(visibility)) {
			return VisibilityKind.PACKAGE_LITERAL;
		}
		return VisibilityKind.PUBLIC_LITERAL;
	}

	public void addChild(ConversionRequest child) {
		children.add(child);
	}

	public List<ConversionRequest> getChildren() {
		return children;
	}

	public ConversionRequest getChild(int index) {
		return children.get(index);
	}

	public Iterator<ConversionRequest> iterator() {
		return children.iterator();
	}
}
