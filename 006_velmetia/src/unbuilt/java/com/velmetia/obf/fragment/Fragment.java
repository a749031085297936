package com.velmetia.obf.fragment;

import com.velmetia.obf.ast.Node;
import com.velmetia.obf.nodes.ParseContext;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.obf.walker.WalkContext;

import java.io.Serializable;

/**
 * Interface that fragments implement.
 */
public interface Fragment<T extends Node> extends Serializable {

    /**
     * Executes this fragment.
     * 
     * @param context
     *          the current parsing context
     * @param walkContext
     *          the walk context
     * @throws RuleException
     *           in case of failure
     */
    public void execute(ParseContext context, WalkContext walkContext) throws RuleException;

    /**
     * Implementations return the AST node they were built from, such as the condition, loop scope
     * or variable.
     */
    public T getNode();
}
