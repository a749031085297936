package com.velmetia.obf.optimizer;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.ExtensionVariable;
import com.velmetia.ast.LoopNode;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.cache2.SingleReferenceHolder;
import com.velmetia.obf.mapping.StrategyLoader;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.visitor.LayoutVisitor;

/**
 * This visitor sets conventions to variable expressions.
 */
public class ConventionApplier  extends LayoutVisitor<SingleReferenceHolder>
{
    
    // ******************* INSTANCE MEMBERS ************************************
    
    /**
     * The branch resolver
     */
    private StrategyAssigner resolver;
    
	// ********************* CREATION METHODS **********************************
 
	@Override
	public BaseSetContainer createContainer(
									 ErrorReporter reporter)
	{
		return new SingleReferenceHolder(reporter);
	}
	
	// ********************* IMPLEMENTATION ************************************
	
   /**
     * Visits the page with the page set as selected:
     */
    @Override
    public void assign(Template page, SingleReferenceHolder context)
    {   
    	// The selected template is saved and restored, so a nested template is selected while it
    	// is visited and the outer one is selected again afterwards.
    	Template save = context.getSelected();
    	
    	//
    	// Set the page we just visited:
        //
        context.setSelected(page);
       
        super.assign(page, context);
        
        //
        // Revert:
        //
        context.setSelected(save);
    }  
	
    /**
     * Sets the resolver for tree branches.
     * 
     * @param resolver The new resolver.
     * 
     * @return <code>true</code> if the resolver has changed.
     */
    public boolean setResolver(StrategyAssigner resolver)
    {
        boolean result = false;
        
        StrategyAssigner current = this.resolver;
        
        // The old resolver's context is cleared before the new one receives this applier. The
        // method returns true only on a change, and dispose passes null to detach.
        if (current != resolver)
        {
            if (this.resolver != null)
            {
                this.resolver = null;
                current.setContext(null);
            }
            
            this.resolver = resolver;
            if (resolver !=  null)
            {
                resolver.setContext(this);
            }
            
            result = true;
        }
        
        return result;
    }
    
    /**
     * Returns the resolver for tree branches.
     * 
     * @return The resolver.
     */
    public StrategyAssigner getResolver()
    {
        return this.resolver;
    }
    
    // ******************************RULES **************************************
    
    /**
     * 
     * @param node
     *            The assignment expression.
     * @param context
     *            The context that is used by the visitor to calculate information.
     */
    @Override
    public void visit(
            Assignment node,
                                 SingleReferenceHolder context)
    {
        //
        // Only handled when constraints are enabled
        //
        if (!services.getBoolean(StrategyLoader.USE_CONSTRAINTS_KEY,
                false))
        {
            return;
        }  
        
        // Assignments are handled only with constraints enabled, and then only by the resolver,
        // which must be set.
        resolver.assignAssignment(node, context.getSelected(), context.getContext());

    }
    
    /**
     * Markers are skipped.
     * 
     * @param node The node that will be skipped.
     * @param context The context that is used by the visitor to calculate information.
     */
    @Override
	public void visit (
			       ExtensionVariable node,                                
                   SingleReferenceHolder context)
    {
        // Markers and everything beneath them are not visited.
        return;
    }
    
    /**
     * Sets the convention of a variable whose parent is a loop node or a
     * string value node.
     * 
     * @param node The node that will be visited.
     * @param context The context that is used to calculate information.
     */
    @Override
	public void visit(
                           Variable node,                                
                            SingleReferenceHolder context)
	{
                   
        
        TreeNode parent = node.getParent();
        // Only variables directly under a loop node or a string value node get a convention.
        if (!(parent instanceof LoopNode) && 
                                !(parent instanceof StringValueNode))
        {
            return;
        }
        
        //
        // With constraints enabled the resolver assigns the node
        //
        if (services.getBoolean(StrategyLoader.USE_CONSTRAINTS_KEY,
                false))
        {            
            // With constraints enabled, the resolver decides and the attribute lookup below is
            // skipped.
            resolver.assignNode(node, context.getSelected(), context.getContext());
                
            return;
        }
        
        //
        // Look up the convention of the variable's name in the selected
        // page. If found, then set the convention:
        //
        Convention convention = context.getSelected().getAttribute(
                                                    node.getCache().getLiteral());
        // The attribute is keyed by the variable's literal name on the selected template. Without
        // one, the variable keeps its current convention.
        if (convention != null)
        {
            node.setConvention(convention);
        }       
    }
    
    // ******************** COMMON METHODS *****************************************
    
    @Override
	public void dispose()
    {
        // The resolver is detached before the base class disposes.
        this.setResolver(null);
        super.dispose();
    }
}
