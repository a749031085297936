/*
 * A zero-length element marking the start or end of a loop, whose rule is a Scope giving the loop
 * variable and the expression looped over. Besides the end and start flags it carries an index, an
 * arbitrary value and a target binding; ParseElement.resolve steps over these markers when
 * searching backwards.
 */
package com.velmetia.obf.parsetree;

import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.binding.Binding;

public class LoopMarkerElement
 extends
  ParseElement
 {
  private boolean end;

  private boolean start;

  private int index;

  private Object value;

  private Binding target;

  /**
   * Copies every field, but the copy's parent is this marker and its previous link and container
   * stay unset.
   */
  public LoopMarkerElement copy()
   {
    LoopMarkerElement c = new LoopMarkerElement();
    c.setPosition( getPosition() );
    c.setRule( getRule() );
    c.setParent( this );

    c.setTarget( target );

    c.setStart( start );

    c.setValue( value );

    c.setIndex( index );

    c.setEnd( end );

    return c;
   }

  /**
   * Clears only container, parent and target; index, value and the start and end flags survive a
   * reset.
   */
  public void reset()
   {
    super.reset();

    setTarget( null );
   }

  public void setEnd( boolean end )
   {
    this.end = end;
   }

  public boolean isEnd()
   {
    return end;
   }

  public void setStart( boolean start )
   {
    this.start = start;
   }

  public boolean isStart()
   {
    return start;
   }

  public Scope getLoopRule()
   {
    return (Scope)getRule();
   }

  public void setIndex( int index )
   {
    this.index = index;
   }

  public int getIndex()
   {
    return index;
   }

  /**
   * Compares by reference, so it returns false only when the very same object is already stored.
   */
  public boolean setValue( Object pv )
   {
    if( value == pv )
     return false;

    Object old = value;
    value = pv;


    return true;
   }

  public Object getValue()
   {
    return value;
   }

  public int getLength()
   {
    return 0;
   }

  public boolean setTarget( Binding b )
   {
    if( target == b )
     return false;

    Binding old = target;
    target = b;


    return true;
   }

  public Binding getTarget()
   {
    return target;
   }

  public String toString()
   {
    Variable rule = null;
    Expressible expression = null;

    Scope loopRule = getLoopRule();
    if( loopRule != null )
     {
      rule = loopRule.getVariable();
      expression = loopRule.getExpression();
     }

    StringBuilder b = new StringBuilder();
    b.append( "LoopMarkerElement at " );
    b.append( getPosition() );

    // Only the end flag is consulted, so a marker with both flags false still prints as a start.
    if( isEnd() )
     b.append( ", end of '" );
    else
     b.append(", start of '" );

    if( rule != null )
     b.append( rule.getIdentifier() );

    b.append( " in " );
    if( expression != null )
     b.append( expression.getIdentifier() );
    b.append( "'" );

    if( target != null )
     {
      b.append( " -> " );
      b.append( target );
     }

    return b.toString();
   }

  public void removeYou()
   {
    setValue( null );
    setTarget( null );
    super.removeYou();
   }
 }
