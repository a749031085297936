/*
 * Static helpers for searching and editing the syntax tree. containsKey checks whether an
 * expression or any of its sub-expressions carries a given cache literal. It recurses through term
 * children, call owners, binary operands, method parameters and receiver chains. swapWith reorders
 * two children of one parent by rewriting sibling links around a remove and reinsert.
 * removeSubtree disposes a node's descendants, unlinks the node and climbs upward, removing
 * ancestors the removal leaves empty or branchless. findFirstMatch and isReachable are small
 * lookups over result dependencies and parent chains.
 */
package com.velmetia.obf.constraints;

import com.velmetia.ast.MacroInvocation;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.ast.Loop;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.Method;
import com.velmetia.ast.Binding;
import com.velmetia.ast.Reference;
import com.velmetia.ast.LeafNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.CallNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Term;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.VariableTerm;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.LoopNode;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.BinaryExpression;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.messages.LogMessage;

import java.util.Iterator;

public class TreeUtils {
   /**
    * Matching is by cache literal, not identity, and it searches the whole reachable structure.
    */
   public static boolean contains(Expressible expressible, Expressible match) {
      return containsNode(expressible, match, true);
   }

   public static boolean containsNode(Expressible expressible, Expressible match, boolean recursive) {
      // Only match's cache literal is used, so two distinct nodes whose caches are equal count as
      // a match.
      return containsKey(expressible, match.getCache(), recursive);
   }

   public static boolean containsKey(Expressible expressible, Literal literal, boolean recursive) {
      // The top node is tested before the recursive flag is looked at, so a non-recursive call
      // tests just this one cache.
      if (expressible.getCache().equals(literal)) {
         return true;
      }

      if (expressible instanceof Term) {
         if (!recursive) {
            return false;
         }

         Term term = (Term)expressible;
         if (term instanceof TreeNode) {
            TreeNode t = (TreeNode)term;
            Iterator iterator = t.childIterator();

            while(iterator.hasNext()) {
               TreeNode next = (TreeNode)iterator.next();
               // A child equal to its own parent is skipped so a self-linked node cannot recurse
               // without end.
               if (!t.equals(next) && next instanceof Expressible) {
                  if (containsKey((Expressible)next, literal, recursive)) {
                     return true;
                  }
               }
            }
         }

         // A Term that is not a TreeNode has no children here, so only the top-level test at the
         // start of the method applies.
         return false;
      }

      if (expressible instanceof LeafNode) {
         return false;
      }

      // The recursive flag is passed on but not tested for calls, so even a non-recursive search
      // compares the owner's cache.
      if (expressible instanceof CallNode) {
         CallNode m = (CallNode)expressible;
         Expressible owner = m.getOwner();
         return containsKey(owner, literal, recursive);
      }

      if (expressible instanceof BinaryExpression) {
         BinaryExpression o = (BinaryExpression)expressible;
         Expressible left = o.getLeftOperand();
         Expressible right = null;
         if (left != null && !left.equals(o)) {
            right = o.getRightOperand();
         }

         // the right operand is only looked at when the left one is a proper child
         return containsKey(left, literal, recursive) || containsKey(right, literal, recursive);
      }

      // Any type not handled above that is not a Variable is reported as an internal error with
      // its template name and class, and counts as not containing the literal.
      if (!(expressible instanceof Variable)) {
         String service = TemplateUtil.getTemplateName((TreeNode)expressible);
         ErrorReporter.getInstance().report(LogMessage.INTERNAL_ERROR_CHECKING_CONTAINMENT, new Object[]{expressible, literal, service, expressible.getClass()});
         return false;
      }

      Variable v = (Variable)expressible;
      if (!recursive) {
         return false;
      }

      // A method's parameters are searched before its receiver; a parameter equal to the method
      // itself is skipped.
      if (v instanceof Method) {
         Method method = (Method)v;
         Iterator iterator = method.parameterIterator();

         while(iterator.hasNext()) {
            Expressible parameter = (Expressible)iterator.next();
            if (!parameter.equals(method) && containsKey(parameter, literal, recursive)) {
               return true;
            }
         }
      }

      // The receiver chain is then followed one step per call: for a.b.c the search goes from c to
      // b to a, stopping at a null receiver or a self-reference.
      Expressible parent = v.getReceiver();
      if (parent != null && !v.equals(parent)) {
         return containsKey(parent, literal, recursive);
      }

      return false;
   }

   /**
    * Returns the first dependency child flagged as matched, in the collection's iteration order,
    * or null when there are no children or none is matched.
    */
   public static ResultNode findFirstMatch(ResultNode node) {
      if (node.getDependencyChildCount() == 0) {
         return null;
      }

      Iterator iterator = node.getDependencyChildren().iterator();

      while(iterator.hasNext()) {
         ResultNode matchNode = (ResultNode)iterator.next();
         if (matchNode.isMatched()) {
            return matchNode;
         }
      }

      return null;
   }

   /**
    * Walks parent links from source inclusive, comparing by identity, so it is true when target is
    * source or one of its ancestors; a null source gives false.
    */
   public static boolean isReachable(TreeNode source, TreeNode target) {
      for(TreeNode current = source; current != null; current = current.getParent()) {
         if (current == target) {
            return true;
         }
      }

      return false;
   }

   public static void swapWith(TreeNode target, TreeNode pattern) {
      boolean swapped = false;

      // pattern directly follows target
      if (target != null && pattern != null && !pattern.equals(target) && pattern == target.getNextSibling()) {
         TreeNode parent = pattern.getParent();
         if (parent != null && !target.equals(parent) && !pattern.equals(parent) && parent == target.getParent()) {
            TreeNode next = pattern.getNextSibling();
            // The relinking assumes the neighbours are distinct from parent, target and pattern,
            // so any overlap skips this case.
            if (next == null || !next.equals(parent) && !next.equals(target) && !next.equals(pattern)) {
               TreeNode prev = target.getPreviousSibling();
               if (prev == null || !prev.equals(parent) && !prev.equals(target) && !prev.equals(pattern)) {
                  // Neighbour links are cleared before removeChild and insertBefore run and are
                  // set again afterwards, so the final pointers are the ones written here.
                  target.setNextSibling(null);
                  if (next != null) {
                     next.setPreviousSibling(null);
                  }

                  if (prev != null) {
                     prev.setNextSibling(null);
                  }

                  parent.removeChild(target);
                  parent.insertBefore(pattern, target);
                  if (next != null) {
                     next.setPreviousSibling(target);
                  }

                  if (prev != null) {
                     prev.setNextSibling(pattern);
                  }

                  target.setPreviousSibling(pattern);
                  swapped = true;
               }
            }
         }
      }

      if (swapped) {
         return;
      }

      // general case: pattern is elsewhere among the parent's children
      if (target != null && pattern != null && !pattern.equals(target)) {
         TreeNode parent = target.getParent();
         if (parent != null && !target.equals(parent) && !pattern.equals(parent)) {
            TreeNode next = target.getNextSibling();
            if (next != null && !next.equals(parent) && !next.equals(target) && !pattern.equals(next) && parent == next.getParent()) {
               TreeNode nn = pattern.getNextSibling();
               if (nn == null || !nn.equals(parent) && !nn.equals(target) && !nn.equals(next) && !nn.equals(pattern)) {
                  boolean valid = true;
                  TreeNode prev = target.getPreviousSibling();
                  if (prev != null) {
                     valid = !prev.equals(parent) && !prev.equals(target) && !prev.equals(next) && !prev.equals(pattern);
                  }

                  if (valid && parent.hasChild(pattern)) {
                     if (prev != null) {
                        prev.setNextSibling(null);
                     }

                     // target is taken out, its old next is linked to its old previous, and target
                     // is reinserted right after pattern: prev, target, next, …, pattern, nn
                     // becomes prev, next, …, pattern, target, nn.
                     parent.removeChild(target);
                     next.setPreviousSibling(null);
                     if (nn != null) {
                        nn.setPreviousSibling(null);
                     }

                     if (prev != null) {
                        next.setPreviousSibling(prev);
                     }

                     pattern.setNextSibling(target);
                     if (nn != null) {
                        nn.setPreviousSibling(target);
                     }

                     parent.insertBefore(pattern, target);
                     swapped = true;
                  }
               }
            }
         }
      }

      if (swapped) {
         return;
      }

      // Reached when neither arrangement fits, for example different parents, or target being the
      // last child in the general case.
      throw new RuntimeException();
   }

   /**
    * Disposes every descendant depth-first, deepest first, but not the node itself; a child equal
    * to node is skipped.
    */
   private static void disposeChildren(TreeNode node) {
      if (node != null) {
         Iterator iterator = node.childIterator();

         while(iterator.hasNext()) {
            TreeNode next = (TreeNode)iterator.next();
            if (!node.equals(next) && next != null) {
               disposeChildren(next);
               next.dispose();
            }
         }
      }
   }

   /**
    * Descendants are disposed first. The node is then unlinked, and removal climbs to ancestors
    * that would be left empty.
    */
   public static void removeSubtree(TreeNode node) {
      TreeNode parent = null;
      disposeChildren(node);

      boolean loopParent = false;
      // A LoopNode with a separate parent is not disposed here; instead the parent's type, tested
      // further down, decides whether the parent goes too.
      if (node instanceof LoopNode) {
         LoopNode t = (LoopNode)node;
         parent = t.getParent();
         loopParent = parent != null && !parent.equals(t);
      }

      if (!loopParent) {
         if (node != null) {
            parent = node.getParent();
            if (parent != null && !parent.equals(node)) {
               TreeNode previous = node.getPreviousSibling();
               if (previous == null || !previous.equals(node) && !previous.equals(parent)) {
                  TreeNode next = node.getNextSibling();
                  if (next == null || !next.equals(node) && !next.equals(parent)) {
                     // previous is linked straight to next only when both exist; the node is
                     // disposed only if its neighbours and parent differ from it.
                     if (next != null && previous != null) {
                        previous.setNextSibling(next);
                     }

                     node.dispose();
                  }
               }
            }
         }

         // At the root a Reference also removes every macro invocation listed in its target
         // template.
         if (parent == null) {
            if (node instanceof Reference) {
               Template template = ((Reference)node).getTarget();
               if (template != null) {
                  Iterator iterator = template.entryIterator();

                  while(iterator.hasNext()) {
                     removeSubtree((MacroInvocation)iterator.next());
                  }
               }
            }

            return;
         }

         // an if statement left without branches, or a parent left empty, goes as well
         boolean removeParent = false;
         if (parent instanceof IfStatement) {
            IfStatement statement = (IfStatement)parent;
            LoopNode body = statement.getCondition();
            // An if with no else-if, no else and an absent or empty condition body has no branch
            // left, so it is removed.
            removeParent = statement.getElseIfStatementCount() == 0 && statement.getElseStatement() == null && (body == null || body.getChildCount() == 0);
         }

         if (!removeParent) {
            // Otherwise the parent stays unless it now has no children or a single VariableTerm
            // child; a parent with two statements left stays.
            if (parent.getChildCount() != 0 && (parent.getChildCount() != 1 || !(parent.getFirstChild() instanceof VariableTerm))) {
               return;
            }
         }

         removeSubtree(parent);
         return;
      }

      if (parent instanceof LinkedPair) {
         removeSubtree(parent);
         return;
      }

      if (parent instanceof PairNode) {
         removeSubtree(parent);
         return;
      }

      // A loop's if parent is removed only when it has no else-if or else branch, since those
      // would still hold code.
      if (parent instanceof IfStatement) {
         IfStatement statement = (IfStatement)parent;
         if (statement.getElseIfStatementCount() == 0 && statement.getElseStatement() == null) {
            removeSubtree(parent);
         }

         return;
      }

      if (parent instanceof Loop) {
         removeSubtree(parent);
         return;
      }

      if (parent instanceof Binding) {
         removeSubtree(parent);
         return;
      }

      if (parent instanceof Assignment) {
         removeSubtree(parent);
         return;
      }

      // Parent types not listed above are rejected, with the parent named in the message.
      throw new RuntimeException("Unknown node: \'" + parent + "\'.");
   }

   public void reset() {
   }
}
