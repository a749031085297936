/*
 * AST node for a method: a variable that also holds an ordered list of expressible parameters,
 * created on first insert. Parameters are kept distinct by a contains check, and the insert and
 * replace operations move an existing entry rather than duplicating it. Copying duplicates each
 * parameter and adds each copy both as a parameter and as a child. The text form is the variable's
 * text with its last character dropped, followed by a parenthesized parameter list and a closing
 * brace.
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;
import de.upb.tools.fca.FEmptyListIterator;
import de.upb.tools.fca.FLinkedList;

import java.util.ListIterator;

/**
 * An AST method with an ordered list of parameters.
 */

public class Method extends Variable
{
  private static final long serialVersionUID = 1L;
  private FLinkedList<Expressible> parameters;

  @Override
  public <T extends Visitable> void accept( Visitor<T> visitor, T data )
  { visitor.visit( this, data ); }

  /**
   * Calls the variable copy through super so it does not dispatch back here, and casts the result,
   * which must be a Method. Each parameter is duplicated and attached as both parameter and child,
   * so the copy holds none of the original parameter objects.
   */
  public Method copyMethod()
  {
    Method method = (Method) super.copyVariable();
    Expressible parameter;

    for ( ListIterator parameters = parameterIterator(); parameters.hasNext(); )
    {
      parameter = (Expressible) parameters.next();
      parameter = parameter.duplicateAsExpressible();
      method.addParameter( parameter );
      method.addChild( (TreeNode) parameter );
    }

    return method;
  }

  /**
   * Null, and any parameter already in the list, is rejected with false.
   */
  public boolean addParameter( Expressible parameter )
  {
    boolean added = false;

    if ( parameter != null && ! hasParameter( parameter ) )
    {
      if ( parameters == null )
        parameters = new FLinkedList<Expressible>();

      added = parameters.add( parameter );
    }

    return added;
  }

  public boolean removeParameter( Expressible parameter )
  {
    boolean removed = false;

    if ( parameters != null && parameter != null )
    {
      removed = parameters.remove( parameter );
    }

    return removed;
  }

  public void clearParameters()
  {
    if ( parameters != null && parameters.size() > 0 )
      parameters.clear();
  }

  public boolean hasParameter( Expressible parameter )
  {
    if ( parameters != null && parameter != null )
      if ( parameters.contains( parameter ) )
        return true;

    return false;
  }

  public ListIterator<Expressible> parameterIterator()
  {
    return ( parameters == null ) ? FEmptyListIterator.<Expressible>get() : parameters.<Expressible>listIterator();
  }

  public int getParameterCount()
  {
    return ( parameters == null ) ? 0 : parameters.size();
  }

  public Expressible getFirstParameter()
  {
    if ( parameters == null )
      return null;

    if ( parameters.size() == 0 )
      return null;

    return parameters.getFirst();
  }

  public Expressible getLastParameter()
  {
    if ( parameters == null )
      return null;

    if ( parameters.size() == 0 )
      return null;

    return parameters.getLast();
  }

  /**
   * The index must lie from 0 to count minus one. Any other index throws IllegalArgumentException
   * rather than IndexOutOfBoundsException, and so does every index on a method without parameters.
   */
  public Expressible getParameterAt( int index )
  {
    if ( index < 0 || index >= getParameterCount() )
      throw new IllegalArgumentException( "getParameterAt(" + index + ")" );

    return parameters.get( index );
  }

  public int indexOfParameter( Expressible parameter )
  {
    return ( parameters == null ) ? -1 : parameters.indexOf( parameter );
  }

  public int indexOfParameterFrom( Expressible parameter, int index )
  {
    return ( parameters == null ) ? -1 : parameters.indexOf( parameter, index );
  }

  public int lastIndexOfParameter( Expressible parameter )
  {
    return ( parameters == null ) ? -1 : parameters.lastIndexOf( parameter );
  }

  public int lastIndexOfParameterFrom( Expressible parameter, int index )
  {
    return ( parameters == null ) ? -1 : parameters.lastIndexOf( parameter, index );
  }

  public boolean isParameterBefore( Expressible parameter, Expressible test )
  {
    if ( parameters == null )
      return false;

    return parameters.isBefore( parameter, test );
  }

  public boolean isParameterAfter( Expressible parameter, Expressible test )
  {
    if ( parameters == null )
      return false;

    return parameters.isAfter( parameter, test );
  }

  public Expressible getNextParameter( Expressible parameter )
  {
    if ( parameters == null )
      return null;

    return parameters.getNextOf( parameter );
  }

  public Expressible getNextParameterFrom( Expressible parameter, int index )
  {
    if ( parameters == null )
      return null;

    return parameters.getNextOf( parameter, index );
  }

  public Expressible getPreviousParameter( Expressible parameter )
  {
    if ( parameters == null )
      return null;

    return parameters.getPreviousOf( parameter );
  }

  public Expressible getPreviousParameterFrom( Expressible parameter, int index )
  {
    if ( parameters == null )
      return null;

    return parameters.getPreviousOf( parameter, index );
  }

  /**
   * Inserts test just after parameter; with [a, b] and parameter a, test lands at index 1. If
   * parameter is absent, indexOf gives -1, so test goes to the front.
   */
  public boolean insertParameterAfter( Expressible parameter, Expressible test )
  {
    boolean inserted = false;

    if ( parameters != null )
    {
      int index = parameters.indexOf( parameter ) + 1;
      inserted = insertParameterAt( index, test );
    }

    return inserted;
  }

  /**
   * Inserts test at parameter's position. If parameter is absent, the index is -1, the add fails
   * and false is returned.
   */
  public boolean insertParameterBefore( Expressible parameter, Expressible test )
  {
    boolean inserted = false;

    if ( parameters != null )
    {
      int index = parameters.indexOf( parameter );
      inserted = insertParameterAt( index, test );
    }

    return inserted;
  }

  /**
   * Moves an existing parameter to the index or inserts a new one there, applying the index after
   * the old entry is removed. With [a, b, c], inserting a at 2 removes it to give [b, c] and adds
   * it at 2, giving [b, c, a]. A parameter already at that index returns false.
   */
  public boolean insertParameterAt( int index, Expressible parameter )
  {
    boolean inserted = false;
    int current;

    if ( parameter != null )
    {
      if ( parameters == null )
        parameters = new FLinkedList<Expressible>();

      current = indexOfParameter( parameter );

      if ( current != index )
      {
        try
        {
          if ( current > -1 )
            parameters.remove( current );

          parameters.add( index, parameter );
          inserted = true;
        }
        catch ( IndexOutOfBoundsException ex )
        {
          // Puts the removed parameter back at its old position, so a failed move leaves the list
          // unchanged.
          if ( current > -1 )
            parameters.add( current, parameter );

          return false;
        }
      }
    }

    return inserted;
  }

  /**
   * Overwrites the slot at index, then removes the parameter's old position so it appears only
   * once. With [a, b, c], replacing index 0 with c gives [c, b, c] and then [c, b]. An
   * out-of-range index throws in set before anything changes, and false is returned.
   */
  public boolean replaceParameterAt( int index, Expressible parameter )
  {
    boolean replaced = false;
    Expressible previous;
    int current;

    if ( parameter != null )
    {
      if ( parameters == null )
        parameters = new FLinkedList<Expressible>();

      current = indexOfParameter( parameter );

      if ( current != index )
      {
        try
        {
          previous = parameters.set( index, parameter );

          if ( current > -1 )
            parameters.remove( current );

          if ( previous != parameter )
            replaced = true;
        }
        catch ( IndexOutOfBoundsException ex )
        {
          return false;
        }
      }
    }

    return replaced;
  }

  public boolean removeParameterAt( int index )
  {
    boolean removed = false;

    if ( parameters != null && ( index >= 0 && index < parameters.size() ) )
      if ( parameters.remove( index ) != null )
        removed = true;

    return removed;
  }

  /**
   * Removes only when the entry at index is this very object, compared by identity rather than
   * equals.
   */
  public boolean removeParameterIfPresentAt( int index, Expressible parameter )
  {
    boolean removed = false;

    if ( parameters != null && parameter != null )
      if ( index >= 0 && index < parameters.size() )
        if ( parameters.get( index ) == parameter )
          removed = removeParameterAt( index );

    return removed;
  }

  /**
   * A null parameter, or one not in the list, gives an iterator from the start, since indexOf
   * returns -1 and -1 + 1 is 0.
   */
  public ListIterator parameterIteratorAfter( Expressible parameter )
  {
    int index;
    ListIterator output = FEmptyListIterator.get();

    if ( parameters != null && parameter != null )
    {
      index = parameters.indexOf( parameter ) + 1;
      output = parameters.listIterator( index );
    }
    else if ( parameters != null && parameter == null )
      output = parameters.listIterator( 0 );

    return output;
  }

  /**
   * Clamps the index into 0..size: with three parameters, index 7 starts at the end and -2 at the
   * start.
   */
  public ListIterator<Expressible> parameterIteratorAt( int index )
  {
    return ( parameters == null ) ? FEmptyListIterator.<Expressible>get() :
                                    parameters.<Expressible>listIterator( Math.max( 0, Math.min( index, parameters.size() ) ) );
  }

  /**
   * Cuts the last character off the variable text and adds the parameter literals in parentheses,
   * joined by commas without spaces. It then closes with a brace, so for parameters x and y the
   * tail reads "(x,y)}".
   */
  @Override
  public String toText()
  {
    String method = super.toText();
    StringBuilder buffer = new StringBuilder();
    buffer.append( method, 0, method.length() - 1 );

    buffer.append( "(" );
    if ( parameters != null )
    {
      int index = 0;
      for ( Expressible parameter : parameters )
      {
        if ( index != 0 ) buffer.append( "," );

        buffer.append( parameter.getCache().getLiteral() );
        index = 1;
      }
    }
    buffer.append( ")" );

    buffer.append( "}" );

    return buffer.toString();
  }

  @Override
  public String toString()
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append( "Method #" );
    buffer.append( Integer.toHexString( this.hashCode() ) );
    buffer.append( " " );
    buffer.append( getCache() );

    return buffer.toString();
  }

  /**
   * Only empties the parameter list; the parameter nodes themselves are not disposed here.
   */
  @Override
  public void dispose()
  {
    this.clearParameters();

    /* end of dispose */
    super.dispose();
  }

  /**
   * All three copy entry points return a full Method copy, so a copy made through any supertype
   * keeps its parameters.
   */
  @Override
  public Variable copyVariable()
  { return copyMethod(); }

  @Override
  public Expressible duplicateAsExpressible()
  { return copyMethod(); }

  @Override
  public TreeNode copy()
  { return copyMethod(); }
}
