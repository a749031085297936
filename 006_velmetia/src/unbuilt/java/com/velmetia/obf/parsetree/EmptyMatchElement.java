/*
 * A match element with no matched text of its own: it starts with an unspecified content
 * convention, keeps an explicit length defaulting to 0, and reads its literal from the rule.
 */
package com.velmetia.obf.parsetree;

import com.velmetia.codegen.reverse.frontend.parser.conventions.UnspecifiedConvention;
import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.Node;
import com.velmetia.values.Value;

public class EmptyMatchElement
 extends MatchElement
 implements LiteralProvider
 {
  public EmptyMatchElement()
   {
    setConvention( new UnspecifiedConvention() );
   }

  /**
   * Copies position, token and rule; the copy's parent is this element, and length and byMatcher
   * are left at their defaults.
   */
  public EmptyMatchElement copyEmpty()
   {
    EmptyMatchElement e = new EmptyMatchElement();
    e.setPosition( getPosition() );
    e.setParent( this );

    boolean valid = e != null
     && !equals( e  );

    Value t = valid ? getToken() : null;
    if( t != null )
     e.setToken( t  );

    valid = e != null
     && !equals( e  );

    Node   r = valid ? getRule()  : null;
    if( r != null )
     e.setRule(   r );

    return e;
   }


  public Literal getLiteral()
   {
    return (Literal)getRule();
   }

  private int length = 0;

  public void setLength( int length )
   {
    this.length = length;
   }

  public int getLength()
   {

    return length;
   }

  public MatchElement copy()
   {
    return copyEmpty();
   }
 }
