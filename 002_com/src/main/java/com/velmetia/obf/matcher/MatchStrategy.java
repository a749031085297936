package com.velmetia.obf.matcher;

import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.fragment.FragmentSequence;
import com.velmetia.obf.tree.LiteralElement;

import java.util.List;

/**
 * 
 * The strategy used to match a group of terminals to virtual line sets
 * corresponding to valid grammar derivatives.
 * 
 */
public interface MatchStrategy {

	
	/**
	 * Marker annotation for which only the supplements are applied.
	 */
	public static final LiteralElement EMPTY_SENTINEL = new LiteralElement();

	/**
	 * Tries to match the given tree node to the source code represented
	 * by the context.
	 * 
	 * @param node the tree node that represents the ast branch
	 * @param context source code context
	 */	 
	public boolean matches(TreeNode node,
			WalkContext context);	
	
	/**
	 * Returns additional metadata to be tested against source code via supplements.
	 */
	public List<FragmentSequence<?>> getSupplements(); 
	
}
