/*
 * Checked exception thrown by the evaluators, carrying the expression node whose evaluation
 * failed, which getNode returns.
 */
package com.velmetia.obf.evaluator;

import com.velmetia.ast.Expressible;

public class EvaluationException extends Exception {

    private final Expressible node;

    public EvaluationException(Expressible node, String message, Throwable throwable) {
        super(message, throwable);
        this.node = node;
    }

    public Expressible getNode() {
        return node;
    }
}
