/*
 * Loop node that refers to a template, with one rule object shared by every reference through a
 * static field. The target link is two-way: setTarget clears this side, detaches the old
 * template's layout, then binds the new template's layout to this reference.
 */
package com.velmetia.ast;

import com.velmetia.obf.match.AbstractRule;
import com.velmetia.obf.match.ReferenceRule;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * An AST-Reference to a template.
 */

public class Reference extends LoopNode
{
  private static final long serialVersionUID = 1L;
  private static ReferenceRule factory;
  private Template target;

  /**
   * Set the ReferenceRule shared by all references.
   * 
   * @param factory the ReferenceRule returned by getFactory
   */
  public static void setFactory( ReferenceRule factory )
  { Reference.factory = factory; }

  @Override
  public AbstractRule<? extends TreeNode> getFactory()
  { return factory; }

  @Override
  public <T extends Visitable> void accept( Visitor<T> visitor, T data )
  { visitor.visit( this, data ); }

  /**
   * Copies the marked flag and the children but not the target, so the copy starts without a
   * template.
   */
  public Reference copyReference()
  {
    Reference reference = new Reference();
    reference.setMarked( isMarked() );

    copyChildrenTo( reference );

    return reference;
  }

  public boolean setTarget( Template template )
  {
    boolean changed = false;

    if ( this.target != template )
    {
      Template master = this.target;

      if ( this.target != null )
      {
        this.target = null;
        master.setLayout( (Reference) null );
      }

      this.target = template;

      if ( template != null )
        template.setLayout( this );

      changed = true;
    }

    return changed;
  }

  public Template getTarget()
  { return this.target; }

  /**
   * Unlinks the target first, so the template no longer points its layout at the disposed
   * reference.
   */
  @Override
  public void dispose()
  {
    this.setTarget( (Template) null );

    /* end of dispose */
    super.dispose();
  }

  @Override
  public TreeNode copy()
  { return copyReference(); }
}
