/*
 * For each variable directly under a loop node, gathers the nodes that can follow it, turns them
 * into a list of literal rules and stores that list on the variable, then attaches a matcher built
 * from the variable's convention. Every visited variable first has both values cleared, so a
 * variable outside a loop, or one whose successors cannot all be expressed as literals, ends with
 * a null follower list. The SuccessorCollector field is shared by every visit and also creates the
 * result list.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.grammar.rule.EndOfFileSequence;
import com.velmetia.grammar.rule.LiteralRule;
import com.velmetia.grammar.rule.PatternRule;
import com.velmetia.grammar.rule.WhitespaceRule;
import com.velmetia.fragment.Fragment;
import com.velmetia.fragment.FragmentSequence;
import com.velmetia.ast.LoopNode;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.successor.SuccessorCollector;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.obf.matcher.Matcher2;
import com.velmetia.obf.matcher.MatcherFactory;
import com.velmetia.obf.visitor.LayoutVisitor;
import com.velmetia.ast.TermWrapper;

import java.util.Iterator;
import java.util.List;

/**
 * Collects the literal successors of variables placed inside a loop and
 * assigns the matcher of the variable's convention.
 */
public class ConditionFolder extends LayoutVisitor<BaseSetContainer>{
    
    public ConditionFolder (){
    }
    
    @Override
    public boolean isEnabled() {
        return true;
    }
    
    
    private final SuccessorCollector matcher = new SuccessorCollector();

    @Override
    public void visit(Variable variable, BaseSetContainer ctx){
        // Cleared on every visit so values from an earlier pass never survive for a variable that
        // no longer qualifies.
        variable.setFollowerList(null);
        variable.setDomain((Matcher2) null);
        if (!(variable.getParent() instanceof LoopNode)){
            return;
        }
        ErrorReporter reporter = ctx.getContext();
        TreeNode firstNode = variable.findNextNode(null);
        // The search starts at the node following the variable; collectMatches maps a null result
        // to null, so a failed search leaves the follower list unset.
        List<FragmentSequence<?>> matches = matcher.collectSuccessors(firstNode, null, true, true, true, true, false, null, reporter);
        variable.setFollowerList(collectMatches(matches));

        Convention convention = variable.getConvention();
        if (convention == null){
            return;
        }
        // The domain is set only when a convention exists, while the follower list above is set
        // regardless.
        Matcher2 varMatcher = MatcherFactory.forConvention(variable, convention, reporter);
        variable.setDomain(varMatcher);
    }
    
    /**
     * Returns null as soon as any successor cannot be expressed as a literal, so the caller gets
     * either a complete list or none.
     */
    private List<LiteralRule> collectMatches(List<FragmentSequence<?>> matches) {
        if (matches == null){
            return null;
        }
        List<LiteralRule> result = this.matcher.createList();
        for (Iterator<FragmentSequence<?>> it = matches.iterator(); it.hasNext();) {
            FragmentSequence<?> fragment = it.next();
            if (fragment instanceof LiteralRule){
                LiteralRule literal = (LiteralRule) fragment;
                // A literal whose definition is the collector's emptyNode makes the whole result
                // null.
                if (literal.getDefinition() == SuccessorCollector.emptyNode){
                    return null;
                }
                result.add(literal);
                
            } else if (fragment instanceof PatternRule){
                PatternRule pattern = (PatternRule) fragment;
                List<Fragment<?>> fragments = pattern.getFragments();
                boolean whitespaceAppended = false;
                int index = 0;
                // Only the first non-empty whitespace fragment is used, and only when the pattern
                // has no includes; e.g. fragments [A, B, ws, C] yield a literal from [A, B] and
                // the whitespace's element. A pattern with includes or without such whitespace
                // makes the result null.
                for (Iterator<Fragment<?>> itx = fragments.iterator(); itx.hasNext(); index++) {
                    Fragment<?> frag = itx.next();
                    if (!(frag instanceof WhitespaceRule)){
                        continue;
                    }
                    WhitespaceRule whitespace = (WhitespaceRule) frag;
                    if (whitespace.isEmpty()){
                        continue;
                    }
                    List<MacroInvocation> includes = pattern.getIncludes();
                    if (includes.size() > 0){
                        continue;
                    }
                    TextNode definition = whitespace.getElement();
                    // subList returns a view backed by the pattern's fragment list, not a copy.
                    List<Fragment<?>> fragmentList = fragments.subList(0, index);
                    if (!isDuplicateMatch(result, definition, fragmentList, includes)){
                        // the fragments before the whitespace form the new literal
                        result.add(new LiteralRule(definition, fragmentList, includes, true));
                    }
                    whitespaceAppended = true;
                    break;
                } 
                if (!whitespaceAppended){
                    return null;
                }
                
            } else if (fragment instanceof EndOfFileSequence){
                EndOfFileSequence eofs = (EndOfFileSequence) fragment;
                List<Fragment<?>> fragments = eofs.getFragments();
                int count = fragments.size();
                // An end-of-file sequence needs at least two fragments with whitespace in the
                // second-to-last position; its literal keeps the full fragment list and the
                // includes.
                if (count <= 1){
                    return null;
                }
                Fragment<?> secondToLastFrag = fragments.get(count - 2);
                if (!(secondToLastFrag instanceof WhitespaceRule)){
                    return null;
                }
                WhitespaceRule whitespace = (WhitespaceRule) secondToLastFrag;
                result.add(new LiteralRule(whitespace.getElement(), fragments, eofs.getIncludes()));
                
            } else {
                return null;
            }
        }
        return result;
    }
    
    /**
     * A duplicate must be a caseless literal with the same definition object and the same fragment
     * and include objects in the same order; every comparison is by identity, never equals. At the
     * call site includes is always empty, so the include check passes only for literals without
     * includes.
     */
    private boolean isDuplicateMatch(List<LiteralRule> result, TextNode definition, List<Fragment<?>> fragmentList, List<MacroInvocation> includes) {
        candidates:
        for (Iterator<LiteralRule> it = result.iterator(); it.hasNext();) {
            LiteralRule literal = it.next();
            if ((definition != literal.getDefinition()) || !literal.isCaseless()){
                continue;
            }
            List<Fragment<?>> literalFragments = literal.getFragments();
            if (fragmentList.size() != literalFragments.size()){
                continue;
            }
            int idx = 0;
            for (Iterator<Fragment<?>> itx = literalFragments.iterator(); itx.hasNext();) {
                Fragment<?> literalFrag = itx.next();
                if (fragmentList.get(idx++) != literalFrag){
                    continue candidates;
                }
            }
            List<MacroInvocation> literalIncludes = literal.getIncludes();
            if (includes.size() != literalIncludes.size()){
                continue;
            }
            idx = 0;
            for (Iterator<MacroInvocation> itx = literalIncludes.iterator(); itx.hasNext();) {
                MacroInvocation literalInclude = itx.next();
                if (includes.get(idx++) != literalInclude){
                    continue candidates;
                }
            }
            return true;
        }
        return false;
    }

    
    /**
     * Does not call super.visit, so whatever the base traversal does for a TermWrapper is skipped
     * in this pass.
     */
    @Override
    public void visit(TermWrapper node, BaseSetContainer ctx) {
        // does nothing here
    }
}
