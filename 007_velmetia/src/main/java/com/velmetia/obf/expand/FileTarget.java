package com.velmetia.obf.expand;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.internal.xpand2.ast.FileStatement;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.ast.TreeNode;
import com.velmetia.layout.LayoutNode;
import com.velmetia.obf.ast.Template;

/**
 * Outlet-Target that puts its source into a file
 * 
 */
public class FileTarget extends OutletTarget {
    private final FileStatement statement;
    private final LayoutNode<ISyntaxElement> sourceNode;
    private final List<LayoutNode<ISyntaxElement>> pendingOutputs;

    public FileTarget(FileStatement statement, Template owner,
            LayoutNode<ISyntaxElement> sourceNode) {
        super(owner);

        this.statement = statement;
        this.sourceNode = sourceNode;

        pendingOutputs = new LinkedList<LayoutNode<ISyntaxElement>>();
    }

    /**
     * Consumes outputs oldest first while more than one is pending. The last one is kept and
     * returned on every later call. Example: pending A, B gives A, then B, B, and so on. With
     * nothing pending, get(0) throws IndexOutOfBoundsException.
     */
    public LayoutNode<ISyntaxElement> nextOutput() {
        if (pendingOutputs.size() > 1) {
            // If there're pending outputs for this target...
            // return the oldest and remove it from the pending list
            return pendingOutputs.remove(0);
        } else {
            // If this is the last output...
            // return it without removing from the pending list
            return pendingOutputs.get(0);
        }
    }

    public void addOutput(LayoutNode<ISyntaxElement> output) {
        pendingOutputs.add(output);
    }

    public FileStatement getStatement() {
        return this.statement;
    }

    public void copyChildrenTo(TreeNode newNode) {
        // Copies the nodes of the source node's children into the new node in their current order
        // (the element store keeps the node of each layout key).
        for (LayoutNode child : (Collection<LayoutNode>) (Collection) sourceNode.getChildren()) {
            TreeNode expression = ReversePlugin.getInstance().getTemplateEngine().getExpressionFor(child);
            if (expression != null) {
                newNode.addChild(expression.copy());
            }
        }
    }

    @Override
    public Object evaluate() {
        // Each evaluation may consume one pending output.
        return nextOutput();
    }
}
