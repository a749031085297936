/*
 * Root of the template tree for one stereotype. It asks the style profile registry for the
 * stereotype's hierarchy and, on the first request for children, collects the Xpand definitions
 * found for each stereotype in that hierarchy for the given language. The definitions are grouped
 * by a key built from the owning file name, the target type or both, as styleFlags selects, and
 * each group becomes a TargetTypeNode in key order. Descendants reach the registry and the ordered
 * stereotype display names through getRootNode, which ends here.
 */
package com.velmetia.obf.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.uml2.uml.Stereotype;

import com.velmetia.profile.style.StyleProfileHelper;
import com.velmetia.obf.tree.TreeNode;
import com.velmetia.codegen.ui.editors.StereotypeCache;

/**
 * Describes a tree node that is associated with a {@link Stereotype}.
 * <p>
 * Stores the registry for methods that associate templates and code
 * styles to the child nodes.
 * <p>
 * The children of a stereotype node are instances of {@link TargetTypeNode}.
 */
public class StereotypeNode implements TreeNode {

    private TreeNode[] childNodes;
    private final String language;
    private final StyleProfileHelper registry;
    private final int styleFlags;
    private final List<Stereotype> stereotypes;
    
    public StereotypeNode(
            String language,
            Stereotype stereotype, 
            StyleProfileHelper registry,
            int styleFlags) {
        this.language = language;
        this.registry = registry;
        this.styleFlags = styleFlags;
        // The hierarchy list is fixed at construction, and its order later decides the order of
        // style children in TemplateNode through getStereotypeNames.
        this.stereotypes = registry.getStereotypeHierarchy(stereotype, true);
    }
    
    /** 
     * @see com.velmetia.obf.tree.TreeNode#getChildNodes()
     */
    public TreeNode[] getChildNodes() {
        // Children are built once and cached, so later registry changes are not reflected in this
        // node.
        if (childNodes == null) {
            List<TreeNode> children = 
                    new ArrayList<TreeNode>();
            
            Map<DefinitionKey, List<XpandDefinition>> groups = 
                    new TreeMap<DefinitionKey, List<XpandDefinition>>();
            for (Stereotype stereotype : stereotypes) {
                for (XpandDefinition definition : registry
                        .findDefinitions(language, stereotype)) {
                    // The greedy pattern strips everything up to the last "::" or "/", so an owner
                    // named "gen::util::Entity" yields "Entity.xpt".
                    String fileName = 
                            new StringBuilder()
                            .append(definition.getOwner().getFullyQualifiedName()
                                    .replaceFirst(".*(::|/)", ""))
                            .append(".xpt").toString();
                    String targetType = definition.getTargetType();
                    // flag bit 1 groups by file name, flag bit 2 by target type
                    DefinitionKey key = new DefinitionKey(
                            (styleFlags & 1) > 0 ? 
                                    fileName : null,
                            (styleFlags & 2) > 0 ? 
                                    targetType : null);
                    List<XpandDefinition> definitions = groups.get(key);
                    if (definitions == null) {
                        definitions = new ArrayList<XpandDefinition>();
                        groups.put(key, definitions);
                    }
                    definitions.add(definition);
                }
            }
            // TreeMap iteration follows DefinitionKey.compareTo, and the key's two strings become
            // the file name and target type arguments of TargetTypeNode, in that order.
            for (Map.Entry<DefinitionKey, List<XpandDefinition>> e : groups.entrySet()) {
                String[] strings = e.getKey().getStrings();
                children.add(
                        new TargetTypeNode(strings[0], strings[1], e.getValue(), this));
            }
            childNodes = children.toArray(new TreeNode[children.size()]);
        }
        return childNodes;
    }

    /** 
     * @see com.velmetia.obf.tree.TreeNode#getParentNode()
     */
    public TreeNode getParentNode() {
        return null;
    }

    /** 
     * @see com.velmetia.obf.tree.TreeNode#getValue()
     */
    public Object getValue() {
        return this;
    }

    /** 
     * @see com.velmetia.obf.tree.TreeNode#getRootNode()
     */
    public TreeNode getRootNode() {
        return this;
    }
    
    protected StyleProfileHelper getRegistry() {
        return registry;
    }
    
    /**
     * Display names keep hierarchy order and are compared against code style names when
     * TemplateNode sorts its children.
     */
    protected List<String> getStereotypeNames() {
        List<String> result = new ArrayList<String>(stereotypes.size());
        for (Stereotype stereotype : stereotypes) {
            result.add(StereotypeCache
                    .getDisplayName(stereotype)
                    .toString());
        }
        return result;
    }

    
    /**
     * Grouping key over a fixed-length string array; equals, hashCode and compareTo all work on
     * the array contents, so equal keys collapse into one TreeMap entry.
     */
    static final class DefinitionKey implements Comparable {
        
        private final String[] strings;
        
        DefinitionKey(String... strings) {
            this.strings = strings;
        }

        /** 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(strings);
            return result;
        }

        /** 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DefinitionKey other = (DefinitionKey) obj;
            if (!Arrays.equals(strings, other.getStrings()))
                return false;
            return true;
        }

        public int compareStrings(DefinitionKey other) {
            String[] others = other.getStrings();
            // Keys of different lengths cannot be compared; StereotypeNode always builds
            // two-element keys.
            if (getStrings().length != others.length)
                throw new IllegalArgumentException();
            int result = 0;
            for (int i = 0; i < strings.length && result == 0; i++) {
                // A null entry sorts after any non-null one: ["Entity.xpt", null] against [null,
                // "uml::Class"] gives -1 at the first position, so keys with a file name come
                // first.
                if (strings[i] == null) 
                    result = others[i] == null ? 0 : 1;
                else if (others[i] == null)
                        result = strings[i] == null ? 0 : -1;
                else
                    result = strings[i].compareTo(others[i]);
            }
            return result;
        }
        
        /** 
         * @return the strings
         */
        String[] getStrings() {
            return strings;
        }

        /** 
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(Object o) {
            return compareStrings((DefinitionKey)o);
        }
    }
}
