/*
 * Tree node that holds the result of parsing edited text: a kind, a name, a type given by name and
 * optionally resolved, a stereotype, a visibility symbol, a multiplicity suffix and string values.
 * Child nodes, such as the parameters of an operation, are stored in a lazily created list that
 * the node's iterator walks. The editor reads each node's type name to find unresolved types, and
 * the node is then passed on to the edit handlers.
 */
package com.velmetia.editing.parse;

import com.velmetia.diagram.ui.DiagramUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * This class represents a parse result.
 */
public class ParseNode
        implements Iterable<ParseNode> {

    /**
     * Defaults to UNKNOWN through the constructor until a parser sets it.
     */
    private ParseNodeKind kind;

    private String name;

    /**
     * Type as written in the text; it may not resolve to any model type.
     */
    private String typeName;

    private String stereotypeName;

    /**
     * Resolved UML type, set separately from typeName and null until something assigns it.
     */
    private Type type;

    private List<ParseNode> children;

    /**
     * Visibility as a symbol, converted to a VisibilityKind only on demand.
     */
    private String visibility = null;

    /**
     * Raw multiplicity text, brackets included.
     */
    private String suffix;

    /**
     * Created on first access through getValues.
     */
    private List<String> values;

    public ParseNode() {
        setKind(ParseNodeKind.UNKNOWN);
    }

    /**
     * Returns null when no resolved type has been set, even if typeName is filled.
     */
    public String getQualifiedTypeName() {
        return (type != null) ? type.getQualifiedName() : null;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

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

    /**
     * Creates the list on first use, so every child accessor works on a node that never had
     * children.
     */
    private List<ParseNode> children() {
        if (children == null) {
            children = new ArrayList<ParseNode>();
        }

        return children;
    }

    public void addChild(ParseNode child) {
        children().add(child);
    }

    /**
     * Iterates the live list, unlike getChildren.
     */
    public Iterator<ParseNode> iterator() {
        return children().iterator();
    }

    /**
     * Returns a copy, so changing the returned list does not change this node.
     */
    public List<ParseNode> getChildren() {
        return new ArrayList<ParseNode>(children());
    }

    public ParseNode getChild(int i) {
        return children().get(i);
    }

    public int indexOfChild(ParseNode child) {
        return children().indexOf(child);
    }

    public int getChildCount() {
        return children().size();
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    /**
     * Converts the stored symbol with DiagramUtils.visibilityFromSymbol.
     */
    public VisibilityKind getVisibilityKind() {
        return DiagramUtils.visibilityFromSymbol(getVisibility());
    }

    public void addValue(String value) {
        getValues().add(value);
    }

    public List<String> getValues() {
        if (values == null) {
            values = new LinkedList<String>();
        }
        return values;
    }

    /**
     * Only name, typeName and kind are printed, one per line.
     */
    public String toString() {
        StringBuffer answer = new StringBuffer();

        answer.append("name: ");
        answer.append(getName());
        answer.append("\n");

        answer.append("typeName: ");
        answer.append(getTypeName());
        answer.append("\n");

        answer.append("kind: ");
        answer.append(getKind());
        answer.append("\n");

        return answer.toString();
    }

    /**
     * Replaces all values with one, so getValue returns it afterwards.
     */
    public void setValue(String value) {
        getValues().clear();
        getValues().add(value);
    }

    /**
     * Returns the first value, or null when there are none.
     */
    public String getValue() {
        return getValues().isEmpty() ? null : getValues().get(0);
    }

    /** The multiplicity as written after the type, e.g. "[0..*]". */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * The multiplicity without its brackets, e.g. "0..*", or null if none was written.
     */
    public String getMultiplicity() {
        // With no suffix set there is no multiplicity.
        if (suffix == null) {
            return null;
        }
        String text = suffix.trim();
        // Brackets are removed only when both are present: " [ 0..* ] " becomes "0..*", while "1"
        // or "[1" comes back trimmed but otherwise unchanged.
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1).trim();
        }
        return text;
    }

    public void setStereotypeName(String stereotypeName) {
        this.stereotypeName = stereotypeName;
    }

    public String getStereotypeName() {
        return stereotypeName;
    }
}
