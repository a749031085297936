/*
 * Replaces getGlobalVar and storeGlobalVar calls whose first argument is a single text literal
 * naming a definition in the expander's expansion state. A FileTarget definition supplies the
 * result of copy() on the stored expression for its next output. An OutletAppender supplies a new
 * MacroInvocation bound to a freshly created outlet body, which is also registered as a tag on the
 * context's pass template. replaceCall then splices the replacement into the parent in place of
 * the whole chain of Variables around the call, and only when that chain hangs directly below a
 * LoopNode.
 */
package com.velmetia.obf.inlining;

import com.velmetia.codegen.oaw.util.Utility;
import com.velmetia.obf.ast.NamedItemSet;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.ast.LoopNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Method;
import com.velmetia.ast.Variable;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.TextNode;
import com.velmetia.obf.expand.FileTarget;
import com.velmetia.obf.expand.OutletAppender;
import com.velmetia.obf.expand.OutletTarget;
import com.velmetia.obf.expand.TemplateExpander;

import java.util.Map;

/** Targets getGlobalVar/storeGlobalVar calls and replaces them with the referenced content. */
public class GlobalVarRewriter
{
    public static final String UTILITY_CLASS_NAME = Utility.class.getName();
    public static final String GET_GLOBAL_VAR = "getGlobalVar";
    public static final String STORE_GLOBAL_VAR = "storeGlobalVar";
    /**
     * Parameter counts that must match together with the name: getGlobalVar takes 2 and
     * storeGlobalVar takes 3, and a call with either name and another count is left alone.
     */
    public static final int GET_ARITY = 2;
    public static final int STORE_ARITY = 3;
    
    private final TemplateOptimizer owner;
   
    public GlobalVarRewriter (TemplateOptimizer owner)
    {
        this.owner = owner;
    }
    
    /**
     * Returns true only when the call was replaced. False leaves the tree unchanged, except that a
     * found definition may already have had a dependent added.
     */
    public boolean rewriteGlobalCall(Variable e, TemplateOptimizer.OptimizerContext context)
    {
        if (!(e instanceof Method)) return false;
        Method fc = (Method)e;
        if ((GET_GLOBAL_VAR.equals(fc.getName()) && fc.getParameterCount() == GET_ARITY)
                || (STORE_GLOBAL_VAR.equals(fc.getName()) && fc.getParameterCount() == STORE_ARITY))
        {
            // Only the first parameter is inspected: it must be a string node with exactly one
            // child, that child must be a TextNode, and its literal is the variable name.
            Expressible sq = fc.parameterIterator().next();
            if (!(sq instanceof StringValueNode)) return false;
            StringValueNode nl = (StringValueNode)sq;
            if (nl.getChildCount() != 1) return false;
            TreeNode arg = nl.childIterator().next();
            if (!(arg instanceof TextNode)) return false;
            TextNode st = (TextNode)arg;
            String s = st.getLiteral();
            OutletTarget op = getVarRegistry().getExpansionState().findDefinition(s);
            if (op == null) return false;
            // The enclosing template is added as a dependent before any replacement is attempted,
            // so this happens even when replaceCall later returns false.
            op.addDependent(e.findLanguage());
            
            // FileTarget output is copied before insertion. An OutletTarget that is neither a
            // FileTarget nor an OutletAppender throws UnsupportedOperationException.
            if (op instanceof FileTarget)
                return replaceCall(e, context, s, getVarRegistry().getElementStore().getExpressionFor(((FileTarget)op).nextOutput()), true);
            else if (op instanceof OutletAppender)
            {
                OutletAppender oa = (OutletAppender)op;
                // Checked before the outlet body is created, so no body template or tag is made
                // for a call that cannot be replaced.
                if (!hasAssignAncestor(e)) return false;
                Template bodySite = oa.createOutletBody();
                String bodyName = bodySite.getName();
                
                NamedItemSet ob = new NamedItemSet();
                ob.setName(bodyName);
                ob.addItem(bodySite);
                
                // The tag set holds only the new body template and shares its name with the
                // declaration Variable built below.
                Template oCtx = context.pass;
                oCtx.addTag(ob);
                
                for (Map.Entry me : oa.getEntries())
                    getVarRegistry().recordTimestamp((String) me.getKey(), oCtx, context.getContext());
                
                MacroInvocation aoc = new MacroInvocation();
                aoc.setExpansion(bodySite);
                aoc.setCallee(ob);
                
                Variable expr = new Variable();
                expr.setName(bodyName);
                aoc.setDeclaration(expr);
                
                // The new MacroInvocation is inserted as is, without copying.
                return replaceCall(e, context, s, aoc, false);
            }
            else
                throw new UnsupportedOperationException();
        }
        else 
            return false;
    }
    
    private TemplateExpander getVarRegistry()
    {
        return owner.expander();
    }
    
    /**
     * Replaces the outermost Variable above expr with the replacement's sibling chain. It
     * does so only when a LoopNode lies above expr through Variable parents.
     */
    private boolean replaceCall(Variable expr, BaseSetContainer context, String gvarName, TreeNode argument, boolean rewriteGlobalCall)
    {
        // Repeated here because the FileTarget path reaches this method without any earlier check.
        boolean handledOwner = !hasAssignAncestor(expr);
        if (handledOwner) return false;
        
        // Climbs to the topmost Variable so the whole chain is replaced, not just the call; by the
        // check above, that Variable's parent is a LoopNode.
        while (expr.getParent() instanceof Variable)
            expr = (Variable)expr.getParent();

        TreeNode replacementRoot = null;

        if (rewriteGlobalCall)
            replacementRoot = argument.copy();
        else
            replacementRoot = argument;
        
        // A LoopNode is unwrapped and its first child is inserted in its place, which may be
        // null.
        if (replacementRoot instanceof LoopNode)
        {
            LoopNode c = (LoopNode)replacementRoot;
            c.setMarked2(false);
            replacementRoot = c.getFirstChild();
        }

        // Example: the parent's children are [P, X, Q] and the replacement chain is A, B, C. P's
        // next becomes A and X's slot becomes A; B and C are then inserted after A and B in turn,
        // and C's next becomes Q, giving [P, A, B, C, Q].
        TreeNode rhs = expr.getPreviousSibling();
        if (rhs != null)
            rhs.setNextSibling(replacementRoot);
        
        expr.getParent().setChildAt(expr.getParent().indexOfChild(expr), replacementRoot);
        // A null replacement, from a LoopNode without children, leaves the slot null and links P
        // straight to Q.
        if (replacementRoot != null)
        {
            while (replacementRoot.getNextSibling() != null)
            {
                expr.getParent().insertAfter(replacementRoot, replacementRoot.getNextSibling());
                replacementRoot = replacementRoot.getNextSibling();
            }
            replacementRoot.setNextSibling(expr.getNextSibling());
        }
        else if (rhs != null)
            rhs.setNextSibling(expr.getNextSibling());
        
        // The removed Variable is detached from its parent.
        expr.setParent((TreeNode) null);
        
        return true;
    }

    /**
     * True only if a LoopNode is reached by climbing through Variable parents alone.
     */
    private boolean hasAssignAncestor(Variable expr)
    {
        TreeNode left = expr.getParent();
        if (left instanceof LoopNode) return true;
        if (left instanceof Variable)
        {
            return hasAssignAncestor((Variable)left);
        }
        return false;
    }
}
