/*
 * For each expression variable, records the loops, conditions and invocations that enclose it, and
 * those enclosing each invocation on a path from its template up to an entry template.
 * findEntryPath searches that path depth-first over the invocations that include a template, and
 * collectSuccessors walks parents to list enclosing structures innermost first. visit reverses
 * these lists to outermost first before storing them as unbound types (the variable's own) and
 * bound types (the invocation chain). It also sets the variable's value type and attached
 * template, then visits the variable's target class.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.grammar.rule.IncludedRootNode;
import com.velmetia.grammar.rule.LoopNode;
import com.velmetia.grammar.rule.ConditionNode;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.Loop;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.ExpressionVariable;
import com.velmetia.ast.Variable;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.ast.TemplateRegistry;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.obf.messages.GeneratorMessage;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.fragment.Fragment;
import com.velmetia.obf.visitor.LayoutVisitor;
import com.velmetia.obf.visitor.Visitable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Collects the enclosing loops, conditions and invocations of an expression
 * variable and of the invocation path leading to its template's entry.
 */
public class EntryPathOrderer extends LayoutVisitor<BaseSetContainer> {

    
    @Override
    public boolean isEnabled() {
        return true;
    }
    
    @Override
    public void visit(ExpressionVariable variable, BaseSetContainer ctx) {
        
        // Both lists are cleared first, so a repeated run rebuilds them instead of appending.
        variable.getUnboundTypes().clear();
        variable.getBoundTypes().clear();
        
        List<MacroInvocation> entries = this.collectEntryChain(variable, ctx);
        
        List<Fragment<?>> successors = this.collectSuccessors(variable);      
        // Successors are innermost first here, so the innermost loop whose head key occurs in a
        // variable of the file name (those TextJoinVisitor recorded in the holder) becomes the value
        // type: the file belongs to that loop's element. If none matches, the value type is left as
        // it was.
        loops:
        for (Iterator<Fragment<?>> it = successors.iterator(); it.hasNext();) {
            Fragment<?> fragment = it.next();
            if (!(fragment instanceof LoopNode)){
                continue;
            }
            LoopNode loopRule = (LoopNode) fragment;
            Literal loopKey = loopRule.getLoop().getHead().getCache();
            for (Iterator<Variable> itv = variable.getChildrenHolder().variables(); itv.hasNext();){
                Variable var = itv.next();
                if (!TreeUtils.containsKey(var, loopKey, true)){
                    continue;
                }
                variable.setValueType(loopRule.getLoop());
                break loops;
            }
        }
        // Reversing only after the value-type search keeps that search innermost first while the
        // stored order runs from the root inward.
        Collections.reverse(successors);
        variable.getUnboundTypes().addAll(successors);
        // Entries run from the invocation nearest the entry template to the one nearest the
        // variable, so bound types are appended in that order.
        for (Iterator<MacroInvocation> it = entries.iterator(); it.hasNext();) {
            MacroInvocation invoke = it.next();
            successors = this.collectSuccessors(invoke);
            Collections.reverse(successors);
            variable.getBoundTypes().addAll(successors);
        }
        Template declaringTemplate;
        // After reversal entries.get(0) sits in the entry template itself, so that template
        // becomes the holder; with no path the list is empty and the variable's own template is
        // used.
        if (entries.size() > 0){
            declaringTemplate = entries.get(0).findLanguage();
        } else {
            declaringTemplate = variable.findLanguage();
        }
        variable.setAttachedHolder(declaringTemplate);
        this.visit((TreeNode) variable.getTargetClass(), ctx);
    }

    private List<MacroInvocation> collectEntryChain(ExpressionVariable variable, BaseSetContainer ctx) {
        Template start = variable.findLanguage();
        // On failure every push has been popped again, so the returned list is empty after the
        // report.
        Stack<MacroInvocation> entries = new Stack<MacroInvocation>();
        if (!this.findEntryPath(entries, start)){
            // no way to an entry template
            String name = variable.findLanguage().getDisplayName();
            ctx.getContext().report(GeneratorMessage.FILE_NODE_OPTIMIZER_NO_WAY_TO_ENTRY_TEMPLATE, 
                    new Object[] { name });
        }
        Collections.reverse(entries);
        return entries;
    }

    /**
     * Backtracking depth-first search: each invocation is pushed before recursing into the
     * template that contains it and popped if that branch fails. Skipping invocations already on
     * the path stops cycles, and invocations without a template are ignored. On success the path
     * holds invocations from the start template outward.
     */
    private boolean findEntryPath(Stack<MacroInvocation> path, Template language) {
        // A template that no other template includes is itself an entry template and ends the
        // search (the entry template java/Model/start includes itself for nested packages).
        if (TemplateRegistry.isEntryTemplate(language)){
            return true;
        }
        for (Iterator<MacroInvocation> it = language.entryIterator(); it.hasNext();) {
            MacroInvocation entry = it.next();
            if (path.contains(entry)){
                continue;
            }
            Template otherLanguage = entry.findLanguage();
            if (otherLanguage == null){
                continue;
            }
            path.add(entry);
            if (this.findEntryPath(path, otherLanguage)){
                return true;
            }
            path.pop();
        }
        return false;
    }
    
    /**
     * Collects the enclosing loops, conditions and invocations from the node
     * up to the root.
     */
    private List<Fragment<?>> collectSuccessors(TreeNode node) {
        List<Fragment<?>> list = new ArrayList<Fragment<?>>();
        
        TreeNode current = node;
        while (current != null) {
            if (current instanceof Loop) {
                Loop loop = (Loop) current;
                list.add(new LoopNode(loop, true));
            } else if (current instanceof IfStatement) {
                IfStatement ifStatement = (IfStatement) current;
                list.add(new ConditionNode(ifStatement.getTerm(), true));
            } else if (current instanceof PairNode) {
                PairNode pairLayout = (PairNode) current;
                list.add(new ConditionNode(pairLayout.getSecond(), true));
                
                // Assumes a PairNode's parent is an IfStatement; any other parent throws
                // ClassCastException.
                IfStatement ifStatement = (IfStatement) current.getParent();
                list.add(new ConditionNode(ifStatement.getTerm(), false));
                for (Iterator<PairNode> it = ifStatement
                        .elseIfStatementIterator(); it.hasNext();) {
                    PairNode layout = it.next();
                    if (layout == pairLayout) {
                        break;
                    }
                    list.add(new ConditionNode(layout.getSecond(), false));
                }
                current = ifStatement;
            } else if (current instanceof MacroInvocation) {
                MacroInvocation invocation = (MacroInvocation) current;
                list.add(new IncludedRootNode(invocation, false));
            }

            current = current.getParent();
        }
        return list;
    }

    /**
     * Does not call super.visit, so the base TermWrapper handling is skipped in this pass.
     */
    @Override
    public void visit(TermWrapper node, BaseSetContainer ctx) {
        // do nothing here
    }

    
}
