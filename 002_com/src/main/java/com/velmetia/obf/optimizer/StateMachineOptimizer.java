/*
 * Runs per template layout, driven by four boolean preferences read on each assign call. The state
 * machine is generated from the first template with a layout once its option is on, guarded by a
 * flag in the shared context; the tree traversal only happens when decision trees are enabled.
 * During traversal each if statement gets a SequenceMatcher when every successor found after it is
 * acceptable under the two support flags, and nested statements are visited afterwards.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.settings.ReversePreferences;
import com.velmetia.obf.automaton.StateMachine;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.Reference;
import com.velmetia.obf.ast.Template;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextNode;
import com.velmetia.grammar.rule.LiteralRule;
import com.velmetia.grammar.rule.PatternRule;
import com.velmetia.fragment.FragmentSequence;
import com.velmetia.obf.matcher2.SequenceMatcher;
import com.velmetia.obf.successor.SuccessorCollector;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.visitor.LayoutVisitor;

import java.util.Iterator;
import java.util.List;

/**
 * Depending on the preferences, creates the state machine of a template layout
 * and attaches sequence matchers to if statements whose successors allow a
 * decision.
 */
public class StateMachineOptimizer extends LayoutVisitor<StateMachineOptimizer.OptimizeContext> {
    
    /**
     * Option keys are the class name plus a suffix, e.g.
     * "com.velmetia.obf.optimizer.StateMachineOptimizer.CreateStateMachine".
     */
    private static final String OPTION_PREFIX = StateMachineOptimizer.class.getName(); 
    public static final String CREATE_STATE_MACHINE_OPTION = OPTION_PREFIX + ".CreateStateMachine";
    public static final String CREATE_DECISION_TREE_OPTION = OPTION_PREFIX + ".CreateDecisionTree";
    public static final String SUPPORT_VARIABLE_SUCCESSOR_OPTION = OPTION_PREFIX + ".SupportVariableSuccessor";
    public static final String SUPPORT_WHITESPACE_SUCCESSOR_OPTION = OPTION_PREFIX + ".SupportWhitespaceSuccessor";
    
    /**
     * The created flag carries across all templates assigned with this context, while the two
     * support flags are overwritten on each assign call.
     */
    class OptimizeContext extends BaseSetContainer {
        
        OptimizeContext(ErrorReporter context){
            super(context);
        }
        boolean stateMachineCreated;
        boolean supportVariableSuccessor;
        boolean supportWhitespaceSuccessor;
    }
    
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public BaseSetContainer createContainer(ErrorReporter reporter) {
        // Returning OptimizeContext here is what lets assign and visit read the extra flags.
        return new OptimizeContext(reporter);
    }
    
    @Override
    public void assign(Template template, OptimizeContext context) {
        Reference layout = template.getLayout();
        // Templates without a layout are skipped entirely, including state machine creation.
        if (layout == null){
            return;
        }
        ReversePreferences preferences = ReversePlugin.getInstance().getPreferences();
        
        // create the state machine
        if (!context.stateMachineCreated && 
             preferences.getBoolean(CREATE_STATE_MACHINE_OPTION, false)){
            // The flag is set before generating, so even if generation throws, later templates in
            // the same context do not retry.
            context.stateMachineCreated = true;
            StateMachine parser = ReversePlugin.getInstance().getOperationRunner().getTracker().getValidator();
            if (parser == null){
                throw new NullPointerException("No StatemachineParser available!");
            }
            parser.generate(layout);
        }
        
        // create / register the decision tree
        if (!preferences.getBoolean(CREATE_DECISION_TREE_OPTION, false)){
            return;
        }
        // Read per template before the traversal starts, so every if statement in this template
        // sees the same values.
        context.supportVariableSuccessor = 
            preferences.getBoolean(SUPPORT_VARIABLE_SUCCESSOR_OPTION, false);
        context.supportWhitespaceSuccessor = 
            preferences.getBoolean(SUPPORT_WHITESPACE_SUCCESSOR_OPTION, false);
        super.assign(template, context);
    }
    
    private final SuccessorCollector matcher = new SuccessorCollector();
    
    @Override
    public void visit(IfStatement statement, OptimizeContext context) {
        List<FragmentSequence<?>> matches = 
            this.matcher.collectSuccessors(statement, null, 
                                           true, true, false, true, false, 
                                           null,
                                           context.getContext());
        // A null or empty result attaches nothing.
        if (matches != null && matches.size() > 0){
            boolean allMatched = true;
            for (Iterator<FragmentSequence<?>> it = matches.iterator(); it.hasNext();) {
                FragmentSequence<?> fragment = it.next();
                // Literals pass only if trimmed, equal to the collector's emptyNode, or with
                // whitespace support on; patterns pass only with variable support; any other kind
                // is accepted. The first failure ends the check.
                if (fragment instanceof LiteralRule){
                    TextNode definition = ((LiteralRule) fragment).getDefinition();
                    if (!context.supportWhitespaceSuccessor &&
                        !definition.isTrimmed() &&
                        definition != SuccessorCollector.emptyNode){
                        allMatched = false;
                        break;
                    }
                    continue;
                }
                if (fragment instanceof PatternRule){
                    if (!context.supportVariableSuccessor){
                        allMatched = false;
                        break;
                    }
                    continue;
                }
            }
            if (allMatched){
                statement.setLocation(new SequenceMatcher(matches, statement));
            }
        }
        // Runs whether or not a matcher was attached, so nested statements are still processed.
        super.visit(statement, context);
    }

    /**
     * Does not call super.visit, so the base TermWrapper traversal is skipped here.
     */
    @Override
    public void visit(TermWrapper node, OptimizeContext ctx) {
        // do nothing here
    }

}
