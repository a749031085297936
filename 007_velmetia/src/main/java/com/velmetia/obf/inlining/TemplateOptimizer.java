/*
 * A visitor rewrites a template tree in place, choosing a rule by node kind. Comparisons become
 * if-branches that yield "true" or "false", operators are moved into new op_ variables, number
 * literals become text, nested lists are flattened, and splice and declaration nodes are
 * unwrapped. Constant-index list lookups and case changes on literal strings are folded into their
 * results. Library method handlers come from Activator's feature access module and are cached in
 * fields on first use. OptimizerContext carries the Template of the current pass, under which
 * rewriteGlobalVarAdd records values in the GlobalVarState configuration.
 */
package com.velmetia.obf.inlining;

import org.eclipse.internal.xtend.util.StringHelper;
import com.velmetia.codegen.util.Utility;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.binding.TypedClone;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.templates.OptimizingGenerator;
import com.velmetia.obf.engine.GlobalVarState;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.ast.Composite;
import com.velmetia.ast.LoopNode;
import com.velmetia.ast.Loop;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Comparison;
import com.velmetia.ast.Method;
import com.velmetia.ast.NullLiteral;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.obf.expression.SpliceNode;
import com.velmetia.obf.expression.EmptyResult;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.CallNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Block2;
import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.ExtensionVariable;
import com.velmetia.ast.IfStatement;
import com.velmetia.obf.expression.DeclarationNode;
import com.velmetia.ast.BinaryExpression;
import com.velmetia.ast.NullNode;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.LinkedPair;
import com.velmetia.messages.OptimizerMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.reporting.ErrorStatus;
import com.velmetia.expressions.ExpressionCache;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.treeutil.NodeFormatter;
import com.velmetia.obf.jw.TypeSystemPlugin;
import com.velmetia.obf.visitor.Visitable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.internal.xtend.type.baseimpl.types.CollectionTypeImpl;

/**
 * Rewrites a template expression tree node by node. Most rules fire only when a node sits directly
 * in a LoopNode. Siblings there are tied both by child order and by explicit previous/next
 * links, and each rewrite updates both.
 */
public class TemplateOptimizer extends InlinerBase<TemplateOptimizer.OptimizerContext> {

	/**
	 * Method name that rewriteGlobalVarAdd must see on the outer call before it looks further.
	 */
	private static final String ADD_NAME = "add";

	public TemplateOptimizer(OptimizingGenerator engine) {
		supports(engine);
		globalVars = new GlobalVarRewriter(this);
		// Left empty here and filled by registerTransforms on first use; a LinkedHashMap keeps the
		// four transforms in registration order.
		transformsByHandler = new LinkedHashMap<MethodHandler, StringTransform>();
	}

	/**
	 * The container returned is the OptimizerContext whose pass field assign swaps in and out.
	 */
	public BaseSetContainer createContainer(ErrorReporter errorReporter) {
		return new OptimizerContext(errorReporter);
	}

	@Override
	public void assign(Template pass, OptimizerContext context) {
		// Saves and restores the enclosing pass, so a nested assign sees its own Template.
		// rewriteGlobalVarAdd records values under context.pass.
		Template oldPass = context.pass;
		context.pass = pass;
		super.assign(pass, context);
		context.pass = oldPass;
	}

	@Override
	public void visit(ExtensionVariable node, OptimizerContext context) {
		// Inside a chain the conditional gives way to its IfStatement at the same position. The
		// trace map is told before the node is detached, and the assignment is then visited in its
		// new place.
		if (node.getParent() instanceof LoopNode) {
			LoopNode chain = (LoopNode) node.getParent();
			// Despite its name this holds the following sibling; its previous link must be pointed
			// at the replacement once the IfStatement is in the chain.
			TreeNode oldPrev = node.getNextSibling();
			IfStatement assign = node.getContent();
			expander().getElementStore().replaceNode(node, assign);
			chain.insertChildAt(chain.indexOfChild(node), assign);
			if (oldPrev != null) oldPrev.setPreviousSibling(assign);
			// The new node takes over the old node's previous link, so both directions of the
			// sibling chain skip the old node.
			assign.setPreviousSibling(node.getPreviousSibling());
			node.setParent((TreeNode) null);
			visit((TreeNode) assign, context);
		} else {
			// Outside a chain the conditional itself is kept and only its children are rewritten.
			visitChildren((TreeNode) node, context);
		}
	}

	@Override
	public void visit(NullLiteral node, OptimizerContext context) {
		// A null literal is dropped only when it is a direct chain element; elsewhere it is left
		// as is and its children are not visited.
		if (node.getParent() instanceof LoopNode) {
			TreeUtils.removeSubtree(node);
		}
	}

	/**
	 * Children are rewritten first, then the declaration gives way to its initializer at the same
	 * position, or is simply removed when it has none.
	 */
	public void visit(DeclarationNode node, OptimizerContext context) {
		visitChildren(node, context);
		if (!node.hasNoInitializer()) {

			TreeNode initializer = node.getInitializer();
			TreeNode parent = node.getParent();
			TreeNode prev = node.getPreviousSibling();
			TreeNode next = node.getNextSibling();
			// The initializer is inserted before the declaration and takes over both of its
			// sibling links before the declaration is removed.
			parent.insertChildAt(parent.indexOfChild(node), initializer);
			initializer.setPreviousSibling(prev);
			initializer.setNextSibling(next);

			TreeUtils.removeSubtree(node);

			// The initializer is visited again in its new place, because rules such as
			// rewriteAsBranch only fire when the parent is a LoopNode.
			visit(initializer, context);
		} else {
			TreeUtils.removeSubtree(node);
		}
	}

	@Override
	public void visit(BinaryExpression node, OptimizerContext context) {
		super.visit(node, context);

		if (node.getParent() == null) {
			return; // already deleted
		}

		// A binary node must have exactly two children after its operands were visited; any other
		// count is reported and aborts the pass with an IllegalStateException.
		if (node.getChildCount() != 2) {
			String string = NodeFormatter.format(node);
			OptimizerMessage messageID = OptimizerMessage.TEMPLATE_OPTIMIZER_MISCONSTRUCTED_OPERATION;
			IStatus status = new ErrorStatus(messageID, new Object[] { node,
					string });
			context.getContext().report(status);
			throw new IllegalStateException(status.getMessage());
		}

		// Child rewrites may have replaced an operand node, so the operand fields are re-pointed
		// at the current children.
		TreeNode left = node.getChildAt(0);
		if (node.getLeftOperand() != left) {
			node.setLeftOperand((Expressible) left);
		}
		TreeNode right = node.getChildAt(1);
		if (node.getRightOperand() != right) {
			node.setRightOperand((Expressible) right);
		}

		// Applications become a true/false branch and operators become an op_ variable. Any other
		// BinaryExpression subclass is rejected.
		if (node instanceof Comparison) {
			rewriteAsBranch(node, context);
		} else if (node instanceof NullNode) {
			rewriteOperator((NullNode) node, context);
		} else {
			throw new UnsupportedOperationException();
		}

		// order the operands of a commutative operation by their kind
		if (node instanceof EqualsOperator) {
			EqualsOperator cbnode = (EqualsOperator) node;
			Expressible l = cbnode.getLeftOperand();
			String string1 = l.getCache().getLiteral();
			Expressible r = cbnode.getRightOperand();
			String string2 = r.getCache().getLiteral();
			// Operands are compared by their cached literal: left "b" and right "a" give compareTo
			// > 0, so r becomes the left operand and l is moved to the end of the child list.
			if (string1.compareTo(string2) > 0) {
				cbnode.setLeftOperand(r);
				cbnode.setRightOperand(l);
				((TreeNode) r).setNextSibling((TreeNode) l);
				((TreeNode) l).setNextSibling(null);
				cbnode.removeChild((TreeNode) l);
				cbnode.appendChild((TreeNode) l);
				// Operand order changed, so cached data for this subtree is dropped.
				ExpressionCache.getInstance().invalidateTree(cbnode);
			}
		}

	}

	@Override
	public void visit(CallNode node, OptimizerContext context) {
		super.visit(node, context);

		if (node.getParent() == null) {
			return; // already deleted
		}

		// A call node must keep exactly one child, its owner; any other count is reported and
		// throws, as for binary nodes.
		if (node.getChildCount() != 1) {
			String string = NodeFormatter.format(node);
			OptimizerMessage messageID = OptimizerMessage.TEMPLATE_OPTIMIZER_MISCONSTRUCTED_OPERATION;
			IStatus status = new ErrorStatus(messageID, new Object[] { node,
					string });
			context.getContext().report(status);
			throw new IllegalStateException(status.getMessage());
		}

		TreeNode left = node.getChildAt(0);
		// The owner field is re-pointed at the current child in case the child was replaced during
		// the visit.
		if (node.getOwner() != left) {
			node.setOwner((Expressible) left);
		}

		if (node instanceof Comparison) {
			rewriteAsBranch(node, context);
		} else if (node instanceof NullNode) {
			rewriteOperator((NullNode) node, context);
		} else {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Stores the result of the operation in a new "op_" variable and puts a
	 * reference to that variable in its place.
	 */
	private void rewriteOperator(NullNode node, OptimizerContext context) {
		TreeNode argNode = (TreeNode) node;
		TreeNode parent = argNode.getParent();
		// The rewrite applies only to a direct chain element; elsewhere the operation stays where
		// it is.
		if (!(parent instanceof LoopNode)) {
			return;
		}
		LoopNode chain = (LoopNode) parent;
		// The index and both sibling links are read before the node is moved under the wrapper,
		// since those are the values the new nodes take over.
		int index = parent.indexOfChild(argNode);
		TreeNode next = argNode.getNextSibling();
		TreeNode prev = argNode.getPreviousSibling();

		Assignment assign = new Assignment();
		Variable ref = getExpansionState()
				.getDeclarations().createNamedLocal("op_", node.getCache().getLiteral());
		assign.setVariable(ref);
		TermWrapper target = new TermWrapper();
		target.setOperand(node);
		target.addChild(argNode);
		assign.addChild(ref);
		assign.addChild(target);
		assign.setValue(target);
		// The assignment takes the operation's old position in the chain.
		chain.insertChildAt(index, assign);
		assign.setPreviousSibling(prev);

		// A copy of the variable reference follows the assignment, so [a, N, b] becomes [a, ref :=
		// N, ref, b] and the value still appears where N was.
		Variable copy = (Variable) ref.copy();
		assign.setNextSibling(copy);
		chain.insertAfter(assign, copy);
		copy.setNextSibling(next);
	}

	/**
	 * Replaces the node by a branch on it that yields "true" or "false".
	 */
	private void rewriteAsBranch(TreeNode node, OptimizerContext context) {
		TreeNode parent = node.getParent();
		// As in rewriteOperator, a node outside a chain is left untouched.
		if (!(parent instanceof LoopNode)) {
			return;
		}
		LoopNode chain = (LoopNode) parent;
		int index = parent.indexOfChild(node);
		TreeNode next = node.getNextSibling();
		TreeNode prev = node.getPreviousSibling();

		// Layout: child 0 wraps the original node as the term, child 1 is a block holding "true"
		// set as the condition, and child 2 is a LinkedPair whose first element is a block holding
		// "false".
		IfStatement assign = new IfStatement();

		TermWrapper argList = new TermWrapper();
		assign.addChild(argList);
		assign.setTerm(argList);
		argList.setOperand((Expressible) node);
		argList.addChild(node);

		Block2 trueBranch = new Block2();
		assign.addChild(trueBranch);
		assign.setCondition(trueBranch);
		TextNode trueValue = new TextNode();
		trueBranch.addChild(trueValue);
		trueValue.setLiteral("true");

		LinkedPair elseBranch = new LinkedPair();
		assign.addChild(elseBranch);
		assign.setElseStatement(elseBranch);
		Block2 falseBranch = new Block2();
		elseBranch.addChild(falseBranch);
		elseBranch.setFirst(falseBranch);
		TextNode falseValue = new TextNode();
		falseBranch.addChild(falseValue);
		falseValue.setLiteral("false");

		// The branch takes the node's former index and inherits its sibling links.
		chain.insertChildAt(index, assign);
		if (prev != null) {
			prev.setNextSibling(assign);
		}
		assign.setNextSibling(next);

	}

	@Override
	public void visit(TermWrapper node, OptimizerContext context) {
		super.visit(node, context);

		// Unlike binary and call nodes, a wrapper with the wrong child count is only reported, not
		// thrown.
		if (node.getChildCount() != 1) {
			String string = NodeFormatter.format(node);
			// With no operand, a placeholder Variable named "<unknown>" is added so the wrapper
			// has a child for the steps below.
			if (node.getOperand() == null) {
				Variable unknown = new Variable();
				unknown.setName("<unknown>");
				node.setOperand(unknown);
				node.appendChild(unknown);
			}
			context.getContext().report(
					OptimizerMessage.TEMPLATE_OPTIMIZER_MISCONSTRUCTED_EXPRESSION,
					new Object[] { node, string });

		}

		// The operand field is re-pointed at the first child, which the child visit may have
		// replaced.
		TreeNode left = node.getChildAt(0);
		if (node.getOperand() != left) {
			node.setOperand((Expressible) left);
		}

	}

	public void visit(Variable node, OptimizerContext context) {
		super.visit(node, context);

		if (node.getParent() == null) {
			return; // already deleted
		}

		// The root is taken before any rewrite, since the rewrites below detach the node and its
		// ancestors up to the first node that is not an Expressible.
		TreeNode root = findRoot(node);
		// After an index fold or a global call rewrite, the whole root is visited again so the new
		// nodes get rewritten as well.
		if (tryUnwrapIndexedGet(node, context)) {
			visit(root, context);
			return;
		}
		if (globalVars.rewriteGlobalCall(node, context)) {
			visit(root, context);
			return;
		}
		// Recording an add call does not change the tree, so the other rules still run on the same
		// node.
		if (node instanceof Method) {
			rewriteGlobalVarAdd((Method) node, context);
		}

		// Without a binding none of the handler-based rules below can apply.
		FeatureBinding binding = node.getKind();
		if (binding == null) {
			return;
		}
		TreeNode parent = node.getParent();
		FeatureHandler field = binding.getFeatureHandler();
		if (parent instanceof LoopNode) {
			if (binding instanceof TypedClone) {
				TypedClone typedBinding = (TypedClone) binding;
				// A collection-typed feature applied to a Composite receiver is dropped outright
				// when it sits directly in a chain.
				if (CollectionTypeImpl.class.isAssignableFrom(typedBinding.getType().getClass())) {
					if (node.getReceiver() instanceof Composite) {
						TreeUtils.removeSubtree(node);
						return;
					}
				}
			}
			if (field != null) {
				ClassHandler type = field.getType();
				// A Boolean-typed feature result becomes a true/false branch, as comparisons do.
				if (type != null && getBooleanHandler().isAssignableFrom(type)) {
					rewriteAsBranch(node, context);
					return;
				}
				// A call to Utility.fail(String) is replaced by an EmptyResult at the same
				// position.
				if (field == getFailHandler()) {
					EmptyResult replacement = new EmptyResult();
					TreeNode parentm = node.getParent();
					TreeNode prev = node.getPreviousSibling();
					parentm.insertChildAt(parentm.indexOfChild(node), replacement);
					if (prev != null) prev.setNextSibling(replacement);
					replacement.setNextSibling(node.getNextSibling());
					TreeUtils.removeSubtree(node);
					return;
				}
				// A Void-typed feature produces nothing to emit, so it is removed.
				if (type != null && getVoidHandler().isAssignableFrom(type)) {
					TreeUtils.removeSubtree(node);
					return;
				}
				// Registration is lazy because each transform looks up its handler through
				// Activator. The empty-map check makes it run once per optimizer.
				registerTransforms();
				StringTransform f = transformsByHandler.get(field);
				if (f != null) {
					Expressible argNode = node.getReceiver();
					// Folding needs the receiver to be a list of exactly one TextNode: ["Foo"]
					// with toFirstLower yields TextNode "foo", and ["Foo"] with toUpperCase yields
					// "FOO".
					if (argNode instanceof StringValueNode) {
						StringValueNode listNode = (StringValueNode) argNode;
						if (listNode.getChildCount() == 1) {
							Expressible oq = (Expressible) listNode.getFirstChild();
							if (oq instanceof TextNode) {
								TextNode stringNode = (TextNode) oq;
								String string = stringNode.getLiteral();
								String transform = f.transform(string);
								TextNode replacement = new TextNode();
								replacement.setLiteral(transform);
								replaceNode(node, replacement);
								return;
							}
						}
					}
				}
			}

		}
		// This rule runs whether or not the node sits in a chain.
		if (field == getFalseForReverseHandler()) {
			replaceNode(node, new BooleanLiteral());
			return;
		}

		// The rest only checks a Variable receiver against the node's binding and never changes
		// the tree.
		if (!(node.getReceiver() instanceof Variable)) {
			return;
		}

		Variable refNode = (Variable) node.getReceiver();
		FeatureBinding refBinding = refNode.getKind();
		if (refBinding == null) {
			return;
		}
		ClassHandler handler = binding.getExtraClassHandler();
		ClassHandler refHandler = refBinding.getClassHandler();
		// A class handler mismatch is reported, and the node is kept unchanged.
		if (!handler.equals(refHandler)) {
			context.getContext().report(
					OptimizerMessage.TEMPLATE_OPTIMIZER_CLASS_VS_CONTEXT_HANDLER_PROBLEM,
					new Object[] { refHandler, handler, node });
		}

	}

	/**
	 * Puts the replacement at the node's index, hands it the node's sibling links and then removes
	 * the node; the node must have a parent.
	 */
	private void replaceNode(TreeNode node, TreeNode replacement) {
		TreeNode parent = node.getParent();
		TreeNode prev = node.getPreviousSibling();
		parent.insertChildAt(parent.indexOfChild(node), replacement);
		if (prev != null) prev.setNextSibling(replacement);
		replacement.setNextSibling(node.getNextSibling());
		TreeUtils.removeSubtree(node);
	}

	private void registerTransforms() {
		// The empty-map check makes the four transforms register together on the first call only.
		if (transformsByHandler.isEmpty()) {
			registerTransform(new UpperCaseTransform());
			registerTransform(new LowerCaseTransform());
			registerTransform(new FirstUpperTransform());
			registerTransform(new FirstLowerTransform());
		}
	}

	private void registerTransform(StringTransform t) {
		// Keyed by the resolved String method handler; a second transform with the same handler
		// would overwrite the first.
		transformsByHandler.put(t.method, t);
	}

	/**
	 * Replaces a List.get call with a constant index on a literal list by the
	 * selected element.
	 */
	private boolean tryUnwrapIndexedGet(Variable node, OptimizerContext context) {
		if (!(node instanceof Method)) {
			return false;
		}
		Method argList = (Method) node;
		FeatureBinding binding = argList.getKind();
		if (binding == null) {
			return false;
		}
		MethodHandler mh = getListGetHandler();
		// Handlers are compared by identity with the cached List.get handler.
		if (binding.getFeatureHandler() != mh) {
			return false;
		}
		Expressible target = argList.getReceiver();
		if (!(target instanceof Composite)) {
			return false;
		}
		Composite array = (Composite) target;
		Expressible indexNode = argList.getFirstParameter();
		if (!(indexNode instanceof NumberLiteral)) {
			return false;
		}
		// intValue truncates, so a non-integral literal selects the element at its integer part.
		int index = ((NumberLiteral) indexNode).getNumber().intValue();
		// An out-of-range index, such as 3 on a two-element list, leaves the call unchanged and
		// returns false.
		if (!(index >= 0 && index < array.getChildCount())) {
			return false;
		}

		// Climbs to the outermost Expressible ancestor, and ExpressionCache.substitute rebuilds
		// that whole expression with the call replaced by the selected element.
		Expressible cur = node;
		while (true) {
			TreeNode parent = ((TreeNode) cur).getParent();
			if (parent instanceof Expressible) {
				cur = (Expressible) parent;
				continue;
			}
			TreeNode arg = (TreeNode) cur;
			TreeNode parent1 = arg.getParent();
			TreeNode prev = arg.getPreviousSibling();
			TreeNode next = arg.getNextSibling();
			TreeNode replacement = (TreeNode) ExpressionCache.getInstance()
					.substitute(cur, node, (Expressible) array.getChildAt(index));
			// The replacement takes the old expression's position and both sibling links before
			// the old expression is removed.
			if (prev != null) {
				prev.setNextSibling(replacement);
			}
			parent1.insertChildAt(parent1.indexOfChild(arg), replacement);
			replacement.setNextSibling(next);
			// A TermWrapper parent keeps its operand field pointing at its single child.
			if (parent1 instanceof TermWrapper) {
				((TermWrapper) parent1).setOperand((Expressible) replacement);
			}

			TreeUtils.removeSubtree(arg);
			// Returning true makes visit(Variable) revisit the root so the rebuilt expression is
			// rewritten too.
			return true;
		}

	}

	/**
	 * Climbs through Expressible ancestors and returns the first node on the path that is not an
	 * Expressible.
	 */
	private TreeNode findRoot(TreeNode node) {
		// If every ancestor is an Expressible, the climb reaches a null parent and null is
		// returned.
		if (node instanceof Expressible) {
			return findRoot(node.getParent());
		}
		return node;
	}

	/**
	 * Each handler field below stays null until its getter first resolves it and is reused
	 * afterwards.
	 */
	private ClassHandler booleanHandler;
	private final GlobalVarRewriter globalVars;
	private ClassHandler voidHandler;
	private MethodHandler falseForReverseHandler;
	private MethodHandler failHandler;
	/**
	 * A missing Boolean class handler becomes a RuntimeException, which stops the pass.
	 */
	private ClassHandler getBooleanHandler() {
		if (booleanHandler == null) {
			try {
				booleanHandler = Activator.getDefault()
						.getFeatureAccessModule().getClassHandler(Boolean.class.getName());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return booleanHandler;
	}
	/**
	 * Resolves Utility.fail with one String parameter; either lookup failure becomes a
	 * RuntimeException.
	 */
	private MethodHandler getFailHandler() {
		if (failHandler == null) {
			try {
				failHandler = Activator.getDefault()
						.getFeatureAccessModule().getClassHandler(Utility.class.getName())
						.getMethod("fail", new String[] { String.class.getName() });
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
		return failHandler;
	}
	private MethodHandler listGetHandler;
	private final Map<MethodHandler, StringTransform> transformsByHandler;

	private ClassHandler getVoidHandler() {
		if (voidHandler == null) {
			try {
				voidHandler = Activator.getDefault()
						.getFeatureAccessModule().getClassHandler(Void.class.getName());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return voidHandler;
	}

	@Override
	public void visit(StringValueNode node, OptimizerContext context) {
		TreeNode parent = node.getParent();
		// Outside a chain the list is flattened one level, so [a, [b, c], d] becomes [a, b, c, d],
		// and then its children are visited.
		if (!(parent instanceof LoopNode)) {
			// flatten nested lists into this list
			StringValueNode listNode = node;
			TreeNode prev = null;
			for (Iterator iter = listNode.childIterator(); iter.hasNext();) {
				TreeNode element = (TreeNode) iter.next();
				if (element instanceof StringValueNode) {
					StringValueNode elemList = (StringValueNode) element;
					for (Iterator iter2 = elemList.childIterator(); iter2.hasNext();) {
						TreeNode elem = (TreeNode) iter2.next();
						listNode.insertAfter(prev, elem);
						elem.setPreviousSibling(prev);
						prev = elem;
					}
					TreeUtils.removeSubtree(element);
				} else {
					element.setPreviousSibling(prev);
					prev = element;
				}
			}
			visitChildren(listNode, context);
			return;

		}
		StringValueNode list = node;
		LoopNode chain = (LoopNode) parent;
		// Despite its name this is the list's next sibling; elements are inserted one after
		// another starting after it, or from index 0 when the list has no next sibling.
		TreeNode prev = list.getNextSibling();
		TreeNode hook = prev;
		for (Iterator iter = list.childIterator(); iter.hasNext();) {
			TreeNode element = (TreeNode) iter.next();
			if (hook != null) {
				hook.setPreviousSibling(element);
				chain.insertAfter(hook, element);
			} else {
				chain.insertChildAt(0, element);
			}
			hook = element;
		}
		// The last inserted element takes over the list's previous link before the list is
		// detached.
		TreeNode tail = hook;
		if (tail != null) {
			tail.setPreviousSibling(list.getPreviousSibling());
		}
		list.setParent((TreeNode) null);
		// Revisits the chain from the position of the list's former next sibling and stops once
		// the last inserted element has been visited.
		for (ListIterator iter = parent.childIteratorAt(parent.indexOfChild(prev)); iter.hasNext();) {
			TreeNode stmt = (TreeNode) iter.next();
			visit(stmt, context);
			if (stmt == tail) {
				break;
			}
		}

	}

	public void visitNameNode(Variable node, Visitable visitor) {
		// The visitor must be an OptimizerContext, or the cast throws ClassCastException.
		visit(node, (OptimizerContext) visitor);
	}
	@Override
	public void visit(NumberLiteral node, OptimizerContext context) {
		super.visit(node, context);

		TreeNode parent = node.getParent();
		// In a chain the number becomes a TextNode of its value's toString, so 42 becomes "42",
		// and the number is detached.
		if (parent instanceof LoopNode) {
			TreeNode prev = node.getPreviousSibling();
			TextNode stringNode = new TextNode();
			stringNode.setLiteral(node.getValue().toString());
			parent.insertChildAt(parent.indexOfChild(node), stringNode);
			if (prev != null) prev.setNextSibling(stringNode);
			stringNode.setNextSibling(node.getNextSibling());
			node.setParent((TreeNode) null);
		}
	}
	@Override
	public void visit(Loop node, OptimizerContext context) {
		super.visit(node, context);
		// After its children are visited, the loop's tail list must sit right before the loop's
		// info node.
		StringValueNode current = node.getTail();
		if (current == null) {
			return;
		}
		TreeNode statement = node.getInfo().getPreviousSibling();
		if (statement != null) {
			// A tail already linked there is accepted; any other previous sibling is reported as a
			// loop error.
			if (statement == current) {
				return;
			} else {
				context.getContext().report(
						OptimizerMessage.TEMPLATE_OPTIMIZER_ERROR_IN_LOOP,
						new Object[] { statement });
			}
		} else {
			// With no previous sibling, the tail is linked forward to the info node.
			current.setNextSibling(node.getInfo());
		}
	}

	@Override
	public void visit(MacroInvocation node, OptimizerContext context) {
		super.visit(node, context);

		Template caller = node.getExpansion();
		if (caller != null) {
			// The expansion template is flagged dirty after the invocation's children were
			// rewritten; a null expansion is skipped.
			caller.setDirty(true);
		}
	}
	public void visit(SpliceNode node, OptimizerContext context) {
		super.visit(node, context);

		if (node.getParent() == null) {
			return; // already deleted
		}

		// Empty content is removed while the splice node itself is kept.
		if (node.getContent().getChildCount() == 0) {
			TreeUtils.removeSubtree(node.getContent()); // remove the empty content
		} else {

			TreeNode parent = node.getParent();
			TreeNode prev = node.getPreviousSibling();
			TreeNode next = node.getNextSibling();
			TreeNode child = node.getContent();
			if (child instanceof LoopNode) {
				LoopNode chain = (LoopNode) child;
				TreeNode arg = null;
				// The chain's children are inserted one by one before the splice, each linked to
				// the one before it, so the splice's content takes its place in the same order.
				for (Iterator iter = chain.childIterator(); iter.hasNext();) {
					arg = (TreeNode) iter.next();
					if (prev != null) prev.setNextSibling(arg);
					parent.insertChildAt(parent.indexOfChild(node), arg);
					prev = arg;
				}
				// arg is non-null here because the content has at least one child.
				if (next != null) {
					arg.setNextSibling(next);
				}
			} else {
				if (prev != null) prev.setNextSibling(child);
				parent.insertChildAt(parent.indexOfChild(node), child);
				if (next != null) {
					child.setNextSibling(next);
				}
			}
			TreeUtils.removeSubtree(node);
		}
	}

	/**
	 * Rewrites let expressions: when assignment removal is enabled, the
	 * statements of the let block take the place of the expression in its
	 * parent.
	 */
	@Override
	public void visit(Assignment node, OptimizerContext context) {
		if (!node.isTemporary()) {
			super.visit(node, context);
			return;
		}
		// An add on a global variable is recorded before the preference check, so it is recorded
		// whether or not the assignment is removed.
		Expressible e = node.getValue().getOperand();
		if (e instanceof Method) {
			rewriteGlobalVarAdd((Method) e, context);
		}
		// The preference defaults to false, in which case a temporary assignment is visited like
		// any other.
		if (!ReversePlugin.getInstance().getPreferences().getBoolean("com.velmetia.codegen.reverse.frontend.templatepreprocessor.RemoveAssignments", false)) {
			super.visit(node, context);
			return;
		}
		TreeNode localNode = node;
		TreeNode localPrev = localNode.getPreviousSibling();
		TreeNode localParent = localNode.getParent();
		Block2 localBlock = node.getBlock();
		if (localBlock != null) {
			// The block statements are inserted before the assignment in their order, each linked
			// to the previous one; localPrev starts at the assignment's own previous sibling.
			for (Iterator iter = localBlock.childIterator(); iter.hasNext(); localPrev = localNode) {
				localNode = (TreeNode) iter.next();
				if (localPrev != null) localPrev.setNextSibling(localNode);
				localParent.insertChildAt(localParent.indexOfChild(node), localNode);
			}

		}
		// The last inserted statement is linked to the assignment's next sibling; with an empty
		// block the assignment's previous sibling is linked to it directly.
		TreeNode localNext = node.getNextSibling();
		if (localPrev != null && localNext != null) {
			localPrev.setNextSibling(localNext);
		}
		TreeUtils.removeSubtree(node);
		// All children of the parent are visited again, not only the statements that were moved.
		visitChildren(localParent, context);
	}

	/**
	 * Matches only the shape UTILITY_CLASS_NAME.getGlobalVar("name").add(value) with a single
	 * TextNode name, and records value under context.pass and that name without changing the tree.
	 */
	private void rewriteGlobalVarAdd(Method argList, OptimizerContext context) {
		if (!ADD_NAME.equals(argList.getName())) {
			return;
		}
		if (!(argList.getReceiver() instanceof Method)) {
			return;
		}
		Method getCall = (Method) argList.getReceiver();
		if (!"getGlobalVar".equals(getCall.getName())) {
			return;
		}
		if (!(getCall.getFirstParameter() instanceof StringValueNode)) {
			return;
		}
		StringValueNode getArgs = (StringValueNode) getCall.getFirstParameter();
		if (getArgs.getChildCount() != 1) {
			return;
		}
		Expressible argExpr = (Expressible) getArgs.getFirstChild();
		if (!(argExpr instanceof TextNode)) {
			return;
		}
		TextNode nameNode = (TextNode) argExpr;
		String varName = nameNode.getLiteral();
		if (!(getCall.getReceiver() instanceof Variable)) {
			return;
		}
		Variable ctx = (Variable) getCall.getReceiver();
		if (!GlobalVarRewriter.UTILITY_CLASS_NAME.equals(ctx.getName())) {
			return;
		}
		Expressible origValue = argList.getFirstParameter();
		// The configuration must be a GlobalVarState, or the cast throws ClassCastException.
		GlobalVarState globalVarState = (GlobalVarState) this.getConfiguration();
		globalVarState.addGlobalVarValue(context.pass, varName, origValue);

	}

	private MethodHandler getListGetHandler() {
		if (listGetHandler == null) {
			try {
				// Looks up List.get by the short names "List" and "Integer"; either lookup failure
				// becomes a RuntimeException.
				listGetHandler = Activator.getDefault()
						.getFeatureAccessModule().getClassHandler("List")
						.getMethod("get", new String[] { "Integer" });
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
		return listGetHandler;
	}

	private MethodHandler getFalseForReverseHandler() {
		if (falseForReverseHandler == null) {
			try {
				falseForReverseHandler = Activator.getDefault()
						.getFeatureAccessModule().getClassHandler(Utility.class.getName())
						.getMethod("falseForReverseTrueForForward", new String[] {});
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
		return falseForReverseHandler;
	}

	/**
	 * Each subclass binds one parameterless method of the type system's String type and gives its
	 * evaluation on a literal string.
	 */
	private static abstract class StringTransform {

		/**
		 * Key under which registerTransform stores this transform and visit(Variable) finds it.
		 */
		protected final MethodHandler method;

		protected abstract String transform(String string);

		/**
		 * The handler is resolved as the object is built, so creating a transform fails with a
		 * RuntimeException when the method is missing.
		 */
		protected StringTransform(String methodName) {
			try {
				method = Activator.getDefault()
						.getFeatureAccessModule().getClassHandlerForType(TypeSystemPlugin.getInstance()
								.getTypeSystem().getStringType())
						.getMethod(methodName, new String[] {});
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Per-run state: the error reporter kept by BaseSetContainer, plus the pass field that assign
	 * sets.
	 */
	class OptimizerContext extends BaseSetContainer {

		/**
		 * The Template of the pass currently running, as set by runPass.
		 */
		Template pass;

		OptimizerContext(ErrorReporter errorReporter) {
			super(errorReporter);
		}
	}

	private static class FirstLowerTransform extends StringTransform {

		protected FirstLowerTransform() {
			super("toFirstLower");
		}

		@Override
		protected String transform(String string) {
			// Lowers only the first character, so "FooBar" becomes "fooBar".
			return StringHelper.firstLower(string);
		}

	}

	private static class FirstUpperTransform extends StringTransform {

		protected FirstUpperTransform() {
			super("toFirstUpper");
		}

		@Override
		protected String transform(String string) {
			// Raises only the first character, so "fooBar" becomes "FooBar".
			return StringHelper.firstUpper(string);
		}
	}

	private static class LowerCaseTransform extends StringTransform {

		protected LowerCaseTransform() {
			super("toLowerCase");
		}

		@Override
		protected String transform(String string) {
			// String.toLowerCase without arguments uses the default locale.
			return string.toLowerCase();
		}

	}

	private static class UpperCaseTransform extends StringTransform {

		protected UpperCaseTransform() {
			super("toUpperCase");
		}

		@Override
		protected String transform(String string) {
			// String.toUpperCase without arguments uses the default locale.
			return string.toUpperCase();
		}

	}

}
