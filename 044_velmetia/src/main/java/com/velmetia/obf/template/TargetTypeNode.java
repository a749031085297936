/*
 * Middle tree level for one file name and target type group. It holds the definitions handed over
 * by StereotypeNode and, when its children are first requested, splits them into templates and
 * fragments (names containing "_FRG_") and groups each by a signature made of base name, target
 * type and the relevant parameter types. Every template signature becomes one TemplateNode
 * carrying all templates with that signature plus any fragments sharing it. An execution context,
 * created once per node, lets each signature resolve parameter type names against the definition's
 * own resource.
 */
package com.velmetia.obf.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.xpand2.XpandExecutionContextImpl;
import org.eclipse.xtend.expression.ExecutionContext;
import org.eclipse.xtend.typesystem.Type;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.obf.tree.TreeNode;

/**
 * A node in the tree viewer that is associated with a template target type.
 * <p>
 * The parent of this node is a {@link StereotypeNode}, its children are
 * instances of {@link TemplateNode}. 
 */
public class TargetTypeNode implements TreeNode {
    
    private final String targetType;
    private final String fileName;
    private final List<XpandDefinition> definitions;
    private final StereotypeNode parentNode;
    private TreeNode[] childNodes;
    /**
     * Package-visible so the inner DefinitionSignature can read it; it serves only as the base for
     * cloneWithResource.
     */
    final XpandExecutionContextImpl executionContext;
    
    TargetTypeNode(
            String fileName, 
            String targetType, 
            List<XpandDefinition> definitions,
            StereotypeNode parentNode) {
        this.targetType = targetType;
        this.fileName = fileName;
        this.definitions = definitions;
        this.parentNode = parentNode;
        // Each node creates its own context at construction, so every TargetTypeNode built by
        // StereotypeNode creates one.
        this.executionContext = OawPlugin.getInstance()
                .getCore()
                .createContext();
    }
    
    /** 
     * @see com.velmetia.obf.tree.TreeNode#getChildNodes()
     */
    public TreeNode[] getChildNodes() {
        if (childNodes == null) {
            List<TreeNode> children = new ArrayList<TreeNode>();
            // Collect definitions with the same element type and parameter list
            // into a group.
            Map<DefinitionSignature, List<XpandDefinition>> templates = 
                    new TreeMap<DefinitionSignature, List<XpandDefinition>>();
            // Template groups are sorted by signature, while fragment groups keep insertion order
            // and serve only as a lookup by signature, which relies on equals and hashCode.
            Map<DefinitionSignature, List<XpandDefinition>> fragments = 
                    new LinkedHashMap<DefinitionSignature, List<XpandDefinition>>();
            for (XpandDefinition definition : definitions) {
                /*
                 * Fragments are grouped separately from the templates.
                 */
                Map<DefinitionSignature, List<XpandDefinition>> groups = 
                        definition.getName().contains("_FRG_") ?
                                fragments : templates;
                DefinitionSignature signature = new DefinitionSignature(definition);
                // Definitions with equal signatures share one list, so "genClass" defined in two
                // style files ends up in a single group.
                List<XpandDefinition> definitions = groups.get(signature);
                if (definitions == null) {
                    definitions = new ArrayList<XpandDefinition>();
                    groups.put(signature, definitions);
                }
                definitions.add(definition);
            }
            // Create TemplateNode instances from the collected groups.
            // There are as many styles as there are templates with the same signature.
            for (Map.Entry<DefinitionSignature, List<XpandDefinition>> entry : templates.entrySet()) {
                DefinitionSignature signature = entry.getKey();
                List<XpandDefinition> templatesForSignature = entry.getValue();
                XpandDefinition[] definitions = templatesForSignature
                        .toArray(new XpandDefinition[templatesForSignature.size()]);
                List<XpandDefinition> fragmentsForSignature = fragments.get(signature);
                XpandDefinition[] fragmentsArray = null;
                if (fragmentsForSignature != null) {
                    fragmentsArray = fragmentsForSignature.toArray(
                            new XpandDefinition[fragmentsForSignature.size()]);
                }
                children.add(new TemplateNode(definitions, fragmentsArray, this));
            }
            childNodes = children.toArray(new TreeNode[children.size()]);
        }
        return childNodes;
    }

    /** 
     * @see com.velmetia.obf.tree.TreeNode#getParentNode()
     */
    public TreeNode getParentNode() {
        return parentNode;
    }

    /** 
     * @see com.velmetia.obf.tree.TreeNode#getRootNode()
     */
    public TreeNode getRootNode() {
        return parentNode.getRootNode();
    }

    /** 
     * @see com.velmetia.obf.tree.TreeNode#getValue()
     */
    public Object getValue() {
        return this;
    }

    public String getTargetType() {
        return targetType;
    }
    
    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return new StringBuilder("TargetType[ ")
        .append(fileName)
        .append(" / ")
        .append(targetType)
        .append(" ]")
        .toString();
    }

    private class DefinitionSignature implements Comparable {
        
        final String name;
        final String targetTypeName;
        final String[] parameterTypes;
        
        /**
         * Fragment names are cut at the marker so they match their template: "genClass_FRG_header"
         * gets the name "genClass". A name starting with the marker (index 0) keeps its full name.
         */
        DefinitionSignature(XpandDefinition definition) {
            String fragmentKey = "_FRG_";
            int indexOfKey = definition.getName().indexOf(fragmentKey);
            if (indexOfKey > 0) {
                name = definition.getName().substring(0, indexOfKey);
            }
            else {
                name = definition.getName();
            }
            targetTypeName = definition.getTargetType();
            List<String> parameters = new ArrayList<String>(definition.getParams().length);
            // The cloned context resolves type names relative to the resource that owns the
            // definition.
            ExecutionContext executionContext = TargetTypeNode.this.executionContext
                    .cloneWithResource(definition.getOwner());
            Type styledElementType = executionContext.getTypeForName("UMLLabProfile::StyledElement");
            for (DeclaredParameter p : definition.getParams()) {
                String type = p.getType().toString();
                Type t = executionContext.getTypeForName(type);
                // Parameters typed as a StyledElement subtype, or named MemberFragmentTuple, are
                // left out, so definitions that differ only in those parameters get equal
                // signatures.
                if (!styledElementType.isAssignableFrom(t) && 
                        !"UMLLabProfile::MemberFragmentTuple".equals(t.getName()))
                    parameters.add(type);
            }
            parameterTypes = 
                    parameters.toArray(new String[parameters.size()]);
        }

        /** 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Hash and equality use the same three fields as compareSignatures, keeping the
            // TreeMap and LinkedHashMap lookups consistent.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + Arrays.hashCode(parameterTypes);
            result = prime * result
                    + ((targetTypeName == null) ? 0 : targetTypeName.hashCode());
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
            DefinitionSignature other = (DefinitionSignature) obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            if (!Arrays.equals(parameterTypes, other.parameterTypes))
                return false;
            if (targetTypeName == null) {
                if (other.targetTypeName != null)
                    return false;
            } else if (!targetTypeName.equals(other.targetTypeName))
                return false;
            return true;
        }
        
        /**
         * Orders by name, then target type name, then parameter types pairwise, and finally by
         * parameter count: ["String"] sorts before ["String", "Integer"] because 1 - 2 is
         * negative. Name and target type name must be non-null here, since compareTo is called on
         * them.
         */
        public int compareSignatures(DefinitionSignature other) {
            int result = name.compareTo(other.name);
            if (result == 0)
                result = targetTypeName.compareTo(other.targetTypeName);
            for (int i = 0; i < (Math.min(
                    parameterTypes.length, 
                    other.parameterTypes.length)) && (result == 0); i++) {
                 result = parameterTypes[i].compareTo(other.parameterTypes[i]);
            }
            if (result == 0)
                result = parameterTypes.length - other.parameterTypes.length;
            return result;
        }

        /** 
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(Object o) {
            return compareSignatures((DefinitionSignature)o);
        }
        
    }
}
