/*
 * Dispatches evaluation by the exact runtime class of each node to a per-class evaluator, and each
 * built-in evaluator holds this registry to evaluate its sub-expressions recursively. The
 * constructor installs the built-in evaluators, and register adds or replaces one afterwards. The
 * literal kinds all use LiteralEvaluator, variables and methods use FeatureEvaluator, and the four
 * orderings use ComparisonEvaluator with different operators, each as its own instance.
 */
package com.velmetia.obf.evaluator;

import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.Conjunction;
import com.velmetia.ast.EnumLiteralValue;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.LessCondition;
import com.velmetia.ast.LessEqualsCondition;
import com.velmetia.ast.Method;
import com.velmetia.ast.MoreEqualsOperator;
import com.velmetia.ast.MoreOperator;
import com.velmetia.ast.Not;
import com.velmetia.ast.NullLiteral;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.Or;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.evaluator.ComparisonEvaluator.ComparisonOperator;
import com.velmetia.obf.matching.InfoNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class EvaluatorRegistry {

    /**
     * Keyed by concrete class: since lookup uses getClass, a subclass of a registered node type
     * finds no evaluator unless it is registered itself.
     */
    private final Map<Class<? extends TreeNode>, NodeEvaluator<? extends Expressible>> evaluators = new LinkedHashMap<Class<? extends TreeNode>, NodeEvaluator<? extends Expressible>>();

    public EvaluatorRegistry() {
        this.evaluators.put(EqualsOperator.class, new EqualsEvaluator(this));
        this.evaluators.put(Variable.class, new FeatureEvaluator(this));
        this.evaluators.put(Method.class, new FeatureEvaluator(this));
        this.evaluators.put(Not.class, new NotEvaluator(this));
        this.evaluators.put(Conjunction.class, new AndEvaluator(this));
        this.evaluators.put(Or.class, new OrEvaluator(this));
        this.evaluators.put(StringValueNode.class, new ValueEvaluator(this));
        this.evaluators.put(BooleanLiteral.class, new LiteralEvaluator(this));
        this.evaluators.put(NumberLiteral.class, new LiteralEvaluator(this));
        this.evaluators.put(NullLiteral.class, new LiteralEvaluator(this));
        this.evaluators.put(EnumLiteralValue.class, new LiteralEvaluator(this));
        this.evaluators.put(MoreOperator.class, new ComparisonEvaluator(ComparisonOperator.GT, this));
        this.evaluators.put(MoreEqualsOperator.class, new ComparisonEvaluator(ComparisonOperator.GE, this));
        this.evaluators.put(LessCondition.class, new ComparisonEvaluator(ComparisonOperator.LT, this));
        this.evaluators.put(LessEqualsCondition.class, new ComparisonEvaluator(ComparisonOperator.LE, this));
    }

    public Object evaluate(Expressible expressible, InfoNode infoNode) throws EvaluationException {
        // The raw type lets the call accept any Expressible; the cast to the evaluator's node type
        // is unchecked, so an evaluator registered under the wrong class fails with
        // ClassCastException inside evaluate.
        NodeEvaluator evaluator = this.evaluators.get(expressible.getClass());
        if (evaluator != null) {
            return evaluator.evaluate(expressible, infoNode);
        }
        // An unregistered node class is reported as an EvaluationException instead of returning
        // null.
        throw new EvaluationException(expressible,
                new StringBuilder().append("No evaluator found for type '").append(expressible.getClass()).append("'.").toString(), null);
    }

    /**
     * Replaces any evaluator already mapped to the class, built-in ones included.
     */
    public void register(Class<? extends TreeNode> treeNode, NodeEvaluator<? extends Expressible> evaluator) {
        this.evaluators.put(treeNode, evaluator);
    }
}
