/*
 * AST node for a bracketed list of expressible children, printed as "[a, b, c ]". It keeps the
 * loop nodes that reference it in a set created on first use. It also holds two-way links to a
 * scope loop, to binary expressions where it is the left or right operand, and to a call node that
 * owns it. Each link setter updates both sides, and dispose drops every reference and link before
 * the base class disposes the node. The printed literal comes from a shared expression cache and
 * is kept until invalidate clears it.
 */
package com.velmetia.ast;

import com.velmetia.expressions.ExpressionCache;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;
import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.Iterator;

/**
 * An AST-Composite.
 * 
 * Pattern:
 * Expressible ( ,Expressible )*
 * Format:
 * [label_a, label_b, label_c ]
 */

public class Composite extends TreeNode implements Term
{
  private static final long serialVersionUID = 1L;
  private boolean required;
  private boolean unique;
  private FHashSet observers;
  /**
   * Cached literal; transient, so after deserialization it is null and getCache rebuilds it on
   * first use.
   */
  private transient Literal label;
  private Loop type;
  private boolean hidden;
  private Loop scope;
  private BinaryExpression left;
  private BinaryExpression right;
  private CallNode condition;

  @Override
  public <T extends Visitable> void accept( Visitor<T> visitor, T data )
  { visitor.visit( this, data ); }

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
   * Adds the loop to the observer set, creating the set on first use. The loop is told to record
   * this node only when it was a new entry, so a second call with the same loop changes nothing
   * and returns false. A null loop is ignored.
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

  /**
   * Mirror of addReference: the loop is told to drop this node only when it was actually in the
   * set, and null input or an empty set returns false.
   */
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
    for ( Iterator observers = this.iterateReferences(); observers.hasNext(); )
    {
      removeReference( (LoopNode) observers.next() );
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
   * Copies every child through its own copy and attaches the copies in the same order. Flags,
   * references and links are not copied, but the cached literal is shared with the original.
   */
  public Composite copyComposite()
  {
    Composite composite = new Composite();

    for ( Iterator children = childIterator(); children.hasNext(); )
    {
      composite.addChild( ( (TreeNode) children.next() ).copy() );
    }

    composite.label = this.label;
    return composite;
  }

  /**
   * Builds the literal through the shared expression cache on the first call and returns the same
   * object until invalidate resets the field.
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

  @Override
  public final void invalidate()
  { label = null; }

  @Override
  public void setMarked( boolean hidden )
  { this.hidden = hidden; }

  @Override
  public boolean isMarked()
  { return this.hidden; }

  /**
   * Two-way link: this field is cleared before the old scope is unlinked, so a call back from that
   * loop finds no scope and stops. The new scope is then stored and pointed at this node as its
   * graph. Passing the current scope again returns false and does nothing.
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

  /**
   * Same clear-then-unlink-then-link order as setScope, applied to the left operand of the
   * expression; setRight and setExtra follow it for the right operand and the owning call node.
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
        master.setOwner( (Composite) null );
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
   * Joins the cached literal of each child with ", " inside brackets. For children a and b it
   * yields "[a, b ]", with a space before the closing bracket, and a node without children yields
   * "[ ]".
   */
  @Override
  public String toText()
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append( "[" );

    TreeNode child;
    boolean separated = false;
    for ( Iterator i = childIterator(); i.hasNext(); )
    {
      child = (TreeNode) i.next();

      if ( separated == true )
        buffer.append( ", " );
      else
        separated = true;

      // Only expressible children can be printed; any other child aborts with a runtime exception
      // naming its class.
      if ( child instanceof Expressible )
        buffer.append( ( (Expressible) child ).getCache().getLiteral() );
      else
        throw new RuntimeException( "Expressible required, get a '"
          + child.getClass() + "'." );
    }

    buffer.append( " ]" );
    return buffer.toString();
  }

  /**
   * References and links are removed first, so no loop, expression or call node still points at
   * this node when the base class disposes it.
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

  @Override
  public Iterator iterateChildren()
  { return childIterator(); }

  @Override
  public Expressible duplicateAsExpressible()
  { return copyComposite(); }

  @Override
  public TreeNode copy()
  { return copyComposite(); }
}
