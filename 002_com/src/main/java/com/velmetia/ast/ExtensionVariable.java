/*
 * Models the "if" template extension as a Method node named "if": its first parameter is the
 * condition and each later parameter is a branch, while an IfStatement is kept both as a field and
 * as a child. toText() renders the node back as ${if cond then a else b}. replaceInParent() puts
 * the contents of the content's condition block in this node's place, in whichever slot of the
 * parent refers to it. Every copy entry point funnels into duplicate().
 */
package com.velmetia.ast;

import com.velmetia.expressions.ExpressionCache;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.messages.GeneratorMessage;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

import java.util.Iterator;

/**
 * "if" extension of the form ${if condition then ... else ...}.
 */
public class ExtensionVariable extends Method {

    private static final long serialVersionUID = 1L;

    private IfStatement content;

    public ExtensionVariable() {
      setName("if"); //$NON-NLS-1$
    }

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T t) {
      visitor.visit(this, t);
    }

    /**
     * The copy starts from super.copyMethod() and not from copyMethod(). This class overrides
     * copyMethod() to call duplicate(), so an unqualified call would recurse endlessly.
     */
    public ExtensionVariable duplicate() {
      ExtensionVariable result = (ExtensionVariable) super.copyMethod();
      if (this.content != null) {
        // The content is copied separately with copyIfStatement() and registered as a child of the
        // copy through setContent().
        result.setContent(this.content.copyIfStatement());
      }
      return result;
    }

    public void setContent(IfStatement content) {
      this.content = content;
      if (this.content != null) {
        // A non-null content is added as a child on every call; null clears the field without
        // touching the children.
        addChild(this.content);
      }
    }

    public IfStatement getContent() {
      return this.content;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("ExtensionVariable");
      sb.append("#");
      sb.append(Integer.toHexString(hashCode()));
      sb.append(" ");
      sb.append(getCache());
      return sb.toString();
    }

    /**
     * Replaces this node in its parent with the content of its condition block.
     */
    @SuppressWarnings("unchecked") // NOPMD
    public void replaceInParent(BaseSetContainer _ns) {
      TreeNode p = getParent();
      // Nothing to replace inside a string value holder.
      if (p instanceof StringValueNode) {
        return;
      }
      Block2 block = this.content.getCondition();

      Expressible child = null;
      // A block with at most one child, where that child is Expressible, is used directly.
      // Otherwise the children are appended to a new StringValueNode; this includes an empty
      // block, whose first child fails the instanceof test. For example, a block with two children
      // becomes one StringValueNode holding both.
      if ((block.getChildCount() <= 1)
              && (block.getFirstChild() instanceof Expressible)) {
        child = (Expressible) block.getFirstChild();
      } else {
        // Collect all children of the block in a single value holder.
        StringValueNode valueHolder = new StringValueNode();
        for (Iterator<TreeNode> iter = block.childIterator(); iter.hasNext();) {
          valueHolder.appendChild(iter.next());
        }
        child = valueHolder;
      }

      // The siblings are read before the insertion, so the replacement can take over this node's
      // place between them.
      TreeNode next = getNextSibling();
      TreeNode prev = getPreviousSibling();
      p.insertAfter(next, (TreeNode) child);
      ((TreeNode) child).setNextSibling(next);
      ((TreeNode) child).setPreviousSibling(prev);

      // Each parent kind holds this node in a different slot: owner, left or right operand,
      // receiver, or parameter. For a Method parameter, the child is inserted at this node's index
      // before this node is removed, so the position is kept.
      if (p instanceof CallNode) {
        ((CallNode) p).setOwner(child);
      } else if (p instanceof BinaryExpression) {
        BinaryExpression op = (BinaryExpression) p;
        if (op.getLeftOperand() == this) {
          op.setLeftOperand(child);
        } else if (op.getRightOperand() == this) {
          op.setRightOperand(child);
        }
      } else if (p instanceof Method) {
        Method m = (Method) p;
        if (m.getReceiver() == this) {
          m.setReceiver(child);
        } else if (m.hasParameter(this)) {
          m.insertParameterAt(m.indexOfParameter(this),
                  child);
          m.removeParameter(this);
        }
      } else if (p instanceof Variable) {
        Variable v = (Variable) p;
        if (v.getReceiver() == this) {
          v.setReceiver(child);
        }
      } else {
        // Any other parent kind is reported with the template name instead of being rewired.
        String tmplName = TemplateUtil.getTemplateName(this);
        _ns.getContext().report(
          GeneratorMessage.UNSUPPORTED_PARENT_WHILE_REPLACING_EXTENSION_, p,
          this, tmplName);
      }
      // Runs after every branch above, including the reported case, but not after the early return
      // for a string value holder.
      ExpressionCache.getInstance().invalidateTree(child);
    }

    @Override
    public String toText() {
      StringBuilder sb = new StringBuilder();
      sb.append("${"); //$NON-NLS-1$
      sb.append(getName());
      sb.append(" "); //$NON-NLS-1$

      // A Variable condition is wrapped in parentheses, and a missing one prints a placeholder.
      // Example: parameters [x, a, b] with x a Variable give "${if (x) then a else b}", with each
      // part taken from getCache().
      Expressible parent1 = getFirstParameter();
      if (parent1 != null) {
        if (parent1 instanceof Variable) {
          sb.append("(");
          sb.append(parent1.getCache());
          sb.append(")");
        } else {
          sb.append(parent1.getCache());
        }
      } else {
        sb.append("(<<missing>>)");
      }

      sb.append(" then ");
      // Every parameter after the condition is a branch; all but the first follow an "else".
      boolean thenFound = false;
      for (Iterator<Expressible> iter = parameterIteratorAt(1); iter.hasNext(); ) {
        if (thenFound) {
          sb.append(" else ");
        }
        Expressible parent = iter.next();
        sb.append(parent.getCache());
        thenFound = true;
      }
      sb.append("}"); //$NON-NLS-1$
      return sb.toString();
    }

    @Override
    public void dispose() {
      super.dispose();
      this.content = null;
    }

    @Override
    public Method copyMethod() {
      return duplicate();
    }

    @Override
    public Expressible duplicateAsExpressible() {
      return duplicate();
    }

    @Override
    public TreeNode copy() {
      return duplicate();
    }

    @Override
    public Variable copyVariable() {
      return duplicate();
    }
}
