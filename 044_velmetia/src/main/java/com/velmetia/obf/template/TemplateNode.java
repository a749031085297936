/*
 * Tree level for templates sharing one signature. Its children are built once: first FragmentSets
 * grouping the signature's fragments by code style, then single XpandTemplate nodes for each
 * template whose style has no fragment set. Each definition's code style comes from the root
 * StereotypeNode's registry. The children are then ordered by the position of their style name in
 * the root's stereotype name list.
 */
package com.velmetia.obf.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.internal.xpand2.model.XpandDefinition;

import com.velmetia.profile.style.StyleProfileHelper;
import com.velmetia.obf.tree.StyleNamed;
import com.velmetia.obf.tree.TreeNode;

/**
 * A node in the tree viewer that is associated with a group of templates that
 * share the same signature.
 * <p>
 * The parent of this node is a {@link TargetTypeNode}, its children 
 * are instances of {@link FragmentSet} and {@link XpandTemplate}.
 */
public class TemplateNode implements TreeNode {

    private final XpandDefinition[] definitions;
    private final XpandDefinition[] fragments;
    private final TargetTypeNode parentNode;
    private TreeNode[] childNodes;
    
    TemplateNode(
            XpandDefinition[] definitions,
            XpandDefinition[] fragments,
            TargetTypeNode parentNode) {
        this.definitions = definitions;
        this.fragments = fragments;
        this.parentNode = parentNode;
    }

    /** 
     * @see com.velmetia.obf.tree.TreeNode#getChildNodes()
     */
    public TreeNode[] getChildNodes() {
        if (childNodes == null) {
            List<TreeNode> children = new ArrayList<TreeNode>();
            // The cast holds because the chain of parents always ends at a StereotypeNode, whose
            // getRootNode returns itself.
            StyleProfileHelper registry = ((StereotypeNode)getRootNode()).getRegistry();
            // create FragmentSet instances first
            Map<String, List<XpandDefinition>> mapStyle2Fragments =
                    new LinkedHashMap<String, List<XpandDefinition>>();
            // Style groups keep first-seen order: fragments of styles Base, Entity, Base yield two
            // sets, Base with two fragments and Entity with one.
            if (fragments != null && fragments.length > 0) {
                for (XpandDefinition d : fragments) {
                    String style = registry.getStyledParameterType(d);
                    List<XpandDefinition> fragments = mapStyle2Fragments.get(style);
                    if (fragments == null) {
                        fragments = new ArrayList<XpandDefinition>();
                        mapStyle2Fragments.put(style, fragments);
                    }
                    fragments.add(d);
                }
                for (Map.Entry<String, List<XpandDefinition>> entry : mapStyle2Fragments.entrySet()) {
                    XpandDefinition[] array = entry.getValue().toArray(new XpandDefinition[entry.getValue().size()]);
                    children.add(new FragmentSet(array, entry.getKey(), this));
                }
            }
            // create XpandTemplate instances, those which have no fragments
            for (XpandDefinition d : definitions) {
                String style = registry.getStyledParameterType(d).toString();
                // A template whose style already has a fragment set is represented by that set
                // only, not by a node of its own.
                if (!mapStyle2Fragments.containsKey(style)) {
                    children.add(new XpandTemplate(d, style, this));
                }
            }
            
            // Sort template nodes and fragment sets
            final List<String> styleNames = ((StereotypeNode)getRootNode()).getStereotypeNames();
            // Collections.sort is stable, so children with the same style index keep their build
            // order, and a style name missing from the list has index -1 and sorts first. With
            // names [Entity, Base], a Base child goes after an Entity child.
            Collections.sort(children, new Comparator() {
                
                public int compareByStyleOrder(StyleNamed t1, StyleNamed t2) {
                    String s1 = t1.getStyleName();
                    String s2 = t2.getStyleName();
                    return styleNames.indexOf(s1) - styleNames.indexOf(s2);
                }

                public int compare(Object o1, Object o2) {
                    return compareByStyleOrder((StyleNamed)o1, (StyleNamed)o2);
                }
            });
            
            childNodes = children
                    .toArray(new TreeNode[children.size()]);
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

    /**
     * The array is never empty, because TargetTypeNode creates a node only for a non-empty group,
     * and all template entries share this name because the signature compares names.
     */
    public String getTemplateName() {
        return definitions[0].getName();
    }
    
    public int getStyleCount() {
        return definitions.length;
    }

    /**
     * TargetTypeNode passes null when the signature has no fragments, so a non-null array holds at
     * least one fragment.
     */
    public boolean hasFragments() {
        if (fragments == null)
            return false;
        return true;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("StyledTemplates[ ")
        .append(getTemplateName())
        .append(", ")
        .append(getStyleCount())
        .append(" styles")
        .append(hasFragments() ? ", with fragments ]" : " ]")
        .toString();
    }

}
