package com.velmetia.obf.inlining;

import com.velmetia.obf.templates.OptimizingGenerator;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.Loop;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.Variable;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextNode;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.ListIterator;

/**
 * Marks every MacroInvocation reached while inLoopBody is set, which starts inside a Loop body and
 * is cleared by any Variable or TextNode visited after it.
 */
public class FlagResetVisitor extends InlinerBase<FlagResetVisitor.FlagContext>
{
    class FlagContext extends BaseSetContainer
    {
        boolean inLoopBody;
        
        FlagContext(ErrorReporter reporter)
        {
            super(reporter);
        }
    }
    
    public FlagResetVisitor(OptimizingGenerator engine)
    {
        supports(engine);
    }
    
    public BaseSetContainer createContainer(ErrorReporter reporter)
    {
        return new FlagContext(reporter);
    }
    
    public boolean isEnabled()
    {
        return true;
    }
    
    @Override
    public void visit(Loop node, FlagContext context)
    {
        // Save and restore the flag so it holds only for this body and the caller sees its own
        // value afterwards.
        boolean oldFlag = context.inLoopBody;
        context.inLoopBody = true;
        visit((TreeNode) node.getInfo(), context);
        context.inLoopBody = oldFlag;
    }
    
    @Override
    public void visit(IfStatement op, FlagContext context)
    {
        boolean oldFlag = context.inLoopBody;
        visit((TreeNode) op.getCondition(), context);
        
        ListIterator it = op.elseIfStatementIterator();
        while (it.hasNext())
        {
            // Each branch starts from the value on entry, because visiting the previous body may
            // have cleared the flag.
            context.inLoopBody = oldFlag;
            
            PairNode argch = (PairNode)it.next();
            visit((TreeNode) argch.getFirst(), context);
        }
        
        LinkedPair elseBranch = op.getElseStatement();
        if (elseBranch != null)
        {
            context.inLoopBody = oldFlag;
            visit((TreeNode) elseBranch.getFirst(), context);
        }
        
        context.inLoopBody = oldFlag;
    }
    
    @Override
    public void visit(MacroInvocation op, FlagContext context)
    {
        // This only ever sets the mark, so a MacroInvocation already marked stays marked.
        if (context.inLoopBody)
            op.setExpanded(true);
        
        visit((TreeNode) op.getDeclaration(), context);
    }
    
    @Override
    public void visit(Assignment op, FlagContext context)
    {
        /* Does not visit the children */
    }
    
    @Override
    public void visit(Variable op, FlagContext context)
    {
        // Clears the flag for the rest of the enclosing body, up to the next restore by a Loop
        // or IfStatement.
        context.inLoopBody = false;
    }
    
    @Override
    public void visit(TextNode op, FlagContext context)
    {
        context.inLoopBody = false;
    }
    
    @Override
    public void visit(TermWrapper op, FlagContext context)
    {
        
    }
}
