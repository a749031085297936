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
  protected transient Literal label;
  private Loop type;
  private boolean hidden;
  private Loop scope;
  private BinaryExpression left;
  private BinaryExpression right;
  private CallNode condition;

  /**
   * copy and copyExpressible both delegate here, so each subclass defines its copy in one place.
   */
  abstract public Expression deepCopy();

  @Override
  public void setRequired( boolean required )
  { this.required = required; }

  @Override
  public boolean getRequired()
  { return this.required; }

  @Override
  public void setUnique( boolean unique )
  { this.unique = unique; }

  @Override
  public boolean getUnique()
  { return this.unique; }

  /**
   * Two-way link. The loop is notified only on a new addition, so a duplicate returns false
   * without a second callback.
   */
  @Override
  public boolean addCitation( LoopNode loop )
  {
    boolean added = false;

    if ( loop != null )
    {
      if ( observers == null )
        observers = new FHashSet();

      added = observers.add( loop );

      if ( added )
        loop.addCitingExpressible( this );
    }

    return added;
  }

  /**
   * Mirrors addCitation. The loop is told only when it was present.
   */
  @Override
  public boolean removeObserver( LoopNode loop )
  {
    boolean removed = false;

    if ( observers != null && loop != null )
    {
      removed = observers.remove( loop );

      if ( removed )
        loop.removeCitingExpressible( this );
    }

    return removed;
  }

  @Override
  public void clearObservers()
  {
    Iterator iterator = this.observerIterator();
    while ( iterator.hasNext() )
    {
      this.removeObserver( (LoopNode) iterator.next() );
    }
  }

  @Override
  public boolean hasObserver( LoopNode observer )
  {
    if ( observers != null && observer != null )
      if ( observers.contains( observer ) )
        return true;

    return false;
  }

  @Override
  public Iterator observerIterator()
  { return ( observers == null ) ? FEmptyIterator.get() : observers.iterator(); }

  @Override
  public int getObserverCount()
  { return ( observers == null ) ? 0 : observers.size(); }

  /**
   * Computed lazily from ExpressionCache and cached until invalidate. The field is transient, so
   * it is rebuilt after deserialization.
   */
  @Override
  public Literal getLabel()
  {
    if ( label == null )
      label = ExpressionCache.getInstance().invalidateAll( this );

    return label;
  }

  @Override
  public boolean setType( Loop type )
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
  public Loop getType()
  { return this.type; }

  abstract public String getSymbol();

  @Override
  public final void invalidate()
  { this.label = null; }

  @Override
  public void setHidden( boolean hidden )
  { this.hidden = hidden; }

  @Override
  public boolean getHidden()
  { return this.hidden; }

  /**
   * The field is cleared before notifying the old scope. A reciprocal call back then sees no
   * change and stops, instead of recursing.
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
        master.setScopedExpressible( (Expressible) null );
      }

      this.scope = scope;

      if ( scope != null )
        scope.setScopedExpressible( this );

      changed = true;
    }

    return changed;
  }

  @Override
  public Loop getScope()
  { return this.scope; }

  /**
   * Same ordering as setScope, using the left owner link.
   */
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
        master.setLeftOwner( null );
      }

      this.left = expression;

      if ( expression != null )
        expression.setLeftOwner( this );

      changed = true;
    }

    return changed;
  }

  @Override
  public BinaryExpression getLeft()
  { return this.left; }

  /**
   * Same ordering as setScope, using the right owner link.
   */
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
        master.setRightOwner( null );
      }

      this.right = expression;

      if ( expression != null )
        expression.setRightOwner( this );

      changed = true;
    }

    return changed;
  }

  @Override
  public BinaryExpression getRight()
  { return this.right; }

  /**
   * Same ordering as setScope, using the condition's owner link.
   */
  @Override
  public boolean setCondition( CallNode expression )
  {
    boolean changed = false;

    if ( this.condition != expression )
    {
      CallNode master = this.condition;

      if ( this.condition != null )
      {
        condition = null;
        master.setOwner( null );
      }

      this.condition = expression;

      if ( expression != null )
        expression.setOwner( this );

      changed = true;
    }

    return changed;
  }

  @Override
  public CallNode getCondition()
  { return this.condition; }

  @Override
  public void dispose()
  {
    // Detaches observers and every link before the superclass dispose, so no other node keeps
    // pointing here.
    this.clearObservers();

    this.setType( (Loop) null );
    this.setScope( (Loop) null );
    this.setLeft( (BinaryExpression) null );
    this.setRight( (BinaryExpression) null );
    this.setCondition( (CallNode) null );

    /* end of dispose */
    super.dispose();
  }

  @Override
  public String toString()
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append( super.toString() );
    buffer.append( ": " );
    // Calling getLabel here may compute and cache the label as a side effect.
    buffer.append( getLabel() );

    return buffer.toString();
  }

  @Override
  public Iterator operandIterator()
  { return childIterator(); }

  @Override
  public Expressible copyExpressible()
  { return deepCopy(); }

  @Override
  public TreeNode copy()
  { return deepCopy(); }
}
