/*
 * Abstract base for expression nodes, holding the same state as a composite. That state is the
 * required and unique flags, a set of referencing loop nodes created on first use, an attribute
 * loop, a scope loop, left, right and call-node links, and a cached literal. Link setters clear
 * this side before notifying the old partner and then bind the new one. Dispose undoes every
 * reference and link before the base class runs. Subclasses supply the operator symbol and the
 * copy logic through deepCopy, which both copy and duplicateAsExpressible call.
 */
package com.velmetia.ast;

import com.velmetia.expressions.ExpressionCache;
import com.velmetia.expressions.Literal;
import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.Iterator;

/**
 * An AST-Expression.
 */

abstract public class Expression extends TreeNode implements Expressible
{
  private static final long serialVersionUID = 1L;
  private boolean required;
  private boolean unique;
  private FHashSet observers;
  /**
   * Cached literal, visible to subclasses; transient, so getCache rebuilds it after
   * deserialization.
   */
  protected transient Literal label;
  private Loop type;
  private boolean hidden;
  private Loop scope;
  private BinaryExpression left;
  private BinaryExpression right;
  private CallNode condition;

  abstract public Expression deepCopy();

  @Override
  public void setFlagJ( boolean required )
  { this.required = required; }

  @Override
  public boolean isFlagJ()
  { return this.required; }

  @Override
  public void setFlagK( boolean unique )
  { this.unique = unique; }

  @Override
  public boolean isFlagK()
  { return this.unique; }

  /**
   * Adds the loop once. The loop is told to record this node only on a new entry, and a null loop
   * returns false.
   */
  @Override
  public boolean addReference( LoopNode loop )
  {
    boolean added = false;

    if ( loop != null )
    {
      if ( observers == null )
        observers = new FHashSet();

      added = observers.add( loop );

      if ( added )
        loop.addNode( this );
    }

    return added;
  }

  @Override
  public boolean removeReference( LoopNode loop )
  {
    boolean removed = false;

    if ( observers != null && loop != null )
    {
      removed = observers.remove( loop );

      if ( removed )
        loop.removeNode( this );
    }

    return removed;
  }

  @Override
  public void clearReferences()
  {
    Iterator iterator = this.iterateReferences();
    while ( iterator.hasNext() )
    {
      this.removeReference( (LoopNode) iterator.next() );
    }
  }

  @Override
  public boolean hasReference( LoopNode observer )
  {
    if ( observers != null && observer != null )
      if ( observers.contains( observer ) )
        return true;

    return false;
  }

  @Override
  public Iterator iterateReferences()
  { return ( observers == null ) ? FEmptyIterator.get() : observers.iterator(); }

  @Override
  public int referenceCount()
  { return ( observers == null ) ? 0 : observers.size(); }

  /**
   * Fetches the literal from the shared expression cache on first use and keeps it until
   * invalidate sets it back to null.
   */
  @Override
  public Literal getCache()
  {
    if ( label == null )
      label = ExpressionCache.getInstance().getExpression( this );

    return label;
  }

  @Override
  public boolean setAttribute( Loop type )
  {
    boolean changed = false;

    if ( this.type != type )
    {
      this.type = type;
      changed = true;
    }

    return changed;
  }

  @Override
  public Loop getAttribute()
  { return this.type; }

  abstract public String getSymbol();

  @Override
  public final void invalidate()
  { this.label = null; }

  @Override
  public void setMarked( boolean hidden )
  { this.hidden = hidden; }

  @Override
  public boolean isMarked()
  { return this.hidden; }

  /**
   * This field is cleared before the old scope is unlinked, so a call back from that loop sees no
   * scope and stops. The new scope is then bound to this node as its graph. Left, right and the
   * call node below use the same order.
   */
  @Override
  public boolean setScope( Loop scope )
  {
    boolean changed = false;

    if ( this.scope != scope )
    {
      Loop master = this.scope;

      if ( this.scope != null )
      {
        this.scope = null;
        master.setGraph( (Expressible) null );
      }

      this.scope = scope;

      if ( scope != null )
        scope.setGraph( this );

      changed = true;
    }

    return changed;
  }

  @Override
  public Loop getScope()
  { return this.scope; }

  @Override
  public boolean setLeft( BinaryExpression expression )
  {
    boolean changed = false;

    if ( this.left != expression )
    {
      BinaryExpression master = this.left;

      if ( this.left != null )
      {
        left = null;
        master.setLeftOperand( null );
      }

      this.left = expression;

      if ( expression != null )
        expression.setLeftOperand( this );

      changed = true;
    }

    return changed;
  }

  @Override
  public BinaryExpression getLeft()
  { return this.left; }

  @Override
  public boolean setRight( BinaryExpression expression )
  {
    boolean changed = false;

    if ( this.right != expression )
    {
      BinaryExpression master = this.right;

      if ( this.right != null )
      {
        right = null;
        master.setRightOperand( null );
      }

      this.right = expression;

      if ( expression != null )
        expression.setRightOperand( this );

      changed = true;
    }

    return changed;
  }

  @Override
  public BinaryExpression getRight()
  { return this.right; }

  @Override
  public boolean setExtra( CallNode expression )
  {
    boolean changed = false;

    if ( this.condition != expression )
    {
      CallNode master = this.condition;

      if ( this.condition != null )
      {
        condition = null;
        master.setOwner( (Expressible) null );
      }

      this.condition = expression;

      if ( expression != null )
        expression.setOwner( this );

      changed = true;
    }

    return changed;
  }

  @Override
  public CallNode getExtra()
  { return this.condition; }

  /**
   * Drops references and all links before the base class disposes the node, leaving no partner
   * pointing back here.
   */
  @Override
  public void dispose()
  {
    this.clearReferences();

    this.setAttribute( (Loop) null );
    this.setScope( (Loop) null );
    this.setLeft( (BinaryExpression) null );
    this.setRight( (BinaryExpression) null );
    this.setExtra( (CallNode) null );

    /* end of dispose */
    super.dispose();
  }

  /**
   * Appends the cached literal to the base text, building it through the expression cache if it is
   * not cached yet.
   */
  @Override
  public String toString()
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append( super.toString() );
    buffer.append( ": " );
    buffer.append( getCache() );

    return buffer.toString();
  }

  @Override
  public Iterator iterateChildren()
  { return childIterator(); }

  @Override
  public Expressible duplicateAsExpressible()
  { return deepCopy(); }

  @Override
  public TreeNode copy()
  { return deepCopy(); }
}
