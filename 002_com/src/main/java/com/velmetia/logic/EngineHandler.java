/*
 * Base for reasoners that evaluate one kind of expression node on behalf of a RuleEngine2,
 * returning a TriState and signalling contradictions through MatchException.
 */
package com.velmetia.logic;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;

public abstract class EngineHandler<E extends Expressible> {

    protected final RuleEngine2 engine;

    /**
     * Short aliases for the three TriState results, with UNDEFINED used as the undecided state.
     */
    protected static final TriState TRUE_STATE = TriState.TRUE;
    protected static final TriState FALSE_STATE = TriState.FALSE;
    protected static final TriState NEUTRAL_STATE = TriState.UNDEFINED;

    public EngineHandler(RuleEngine2 engine) {
        this.engine = engine;
    }

    /**
     * The failure of a match: a detailed exception for a verbose walk, the shared instance
     * otherwise.
     */
    protected static MatchException fail(String message, TreeNode node, ParseResultView p, WalkContext c) {
        if (c.isVerbose()) {
            return new MatchException(message, node, p);
        }
        return MatchException.INSTANCE;
    }

    /**
     * b is the state the caller expects for curr; an implementation returns the state it can
     * prove, or throws through fail when the node contradicts b.
     */
    public abstract TriState evaluate(ParseResultView p, ConditionExpression what, E curr, TriState b, WalkContext c, boolean checkNegation) throws MatchException;

}
