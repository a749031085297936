/*
 * A parse element for a matched literal, whose Literal is the element's rule; it also records a
 * literal index, an explicit length and whether the literal came from a table.
 */
package com.velmetia.obf.parsetree;

import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.printer.GraphPrinter;

public class LiteralElement
 extends ParseElement
 implements LiteralProvider
 {
  private int literalIndex;

  public void setLiteralIndex( int ri )
   {
    literalIndex = ri;
   }

  public int getLiteralIndex()
   {
    return literalIndex;
   }


  public Literal getLiteral()
   {
    return (Literal)getRule();
   }

  private int length;

  public void setLength( int length )
   {
    this.length = length;
   }

  public int getLength()
   {

    return length;
   }

  private boolean fromTable;

  public void setFromTable( boolean b )
   {
    fromTable = b;
   }

  public boolean isFromTable()
   {
    return fromTable;
   }

  /**
   * Needs a rule that is a non-null Literal, since getLiteral casts the rule and its text is read
   * without a null check.
   */
  public String toString()
   {
    StringBuilder b = new StringBuilder();

    // from superclass
    b.append( super.toString() );

    b.append( "'" );
    b.append( GraphPrinter.escape( getLiteral().getLiteral() ) );
    b.append( "'" );

    return b.toString();
   }
 }
