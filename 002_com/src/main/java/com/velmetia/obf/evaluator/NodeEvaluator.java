/*
 * Base for per-node-type evaluators; each holds the registry passed at construction and evaluates
 * sub-expressions through it, returning a value or throwing EvaluationException.
 */
package com.velmetia.obf.evaluator;

import com.velmetia.ast.Expressible;
import com.velmetia.obf.matching.InfoNode;

public abstract class NodeEvaluator<E extends Expressible> {
    protected final EvaluatorRegistry evaluator;

    public NodeEvaluator(EvaluatorRegistry evaluator) {
        this.evaluator = evaluator;
    }

    public abstract Object evaluate(E expressible, InfoNode infoNode) throws EvaluationException;
}
