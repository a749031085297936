/*
 * Checks parse chains by walking the links from each leaf. validateTree descends the Chain tree
 * and, for each valid leaf that has no result yet, calls walkLinks. walkLinks starts with the leaf
 * as the only candidate, passes the candidate set through each Link's Advancer in order, and then
 * follows the next nodes. A set left empty throws RuleException, which validateTree catches and
 * answers by invalidating the leaf.
 */
package com.velmetia.obf.walker;

import com.velmetia.codegen.frontend.matching.ResultNode;
import com.velmetia.obf.resolve.FrameResolver;
import com.velmetia.obf.rules.RuleException;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Link implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Takes the current candidate set and returns the next one; an empty return makes the walk
	 * fail.
	 */
	public interface Advancer {
		
		public Set<Chain> advance(
				Link link, Set<Chain> result, Chain origin,
				WalkContext context);
		
	}

	private final Advancer advancer;

	private final int index;
	
	private final Chain node;
	
	public Link(Advancer advancer, int index, Chain node) {
		this.advancer = advancer;
		this.index = index;
		this.node = node;
	}
	
	public int getIndex() {
		return index;
	}
	
	public Chain getNode() {
		return node;
	}
	
	public static void validateTree(Chain root, WalkContext context) {
		// Inner nodes are not walked themselves and only valid children are visited, so invalid
		// branches are pruned; leaves that already have a result are skipped.
		if (root.getChildCount() > 0) {
			Iterator<Chain> children = root.getChildren();
			while (children.hasNext()) {
				Chain child = children.next();
				if (child.isValid()) {
					validateTree(child, context);
				}
			}
		} else if (root.isValid()) {
			if (root.getResult() == null) {
				try {
					walkLinks(root, context);
				} catch (RuleException error) {
					root.invalidate();
				}
			}
		}
	}
	
	private static void walkLinks(Chain root, WalkContext context) throws RuleException {
		// Collections.singleton is immutable, so an advancer that added to this set in place would
		// throw UnsupportedOperationException.
		Set<Chain> result = Collections.singleton(root);
		
		Chain depot = root;
		while (depot != null) {

			if (result.isEmpty()) {
				if (context.isVerbose()) {
					String msg = "Empty iteation (in ''{0}'')";
					msg = MessageFormat.format(msg, Link.class.getName());
					throw new RuleException(msg, null, root);
				}
				// Without verbose, the shared RuleException instance is thrown and no message is
				// built; verbose builds a message naming this class and attaches the root chain.
				throw RuleException.SHARED_INSTANCE;
			}
			List<Link> links = depot.getLinks();
			if (links != null) {
				for (final Iterator<Link> iter = links.iterator(); iter.hasNext();) {
					final Link link = iter.next();
					result = link.advancer.advance(link, result, root, context);

					if (result.isEmpty()) {
						if (context.isVerbose()) {
							String msg = "Empty iteration (in ''{0}'')";
							msg = MessageFormat.format(msg, Link.class.getName());
							throw new RuleException(msg, null, root);
						}
						throw RuleException.SHARED_INSTANCE;
					}
				}
			}
			
			Chain nextNode = depot.getNext();
			
			// When a ParseFrame has no next node, FrameResolver supplies one from the resolved
			// ResultNode's fragment; a null resolution ends the walk.
			if (nextNode == null && depot instanceof ParseFrame) {
				final ResultNode rr =
					FrameResolver.getInstance().resolve((ParseFrame) depot, context);
				nextNode = (rr == null ? null : rr.getFragment());
			}
			
			depot = nextNode;
		}
	}
}
