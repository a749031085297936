/*
 * Records that a variable matched an empty string. It builds a MatchElement for the variable that
 * carries an empty StringValue at the chain's current position. It reports that value to the
 * evaluator registry, then appends the element to the chain. The element becomes the cursor, so
 * the next fragment links its element to this one.
 */
package com.velmetia.obf.nodes;

import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.parsetree.MatchElement;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.values.StringValue;
import com.velmetia.obf.walker.Chain;
import com.velmetia.obf.walker.WalkContext;

/**
 * Fragment that matches a variable with an empty value.
 */
public class EmptyVariableFragment implements Fragment {
    private static final long serialVersionUID = 1L;

    public EmptyVariableFragment(Variable variable) {
        this.variable = variable;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws RuleException {
        StringValue emptyValue = new StringValue("");

        Chain chain = context.getContext();
        MatchElement element = new MatchElement();
        element.setRule(variable);
        element.setToken(emptyValue);
        // The position is read before anything is appended; nothing in this method advances the
        // chain position.
        element.setPosition(chain.getPosition());
        element.setPrevious(context.getCursor());

        // Registers the empty value for this variable on the chain, with null as the third
        // argument.
        ReversePlugin.getInstance().getEvaluatorRegistry()
                .evaluateVariable(chain, variable, null, emptyValue, walkContext, false);
        element.setPrevious(context.getCursor());
        // The append and the cursor update go together: the cursor must name the last element
        // added, because later fragments take it as their previous element.
        chain.addElement(element);
        context.setCursor(element);
    }

    public Variable getVariable() {
        return variable;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Empty Variable '");
        builder.append(getVariable().getLiteral3());
        builder.append("'");
        return builder.toString();
    }

    private final Variable variable;

    @Override
    public Node getNode() {
        return getVariable();
    }

}
