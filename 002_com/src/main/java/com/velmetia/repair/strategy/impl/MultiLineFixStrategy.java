package com.velmetia.repair.strategy.impl;

import com.velmetia.codegen.reverse.frontend.parser.conventions.MultiLineConvention;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.builder.TemplateBuilder;
import com.velmetia.obf.action.AddReferenceAction;
import com.velmetia.obf.action.ChangeSourceTerminalAction;
import com.velmetia.obf.action.ChangeTerminalAction;
import com.velmetia.obf.action.ConditionalTerminalAction;
import com.velmetia.obf.action.TemplateAction;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.repair.strategy.ConstraintStrategy;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.TerminalElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Replaces the failing text node by an assignment of a fix variable (multi-line convention) and offers
 * editors for the corresponding changes.
 */
public class MultiLineFixStrategy extends ConstraintStrategy {

  //------------------------------------------------------------------------------------------------------------------
  // Constants
  //------------------------------------------------------------------------------------------------------------------

  /** The name of the new variable to define/assign. */
  public static final String FIX_MARKER = "_fix_";

  @Override
  public boolean addConstraint(final ResultNode result) {
    final Binding binding = result.getProcessor().getRule();

    // detach the secondary node
    final TreeNode target = binding.getSecondary();
    final TreeNode terminalParent = target.getParent();
    final TreeNode terminalSibling = target.getNextSibling();
    final TreeNode terminalPrevious = target.getPreviousSibling();
    // The secondary is unlinked from its parent and siblings and is kept only through the binding;
    // removeConstraint inserts it again.
    target.setParent(null);
    target.setNextSibling(null);
    target.setPreviousSibling(null);

    // insert right after the sibling, or at the start if there is none
    int insertionIndex = (terminalSibling == null ? 0 : terminalParent.indexOfChild(terminalSibling) + 1);

    // If the next sibling is at index 2, the segments land at indexes 3 to 6. removeConstraint
    // deletes exactly four nodes, so the number of segments must stay four.
    List<TreeNode> segments = new LinkedList<TreeNode>();
    segments.add(TemplateBuilder.build("%", null, null));
    segments.add(createAssignment("${" + MultiLineFixStrategy.FIX_MARKER + "}", new MultiLineConvention(), false));
    segments.add(createLiteral(FIX_MARKER));
    segments.add(TemplateBuilder.build("%", null, null));

    TreeNode current = terminalSibling;
    for (TreeNode node : segments) {
      if (current != null) {
        // Each earlier node's previous-sibling link is pointed at the segment inserted after it.
        current.setPreviousSibling(node);
      }
      terminalParent.insertChildAt(insertionIndex++, node);
      current = node;
    }

    if (terminalPrevious != null) {
      // The last segment links to the node that preceded the detached target, if there was one.
      current.setPreviousSibling(terminalPrevious);
    }

    // The first "%" segment is primary; removeConstraint starts deleting at its index.
    binding.setPrimary(segments.get(0));
    return true;
  }

  @Override
  public List<TemplateAction> createSolutions(final ResultContainer container, final ResultNode result) {
    final Binding binding = result.getProcessor().getRule();

    // The base lookup always returns null, so this method returns null here.
    final ResultNode correspondent = findMatchingResult(container, result);

    if (correspondent == null) {
      return null;
    }

    final TreeNode target = binding.getSecondary();
    // Only TextNode secondaries get solutions; any other type returns null.
    if (!(target instanceof TextNode)) {
      return null;
    }

    final TextNode oldTerminalNode = (TextNode) target;

    // collect up to three template nodes of the matching result, starting at the primary node
    List<Element2> rightTemplateNodes = collectTemplateNodes(correspondent, binding.getPrimary(), 3);
    StringBuilder remainingExpression = new StringBuilder();

    Iterator<Element2> it = rightTemplateNodes.iterator();
    while (it.hasNext()) {
      Element2 ne = it.next();

      if (ne instanceof TerminalElement) {
        // A terminal's symbol must be a Variable, and a literal's symbol a TextNode.
        remainingExpression.append(((Variable) ((TerminalElement) ne).getSymbol()).getCache());
      } else if (ne instanceof LiteralElement) {
        remainingExpression.append(((TextNode) ((LiteralElement) ne).getSymbol()).getLiteral());
      }
    }

    String myFix = remainingExpression.toString();

    List<TemplateAction> ret = new LinkedList<TemplateAction>();

    // change the TextNode's position depending on the extracted infos
    int start = rightTemplateNodes.get(0).getPosition() + result.getMapping().getPosition();

    // start = position of the first collected element + mapping position; for example 12 + 40 =
    // 52. An empty collection makes get(0) throw.
    ret.add(new ChangeSourceTerminalAction(correspondent, start, oldTerminalNode.getLiteral(), myFix));

    // change the associated TextNode's content
    ret.add(new ChangeTerminalAction(correspondent, oldTerminalNode, TemplateBuilder.build(myFix, null, null)));

    // Passes true where SingleLineFixStrategy passes false.
    ret.add(new ConditionalTerminalAction(correspondent, oldTerminalNode, myFix, true));

    ret.add(new AddReferenceAction(correspondent, oldTerminalNode, true));

    return ret;
  }

  @Override
  public void removeConstraint(final ResultNode result) {
    final Binding binding = result.getProcessor().getRule();
    final TreeNode first = binding.getPrimary();

    // replace primary by the secondary node and fix the siblings

    final TreeNode refTarget = binding.getSecondary();

    // The following node is read before removal, while primary is still linked.
    final TreeNode oldTarget = first.getNextSibling();
    final TreeNode targetParent = first.getParent();
    final int insertionIndex = targetParent.indexOfChild(first);

    // remove the four inserted fix nodes
    for (int counter = 0; counter < 4; counter++) {
      // Removing at the same index four times deletes four consecutive children, because the list
      // shifts after each removal.
      targetParent.removeChildAt(insertionIndex);
    }

    if (oldTarget != null) {
      oldTarget.setPreviousSibling(refTarget);
    }

    // The secondary node is put back after the node that followed the removed segments.
    targetParent.insertAfter(oldTarget, refTarget);

    if (targetParent.getChildCount() > insertionIndex + 1) {
      // The link points at the child now at insertionIndex + 1, if one exists.
      refTarget.setPreviousSibling(targetParent.getChildAt(insertionIndex + 1));
    }
  }
}
