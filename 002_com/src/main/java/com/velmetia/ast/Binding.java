package com.velmetia.ast;

import com.velmetia.obf.match.AbstractRule;
import com.velmetia.obf.match.LinkRemover;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * An AST-Binding of a string value node to another node.
 */

public class Binding extends TreeNode
{
  private static final long serialVersionUID = 1L;
  /**
   * One static instance shared by every binding. setFactory replaces it for all of them, and
   * getFactory returns null until it is set.
   */
  private static LinkRemover factory;
  private boolean negated;
  private StringValueNode first;
  private TreeNode second;

  /**
   * Set the LinkRemover shared by all bindings.
   * 
   * @param factory the LinkRemover returned by getFactory
   */
  public static void setFactory( LinkRemover factory )
  { Binding.factory = factory; }

  @Override
  public AbstractRule<? extends TreeNode> getFactory()
  { return factory; }

  @Override
  public <T extends Visitable> void accept( Visitor<T> visitor, T data )
  { visitor.visit( this, data ); }

  public Binding copyBinding()
  {
    Binding setting = new Binding();
    setting.setNegated( this.negated );

    // Throws NullPointerException if first or second is unset. Both nodes are copied, adopted as
    // children of the copy, and only then linked.
    StringValueNode first = this.first.duplicateStringNode();
    setting.addChild( first );
    setting.setFirst( first );

    TreeNode second = this.second.copy();
    setting.addChild( second );
    setting.setSecond( second );

    return setting;
  }

  /**
   * Set negated flag
   * 
   * @param negated true to be a negated binding
   */
  public void setNegated( boolean negated )
  { this.negated = negated; }

  /**
   * Checks if this binding is negated.
   * 
   * @return true if this binding is negated
   */
  public boolean isNegated()
  { return this.negated; }

  /**
   * Set the first node of this binding
   * 
   * @param first the node to be set
   * @return true if the node was changed
   */
  public boolean setFirst( StringValueNode first )
  {
    boolean changed = false;

    // The field is cleared before the old node's setting is reset, so a reciprocal call sees no
    // change. The new node is then pointed back at this binding.
    if ( this.first != first )
    {
      StringValueNode master = this.first;

      if ( this.first != null )
      {
        this.first = null;
        master.setSetting( (Binding) null );
      }

      this.first = first;

      if ( first != null )
        first.setSetting( this );

      changed = true;
    }

    return changed;
  }

  /**
   * Gets the first node of this binding
   * 
   * @return the first node
   */
  public StringValueNode getFirst()
  { return this.first; }

  /**
   * Set the second node of this binding
   * 
   * @param second the node to be set
   * @return true if the node was changed
   */
  public boolean setSecond( TreeNode second )
  {
    boolean changed = false;

    // One-way link. The second node is not told about this binding.
    if ( this.second != second )
    {
      this.second = second;
      changed = true;
    }

    return changed;
  }

  public TreeNode getSecond()
  { return this.second; }

  @Override
  public void dispose()
  {
    // Releasing first also resets that node's setting back to null.
    this.setFirst( null );
    this.setSecond( null );

    /* end of dispose */
    super.dispose();
  }

  @Override
  public TreeNode copy()
  { return copyBinding(); }
}
