package com.velmetia.obf.match;

import com.velmetia.ast.Block2;
import com.velmetia.ast.Loop;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Expressible;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.messages.AnalysisMessage;
import com.velmetia.obf.tree.LoopMarkerElement;

public class ForEachHandler extends AbstractRule {

    /**
     * Always returns false; progress comes from the contexts pushed onto walkContext.
     */
    public boolean parseForEachLoop(TreeNode treeNode, Loop loop, WalkContext walkContext) {
        TreeNode iterationContainer = new TreeNode();
        iterationContainer.setDepth(treeNode.getDepth());
        iterationContainer.setSettings(loop.getDeepestLastNode());

        treeNode.addChild(iterationContainer);
        LocalVariableAccess ref = resolveBodyPart(iterationContainer, loop, walkContext);
        ref.setEmpty(true);

        // Pushed before the empty-body check, so an empty loop still leaves this container on the
        // stack after the report.
        walkContext.push(iterationContainer);

        Block2 body = loop.getInfo();
        if (body.getChildCount() == 0) {
            walkContext.getReporter().report(AnalysisMessage.FOR_EACH_PARSER_EMPTY_LOOP, new Object[]{loop, walkContext.getSettings()});
            return false;
        }

        // Only a non-empty body gets this second context, whose loop marker is optional.
        TreeNode iterationContext = createIterationContext(treeNode, loop, walkContext, true, false);
        iterationContext.setSettings(body);
        walkContext.push(iterationContext);

        return false;
    }

    /**
     * init true adds the loop access to treeNode, false to the new child container; the marker
     * targets that access either way.
     */
    public static TreeNode createIterationContext(TreeNode treeNode, Loop loop, WalkContext walkContext, boolean optional, boolean init) {

        TreeNode iterationContainer = new TreeNode();
        iterationContainer.setDepth(treeNode.getDepth());
        treeNode.addChild(iterationContainer);

        LocalVariableAccess ref = resolveBodyPart(init ? treeNode : iterationContainer, loop, walkContext);

        LoopMarkerElement marker = new LoopMarkerElement();
        marker.setSymbol(loop);
        marker.setPosition(treeNode.getDepth());
        marker.setOptional(optional);
        marker.setTarget(ref);

        iterationContainer.add(marker);

        return iterationContainer;

    }

    /**
     * Always returns an access already added to treeNode; it is bound only when the loop graph is
     * a Variable that treeNode resolves to a binding or that an enclosing loop's element gives.
     */
    public static LocalVariableAccess resolveBodyPart(TreeNode treeNode, Loop loop, WalkContext walkContext) {
        LocalVariableAccess targetAccess = new LocalVariableAccess();
        targetAccess.setDeclaration(loop);

        // The graph's binding is looked up before the access is added under the graph's name, so
        // it is the enclosing one and never the access itself.
        Expressible v = loop.getGraph();
        if (v instanceof Variable) {
            Expression binding = treeNode.getBindingFor((Variable) v, walkContext);
            // an earlier iteration of this loop (a further one starts below it) nests where that one did
            if (binding instanceof LocalVariableAccess && ((LocalVariableAccess) binding).getDeclaration() == loop) {
                binding = ((LocalVariableAccess) binding).getLocalVariable();
            }
            if (binding instanceof LocalVariableAccess) {
                targetAccess.setLocalVariable((LocalVariableAccess) binding);
            } else {
                // a graph read from an enclosing loop's element (a.b in the loop over a's list)
                // nests in that loop's access
                targetAccess.setLocalVariable(treeNode.findAssignment(v, walkContext));
            }
        }
        treeNode.addBinding(targetAccess);
        return targetAccess;
    }

    @Override
    public boolean handle(TreeNode treeNode, Object node, WalkContext walkContext) {
        return parseForEachLoop(treeNode, (Loop) node, walkContext);
    }
}
