/*
 * Defines a parameterless toFirstUpper function on strings whose rules are generic BoundRules, and
 * supplies a transform that passes generated target expression code through
 * CodegenUtils.upFirstChar. Both single targets and lists of targets are allowed, the target is
 * the call's receiver, and adjust returns the reference unchanged.
 */
package com.velmetia.ocl.functions;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.Variable;
import com.velmetia.codegen.util.CodegenUtils;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.conventions.BoundRule;
import com.velmetia.obf.jw.TypeSystemPlugin;
import com.velmetia.obf.rules.Rule;
import com.velmetia.obf.rules.RuleDefinition;
import com.velmetia.obf.rules.Transform;

import java.util.List;

public class ToFirstUpperFunction extends RuleDefinition {

    private static final long serialVersionUID = 1L;

    public static final class FirstUpperConverter implements Transform {

        private static final long serialVersionUID = 1L;

        @Override
        public String transform(String targetExpressionCode) {
            // Works on the code text handed in, and returns whatever upFirstChar gives for it.
            return CodegenUtils.upFirstChar(targetExpressionCode);
        }

    }

    /**
     * FirstUpperConverter has no fields, so getTransform hands out this one instance every time.
     */
    private static final Transform firstUpperConverter = new FirstUpperConverter();

    public ToFirstUpperFunction() {
        super(TypeSystemPlugin.getInstance().getTypeSystem().getStringType(), "toFirstUpper", new Object[] {});
    }

    @Override
    public Transform getTransform() {
        // The same shared instance is returned on every call.
        return firstUpperConverter;
    }

    @Override
    public boolean allowsSingleTarget() {
        return true;
    }

    @Override
    public boolean allowsMultipleTargets() {
        return true;
    }

    @Override
    public Expressible targetOf(Variable ref) {
        // The call's receiver is taken as its target.
        return ref.getReceiver();
    }

    /**
     * Both factories build a generic BoundRule; this function adds only its converter.
     */
    @Override
    public Rule createRule(Expressible function, Literal parentKey, List<Transform> afterConverters) {
        // The definition passes itself to BoundRule, which gives the rule access to this
        // definition and its transform.
        return new BoundRule(this, function, parentKey, afterConverters);
    }

    @Override
    public Rule createRule(List<Expressible> targets, Literal parentKey, List<Transform> afterConverters) {
        return new BoundRule(this, targets, parentKey, afterConverters);
    }

    @Override
    public Expressible adjust(Expressible ref, boolean willBeReplacedByList) {
        // Any reference is kept as it is, whether or not it will be replaced by a list.
        return ref;
    }

}
