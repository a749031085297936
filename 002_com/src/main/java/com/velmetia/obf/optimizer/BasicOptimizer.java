/*
 * Simplifies a template syntax tree in one visitor pass by rewriting or deleting nodes whose
 * effect can be settled from their structure or from a constant condition. Each visit override
 * looks at one node kind and either changes the tree around it, reports through the context's
 * message sink, or hands the node back to the inherited traversal. Conditional constructs are
 * folded with ConditionEvaluator, and its TriState result picks between inlining, removal,
 * negation or SuccessorInliner. Several rewrites edit both the parent's child list and the
 * explicit previous and next sibling links, so the two must be kept in step. After a structural
 * change the affected parent, or the rewritten if, is passed to visit again so it is seen in its
 * new shape.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.ast.Block2;
import com.velmetia.ast.DefaultNode;
import com.velmetia.ast.DelimiterInstruction;
import com.velmetia.ast.EnumLiteralValue;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.ExtensionVariable;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.LoopNode;
import com.velmetia.ast.MemberHandler;
import com.velmetia.ast.Not;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextLiteral;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.TypeOfNode;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.ast.Template;
import com.velmetia.logic.ConditionEvaluator;
import com.velmetia.logic.TriState;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.messages.GeneratorMessage;
import com.velmetia.obf.settings.ReversePreferences;
import com.velmetia.obf.successor.SuccessorInliner;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.obf.visitor.LayoutVisitor;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * An override that neither calls super.visit nor visitChildren leaves that node's children
 * unvisited by this pass; the kept branches of the PairNode, LinkedPair and undecided if handlers
 * call one of them.
 */
public class BasicOptimizer extends LayoutVisitor<BaseSetContainer>
{
	/**
	 * Keeps node, which ends its block, and disposes the children after it in its parent loop,
	 * which are never reached. The parent must be a LoopNode;
	 * anything else raises a RuntimeException naming the parent.
	 */
	@Override
	public void visit(DefaultNode node, BaseSetContainer context)
	{
		TreeNode localBlock = node.getParent();
		
		LoopNode block = null;
		
		boolean condition = false;
		
		// The do-while(false) serves as a block that can be left with break; the same pattern
		// recurs throughout the class.
		do
		{
			// instanceof is false for null, so a node with no parent also reaches the exception,
			// with "null" in its message.
			if(localBlock instanceof LoopNode == false)
			{
				break;
			}
		
			block = (LoopNode)localBlock;		
		    condition = true;
		}
		while(false);
		
		if(condition == false)
		{
			throw new RuntimeException("Found a StopNode which is not included in an AbstractBlockNode but in a " + localBlock);
		}
		
		
		TreeNode local = null;
		
		// Each node the iterator returns is disposed unless it is the node itself, so the stop
		// node stays while the siblings that follow it are discarded.
		ListIterator iterator = block.childIteratorAfter(node); 
				
		for(; iterator.hasNext();)
		{
			local = (TreeNode)iterator.next();
			
			// The node itself stays. Only the siblings after it go.
			if(local == node)
			{
				continue;
			}
			
			local.dispose();
		}		
	}
	
	/**
	 * Replaces an enum literal that sits directly in a LoopNode with a TextNode carrying the same
	 * literal string. In any other parent it is only visited.
	 */
	@Override
	public void visit(EnumLiteralValue expression, BaseSetContainer context)
	{
		// Children are visited before the replacement, so nested rewrites have already run on the
		// node that is about to be disposed.
		super.visit(expression, context);
		
		TreeNode treeNode = expression.getParent();
			
		LoopNode loopNode = null;
		
		do
		{				
			if(treeNode instanceof LoopNode == false)
			{
				break;
			}
			
			loopNode = (LoopNode)treeNode;
		}
		while(false);
	
		if(loopNode == null)
		{
			return;
		}
		
		
		// Both neighbours are read before the new node is inserted, because the insertion changes
		// the sibling links.
		TreeNode nextSibling = expression.getNextSibling();
		TreeNode previousSibling = expression.getPreviousSibling();
		
		String value = expression.getEnumLiteral().getLiteral();
		
		
		TextNode node = new TextNode();
		node.setLiteral(value);
		
		// The new node takes over the next sibling's previous link before the insertion; without a
		// next sibling it goes in at child index 0.
		if(nextSibling != null)
		{
			nextSibling.setPreviousSibling(node);
			
			loopNode.insertAfter(nextSibling, node);
		}
		else
		{
			loopNode.insertChildAt(0, node);
		}
		
		// The previous link is set after the insertion, so it holds whatever the insertion itself
		// wrote there.
		node.setPreviousSibling(previousSibling);		
					

		// The enum literal goes only after its replacement is in place, so the loop never briefly
		// loses that position.
		expression.dispose();
	}
	
	/**
	 * Exchanges the positions of two children of the same parent by editing the child list and the
	 * sibling links. Three layouts are tried in turn: first directly after second, one node
	 * between them, or further apart with neighbours on both outer sides. A layout that fails its
	 * checks falls through to the next, and a RuntimeException is thrown when none matches.
	 */
	private void swapNodes(TreeNode first, TreeNode second)
	{
		boolean condition = false;
		
		TreeNode commonParent = null;
		TreeNode firstTreeNode = null;
		TreeNode secondTreeNode = null;
		
		boolean firstCondition = false;
		
		firstCondition = true;

		do
		{
			// Step 0: Precondition tests
			
			firstCondition = first != null;			
			firstCondition = firstCondition && second != null;
			firstCondition = firstCondition && second.equals(first) == false;
				
			// This case only matches when first immediately follows second, as in A, second,
			// first, B.
			firstCondition = firstCondition && first == second.getNextSibling();
			
			if(firstCondition == false)
			{
				break;
			}


			// Step 1: Swap if adjacent siblings
			
			commonParent = first.getParent();
			
			firstCondition = commonParent != null;
				
			if(firstCondition == false)
			{
				break;
			}
			
			firstCondition = first.equals(commonParent) == false;
			firstCondition = firstCondition && second.equals(commonParent) == false;
			
			firstCondition = firstCondition && commonParent == second.getParent();
						
			if(firstCondition == false)
			{
				break;
			}
			
			
			// The outer neighbours are those of the pair as a whole: the node after first and the
			// node before second. Either may be null at the ends of the list.
			firstTreeNode = first.getNextSibling();
						
			if(firstTreeNode != null)
			{
				firstCondition = firstTreeNode.equals(commonParent);				
				
				firstCondition = firstCondition == false;
				
				firstCondition = firstCondition && firstTreeNode.equals(first) == false;
				firstCondition = firstCondition && firstTreeNode.equals(second) == false;		
			}

			
			if(firstCondition == false)
			{
				break;
			}
			
			
			secondTreeNode = second.getPreviousSibling();
						
			if(secondTreeNode != null)
			{
				firstCondition = secondTreeNode.equals(commonParent);				
				
				firstCondition = firstCondition == false;
				
				firstCondition = firstCondition && secondTreeNode.equals(first) == false;
				firstCondition = firstCondition && secondTreeNode.equals(second) == false;		
			}

			if(firstCondition == false)
			{
				break;
			}
			
			
			// Operation finally
			
			second.setNextSibling(null);
			
			// Both nodes are taken out, second is added back, and first is inserted relative to
			// second. The links set around this give A, first, second, B for the example above.
			commonParent.removeChild(first);
			
			if(firstTreeNode != null)
			{
				firstTreeNode.setPreviousSibling(null);
			}
			
			if(secondTreeNode != null)
			{
				secondTreeNode.setNextSibling(null);
			}
			
			commonParent.removeChild(second);
			commonParent.addChild(second);
			
			if(firstTreeNode != null)
			{
				firstTreeNode.setPreviousSibling(second);				
			}

			if(secondTreeNode != null)
			{
				secondTreeNode.setNextSibling(first);				
			}
			
			
			commonParent.insertAfter(second, first);
			
			second.setPreviousSibling(first);			
			
			condition = true;
		}
		while(false);
		
		if(condition)
		{
			return;
		}


		// Step 2: Swap siblings with one node in between
		
		do
		{
			// The middle case needs the order second, M, first, where M is second's next sibling
			// and first follows M.
			firstCondition = first != null;
			
			firstCondition = firstCondition && second != null;
			firstCondition = firstCondition && second.equals(first) == false;
				
			
			if(firstCondition == false)
			{
				break;
			}
			
			
			commonParent = second.getParent();
			
			firstCondition = commonParent != null;
						
			if(firstCondition == false)
			{
				break;
			}
			
			firstCondition = first.equals(commonParent) == false;
			firstCondition = firstCondition && second.equals(commonParent) == false;
			
			firstCondition = firstCondition && commonParent == first.getParent();
						
			if(firstCondition == false)
			{
				break;
			}
			
			
			firstTreeNode = second.getNextSibling();
			
			firstCondition = firstTreeNode != null;
								
			if(firstCondition == false)
			{
				break;
			}	
			
			firstCondition = commonParent.equals(firstTreeNode) == false;				
			
			firstCondition = firstCondition && first.equals(firstTreeNode) == false;
			firstCondition = firstCondition && second.equals(firstTreeNode) == false;		
			
			// If first is not exactly two steps after second, control drops to the general case
			// below.
			firstCondition = firstCondition && first == firstTreeNode.getNextSibling();
			
			if(firstCondition == false)
			{
				break;
			}
			
			
			secondTreeNode = first.getNextSibling();
			
			if(secondTreeNode != null)
			{
				firstCondition = secondTreeNode.equals(firstTreeNode) == false;
							
				if(firstCondition)
				{
					firstCondition = secondTreeNode.equals(commonParent) == false;				
					firstCondition = firstCondition && secondTreeNode.equals(first) == false;
					firstCondition = firstCondition && secondTreeNode.equals(second) == false;
				}

			}
			
			if(firstCondition == false)
			{
				break;
			}
			
			
			// M is kept here because firstTreeNode is reused for the node before second.
			TreeNode thirdTreeNode = firstTreeNode;
			firstTreeNode = second.getPreviousSibling();
					
			if(firstTreeNode != null)
			{
				firstCondition = firstTreeNode.equals(thirdTreeNode) == false;
							
				if(firstCondition)
				{
					firstCondition = firstTreeNode.equals(commonParent) == false;				
					firstCondition = firstCondition && firstTreeNode.equals(first) == false;
					firstCondition = firstCondition && firstTreeNode.equals(second) == false;		
				}

			}
			
			// M must still be registered as a child of the parent, not only linked as a sibling.
			firstCondition = firstCondition && commonParent.hasChild(thirdTreeNode);
			
			if(firstCondition == false)
			{
				break;
			}
			
			
			// Operation
			
			if(firstTreeNode != null)
			{
				firstTreeNode.setNextSibling(null);
			}		
			
			thirdTreeNode.setPreviousSibling(null);
			
			commonParent.removeChild(second);
			
			first.setParent(null);
			
			thirdTreeNode.setNextSibling(null);
			
			if(secondTreeNode != null)
			{
				secondTreeNode.setPreviousSibling(null);		
			}
			
			// The links written from here on encode the target order. For the children A, second,
			// M, first, B this gives A, first, M, second, B.
			thirdTreeNode.setPreviousSibling(first);
			
			commonParent.insertAfter(thirdTreeNode, first);
			
			thirdTreeNode.setNextSibling(second);
			
			if(secondTreeNode != null)
			{
				secondTreeNode.setPreviousSibling(second);		
			}
			
			commonParent.insertBefore(thirdTreeNode, second);
			
			if(firstTreeNode != null)
			{
				firstTreeNode.setNextSibling(first);
			}
			
			
			condition = true;
		}
		while(false);
		
		if(condition)
		{
			return;
		}
		
		
		// Step 3: Swap siblings further apart
		
		do
		{
			// The general case needs a next sibling for second and a previous sibling for first,
			// both distinct from each other and from the pair.
			firstCondition = first != null;
			
			firstCondition = firstCondition && second != null;
			firstCondition = firstCondition && second.equals(first) == false;
			
			if(firstCondition == false)
			{
				break;
			}
			
			
			commonParent = second.getParent();
			
			if(commonParent == null)
			{
				break;
			}
			
			firstCondition = first.equals(commonParent) == false;
			firstCondition = firstCondition && second.equals(commonParent) == false;
			
			firstCondition = firstCondition && commonParent == first.getParent();
			
			if(firstCondition == false)
			{
				break;
			}
			
			
			firstTreeNode = second.getNextSibling();
			
			if(firstTreeNode == null)
			{
				break;
			}
			
			firstCondition = firstTreeNode.equals(commonParent) == false;
			firstCondition = firstCondition && firstTreeNode.equals(first) == false;
			firstCondition = firstCondition && firstTreeNode.equals(second) == false;
			
			firstCondition = firstCondition && commonParent.hasChild(firstTreeNode);
			
			if(firstCondition == false)
			{
				break;
			}
			
			
			secondTreeNode = first.getPreviousSibling();
			
			if(secondTreeNode == null)
			{
				break;
			}
			
			firstCondition = secondTreeNode.equals(commonParent) == false;
			firstCondition = firstCondition && secondTreeNode.equals(first) == false;
			firstCondition = firstCondition && second.equals(secondTreeNode) == false;
			firstCondition = firstCondition && firstTreeNode.equals(secondTreeNode) == false;
			
			if(firstCondition == false)
			{
				break;
			}
			
			
			// first's old next and second's old previous become the new outer neighbours. first
			// takes second's place and second takes first's place, while the nodes between them
			// keep their places.
			TreeNode firstNextSibling = first.getNextSibling();
			
			if(firstNextSibling != null)
			{
				firstCondition = firstNextSibling.equals(commonParent) == false;
				firstCondition = firstCondition && firstNextSibling.equals(first) == false;
				firstCondition = firstCondition && firstNextSibling.equals(secondTreeNode) == false;
				firstCondition = firstCondition && firstNextSibling.equals(second) == false;
				firstCondition = firstCondition && firstNextSibling.equals(firstTreeNode) == false;
				
				if(firstCondition == false)
				{
					break;
				}
			}
			
			
			TreeNode secondPreviousSibling = second.getPreviousSibling();
			
			if(secondPreviousSibling != null)
			{
				firstCondition = secondPreviousSibling.equals(commonParent) == false;
				firstCondition = firstCondition && secondPreviousSibling.equals(first) == false;
				firstCondition = firstCondition && secondPreviousSibling.equals(secondTreeNode) == false;
				firstCondition = firstCondition && secondPreviousSibling.equals(second) == false;
				firstCondition = firstCondition && secondPreviousSibling.equals(firstTreeNode) == false;
			}
			
			firstCondition = firstCondition && commonParent.hasChild(secondTreeNode);
			
			if(firstCondition == false)
			{
				break;
			}
			
			
			// Operation
			
			if(secondPreviousSibling != null)
			{
				secondPreviousSibling.setNextSibling(null);
			}
			
			firstTreeNode.setPreviousSibling(null);
			
			commonParent.removeChild(second);
			
			first.setParent(null);
			
			secondTreeNode.setNextSibling(null);
			
			if(firstNextSibling != null)
			{
				firstNextSibling.setPreviousSibling(null);
			}
			
			// For A, second, X, Y, first, B the links written here give A, first, X, Y, second, B.
			firstTreeNode.setPreviousSibling(first);
			
			commonParent.insertAfter(firstTreeNode, first);
			
			secondTreeNode.setNextSibling(second);
			
			if(firstNextSibling != null)
			{
				firstNextSibling.setPreviousSibling(second);
			}
			
			commonParent.insertBefore(secondTreeNode, second);
			
			if(secondPreviousSibling != null)
			{
				secondPreviousSibling.setNextSibling(first);
			}
			
			
			condition = true;
		}
		while(false);
		
		if(condition)
		{
			return;
		}
		
		// Reached when neither node is null but no layout matched, or when either node is null.
		throw new RuntimeException();
	}
	
	
	
	@Override
	public void visit(TextLiteral expression, BaseSetContainer context)
	{
		// Comment-like literals are only removed when this preference is set. Its default of false
		// leaves every TextLiteral in place.
		if(ReversePreferences.getInstance().getBoolean("com.velmetia.codegen.reverse.frontend.templatepreprocessor.RemoveComments", false) == false)
		{
			return;
		}
		
		
		boolean firstCondition = false;
		
		TreeNode treeNode = null;
		TextNode textNode = null;
		TreeNode firstDelimiter = null;
		
		do
		{
			// Step 0: preconditions
			if(expression == null)
			{
				break;
			}
			
			// A literal kept by this test is one followed by a TextNode that is itself followed by
			// a DelimiterInstruction other than the literal.
			treeNode = expression.getNextSibling();
			
			if(treeNode instanceof TextNode == false)
			{
				break;
			}
			
			textNode = (TextNode)treeNode;
			
			firstDelimiter = textNode.getNextSibling();
			
			if(firstDelimiter instanceof DelimiterInstruction == false)
			{
				break;
			}
										
			// If that delimiter is the literal itself, the pattern does not count and removal goes
			// ahead.
			if(((DelimiterInstruction)firstDelimiter).equals(expression))
			{
				break;
			}
			
			firstCondition = true;
		}
		while(false);
		
		// firstCondition is true only when that pattern matched, and then the literal stays.
		if(firstCondition)
		{
			return;
		}
		
		
		// Step 1: Operation
		
		firstCondition = true;
		 
		// firstCondition starts true here, so a literal with no previous sibling passes the
		// neighbour tests.
		do
		{
			if(expression == null)
			{
				break;
			}
			
			
			treeNode = expression.getParent();
				
			if(treeNode == null)
			{
				break;
			}
			
			if(treeNode.equals(expression))
			{
				break;
			}
			
			TreeNode previousSibling = expression.getPreviousSibling();
			
			if(previousSibling != null)
			{
				firstCondition = previousSibling.equals(expression) == false;
				
				firstCondition = firstCondition && previousSibling.equals(treeNode) == false;
			}
								
			if(firstCondition == false)
			{
				break;
			}
			
			
			TreeNode nextSibling = expression.getNextSibling();
			
			if(nextSibling != null)
			{
				firstCondition = nextSibling.equals(expression) == false;
				
				firstCondition = firstCondition && nextSibling.equals(treeNode) == false;
			}
								
			if(firstCondition == false)
			{
				break;
			}
			
			// The two neighbours are joined only when both exist. A literal at either end is
			// disposed without relinking.
			if(nextSibling != null && previousSibling != null)
			{
				previousSibling.setNextSibling(nextSibling);
			}
			
			expression.dispose();
		}
		while(false);
	}
	
	
	/**
	 * A PairNode that qualifies for removal is dropped with its whole subtree and never visited.
	 * Otherwise it is traversed normally.
	 */
	@Override
	public void visit(PairNode expression, BaseSetContainer context)
	{
		if(!shouldRemoveExpression(expression, context))
		{
			super.visit(expression, context);
			return;
		}
        
        TreeUtils.removeSubtree(expression);
	}
	
	/**
	 * Decides removal from the pair's term, taken from getSecond(), and its block, taken from
	 * getFirst(). A constant FALSE term removes it. Otherwise it is removed only when the block is
	 * null or has no children.
	 */
	private boolean shouldRemoveExpression(PairNode expression, BaseSetContainer context)
	{
		final Expressible condition = expression.getSecond().getOperand();
		
        // Evaluated with null for every argument other than the expression and false for the flag,
        // so only what the expression itself settles gives TRUE or FALSE.
        final TriState state = ConditionEvaluator.evaluate(null, condition, null, null, false);

        // A TRUE term is reported with the condition but does not decide removal. For example, a
        // TRUE term with an empty block is reported and still removed.
        if(state == TriState.TRUE)
        {
			context.getContext().report(LogMessage.BASIC_OPTIMIZER_TODO, new Object[] { condition });        	
        }
        
        if(state == TriState.FALSE)
        {
        	return true;
        }
        
        
        Block2 block = expression.getFirst();

        if(block != null && block.getChildCount() != 0)
        {
        	return false;
        }
        
        return true;
	}
	
	
	/**
	 * A LinkedPair whose first block exists but has no children is removed unvisited. A missing
	 * block or a non-empty one is traversed normally.
	 */
	@Override
	public void visit(LinkedPair section, BaseSetContainer context)
	{
		boolean condition = false;
		
		do
		{
			if(section == null)
			{
				break;
			}
			
			Block2 block = section.getFirst();
			
			if(block == null)
			{
				break;
			}
			
			if(block.getChildCount() != 0)
			{
				break;
			}
						
            TreeUtils.removeSubtree(section);

						
			condition = true;
		}
		while(false);
		
		
		if(condition)
		{
			return;
		}
		
		super.visit(section, context);			
	}	
	
	/**
	 * Folds an if by the evaluated state of its term. TRUE inlines the block. Undecided with a
	 * non-empty block or an else-if goes to IfSimplifier. FALSE, or an empty block, promotes the first else-if,
	 * else negates into the else block, else removes the if.
	 */
	@Override
	public void visit(IfStatement element, BaseSetContainer context)
	{
		boolean singleCondition = false;
		
		// The if's term is folded the same way as in shouldRemoveExpression, and each of the three
		// outcomes below ends the method on its own path.
		TriState state = ConditionEvaluator.evaluate(null, element.getTerm().getOperand(), null, null, false);
		
		
		// Condition which is always true: the block replaces the if
		
		if(state == TriState.TRUE)
		{
			Block2 condition = null;
			
			if(element != null)
			{
				condition = element.getCondition();
			}
			
			
			ExtensionVariable extension = null;
			
			// When the if is wrapped in an ExtensionVariable, the wrapper is what gets replaced
			// and removed, and its parent is the node visited again.
			TreeNode localBlock = element.getParent();
			
			if(localBlock instanceof ExtensionVariable)
			{
				extension = (ExtensionVariable)localBlock;
			}
			
			TreeNode block = null;
			TreeNode parent = null;
			TreeNode firstTreeNode = null, treeNode = null;
			
			if(extension != null)
			{
				block = extension;
				
				parent = block.getParent();
				
				extension.replaceInParent(context);
			}
			else
			{
				block = element;
				
				parent = block.getParent();
				
				if(parent != null && block.equals(parent) == false)
				{
					// The if's next sibling is recorded, and its previous sibling too when that
					// next node is neither the parent nor the if.
					treeNode = block.getNextSibling();
					
					singleCondition = true;
					
					if(treeNode != null)
					{
						singleCondition = treeNode.equals(parent) == false;
						
						singleCondition = singleCondition && treeNode.equals(block) == false;
					}
					
					if(singleCondition)
					{
						firstTreeNode = block.getPreviousSibling();
					}
				}
				
				
				singleCondition = true;
				
				if(treeNode != null)
				{
					singleCondition = treeNode.equals(condition) == false;
					singleCondition = singleCondition && treeNode.equals(parent) == false;
					singleCondition = singleCondition && treeNode.equals(block) == false;										
				}
				
				singleCondition = singleCondition && condition != null;
				
				singleCondition = singleCondition && parent != null;
				singleCondition = singleCondition && block != null;
				
				singleCondition = singleCondition && parent.equals(condition) == false;

				singleCondition = singleCondition && block.equals(condition) == false;

				singleCondition = singleCondition && block.equals(parent) == false;		
				
				if(singleCondition)
				{
					TreeNode localTreeNode;
					
					// Each child of the if's block is inserted into the parent relative to the if
					// while the if is still a child there. treeNode is moved to the child just
					// inserted, so the next child's previous link is written onto it.
					for(Iterator iterator = condition.childIterator(); iterator.hasNext();)
					{
						localTreeNode = (TreeNode)iterator.next();
			
						singleCondition = true;
						
						if(treeNode != null)
						{
							singleCondition = treeNode.equals(localTreeNode) == false;
						}
						
						singleCondition = singleCondition && localTreeNode.equals(condition) == false;										
						singleCondition = singleCondition && parent.equals(localTreeNode) == false;
						singleCondition = singleCondition && block.equals(localTreeNode) == false;			
						
						singleCondition = singleCondition && parent.hasChild(block);
						
						if(singleCondition == false)
						{							
							continue;
						}
						
						parent.insertBefore(block, localTreeNode);
						
						if(treeNode != null)
						{
							treeNode.setPreviousSibling(localTreeNode);							
						}
						
						
						treeNode = localTreeNode;
					}
				}
				
				// The node that preceded the if is linked forward to the last inserted child.
				if(treeNode != null && firstTreeNode != null)
				{
					firstTreeNode.setNextSibling(treeNode);
				}
			}
			
			// The if, or its ExtensionVariable wrapper, is removed only after its block's children
			// have been moved out.
			TreeUtils.removeSubtree(block);
			
			
			// The parent is visited again because it now holds the inlined children in the if's
			// place.
			visit(parent, context);
			
			return;
		}
		
		
		// Undecided condition: only an if with an empty block and no else-if is simplified here
		
		if(state != TriState.FALSE)
		{
			singleCondition = false;
			
			do
			{
				if(element == null)
				{
					break;
				}
				
				Block2 condition = element.getCondition();
				
				if(condition == null)
				{
					break;
				}
				
				// An undecided if stays in this branch unless its block exists, is empty and there
				// are no else-ifs. Only that combination falls through to the FALSE handling
				// below.
				if(condition.getChildCount() != 0 || element.elseIfStatementIterator().hasNext())
				{
					break;
				}
				
				singleCondition = true;
			}
			while(false);
			
			if(singleCondition == false)
			{
				TreeNode parent = element.getParent();
				
				// When SuccessorInliner changes the tree, the parent is visited again. Otherwise
				// only the if's children are visited and the if is kept.
				if(SuccessorInliner.inlineSuccessors(element))
				{
					visit(parent, context);
					
					return;
				}
				
				visitChildren(element, context);
				
				return;
			}
		}
		
		
		// FALSE, or undecided with an empty block, first tries to promote an else-if. If none
		// qualifies, it negates into the else block, and if that fails too the if is removed.
		singleCondition = false;
		
		do
		{
            if(element == null)
            {
            	break;
            }

            
            Block2 condition = element.getCondition();    
    
            if(condition == null)
            {
            	break;
            }
            
            
            // The block must be parented by this if, or no promotion is attempted.
            if(element != condition.getParent())
            {
            	break;
            }
                
			
			TermWrapper term = element.getTerm();

            if(term == null)
            {
            	break;
            }
            					    
    
			IfStatement localElement = element;
			PairNode listItem = null;
			
			Block2 listItemKey = null;
			TermWrapper listItemValue = null;
			
					
			// The first else-if whose block and term exist, differ from the if's own and are both
			// parented by that else-if is chosen. singleCondition is left false when no entry
			// qualifies.
			for(Iterator iterator = element.elseIfStatementIterator(); iterator.hasNext();)
			{
				listItem = (PairNode)iterator.next();
				
				singleCondition = true;
				
				singleCondition = singleCondition && (listItemKey = listItem.getFirst()) != null;
				singleCondition = singleCondition && listItemKey.equals(condition) == false;
				singleCondition = singleCondition && listItem == listItemKey.getParent();
				
				singleCondition = singleCondition && (listItemValue = listItem.getSecond()) != null;
				singleCondition = singleCondition && listItemValue.equals(term) == false;
				singleCondition = singleCondition && listItem == listItemValue.getParent();
				
				if(singleCondition)
				{
					break;
				}
				
				listItem = null;
			}
			
			if(singleCondition == false)
			{
				break;
			}
			
			
			// promote the first else-if to the if itself
			listItemKey.setParent(null);
			// The chosen block and term are detached before they are re-parented. The old block is
			// detached from the if and the old term is disposed.
			listItemValue.setParent(null);
					
			condition.setThird(null);
			condition.setParent(null);
					
			localElement.setTerm(null);
			
			term.dispose();        
								
			listItemKey.setThird(localElement);
			localElement.setTerm(listItemValue);		
			
								
			// The promoted term goes in at child index 0 and the promoted block is appended, so
			// the if again holds a term followed by a block.
			localElement.insertChildAt(0, listItemValue);	 
					
			localElement.addChild(listItemKey);	
			
			
	        // The old block and the emptied else-if pair are removed last, after everything they
	        // still held has been moved out.
	        TreeUtils.removeSubtree(condition);
			
			TreeUtils.removeSubtree(listItem);
		}
		while(false);
		
		
		if(singleCondition == false)
		{
			// the else block becomes the block of the negated if
			do
			{
                // For example, if (x) {} else {y} is rewritten here to if (!x) {y}.
                if(element == null)
                {
                	break;
                }
                
                
                TermWrapper term = element.getTerm();
                
                if(term == null)
                {
                	break;
                }
                

            	Expressible termOperand = term.getOperand();
            	
		        if(termOperand == null)
		        {
		        	break;
		        }
                
        
                Block2 condition = element.getCondition();           
	        
                if(condition == null)
                {
                	break;
                }
                

	            // singleCondition is true from this point, so each exit below that means failure
	            // has to reset it before break.
	            singleCondition = element == condition.getParent();
	                
	            if(singleCondition == false)
	            {
	            	break;
	            }
        
				
				LinkedPair elseStatement = element.getElseStatement();
				
				// without an else the if is removed below (it was visited again, endlessly)
				if(elseStatement == null)
				{
					// Without this reset, the value true left by the parent check would pass as
					// success, and the if would be kept with nothing rewritten.
					singleCondition = false;
					break;
				}
				
        
            	Block2 elseStatementCondition = elseStatement.getFirst();       
		        
            	if(elseStatementCondition == null)
            	{
            		singleCondition = false;
            		break;
            	}

		        singleCondition = elseStatementCondition.equals(condition) == false;			            
                
	            singleCondition = singleCondition && elseStatement == elseStatementCondition.getParent();
				
				if(singleCondition == false)
				{
					break;
				}
				
				
				// The else pair and the old block are detached from their parents before the new
				// term operand is built.
				elseStatement.setSecond(null);
				
				condition.setParent(null);
				
				condition.setThird(null);					
				
				elseStatementCondition.setSecond(null);
				
				elseStatementCondition.setParent(null);
				term.setOperand(null);
				
				
				Not notExpression = new Not();			
				
				
				// The else block takes over the role of the if's block.
				elseStatementCondition.setThird(element);				
				
				notExpression.setParent(term);

				// The original operand gets the Not node as its extra and moves under it only
				// after it has been removed from the term.
				termOperand.setExtra(notExpression);					
				
				
				term.setOperand(notExpression);
				term.removeChild((TreeNode)termOperand);					
				
				
		        TreeUtils.removeSubtree(condition);
				
				TreeUtils.removeSubtree(elseStatement);
				
				notExpression.addChild((TreeNode)termOperand);							
	
				// The else block is appended to the if and the term's previous link is set to it.
				element.addChild(elseStatementCondition);	
							
				term.setPreviousSibling(elseStatementCondition);	
				
				
				singleCondition = true;
			}
			while(false);
			
			// Neither rewrite applied, so an if with a FALSE or undecided term and an empty block
			// has nothing to keep and is removed.
			if(singleCondition == false)
			{					
		        TreeUtils.removeSubtree(element);
		        
		        return;
			}
		}
           
        if(element == null)
        {
        	return;
        }
        
        // An if that has lost its block is not visited again.
        if(element.getCondition() == null)
        {
        	return;
        }                
        

		// The rewritten if is passed on as a plain TreeNode, which chooses the TreeNode overload
		// rather than this method.
		visit((TreeNode)element, context);			
	}
	

	
	
	/**
	 * Registers each MemberHandler in the slot of its language at the handler's own index. A slot
	 * already held by a different handler is reported as a duplicate.
	 */
	@Override
	public void visit(MemberHandler value, BaseSetContainer context)
	{
        boolean condition = false;
		
		Template abstractLanguage = null;
		
        do
        {
        	if(value == null)
    		{
        		break;
    		}
    		        	
            abstractLanguage = value.findLanguage();
            
            if(abstractLanguage == null)
            {
            	break;
            }
            
            
            MemberHandler reference = abstractLanguage.getSlot(value.getIndex());
            
            // An empty slot, or one already holding this same handler, is accepted, so visiting a
            // handler twice is not reported.
            if(reference != null && reference.equals(value) == false)
            {
            	break;
            }
            
            
            abstractLanguage.putSlot(value);                        
            
            condition = true;
        }
        while(false);        	
		
		
        if(condition)
        {
        	return;
        }
        
        // Also reached when findLanguage returns null, and then the report carries null as the
        // language.
        context.getContext().report(GeneratorMessage.BASIC_OPTIMIZER_DUPLICATE_DELIMITER, new Object[] {abstractLanguage, value.getIndex()});
	}
	

	
	/**
	 * The empty body stops the inherited visit for TypeOfNode, so nothing beneath it is rewritten
	 * by this optimizer.
	 */
	@Override
	public void visit(TypeOfNode node, BaseSetContainer context)
    {
    }	
}
