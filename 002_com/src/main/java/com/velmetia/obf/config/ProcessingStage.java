package com.velmetia.obf.config;

import com.velmetia.obf.automaton.StateMachine;
import com.velmetia.obf.cfg.Step;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.match.AbstractRule;

import org.eclipse.core.runtime.SubMonitor;

/**
 * Runs the rule chain for each pending node of a walk context.
 */
public class ProcessingStage {

    private TemplateLoader loader;

    /**
     * Keeps the two-way link with TemplateLoader.setChain in step. The field is cleared before the
     * old loader is told, so its call back here finds no change and ends. Returns false when v is
     * already set.
     */
    public boolean setLoader(TemplateLoader v) {
        if (this.loader == v)
            return false;

        TemplateLoader oldVal = this.loader;
        if (this.loader != null) {
            this.loader = null;
            oldVal.setChain(null);
        }

        this.loader = v;
        if (v != null)
            v.setChain(this);

        return true;
    }

    public TemplateLoader getLoader() {
        return this.loader;
    }

    /**
     * Pops nodes until the monitor is cancelled or the context is empty. Only read-only nodes run
     * the rule chain. Because isFlushEnabled always returns true, the owner's tree is always
     * walked afterwards, even after a cancel.
     */
    public void processAll(WalkContext context, SubMonitor monitor) {
        TreeNode block;
        while (true) {
            if (monitor.isCanceled())
                break;
            block = context.pop();
            if (block == null)
                break;
            if (block.isReadOnly()) {
                int size = context.size();
                runChain(block, block.getSettings(), context);
                // the first reading goes on first, and is the one that the end of a loop
                // iteration lets on (ContentMatcher)
                context.popInPushOrder(size);
            }
        }
        if (isFlushEnabled())
            Step.walkTree(context.getOwner().getToken(), context);
    }

    /**
     * Repeats while the node stays read-only, unmarked and unmodified, moving to
     * rules.getDeepestLastNode() after each pass. Null or disposed rules clear the node's
     * settings. A null validator result or a rule returning false stops the loop early.
     */
    private void runChain(TreeNode node, com.velmetia.ast.TreeNode rules, WalkContext context) {
        // Read once, so a validator set during the loop is not used for this node.
        StateMachine validator = this.loader.getValidator();

        while (true) {
            if (!node.isReadOnly() || node.isMarked() || node.isModified())
                return;

            if (rules == null || rules.isDisposed()) {
                node.setSettings((com.velmetia.ast.TreeNode) null);
                return;
            }

            if (validator != null) {
                rules = validator.runMatch(node, rules, context);
                if (rules == null) {
                    return;
                }
            }

            AbstractRule rule = rules.getFactory();
            if (rule != null) {
                boolean result = rule.handle(node, rules, context);
                if (!result)
                    return;
            }

            rules = rules.getDeepestLastNode();
        }

    }

    /**
     * Assignments are propagated from the root of a parse state chain down to the state itself,
     * and the called templates before the calling one.
     */
    public static boolean isReverseOrder() {
        return true;
    }

    public static boolean isFlushEnabled() {
        return true;
    }

    public void reset() {
        this.setLoader((TemplateLoader) null);
    }

}
