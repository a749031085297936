package com.velmetia.obf.match;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.config.ProcessingStage;
import com.velmetia.obf.frontend.ReverseFrontendParser;
import com.velmetia.obf.cfg.WalkContext;

import java.io.Serializable;

/**
 * A rule the parser applies to a template node of type T while walking the parse state.
 * handle returns true when the walk goes on with the node's successor, false when the rule has
 * pushed its own continuations (or the path ends).
 *
 * @param <T> the template node type the rule handles
 */
public abstract class AbstractRule<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract boolean handle(TreeNode node, T element, WalkContext walkContext);

    /**
     * Drops state kept between parses. Stateless rules keep nothing.
     */
    public void reset() {
    }

    /**
     * The processing stage of the running parser, through which nested statements are dispatched;
     * null while the plug-in has no parser.
     */
    protected ProcessingStage getService() {
        ReversePlugin plugin = ReversePlugin.getInstance();
        ReverseFrontendParser parser = plugin == null ? null : plugin.getOperationRunner();
        return parser == null || parser.getTracker() == null ? null : parser.getTracker().getChain();
    }
}
