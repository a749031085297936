package com.velmetia.obf.queue;

import com.velmetia.obf.order.ElementOrder;
import com.velmetia.obf.order.ZeroOrder;

public class StrategyFactory {

    /**
     * Creates the parse queue for the given scope kind.
     *
     * @param scopeKind the scope kind that selects the queue implementation
     * @return the parse queue for the scope kind
     */
    public ParseQueue create(ScopeKind scopeKind) {
        ParseQueue parseQueue;
        // A null kind throws NullPointerException, and kinds other than ALL and ALL_BUT_LEGACY are
        // rejected. Every call returns a new queue.
        switch (scopeKind) {
            case ALL: parseQueue = new ZeroOrder(); break;
            case ALL_BUT_LEGACY: parseQueue = new ElementOrder();
                break;
            default: throw new UnsupportedOperationException("unsupported strategy: " + scopeKind);
        }
        return parseQueue;
    }
}
