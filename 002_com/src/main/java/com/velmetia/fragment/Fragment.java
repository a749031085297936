package com.velmetia.fragment;

import com.velmetia.ast.TreeNode;
import com.velmetia.grammar.rule.ParseContext;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.WalkContext;

import java.io.Serializable;

/**
 * One step of a rule. Each one works on the shared ParseContext and signals a failed match by
 * throwing.
 */
public interface Fragment<T extends TreeNode> extends Serializable {
    /**
     * Executes this fragment. The fragment implementation will adjust
     * the parse context (i.e. the current state of the match process).
     */
    void execute(ParseContext context, WalkContext walkContext) throws MatchException;

    /**
     * The grammar tree node this fragment was built from.
     */
    T getDefinition();
}
