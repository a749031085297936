package com.velmetia.obf.optimizer;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.Loop;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.TermWrapper;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.obf.visitor.LayoutVisitor;

import java.util.Iterator;

/**
 * Updates the block of macro invocations from the blocks of their actual
 * parameters.
 */
public class RedundantRemover  extends LayoutVisitor <BaseSetContainer>
{
	// ******************************RULES **************************************
    
    /**
     * Sets the block of a parameter on the invocation when the invocation has
     * no block yet or when the parameter's block is reachable from it.
     */
    @Override
    public void visit (MacroInvocation node, BaseSetContainer context)
    {
        // The current block is read again on every iteration, so each accepted parameter block
        // becomes the reference for the next one. A block that is not reachable from the current
        // one is skipped, and the last accepted parameter wins.
        for(Iterator iter = node.actualParameterIterator(); iter.hasNext(); )
        {
            Expressible value = (Expressible) iter.next();
            Loop block = value.getAttribute();
            
            //
            // No block? Nothing to do
            //
            if (block == null)
            {
                continue;
            }
            
            Loop current = node.getEnclosingLoop();
            if (current != null && !TreeUtils.isReachable(block, current))
            {
                continue;
            }
            
            node.setEnclosingLoop(block);
        }
    }
    
    /**
     * Statements are skipped.
     * 
     * @param node The node that will be skipped.
     * @param context The context that is used by the visitor to calculate information.
     */
    @Override
	public void visit(TermWrapper node, BaseSetContainer context)
	{
	}
}
