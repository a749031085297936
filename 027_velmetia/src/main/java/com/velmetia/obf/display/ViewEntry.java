package com.velmetia.obf.display;

import com.velmetia.ast.TreeNode;
import com.velmetia.obf.render.HtmlParseTreeVisitor;

/**
 * One entry shown by the HTML visitor. Its expansion is rendered by that visitor only when first
 * requested.
 */
public class ViewEntry {

    private int id;
    private String expansion;
    private String name;
    private String content;
    private boolean expanded = false;
    private TreeNode node;
    private final HtmlParseTreeVisitor visitor;

    /**
     * @param visitor visitor that renders the expansion of this entry
     */
    public ViewEntry(final HtmlParseTreeVisitor visitor) {

        this.visitor = visitor;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    /**
     * Renders the expansion lazily on first access.
     *
     * @return the rendered expansion
     */
    public String getExpansion() {

        // The result is cached after the first render. Setting the name or node afterwards does
        // not change it. A null result causes another render on the next call.
        if (expansion == null) {
            expansion = visitor.renderExpansion(this);
        }

        return expansion;
    }

    /** The entry's HTML as the visitor wrote it, before it is expanded. */
    public String getContent() {

        return content;
    }

    public void setContent(String content) {

        this.content = content;
    }

    public int getId() {

        return id;
    }

    public void setId(int id) {

        this.id = id;
    }

    public boolean isExpanded() {

        return expanded;
    }

    public void setExpanded(boolean expanded) {

        this.expanded = expanded;
    }

    public void setNode(TreeNode node) {

        this.node = node;
    }

    public TreeNode getNode() {

        return node;
    }
}
