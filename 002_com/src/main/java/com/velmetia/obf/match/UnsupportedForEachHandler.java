/*
 * Rejects a for-each loop the walk cannot follow: it reports an unsupported-loop message with the
 * loop and the walk settings, then returns false without touching the tree node.
 */
package com.velmetia.obf.match;

import com.velmetia.ast.Loop;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.messages.AnalysisMessage;

public class UnsupportedForEachHandler extends AbstractRule {

    public boolean reportUnsupportedLoop(TreeNode treeNode, Loop loop, WalkContext walkContext) {
        walkContext.getReporter().report(AnalysisMessage.FOR_EACH_PARSER_UNSUPPORTED_LOOP, new Object[]{loop, walkContext.getSettings()});

        return false;
    }

    @Override
    public boolean handle(TreeNode treeNode, Object node, WalkContext walkContext) {
        return reportUnsupportedLoop(treeNode, (Loop) node, walkContext);
    }
}
