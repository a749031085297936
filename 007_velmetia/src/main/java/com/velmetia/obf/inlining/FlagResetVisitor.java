package com.velmetia.obf.inlining;

import com.velmetia.obf.templates.OptimizingGenerator;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.expression.ApplyNode;
import com.velmetia.obf.expression.ArgumentNode;
import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.AssignExpr;
import com.velmetia.obf.expression.AssignmentNode;
import com.velmetia.obf.expression.DataType;
import com.velmetia.obf.expression.ElseBranch;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.NodeList;
import com.velmetia.obf.expression.StringNode;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.ListIterator;

/**
 * Marks every ApplyNode reached while inLoopBody is set, which starts inside a DataType body and
 * is cleared by any ExpressionNode or StringNode visited after it.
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
    public void visit(DataType node, FlagContext context)
    {
        // Save and restore the flag so it holds only for this body and the caller sees its own
        // value afterwards.
        boolean oldFlag = context.inLoopBody;
        context.inLoopBody = true;
        visit((Argument) node.getBody(), context);
        context.inLoopBody = oldFlag;
    }
    
    @Override
    public void visit(AssignmentNode op, FlagContext context)
    {
        boolean oldFlag = context.inLoopBody;
        visit((Argument) op.getBody(), context);
        
        ListIterator it = op.branchIterator();
        while (it.hasNext())
        {
            // Each branch starts from the value on entry, because visiting the previous body may
            // have cleared the flag.
            context.inLoopBody = oldFlag;
            
            ArgumentNode argch = (ArgumentNode)it.next();
            visit((Argument) argch.getBody(), context);
        }
        
        ElseBranch elseBranch = op.getElseBranch();
        if (elseBranch != null)
        {
            context.inLoopBody = oldFlag;
            visit((Argument) elseBranch.getBody(), context);
        }
        
        context.inLoopBody = oldFlag;
    }
    
    @Override
    public void visit(ApplyNode op, FlagContext context)
    {
        // This only ever sets the mark, so an ApplyNode already marked stays marked.
        if (context.inLoopBody)
            op.setInLoopBody(true);
        
        visit(op.getTarget(), context);
    }
    
    @Override
    public void visit(AssignExpr op, FlagContext context)
    {
        /* Does not visit the children */
    }
    
    @Override
    public void visit(ExpressionNode op, FlagContext context)
    {
        // Clears the flag for the rest of the enclosing body, up to the next restore by a DataType
        // or AssignmentNode.
        context.inLoopBody = false;
    }
    
    @Override
    public void visit(StringNode op, FlagContext context)
    {
        context.inLoopBody = false;
    }
    
    @Override
    public void visit(NodeList op, FlagContext context)
    {
        
    }
}
